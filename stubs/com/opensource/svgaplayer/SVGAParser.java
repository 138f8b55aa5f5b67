// Stand-in for SVGAPlayer, a renderer: the parser reads an SVGA 2.x file (a zlib-deflated
// MovieEntity protobuf) off the main thread, only as far as its fps and frame count, and answers
// on the main looper; whatever it can't read ends in onError. It takes no null stream.
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class SVGAParser {
  public interface ParseCompletion {
    void onComplete(SVGAVideoEntity videoItem);

    void onError();
  }

  /** Told of a movie's audio; this stand-in plays none. */
  public interface PlayCallback {
  }

  private interface Source {
    InputStream open() throws IOException;
  }

  private final Context context;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  public SVGAParser(Context context) {
    this.context = context;
  }

  public void decodeFromURL(URL url, ParseCompletion callback, PlayCallback playCallback) {
    decode(() -> {
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      if (connection.getResponseCode() >= 400) {
        throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
      }
      return connection.getInputStream();
    }, true, callback);
  }

  /**
   * The cacheKey, alias and playCallback arguments are ignored here, unlike SVGAPlayer's parser,
   * which uses cacheKey to name the cache it keeps decoded movies in.
   */
  public void decodeFromInputStream(InputStream inputStream, String cacheKey, ParseCompletion callback,
      boolean closeInputStream, PlayCallback playCallback, String alias) {
    Objects.requireNonNull(inputStream, "inputStream");
    decode(() -> inputStream, closeInputStream, callback);
  }

  public void decodeFromAssets(String name, ParseCompletion callback, PlayCallback playCallback) {
    decode(() -> context.getAssets().open(name), true, callback);
  }

  /**
   * Each decode starts a thread of its own here, whereas SVGAPlayer's parser runs decoding on its
   * shared executor.
   */
  private void decode(Source source, boolean close, ParseCompletion callback) {
    new Thread(() -> {
      SVGAVideoEntity video = null;
      try {
        InputStream in = source.open();
        try {
          video = movie(inflate(in.readAllBytes()));
        } finally {
          if (close) {
            in.close();
          }
        }
      } catch (IOException | DataFormatException e) {
        Log.w("SVGAParser", "can't read the movie: " + e);
      }
      SVGAVideoEntity parsed = video;
      mainHandler.post(() -> {
        if (parsed == null) {
          callback.onError();
        } else {
          callback.onComplete(parsed);
        }
      });
    }, "SVGAParser").start();
  }

  private static byte[] inflate(byte[] file) throws DataFormatException {
    Inflater inflater = new Inflater();
    inflater.setInput(file);
    ByteArrayOutputStream movie = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    while (!inflater.finished()) {
      int n = inflater.inflate(buffer);
      if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
        throw new DataFormatException("not a whole zlib stream");
      }
      movie.write(buffer, 0, n);
    }
    inflater.end();
    return movie.toByteArray();
  }

  /** MovieEntity's field 2 is its params, whose fields 3 and 4 are the fps and the frame count. */
  private static SVGAVideoEntity movie(byte[] entity) throws DataFormatException {
    int[] fpsAndFrames = new int[2];
    scan(entity, 0, entity.length, false, fpsAndFrames);
    if (fpsAndFrames[0] <= 0 || fpsAndFrames[1] <= 0) {
      throw new DataFormatException("no movie params");
    }
    return new SVGAVideoEntity(fpsAndFrames[0], fpsAndFrames[1]);
  }

  private static void scan(byte[] b, int from, int to, boolean params, int[] fpsAndFrames) throws DataFormatException {
    int[] at = {from};
    while (at[0] < to) {
      long tag = varint(b, at);
      int field = (int) (tag >>> 3);
      switch ((int) (tag & 7)) {
        case 0:
          long value = varint(b, at);
          if (params && (field == 3 || field == 4)) {
            fpsAndFrames[field - 3] = (int) value;
          }
          break;
        case 1:
          at[0] += 8;
          break;
        case 2:
          long length = varint(b, at);
          if (length < 0 || length > to - at[0]) {
            throw new DataFormatException("not a protobuf message");
          }
          if (!params && field == 2) {
            scan(b, at[0], at[0] + (int) length, true, fpsAndFrames);
          }
          at[0] += (int) length;
          break;
        case 5:
          at[0] += 4;
          break;
        default:
          throw new DataFormatException("not a protobuf message");
      }
    }
    if (at[0] != to) {
      throw new DataFormatException("not a protobuf message");
    }
  }

  private static long varint(byte[] b, int[] at) throws DataFormatException {
    long value = 0;
    for (int shift = 0; shift < 64; shift += 7) {
      if (at[0] >= b.length) {
        throw new DataFormatException("not a protobuf message");
      }
      byte next = b[at[0]++];
      value |= (long) (next & 0x7f) << shift;
      if (next >= 0) {
        return value;
      }
    }
    throw new DataFormatException("not a protobuf message");
  }
}
