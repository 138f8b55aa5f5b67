package com.garviren.tencentmlvbpro;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Client of the plug-in's licence server, whose address is the system property
 * mlvbpro.authServer (such as http://127.0.0.1:8765). Unset or unreachable means refused.
 */
public class RYMLVBProUtils {
  public static final String AUTH_SERVER_PROPERTY = "mlvbpro.authServer";
  private static RYMLVBProUtils instance = null;

  /**
   * Created lazily on first use; synchronized so two threads calling at once still share one
   * instance.
   */
  public static synchronized RYMLVBProUtils getInstance() {
    if (instance == null) {
      instance = new RYMLVBProUtils();
    }
    return instance;
  }

  // true only when the server answers status true
  public Boolean checkAuth(String path, JSONObject params) {
    JSONObject answer = post(path, params);
    // Any missing answer counts as refused: an unset server, a non-200 status or a failed request.
    // A status field that is absent reads as false too.
    return answer != null && answer.getBooleanValue("status");
  }

  // the pSign the server signs for the appId and fileId, or null
  public String getPSign(String path, JSONObject params) {
    JSONObject answer = post(path, params);
    // Null when there is no answer, and also when the answer has no pSign.
    return answer == null ? null : answer.getString("pSign");
  }

  private JSONObject post(String path, JSONObject params) {
    // Read on every request, so a test can set or clear the property between calls.
    String server = System.getProperty(AUTH_SERVER_PROPERTY);
    if (server == null || server.isEmpty()) {
      return null;
    }
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(server + path).openConnection();
      // Connecting and reading each get 10 s, so a silent server ends in refusal within about 20
      // s.
      conn.setConnectTimeout(10 * 1000);
      conn.setReadTimeout(10 * 1000);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream out = conn.getOutputStream()) {
        out.write(params.toJSONString().getBytes(StandardCharsets.UTF_8));
      }
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return null;
      }
      try (InputStream in = conn.getInputStream()) {
        return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    } catch (Exception e) {
      // Every failure, including a body that is not JSON, becomes null, which both callers treat
      // as refused.
      e.printStackTrace();
      return null;
    }
  }
}
