/*
 * Tests the RYVodDownloader module through the Example host, which gives it the page's calls.
 * MediaServer supplies the files to download, and each test gets its own docPath in a temporary
 * folder. Answers and listener events are read back from the host's printed lines by their prefix.
 * Each test calls init first, and usually setDownloadListener too, before starting downloads.
 */
package com.garriro.sdgq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentmlvbpro.RYMLVBProUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import licenceserver.LicenceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RYVodDownloaderTest {
  /**
   * The exact msg that each licensed call must answer with when the licence check refuses.
   */
  private static final String NOT_REGISTERED = "您未注册sdktoken平台应用, 请先开通";

  @Rule
  public TemporaryFolder temporary = new TemporaryFolder();
  /**
   * JUnit makes a new test instance for each test method, so printed starts empty in every test.
   */
  private final Example host = new Example();
  private MediaServer media;
  private String docPath;

  @Before
  public void start() throws Exception {
    media = new MediaServer();
    host.load();
    // The doc folder is not created here; it lies inside the per-test temporary root, so no test
    // sees another test's downloads.
    docPath = temporary.getRoot() + "/doc";
  }

  @After
  public void stop() {
    media.stop();
    // Without the property, RYMLVBProUtils.post returns null and so refuses, which returns later
    // tests to their default.
    System.clearProperty(RYMLVBProUtils.AUTH_SERVER_PROPERTY);
  }

  /**
   * Wraps the options object in a one-element array, so it fills the method's first argument that
   * is not a callback. If this call prints nothing, an earlier answer to the same method is
   * returned, or null.
   */
  private JSONObject vod(String method, String options) throws Exception {
    host.call("RYVodDownloader", method, JSON.parseArray("[" + options + "]"));
    return answer(method);
  }

  /**
   * Copies printed before looping because download threads may append to it meanwhile; the last
   * matching line wins.
   */
  private JSONObject answer(String method) {
    String prefix = "RYVodDownloader." + method + " -> ";
    JSONObject last = null;
    for (String line : new ArrayList<>(host.printed)) {
      if (line.startsWith(prefix)) {
        last = JSON.parseObject(line.substring(prefix.length()));
      }
    }
    return last;
  }

  /**
   * Collects the eventType of each listener answer that mentions the URL, in the order they were
   * printed; the prefix holds no '{', so parsing begins at the JSON.
   */
  private List<String> events(String url) {
    List<String> types = new ArrayList<>();
    for (String line : new ArrayList<>(host.printed)) {
      if (line.startsWith("RYVodDownloader.setDownloadListener -> ") && line.contains(url)) {
        types.add(JSON.parseObject(line.substring(line.indexOf('{'))).getString("eventType"));
      }
    }
    return types;
  }

  /**
   * Polls for up to 10 s of wall and looper time.
   */
  private boolean eventCame(String url, String type) throws Exception {
    return host.waitUntil(() -> events(url).contains(type));
  }

  private static String urlOption(String url) {
    return "{\"url\":\"" + url + "\"}";
  }

  /** Serves the file and starts its download; answers its URL. */
  private String download(String path, byte[] file) throws Exception {
    media.files.put(path, file);
    vod("startDownloadUrl", urlOption(media.url(path)));
    return media.url(path);
  }

  /**
   * Events reach the test only as answers to the setDownloadListener callback, so events(...)
   * stays empty without this call.
   */
  private void initWithListener() throws Exception {
    assertTrue(vod("init", "{\"docPath\":\"" + docPath + "\"}").getBoolean("status"));
    assertTrue(vod("setDownloadListener", "{}").getBoolean("status"));
  }

  @Test
  public void initNeedsDocPathAndAnAppIdForTheServerCheck() throws Exception {
    assertTrue(vod("init", "{}").getString("msg").startsWith("docPath为必填项"));
    // With docPath given and isServerAuth true but no appId, init fails with code 110, the same
    // code the parameter-error test expects.
    JSONObject noAppId = vod("init", "{\"docPath\":\"" + docPath + "\",\"isServerAuth\":true}");
    assertEquals(110, noAppId.getIntValue("code"));
    assertEquals("启用isServerAuth设置时appId参数为必填", noAppId.getString("msg"));
  }

  @Test
  public void urlDownloadsFinishIntoDocPathWithTheirEvents() throws Exception {
    byte[] movie = new byte[100_000];
    // A non-zero last byte lets the final byte comparison catch a file that is truncated or left
    // all zeros.
    movie[99_999] = 7;
    media.files.put("/movie.mp4", movie);
    // The key URI is relative to /hls/, so it must resolve to /key.bin, which the hlsKeyVerify
    // assertions below check.
    media.files.put("/hls/index.m3u8", ("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"../key.bin\"\n"
        + "#EXTINF:4.0,\nsegment0.ts\n#EXTINF:2.5,\nsegment1.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
    media.files.put("/key.bin", "0123456789abcdef".getBytes(StandardCharsets.UTF_8));
    media.files.put("/hls/segment0.ts", new byte[] {1, 2});
    media.files.put("/hls/segment1.ts", new byte[] {3});
    initWithListener();
    String movieUrl = media.url("/movie.mp4");
    String hlsUrl = media.url("/hls/index.m3u8");
    // A freshly started download reports downloadState 1; the other tests expect 4 after
    // finishing, 2 after a stop and 3 after an error.
    assertEquals(1, vod("startDownloadUrl", urlOption(movieUrl)).getJSONObject("mediaInfo").getIntValue("downloadState"));
    // This record is kept under the username ann, so its later lookup must pass the same name.
    assertTrue(vod("startDownloadWithUrl", "{\"url\":\"" + hlsUrl + "\",\"username\":\"ann\"}").getBoolean("status"));
    // Both downloads run at once; the second wait starts only after the first event has arrived.
    assertTrue(eventCame(movieUrl, "onDownloadFinish") && eventCame(hlsUrl, "onDownloadFinish"));

    List<String> movieEvents = events(movieUrl);
    assertEquals("onDownloadStart", movieEvents.get(0));
    assertEquals("onDownloadProgress", movieEvents.get(1));
    assertEquals("onDownloadFinish", movieEvents.get(movieEvents.size() - 1));
    assertTrue(events(hlsUrl).contains("hlsKeyVerify"));
    // The key check reports both the fetched key text and the key's resolved address.
    assertTrue(host.printed.stream().anyMatch(line -> line.contains("\"data\":\"0123456789abcdef\"")
        && line.contains("\"url\":\"" + media.url("/key.bin") + "\"")));

    // A download started without a username is looked up with an empty one.
    JSONObject found = vod("getDownloadMediaInfoWithUrl", "{\"url\":\"" + movieUrl + "\",\"username\":\"\"}").getJSONObject("mediaInfo");
    assertEquals(4, found.getIntValue("downloadState"));
    assertEquals(100_000, found.getLongValue("size"));
    assertTrue(found.getString("playPath").startsWith(docPath));
    assertArrayEquals(movie, Files.readAllBytes(new File(found.getString("playPath")).toPath()));
    JSONObject hls = vod("getDownloadMediaInfoWithUrl", "{\"url\":\"" + hlsUrl + "\",\"username\":\"ann\"}").getJSONObject("mediaInfo");
    // Duration is the sum of the EXTINF values in milliseconds: 4.0 s + 2.5 s = 6500.
    assertEquals(6500, hls.getIntValue("duration"));
    File playlist = new File(hls.getString("playPath"));
    // The saved playlist uses local names: the key URI becomes key0 and the segments become 0.ts
    // and 1.ts in playlist order, while every other line stays as served.
    assertEquals("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key0\"\n#EXTINF:4.0,\n0.ts\n#EXTINF:2.5,\n1.ts\n#EXT-X-ENDLIST\n",
        new String(Files.readAllBytes(playlist.toPath()), StandardCharsets.UTF_8));
    // Segment files sit beside the playlist; 1.ts must hold segment1.ts's single byte.
    assertArrayEquals(new byte[] {3}, Files.readAllBytes(new File(playlist.getParent(), "1.ts").toPath()));
  }

  @Test
  public void theListHoldsTheDownloads() throws Exception {
    initWithListener();
    String url = download("/listed.mp4", new byte[10]);
    assertTrue(eventCame(url, "onDownloadFinish"));
    assertTrue(vod("getDownloadMediaInfoList", "{}").getJSONArray("mediaInfoList").stream()
        .anyMatch(info -> url.equals(((JSONObject) info).getString("url"))));
  }

  @Test
  public void stopEndsARunningDownload() throws Exception {
    initWithListener();
    // /slow/ holds back the second 500 bytes, so the download is still running when stop is
    // called.
    String url = download("/slow/stopped.mp4", new byte[1000]);
    assertTrue(vod("stopDownloadWithUrl", urlOption(url)).getBoolean("status"));
    // Releasing the body lets the server finish; the download must still end as stopped, state 2,
    // with no finish event.
    media.release.countDown();
    assertTrue(eventCame(url, "onDownloadStop"));
    assertEquals(2, vod("getDownloadMediaInfoWithUrl", urlOption(url)).getJSONObject("mediaInfo").getIntValue("downloadState"));
    assertFalse(events(url).contains("onDownloadFinish"));
  }

  @Test
  public void deleteWaitsForTheDownloadThenRemovesItsFiles() throws Exception {
    initWithListener();
    String url = download("/slow/deleted.mp4", new byte[1000]);
    // Deleting a running download answers status false; the same call after the finish succeeds
    // and removes both the file and its record.
    assertFalse(vod("deleteDownloadMediaInfoWithUrl", urlOption(url)).getBoolean("status"));
    media.release.countDown();
    assertTrue(eventCame(url, "onDownloadFinish"));
    String playPath = vod("getDownloadMediaInfoWithUrl", urlOption(url)).getJSONObject("mediaInfo").getString("playPath");
    assertTrue(vod("deleteDownloadMediaInfoWithUrl", urlOption(url)).getBoolean("status"));
    assertFalse(new File(playPath).exists());
    // A removed URL is answered with an empty mediaInfo object, not a missing one.
    assertTrue(vod("getDownloadMediaInfoWithUrl", urlOption(url)).getJSONObject("mediaInfo").isEmpty());
  }

  @Test
  public void aServerFailureEndsInOnDownloadError() throws Exception {
    initWithListener();
    // No file was put under this path, so the server answers 404.
    vod("startDownloadUrl", urlOption(media.url("/missing.mp4")));
    assertTrue(eventCame(media.url("/missing.mp4"), "onDownloadError"));
    // The error arrives as the listener's last answer: its msg names the HTTP status and its state
    // is 3.
    JSONObject error = answer("setDownloadListener");
    assertTrue(error.getString("msg").contains("HTTP 404"));
    assertEquals(3, error.getJSONObject("mediaInfo").getIntValue("downloadState"));
  }

  @Test
  public void noEventsReachARemovedListener() throws Exception {
    initWithListener();
    assertTrue(vod("removeDownloadListener", "{}").getBoolean("status"));
    String url = download("/quiet.mp4", new byte[10]);
    // With no listener, nothing signals the end, so the state is polled until it reaches 4.
    host.waitUntil(() -> vod("getDownloadMediaInfoWithUrl", urlOption(url)).getJSONObject("mediaInfo").getIntValue("downloadState") == 4);
    assertEquals(4, answer("getDownloadMediaInfoWithUrl").getJSONObject("mediaInfo").getIntValue("downloadState"));
    assertTrue(events(url).isEmpty());
  }

  @Test
  public void callsWithoutTheirRequiredOptionAreParameterErrors() throws Exception {
    initWithListener();
    // Each of these methods needs an option (url or originHexStr) that "{}" lacks, and each must
    // answer code 110.
    for (String method : new String[] {"startDownloadUrl", "startDownloadWithUrl", "getDownloadMediaInfoWithUrl",
        "stopDownloadWithUrl", "deleteDownloadMediaInfoWithUrl", "encryptHexStringHls"}) {
      assertEquals(method, 110, vod(method, "{}").getIntValue("code"));
    }
  }

  @Test
  public void aRefusedLicenceAnswersTheLicensedCallsWithTheRegistrationError() throws Exception {
    // Port 0 lets the system choose; the test expects this server to refuse, while init with
    // isServerAuth and an appId still answers status true.
    HttpServer licence = LicenceServer.start(0);
    try {
      // Points RYMLVBProUtils at this server; stop clears the property afterwards.
      System.setProperty(RYMLVBProUtils.AUTH_SERVER_PROPERTY, "http://127.0.0.1:" + licence.getAddress().getPort());
      assertTrue(vod("init", "{\"docPath\":\"" + docPath + "\",\"isServerAuth\":true,\"appId\":\"app\"}").getBoolean("status"));
      String fileId = "{\"appId\":1,\"fileId\":\"f\"}";
      assertEquals(NOT_REGISTERED, vod("startDownloadWithDataSource", fileId).getString("msg"));
      assertEquals(NOT_REGISTERED, vod("getDownloadMediaInfo", fileId).getString("msg"));
      assertEquals(NOT_REGISTERED, vod("stopDownload", fileId).getString("msg"));
      assertEquals(NOT_REGISTERED, vod("deleteDownloadMediaInfo", fileId).getString("msg"));
      assertEquals(NOT_REGISTERED, vod("startDownloadDrm", "{\"drmBuilder\":{\"playUrl\":\"" + media.url("/drm") + "\"}}").getString("msg"));
    } finally {
      // Stopped in finally, so a failed assertion does not leave the server running.
      licence.stop(0);
    }
  }

  @Test
  public void hexKeysAreEncryptedAndOtherTextIsNot() throws Exception {
    initWithListener();
    // 32 hex digits are 16 bytes, and the answer must be 64 lowercase hex digits (32 bytes); text
    // that is not hex gives no hexString.
    JSONObject encrypted = vod("encryptHexStringHls", "{\"originHexStr\":\"30313233343536373839616263646566\"}");
    assertTrue(encrypted.getString("hexString").matches("[0-9a-f]{64}"));
    assertNull(vod("encryptHexStringHls", "{\"originHexStr\":\"not hex\"}").getString("hexString"));
  }

  @Test
  public void destroyDropsTheListenerAndARunningDownloadGoesOnToItsEnd() throws Exception {
    initWithListener();
    String url = download("/slow/destroyed.mp4", new byte[1000]);
    // Waiting for the start means the event count is taken after the download has begun.
    assertTrue(eventCame(url, "onDownloadStart"));
    int events = events(url).size();
    assertTrue(vod("destroy", "{}").getBoolean("status"));
    media.release.countDown();
    // Leaves 500 ms for any late event to arrive, so the equal count shows that destroy stopped
    // them.
    host.pass(500);
    assertEquals(events, events(url).size());
    // Calling init again with the same docPath shows that the record survived destroy and the
    // download reached state 4.
    vod("init", "{\"docPath\":\"" + docPath + "\"}");
    assertEquals(4, vod("getDownloadMediaInfoWithUrl", urlOption(url)).getJSONObject("mediaInfo").getIntValue("downloadState"));
  }
}
