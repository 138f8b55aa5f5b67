/*
 * Tests the SVGAView component and the SVGAModel module through the Example host. Each test serves
 * the tiny.svga asset from a MediaServer, plays animations through page calls, and reads the
 * statechange events that the host prints. Events reach printed only after addEvent registers the
 * page's listener. Some tests also check the hosted SVGAImageView directly: its scale type and the
 * dynamic entity on its drawable.
 */
package com.garriro.sdgq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.opensource.svgaplayer.SVGADrawable;
import com.opensource.svgaplayer.SVGADynamicEntity;
import com.opensource.svgaplayer.SVGAImageView;
import com.raltaria.svga.SVGAModel;
import com.raltaria.svga.SVGAView;
import com.taobao.weex.bridge.JSCallback;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SVGATest {
  @Rule
  public TemporaryFolder temporary = new TemporaryFolder();
  private final Example host = new Example();
  private MediaServer media;
  /**
   * The asset's bytes, reused for the URL, file-path and slow download cases.
   */
  private byte[] tiny;

  @Before
  public void start() throws Exception {
    media = new MediaServer();
    host.load();
    try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("tiny.svga")) {
      tiny = in.readAllBytes();
    }
    media.files.put("/tiny.svga", tiny);
  }

  @After
  public void stop() {
    media.stop();
  }

  /**
   * Takes the argument array as JSON text, unlike play, which wraps a single options object.
   */
  private void view(String method, String args) throws Exception {
    host.call("SVGAView", method, JSON.parseArray(args));
  }

  private void play(String options) throws Exception {
    view("playAnimation", "[" + options + "]");
  }

  /**
   * Collects the detail of each statechange event line, in order; other printed lines are skipped.
   */
  private List<JSONObject> states() {
    List<JSONObject> states = new ArrayList<>();
    for (String line : new ArrayList<>(host.printed)) {
      if (line.startsWith("SVGAView event statechange ")) {
        states.add(JSON.parseObject(line.substring(line.indexOf('{'))).getJSONObject("detail"));
      }
    }
    return states;
  }

  private long count(String type) {
    return states().stream().filter(state -> type.equals(state.getString("type"))).count();
  }

  /**
   * Throws when no state event has been printed.
   */
  private JSONObject lastState() {
    List<JSONObject> states = states();
    return states.get(states.size() - 1);
  }

  private SVGAImageView hostView() {
    return ((SVGAView) host.plugins.get("SVGAView")).getHostView();
  }

  @Test
  public void downloadUrlsSavesEachFileUnderDownloadAndReportsFailures() throws Exception {
    // A chunked response has no Content-Length, so the saved file must match without its size
    // being known in advance.
    media.files.put("/chunked/b.svga", new byte[] {1, 2, 3});
    String urls = media.url("/tiny.svga") + "," + media.url("/chunked/b.svga") + "," + media.url("/missing.svga");
    host.call("SVGAModel", "downloadUrls", JSON.parseArray("[\"" + urls + "\"]"));
    // One answer is expected for each comma-separated URL, each parsed from its first '{'.
    host.waitUntil(() -> host.printed.size() == 3);
    assertEquals(3, host.printed.size());
    for (String line : host.printed) {
      JSONObject answer = JSON.parseObject(line.substring(line.indexOf('{')));
      String path = new URL(answer.getString("url")).getPath();
      if (path.equals("/missing.svga")) {
        // HttpURLConnection raises FileNotFoundException when it reads a 404 body, and that
        // failure must reach msg with no filePath.
        assertTrue(answer.getString("msg").contains("FileNotFoundException"));
        assertNull(answer.get("filePath"));
      } else {
        // Files are saved by their last path segment under a Download folder: /chunked/b.svga
        // becomes .../Download/b.svga.
        assertTrue(answer.getString("filePath").endsWith("/Download" + path.substring(path.lastIndexOf('/'))));
        assertArrayEquals(media.files.get(path), Files.readAllBytes(new File(answer.getString("filePath")).toPath()));
      }
    }
  }

  @Test
  public void eachDownloadUrlsCallIsAnsweredOnItsOwnCallback() throws Exception {
    media.files.put("/slow/a.svga", tiny);
    List<Object> first = Collections.synchronizedList(new ArrayList<>());
    List<Object> second = Collections.synchronizedList(new ArrayList<>());
    SVGAModel model = (SVGAModel) host.plugins.get("SVGAModel");
    model.downloadUrls(media.url("/slow/a.svga"), answers(first));
    model.downloadUrls(media.url("/tiny.svga"), answers(second));
    // The second call finishes while the first is still held at its midpoint, so one call does not
    // block another.
    assertTrue(host.waitUntil(() -> second.size() == 1));
    media.release.countDown();
    assertTrue(host.waitUntil(() -> first.size() == 1));
    // The extra 200 ms gives a stray answer time to reach the wrong list before second's size is
    // checked.
    host.pass(200);
    assertEquals(media.url("/slow/a.svga"), ((JSONObject) first.get(0)).getString("url"));
    assertEquals(1, second.size());
  }

  /**
   * Records answers from both invoke and invokeAndKeepAlive, so either way of answering counts.
   */
  private static JSCallback answers(List<Object> answered) {
    return new JSCallback() {
      @Override
      public void invoke(Object data) {
        answered.add(data);
      }

      @Override
      public void invokeAndKeepAlive(Object data) {
        answered.add(data);
      }
    };
  }

  @Test
  public void playsFromAUrlAFilePathAndAnAssetToTheirEnd() throws Exception {
    File file = temporary.newFile("tiny.svga");
    Files.write(file.toPath(), tiny);
    view("addEvent", "[\"statechange\"]");
    // The same movie from a URL, from an absolute path, and by a bare name that is read as an
    // asset.
    for (String source : new String[] {media.url("/tiny.svga"), file.getPath(), "tiny.svga"}) {
      // Clearing first keeps waitFor from matching the previous play's onFinished.
      host.printed.clear();
      play("{\"filePath\":\"" + source + "\"}");
      assertTrue(source, host.waitFor("onFinished"));
      // One play of tiny.svga yields four onStep events, and the fourth state event reports
      // percentage 1.0.
      assertEquals(4, count("onStep"));
      assertEquals(1.0, states().get(3).getDoubleValue("percentage"), 0);
    }
  }

  @Test
  public void replaceListPutsImagesAndTextUnderTheirKeys() throws Exception {
    view("addEvent", "[\"statechange\"]");
    // One entry for each kind of replacement: an image URL, an asset image, styled text, and text
    // with a colour that does not parse.
    play("{\"filePath\":\"tiny.svga\",\"replaceList\":[{\"key\":\"a\",\"replaceUrl\":\"http://127.0.0.1/a.png\"},"
        + "{\"key\":\"b\",\"replaceImage\":\"badge.png\"},{\"key\":\"c\",\"replaceString\":\"Hi\",\"color\":\"#ff0000\",\"fontSize\":30},"
        + "{\"key\":\"d\",\"replaceString\":\"Yo\",\"color\":\"reddish\"}]}");
    assertTrue(host.waitFor("onStep"));
    SVGADynamicEntity dynamic = ((SVGADrawable) hostView().getDrawable()).getDynamicItem();
    assertEquals("http://127.0.0.1/a.png", dynamic.dynamicImageUrl.get("a"));
    assertNotNull(dynamic.dynamicImage.get("b"));
    assertEquals("Hi", dynamic.dynamicText.get("c"));
    // "#ff0000" gives Color.RED; "reddish" does not parse, and the last assertion expects white
    // instead.
    assertEquals(Color.RED, dynamic.dynamicTextPaint.get("c").getColor());
    assertEquals(30, dynamic.dynamicTextPaint.get("c").getTextSize(), 0);
    assertEquals(Color.WHITE, dynamic.dynamicTextPaint.get("d").getColor());
  }

  @Test
  public void pauseResumeAndCancelTellThePage() throws Exception {
    view("addEvent", "[\"statechange\"]");
    play("{\"filePath\":\"tiny.svga\"}");
    // Waiting for frame 1 makes the pause happen partway through the play.
    assertTrue(host.waitFor("\"frame\":1"));
    view("pauseAnimation", "[]");
    assertEquals("onPause", lastState().getString("type"));
    long steps = count("onStep");
    // No onStep may arrive during 300 ms of wall and looper time while paused.
    host.pass(300);
    assertEquals(steps, count("onStep"));
    view("resumeAnimation", "[]");
    // Resuming reports a frame equal to the number of steps seen before the pause.
    assertEquals(steps, lastState().getIntValue("frame"));
    view("cancelAnimation", "[]");
    // Cancelling is reported as onFinished, and nothing follows it during the next 300 ms.
    assertEquals("onFinished", lastState().getString("type"));
    host.pass(300);
    assertEquals("onFinished", lastState().getString("type"));
  }

  @Test
  public void aMissingOrNonSvgaFileFiresOnError() throws Exception {
    File notSvga = temporary.newFile("not.svga");
    Files.write(notSvga.toPath(), "not svga".getBytes(StandardCharsets.UTF_8));
    view("addEvent", "[\"statechange\"]");
    // A path with no file and a file whose contents are not SVGA must both end in onError.
    for (String path : new String[] {temporary.getRoot() + "/missing.svga", notSvga.getPath()}) {
      host.printed.clear();
      play("{\"filePath\":\"" + path + "\"}");
      assertTrue(path, host.waitFor("onError"));
    }
  }

  @Test
  public void stateEventsGoOnlyToAListeningPage() throws Exception {
    // Without addEvent, a play sends no state events to the page.
    play("{\"filePath\":\"tiny.svga\"}");
    host.pass(500);
    assertTrue(states().isEmpty());
    view("addEvent", "[\"statechange\"]");
    play("{\"filePath\":\"tiny.svga\"}");
    assertTrue(host.waitFor("onFinished"));
    // After removeEvent, the page again receives no state events.
    view("removeEvent", "[\"statechange\"]");
    host.printed.clear();
    play("{\"filePath\":\"tiny.svga\"}");
    host.pass(500);
    assertTrue(states().isEmpty());
  }

  @Test
  public void contentModelPicksTheScaleTypeAndLoopCountTheLoops() throws Exception {
    // Fill maps to CENTER_CROP and Center to CENTER_INSIDE, and no contentModel gives FIT_CENTER;
    // the scale type is set even with no filePath.
    play("{\"contentModel\":\"Fill\"}");
    assertEquals(ImageView.ScaleType.CENTER_CROP, hostView().getScaleType());
    play("{\"contentModel\":\"Center\"}");
    assertEquals(ImageView.ScaleType.CENTER_INSIDE, hostView().getScaleType());
    play("{}");
    assertEquals(ImageView.ScaleType.FIT_CENTER, hostView().getScaleType());
    view("addEvent", "[\"statechange\"]");
    play("{\"filePath\":\"tiny.svga\",\"loopCount\":2}");
    assertTrue(host.waitFor("onFinished"));
    assertEquals(1, count("onRepeat"));
    // With loopCount 2, the movie plays twice: 2 × 4 = 8 onStep events, with one onRepeat between
    // the two plays.
    assertEquals(8, count("onStep"));
  }
}
