// Stand-in for Tencent's VOD download manager, written from its callers. A URL download fetches
// over HTTP on a worker thread into its own folder under the download path: a plain file, or an
// HLS playlist with its keys and segments, saved to play from the local files. Downloads by
// fileId and DRM downloads need Tencent's cloud VOD and DRM services, which can't be had here:
// their entries are kept and end in onDownloadError.
package com.tencent.rtmp.downloader;

import com.tencent.rtmp.TXPlayerDrmBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TXVodDownloadManager {
  /** The code every failed download reports; its message says what failed. */
  public static final int DOWNLOAD_ERROR = -1;
  private static final String DEFAULT_USER = "default";
  private static final String HLS_TAG = "#EXTM3U";
  private static final Pattern KEY_URI = Pattern.compile("URI=\"([^\"]*)\"");
  private static final int TIMEOUT_MS = 10000;
  private static TXVodDownloadManager instance;

  /**
   * Entries are kept only in memory here, so the list starts empty each time the process starts,
   * whereas Tencent's SDK keeps its download records across runs.
   */
  private final List<TXVodDownloadMediaInfo> mediaInfos = new ArrayList<>();
  private volatile ITXVodDownloadListener listener;
  private volatile String downloadPath;
  private int lastTaskId;

  public static synchronized TXVodDownloadManager getInstance() {
    if (instance == null) {
      instance = new TXVodDownloadManager();
    }
    return instance;
  }

  public void setListener(ITXVodDownloadListener listener) {
    this.listener = listener;
  }

  public void setDownloadPath(String path) {
    downloadPath = path;
  }

  public TXVodDownloadMediaInfo startDownloadUrl(String url, String userName) {
    return startDownloadUrl(url, -1, userName);
  }

  /** Starts the download, or starts it again; one already running is returned as it is. */
  public synchronized TXVodDownloadMediaInfo startDownloadUrl(String url, long quality, String userName) {
    TXVodDownloadMediaInfo info = keep(getDownloadMediaInfo(url, quality, userName), url, quality, userName, null);
    if (info.state != TXVodDownloadMediaInfo.STATE_START) {
      info.state = TXVodDownloadMediaInfo.STATE_START;
      info.stopRequested = false;
      info.size = 0;
      info.downloadSize = 0;
      info.progress = 0;
      info.playableDuration = 0;
      new Thread(() -> download(info), "TXVodDownload-" + info.taskId).start();
    }
    return info;
  }

  public synchronized TXVodDownloadMediaInfo startDownload(TXVodDownloadDataSource source) {
    TXVodDownloadMediaInfo info = keep(getDownloadMediaInfo(source.getAppId(), source.getFileId(),
        source.getQuality(), source.getUserName()), null, source.getQuality(), source.getUserName(), source);
    fail(info, "a download by fileId needs Tencent's cloud VOD service, which this stand-in can't reach");
    return info;
  }

  public synchronized TXVodDownloadMediaInfo startDownloadDrm(TXPlayerDrmBuilder builder, long quality, String userName) {
    String url = builder.getPlayUrl();
    TXVodDownloadMediaInfo info = keep(getDownloadMediaInfo(url, quality, userName), url, quality, userName, null);
    fail(info, "a DRM download needs Tencent's DRM service, which this stand-in can't reach");
    return info;
  }

  /** A running download ends with onDownloadStop once its current chunk is in. */
  public void stopDownload(TXVodDownloadMediaInfo info) {
    if (info != null && info.state == TXVodDownloadMediaInfo.STATE_START) {
      info.stopRequested = true;
    }
  }

  /** Removes the entry and its files; false for an unknown entry or one still downloading. */
  public synchronized boolean deleteDownloadMediaInfo(TXVodDownloadMediaInfo info) {
    if (info == null || info.state == TXVodDownloadMediaInfo.STATE_START || !mediaInfos.remove(info)) {
      return false;
    }
    deleteTree(info.folder);
    return true;
  }

  public synchronized List<TXVodDownloadMediaInfo> getDownloadMediaInfoList() {
    return new ArrayList<>(mediaInfos);
  }

  public synchronized TXVodDownloadMediaInfo getDownloadMediaInfo(String url, long quality, String userName) {
    for (TXVodDownloadMediaInfo info : mediaInfos) {
      if (info.dataSource == null && Objects.equals(info.url, url) && info.preferredResolution == quality
          && info.userName.equals(user(userName))) {
        return info;
      }
    }
    return null;
  }

  public synchronized TXVodDownloadMediaInfo getDownloadMediaInfo(int appId, String fileId, int quality, String userName) {
    for (TXVodDownloadMediaInfo info : mediaInfos) {
      TXVodDownloadDataSource source = info.dataSource;
      if (source != null && source.getAppId() == appId && Objects.equals(source.getFileId(), fileId)
          && source.getQuality() == quality && info.userName.equals(user(userName))) {
        return info;
      }
    }
    return null;
  }

  private static String user(String userName) {
    return userName == null || userName.isEmpty() ? DEFAULT_USER : userName;
  }

  private TXVodDownloadMediaInfo keep(TXVodDownloadMediaInfo found, String url, long quality, String userName,
      TXVodDownloadDataSource source) {
    if (found != null) {
      return found;
    }
    TXVodDownloadMediaInfo info = new TXVodDownloadMediaInfo(++lastTaskId, url, quality, user(userName), source);
    mediaInfos.add(info);
    return info;
  }

  private void tell(Consumer<ITXVodDownloadListener> event) {
    ITXVodDownloadListener current = listener;
    if (current != null) {
      event.accept(current);
    }
  }

  private void fail(TXVodDownloadMediaInfo info, String message) {
    info.state = TXVodDownloadMediaInfo.STATE_ERROR;
    tell(l -> l.onDownloadError(info, DOWNLOAD_ERROR, message));
  }

  private void download(TXVodDownloadMediaInfo info) {
    try {
      if (downloadPath == null) {
        throw new IOException("no download path is set");
      }
      info.folder = new File(downloadPath, "txvod-" + info.taskId);
      if (!info.folder.isDirectory() && !info.folder.mkdirs()) {
        throw new IOException("can't make " + info.folder);
      }
      tell(l -> l.onDownloadStart(info));
      URL url = new URL(info.url);
      HttpURLConnection connection = open(url);
      BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
      in.mark(HLS_TAG.length());
      boolean hls = HLS_TAG.equals(new String(in.readNBytes(HLS_TAG.length()), StandardCharsets.UTF_8));
      in.reset();
      if (hls) {
        downloadHls(info, url, new String(in.readAllBytes(), StandardCharsets.UTF_8));
      } else {
        info.size = Math.max(connection.getContentLengthLong(), 0);
        String name = new File(url.getPath()).getName();
        File file = new File(info.folder, name.isEmpty() ? "media" : name);
        info.playPath = file.getPath();
        save(info, in, file);
      }
      if (info.stopRequested) {
        info.state = TXVodDownloadMediaInfo.STATE_STOP;
        tell(l -> l.onDownloadStop(info));
      } else {
        info.size = info.downloadSize;
        info.progress = 1;
        info.state = TXVodDownloadMediaInfo.STATE_FINISH;
        tell(l -> l.onDownloadFinish(info));
      }
    } catch (IOException | NumberFormatException e) {
      fail(info, e.toString());
    }
  }

  /** Fetches the keys and segments, then writes the playlist with their local names. */
  private void downloadHls(TXVodDownloadMediaInfo info, URL base, String playlist) throws IOException {
    String[] lines = playlist.split("\r?\n");
    int segments = 0;
    double seconds = 0;
    for (String line : lines) {
      if (line.startsWith("#EXTINF:")) {
        seconds += seconds(line);
      } else if (!line.isEmpty() && !line.startsWith("#")) {
        segments++;
      }
    }
    info.duration = (int) (seconds * 1000);
    StringBuilder local = new StringBuilder();
    int done = 0;
    int keys = 0;
    double segmentSeconds = 0;
    for (String line : lines) {
      Matcher key = KEY_URI.matcher(line);
      if (line.startsWith("#EXT-X-KEY") && key.find()) {
        URL keyUrl = new URL(base, key.group(1));
        byte[] keyBytes;
        try (InputStream in = open(keyUrl).getInputStream()) {
          keyBytes = in.readAllBytes();
        }
        ITXVodDownloadListener current = listener;
        if (current != null && current.hlsKeyVerify(info, keyUrl.toString(), keyBytes) != 0) {
          throw new IOException("HLS key refused: " + keyUrl);
        }
        String name = "key" + keys++;
        Files.write(new File(info.folder, name).toPath(), keyBytes);
        line = key.replaceFirst("URI=\"" + name + "\"");
      } else if (line.startsWith("#EXTINF:")) {
        segmentSeconds = seconds(line);
      } else if (!line.isEmpty() && !line.startsWith("#")) {
        String name = done + ".ts";
        save(info, open(new URL(base, line)).getInputStream(), new File(info.folder, name));
        if (info.stopRequested) {
          break;
        }
        line = name;
        info.playableDuration += (int) (segmentSeconds * 1000);
        info.progress = (float) ++done / segments;
        tell(l -> l.onDownloadProgress(info));
      }
      local.append(line).append('\n');
    }
    File index = new File(info.folder, "index.m3u8");
    Files.write(index.toPath(), local.toString().getBytes(StandardCharsets.UTF_8));
    info.playPath = index.getPath();
  }

  private static double seconds(String extinf) {
    return Double.parseDouble(extinf.substring("#EXTINF:".length()).split(",")[0].trim());
  }

  private void save(TXVodDownloadMediaInfo info, InputStream in, File file) throws IOException {
    try (InputStream from = in; OutputStream to = new FileOutputStream(file)) {
      byte[] buffer = new byte[64 * 1024];
      for (int n; !info.stopRequested && (n = from.readNBytes(buffer, 0, buffer.length)) > 0; ) {
        to.write(buffer, 0, n);
        info.downloadSize += n;
        if (info.size > 0) {
          info.progress = Math.min(1f, (float) info.downloadSize / info.size);
        }
        tell(l -> l.onDownloadProgress(info));
      }
    }
  }

  private static HttpURLConnection open(URL url) throws IOException {
    URLConnection connection = url.openConnection();
    if (!(connection instanceof HttpURLConnection)) {
      throw new IOException("not an HTTP URL: " + url);
    }
    HttpURLConnection http = (HttpURLConnection) connection;
    http.setConnectTimeout(TIMEOUT_MS);
    http.setReadTimeout(TIMEOUT_MS);
    if (http.getResponseCode() >= 400) {
      throw new IOException("HTTP " + http.getResponseCode() + " from " + url);
    }
    return http;
  }

  private static void deleteTree(File file) {
    if (file == null) {
      return;
    }
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteTree(child);
      }
    }
    file.delete();
  }
}
