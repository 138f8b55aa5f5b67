/*
 * Exposes the Tencent VOD download manager to uni-app JavaScript as a module, turning JSON options
 * into SDK calls and SDK results back into JSON callbacks. init must run first: it sets up the
 * optional server auth flag, the lookup maps, the manager and data model singletons, and the
 * storage path that the download methods rely on. Downloads start by URL, by appId/fileId data
 * source or by DRM builder, and each returned media info is kept in a map keyed by url or fileId
 * so later stop and delete calls can find it. setDownloadListener forwards SDK events to one
 * kept-alive JS callback. Replies use status true on success or code 110 with a msg on bad input.
 */
package com.garviren.tencentmlvbpro;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.rtmp.TXPlayerDrmBuilder;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.downloader.ITXVodDownloadListener;
import com.tencent.rtmp.downloader.TXVodDownloadDataSource;
import com.tencent.rtmp.downloader.TXVodDownloadManager;
import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

/**
 * One instance holds all state below; destroy nulls it, and init rebuilds it.
 */
public class RYVodDownloader extends UniModule {
  private RYVodDownloadManagerDataModel dataModel;
  private TXVodDownloadManager mManager;
  /**
   * Kept only so destroy can tell whether a listener was installed before clearing it on the
   * manager.
   */
  private ITXVodDownloadListener mDownloadListener;
  private String docPath;
  /**
   * Boxed Boolean set only by init; the fileId and DRM methods test it first and refuse with code
   * 110 when it is false.
   */
  private Boolean isAuth;
  /**
   * Filled by startDownloadUrl, startDownloadWithUrl and startDownloadDrm (keyed by the DRM
   * playUrl), and read by the url-based stop and delete calls.
   */
  private HashMap<String, TXVodDownloadMediaInfo> mediaInfoListWithUrl;
  /**
   * Filled by startDownloadWithDataSource and read by stopDownload and deleteDownloadMediaInfo.
   */
  private HashMap<String, TXVodDownloadMediaInfo> mediaInfoListWithFileId;
  private HashMap<String, TXVodDownloadMediaInfo> mediaInfoList;
  /**
   * Receives every listener event and is invoked with keep-alive so it can fire many times.
   */
  private UniJSCallback mVodDownloadListenCallback;

  // 初始化
  @UniJSMethod(uiThread = false)
  public void init (JSONObject options, UniJSCallback callback) {
    // Server auth stays off unless options holds isServerAuth set to true.
    Boolean isServerAuth = false;
    if (options.containsKey("isServerAuth")) {
      isServerAuth = options.getBooleanValue("isServerAuth");
    }
    if (isServerAuth) {
      if (!options.containsKey("appId")) {
        this.callbackParam(callback, "启用isServerAuth设置时appId参数为必填");
        return;
      }
      String appId = options.getString("appId");
      String packageName = mWXSDKInstance.getContext().getPackageName();
      JSONObject params = new JSONObject();
      params.put("appId", appId);
      params.put("packageName", packageName);
      params.put("module", "mlvbpro");
      // isAuth takes whatever checkAuth returns for this appId, package name and module, so a
      // failed check disables the fileId and DRM methods without failing init.
      isAuth = RYMLVBProUtils.getInstance().checkAuth("/app/mlvbpro/auth", params);
    } else {
      // Without server auth the fileId, DRM and fileId-based stop, delete and query methods always
      // answer with code 110.
      isAuth = false;
    }
    // These assignments happen before the docPath check, so a call that lacks docPath still
    // replaces any earlier maps with empty ones.
    dataModel = RYVodDownloadManagerDataModel.getInstance();
    mediaInfoListWithUrl = new HashMap<>();
    mediaInfoListWithFileId = new HashMap<>();
    mediaInfoList = new HashMap<>();
    mManager = TXVodDownloadManager.getInstance();
    // docPath is required because the data model and the manager use it as their storage path.
    // Without it, init reports error code 110 and no storage path is set.
    if (!options.containsKey("docPath")) {
      this.callbackParam(callback, "docPath为必填项, 必须为plus.io.convertLocalFileSystemURL('_doc')的系统路径");
      return;
    }
    docPath = options.getString("docPath");
    dataModel.setPath(docPath);
    mManager.setDownloadPath(docPath);
    // Success is reported even when the auth check returned false, so isAuth is only seen later
    // through the gated methods.
    this.callbackSucc(callback);
  }


  // 设置下载回调
  @UniJSMethod (uiThread = false)
  public void setDownloadListener(JSONObject optional, UniJSCallback callback) {
    // Any earlier listener callback is replaced, so only the latest JS caller gets events.
    mVodDownloadListenCallback = callback;
    // Each event is sent as eventType plus the media info converted by the data model; errors add
    // code and msg, key checks add url and data.
    mDownloadListener = new ITXVodDownloadListener() {
      @Override
      public void onDownloadStart(TXVodDownloadMediaInfo info) {
        // Each handler drops the event when the callback has been cleared, so events that arrive
        // after removeDownloadListener or destroy reach no JS code.
        if (mVodDownloadListenCallback == null) return;
        JSONObject jsMediaInfo = dataModel.jsMediaInfo(info);
        JSONObject jsEvent = new JSONObject();
        jsEvent.put("eventType", "onDownloadStart");
        jsEvent.put("mediaInfo", jsMediaInfo);
        mVodDownloadListenCallback.invokeAndKeepAlive(jsEvent);
      }

      @Override
      public void onDownloadProgress(TXVodDownloadMediaInfo info) {
        if (mVodDownloadListenCallback == null) return;
        JSONObject jsMediaInfo = dataModel.jsMediaInfo(info);
        JSONObject jsEvent = new JSONObject();
        jsEvent.put("eventType", "onDownloadProgress");
        jsEvent.put("mediaInfo", jsMediaInfo);
        mVodDownloadListenCallback.invokeAndKeepAlive(jsEvent);
      }

      @Override
      public void onDownloadStop(TXVodDownloadMediaInfo info) {
        if (mVodDownloadListenCallback == null) return;
        JSONObject jsMediaInfo = dataModel.jsMediaInfo(info);
        JSONObject jsEvent = new JSONObject();
        jsEvent.put("eventType", "onDownloadStop");
        jsEvent.put("mediaInfo", jsMediaInfo);
        mVodDownloadListenCallback.invokeAndKeepAlive(jsEvent);
      }

      @Override
      public void onDownloadFinish(TXVodDownloadMediaInfo info) {
        if (mVodDownloadListenCallback == null) return;
        JSONObject jsMediaInfo = dataModel.jsMediaInfo(info);
        JSONObject jsEvent = new JSONObject();
        jsEvent.put("eventType", "onDownloadFinish");
        jsEvent.put("mediaInfo", jsMediaInfo);
        mVodDownloadListenCallback.invokeAndKeepAlive(jsEvent);
      }

      @Override
      public void onDownloadError(TXVodDownloadMediaInfo info, int errorCode, String errorMsg) {
        if (mVodDownloadListenCallback == null) return;
        JSONObject jsMediaInfo = dataModel.jsMediaInfo(info);
        JSONObject jsEvent = new JSONObject();
        jsEvent.put("eventType", "onDownloadError");
        jsEvent.put("code", errorCode);
        jsEvent.put("msg", errorMsg);
        jsEvent.put("mediaInfo", jsMediaInfo);
        mVodDownloadListenCallback.invokeAndKeepAlive(jsEvent);
      }

      @Override
      public int hlsKeyVerify(TXVodDownloadMediaInfo info, String url, byte[] reserved) {
        // The value returned to the SDK is 0 in both branches; the JS side sees the key request
        // but cannot change this result.
        if (mVodDownloadListenCallback == null) return 0;
        JSONObject jsMediaInfo = dataModel.jsMediaInfo(info);
        JSONObject jsEvent = new JSONObject();
        String data = null;
        try {
          // The reserved bytes are decoded as UTF-8 text; if decoding throws, data stays null and
          // the event is still sent.
          data = new String(reserved, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        jsEvent.put("eventType", "hlsKeyVerify");
        jsEvent.put("url", url);
        jsEvent.put("data", data);
        jsEvent.put("mediaInfo", jsMediaInfo);
        mVodDownloadListenCallback.invokeAndKeepAlive(jsEvent);
        return 0;
      }

    };
    // Installing on the shared manager replaces whatever listener was set before.
    mManager.setListener(mDownloadListener);
    JSONObject res = new JSONObject();
    res.put("status", true);
    // The same callback first gets status true with no eventType, so JS code can tell this
    // confirmation from real events by that missing key.
    mVodDownloadListenCallback.invokeAndKeepAlive(res);
  }

  // 移除下载监听
  @UniJSMethod (uiThread = false)
  public void removeDownloadListener(JSONObject optional, UniJSCallback callback) {
    // The callback is cleared first so that any event racing with this call is dropped by the null
    // check in each handler.
    mVodDownloadListenCallback = null;
    mManager.setListener(null);
    mDownloadListener = null;
    this.callbackSucc(callback);
  }

  // 销毁
  @UniJSMethod (uiThread = false)
  public void destroy(JSONObject optional, UniJSCallback callback) {
    // Destroy drops the download listener, the manager, model and lookup maps, so every other
    // method needs init to run again before it is called.
    if (mDownloadListener != null) {
      // Clears the listener on the manager returned by getInstance(), since mManager is nulled
      // just below.
      TXVodDownloadManager.getInstance().setListener(null);
    }
    mDownloadListener = null;
    mVodDownloadListenCallback = null;
    dataModel = null;
    mManager = null;
    mediaInfoListWithUrl = null;
    mediaInfoListWithFileId = null;
    mediaInfoList = null;
    this.callbackSucc(callback);
  }

  // 加密hls的16进制密钥 keyHexStr
  @UniJSMethod (uiThread = false)
  public void encryptHexStringHls(JSONObject optional,UniJSCallback callback) {
    // Only originHexStr is read; the result of getEncryptedPlayKey is returned unchanged as
    // hexString.
    if (!optional.containsKey("originHexStr")) {
      callbackParam(callback, "originHexStr参数为必填");
      return;
    }
    String originHexStr = optional.getString("originHexStr");
    String hexString = TXVodPlayer.getEncryptedPlayKey(originHexStr);
    JSONObject result = new JSONObject();
    result.put("status", true);
    result.put("hexString", hexString);
    callback.invoke(result);
  }

  // 开始下载url
  @UniJSMethod(uiThread = false)
  public void startDownloadUrl(JSONObject optional, UniJSCallback callback) {
    if (!optional.containsKey("url")) {
      this.callbackParam(callback, "url参数为必填");
      return;
    }
    String url = optional.getString("url");
    // -1 is passed as the quality when resolution is absent; startDownloadDrm uses 0 instead.
    long quality = -1;
    if (optional.containsKey("resolution")) {
      quality = optional.getLongValue("resolution");
    }
    String username = null;
    if (optional.containsKey("username")) {
      username = optional.getString("username");
    }
    TXVodDownloadMediaInfo mediaInfo = mManager.startDownloadUrl(url, quality, username);
    // A null result is not stored, but it is still converted and returned with status true, so
    // callers must check mediaInfo rather than status.
    if (mediaInfo != null) {
      // Starting the same url again overwrites the earlier entry, so stop and delete by url act on
      // the latest one.
      mediaInfoListWithUrl.put(url, mediaInfo);
    }
    JSONObject jsMediaInfo = dataModel.jsMediaInfo(mediaInfo);
    JSONObject result = new JSONObject();
    result.put("status", true);
    result.put("mediaInfo", jsMediaInfo);
    callback.invoke(result);
  }

  // 下载url
  @UniJSMethod(uiThread = false)
  public void startDownloadWithUrl(JSONObject optional, UniJSCallback callback) {
    // Both keys must be present; this uses the SDK overload that takes no quality.
    if (!optional.containsKey("url") || !optional.containsKey("username")) {
      this.callbackParam(callback, "url和username参数为必填");
      return;
    }
    String url = optional.getString("url");
    String username = optional.getString("username");
    TXVodDownloadMediaInfo mediaInfo = mManager.startDownloadUrl(url, username);
    if (mediaInfo != null) {
      mediaInfoListWithUrl.put(url, mediaInfo);
    }
    JSONObject jsMediaInfo = dataModel.jsMediaInfo(mediaInfo);
    JSONObject result = new JSONObject();
    result.put("status", true);
    result.put("mediaInfo", jsMediaInfo);
    callback.invoke(result);
  }

  // 根据Id下载视频
  @UniJSMethod(uiThread = false)
  public void startDownloadWithDataSource(JSONObject optional, UniJSCallback callback) {
    // Auth is checked before the parameters, so an unauthorised caller gets the auth message even
    // when appId or fileId is missing.
    if (!isAuth) {
      this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }
    if (!optional.containsKey("appId") || !optional.containsKey("fileId")) {
      this.callbackParam(callback, "appId和fileId参数为必填");
      return;
    }
    int appId = optional.getIntValue("appId");
    String fileId = optional.getString("fileId");
    int quality = 0;
    if (optional.containsKey("quality")) {
      quality = optional.getIntValue("quality");
    }
    // The raw quality, 0 when absent, is mapped through dataModel.hyVodQuality before it reaches
    // the data source and the query below.
    quality = dataModel.hyVodQuality(quality);
    String psign;
    if (optional.containsKey("pSign")) {
      psign = optional.getString("pSign");
    } else {
      if (!isAuth) {
        this.callbackParam(callback, "pSign参数为必填");
        return;
      }
      JSONObject params = new JSONObject();
      params.put("appId", appId);
      params.put("fileId", fileId);
      // With no pSign given, one is fetched from the server for this appId and fileId.
      psign = RYMLVBProUtils.getInstance().getPSign("/app/mlvbpro/getpsign", params);
    }
    String username = null;
    if (optional.containsKey("username")) {
      username = optional.getString("username");
    }
    TXVodDownloadDataSource source = new TXVodDownloadDataSource(appId, fileId, quality, psign, username);
    // The token is optional and is only set on the source when the key exists.
    if (optional.containsKey("token")) {
      source.setToken(optional.getString("token"));
    }
    TXVodDownloadMediaInfo mediaInfo = mManager.startDownload(source);
    if (mediaInfo != null) {
      // Keyed by fileId alone, so a second download of the same fileId at another quality replaces
      // the stored entry.
      mediaInfoListWithFileId.put(fileId, mediaInfo);
    }
    JSONObject jsMediaInfo = dataModel.jsMediaInfo(mediaInfo);
    JSONObject res = new JSONObject();
    res.put("status", true);
    res.put("mediaInfo", jsMediaInfo);
    callback.invoke(res);
  }

  // 开始下载Drm
  @UniJSMethod (uiThread = false)
  public void startDownloadDrm(JSONObject optional, UniJSCallback callback) {
    if (!isAuth) {
      this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }
    if (!optional.containsKey("drmBuilder")) {
      this.callbackParam(callback, "drmBuilder参数为必填");
      return;
    }
    // Missing keys inside drmBuilder come back as null strings and are passed to the builder as
    // they are.
    JSONObject drmBuilderData = optional.getJSONObject("drmBuilder");
    String deviceCertificateUrl = drmBuilderData.getString("deviceCertificateUrl");
    String keyLicenseUrl = drmBuilderData.getString("keyLicenseUrl");
    String playUrl = drmBuilderData.getString("playUrl");
    TXPlayerDrmBuilder drmBuilder = new TXPlayerDrmBuilder();
    drmBuilder.setDeviceCertificateUrl(deviceCertificateUrl);
    drmBuilder.setKeyLicenseUrl(keyLicenseUrl);
    drmBuilder.setPlayUrl(playUrl);
    long qualityId = 0;
    if (optional.containsKey("resolution")) {
      qualityId = optional.getLongValue("resolution");
    }
    String username = null;
    if (optional.containsKey("username")) {
      username = optional.getString("username");
    }
    TXVodDownloadMediaInfo mediaInfo = mManager.startDownloadDrm(drmBuilder, qualityId, username);
    if (mediaInfo != null) {
      // Stored under playUrl, so stopDownloadWithUrl and deleteDownloadMediaInfoWithUrl must be
      // given the playUrl to reach this download.
      mediaInfoListWithUrl.put(playUrl, mediaInfo);
    }
    JSONObject jsMediaInfo = dataModel.jsMediaInfo(mediaInfo);
    JSONObject result = new JSONObject();
    result.put("status", true);
    result.put("mediaInfo", jsMediaInfo);
    callback.invoke(result);
  }

  // 停止下载url
  @UniJSMethod (uiThread = false)
  public void stopDownloadWithUrl(JSONObject optional, UniJSCallback callback) {
    if (!optional.containsKey("url")) {
      this.callbackParam(callback, "url参数为必填");
      return;
    }
    String url = optional.getString("url");
    TXVodDownloadMediaInfo mediaInfo = mediaInfoListWithUrl.get(url);
    mManager.stopDownload(mediaInfo);
    // The entry is removed after stopping, so a later deleteDownloadMediaInfoWithUrl for the same
    // url answers "no download" even though files may remain.
    mediaInfoListWithUrl.remove(url);
    this.callbackSucc(callback);
  }

  // 停止下载
  @UniJSMethod(uiThread = false)
  public void stopDownload(JSONObject optional, UniJSCallback callback) {
    if (!isAuth) {
      this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }
    if (!optional.containsKey("fileId")) {
      this.callbackParam(callback, "fileId参数为必填");
      return;
    }
    String fileId = optional.getString("fileId");
    TXVodDownloadMediaInfo mediaInfo = mediaInfoListWithFileId.get(fileId);
    // An unknown fileId, or one already stopped and removed, is rejected here before the manager
    // is called.
    if (mediaInfo == null) {
      this.callbackParam(callback, "fileId没有对应的下载信息");
      return;
    }
    mManager.stopDownload(mediaInfo);
    // As with the url variant, removal means deleteDownloadMediaInfo can no longer find this
    // fileId afterwards.
    mediaInfoListWithFileId.remove(fileId);
    this.callbackSucc(callback);
  }

  // 删除下载的视频文件
  @UniJSMethod (uiThread = false)
  public void deleteDownloadMediaInfoWithUrl(JSONObject optional, UniJSCallback callback){
    if (!optional.containsKey("url")) {
      this.callbackParam(callback, "url参数为必填");
      return;
    }
    String url = optional.getString("url");
    TXVodDownloadMediaInfo mediaInfo = mediaInfoListWithUrl.get(url);
    if (mediaInfo == null) {
      this.callbackParam(callback, "url没有对应的下载");
      return;
    }
    // The manager's result becomes status; the map entry is kept, so repeating the delete calls
    // the manager again with the same info.
    Boolean status = mManager.deleteDownloadMediaInfo(mediaInfo);
    this.callbackSucc(callback, status);
  }

  // 删除文件
  @UniJSMethod (uiThread = false)
  public void deleteDownloadMediaInfo(JSONObject optional, UniJSCallback callback) {
    if (!isAuth) {
      this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }
    if (!optional.containsKey("fileId")) {
      this.callbackParam(callback, "fileId参数为必填");
      return;
    }
    String fileId = optional.getString("fileId");
    TXVodDownloadMediaInfo mediaInfo = mediaInfoListWithFileId.get(fileId);
    if (mediaInfo == null) {
      this.callbackParam(callback, "fileId没有对应的下载");
      return;
    }
    Boolean status = mManager.deleteDownloadMediaInfo(mediaInfo);
    this.callbackSucc(callback, status);
  }

  // 下载列表
  @UniJSMethod(uiThread = false)
  public void getDownloadMediaInfoList(JSONObject optional, UniJSCallback callback) {
    // The local list shadows the field of the same name and comes from the manager, so it includes
    // downloads that this instance's maps never recorded.
    List<TXVodDownloadMediaInfo> mediaInfoList = mManager.getDownloadMediaInfoList();
    JSONArray jsMediaInfoList = dataModel.jsMediaInfoList(mediaInfoList);
    JSONObject result = new JSONObject();
    result.put("status", true);
    result.put("mediaInfoList", jsMediaInfoList);
    callback.invoke(result);
  }

  // 查询url对应的下载信息
  @UniJSMethod (uiThread = false)
  public void getDownloadMediaInfoWithUrl(JSONObject optional, UniJSCallback callback) {
    if (!optional.containsKey("url")) {
      this.callbackParam(callback, "url参数为必填");
      return;
    }
    String url = optional.getString("url");
    long qualityId = -1;
    if (optional.containsKey("resolution")) {
      qualityId = optional.getLongValue("resolution");
    }
    // Here username defaults to an empty string, while the start methods pass null when it is
    // absent.
    String username = "";
    if (optional.containsKey("username")) {
      username = optional.getString("username");
    }
    // The manager is queried directly, without the url map, so this works for downloads started in
    // an earlier session too.
    TXVodDownloadMediaInfo mediaInfo = mManager.getDownloadMediaInfo(url, qualityId, username);
    JSONObject jsMediaInfo = dataModel.jsMediaInfo(mediaInfo);
    JSONObject res = new JSONObject();
    res.put("status", true);
    res.put("mediaInfo", jsMediaInfo);
    callback.invoke(res);
  }

  // 查询fileId对应的下载信息
  @UniJSMethod(uiThread = false)
  public void getDownloadMediaInfo(JSONObject optional, UniJSCallback callback) {
    if (!isAuth) {
      this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }
    if (!optional.containsKey("appId") || !optional.containsKey("fileId")) {
      this.callbackParam(callback, "appId和fileId参数为必填");
      return;
    }
    int appId = optional.getIntValue("appId");
    String fileId = optional.getString("fileId");
    int quality = 0;
    if (optional.containsKey("quality")) {
      quality = optional.getIntValue("quality");
    }
    // The same quality mapping as startDownloadWithDataSource is applied so a query matches what
    // was started.
    quality = dataModel.hyVodQuality(quality);
    String username = "";
    if (optional.containsKey("username")) {
      username = optional.getString("username");
    }
    // The result is converted and returned with status true even when the manager finds nothing.
    TXVodDownloadMediaInfo mediaInfo = mManager.getDownloadMediaInfo(appId, fileId, quality, username);
    JSONObject jsMediaInfo = dataModel.jsMediaInfo(mediaInfo);
    JSONObject res = new JSONObject();
    res.put("status", true);
    res.put("mediaInfo", jsMediaInfo);
    callback.invoke(res);
  }

  /**
   * Error reply shape shared by all parameter and auth failures: code plus a msg, sent once.
   */
  private void callbackParam(UniJSCallback callback, int code, String msg) {
    JSONObject param = new JSONObject();
    param.put("code", code);
    param.put("msg", msg);
    callback.invoke(param);
  }

  /**
   * Every validation failure in this module goes through here with code 110.
   */
  private void callbackParam(UniJSCallback callback, String msg) {
    callbackParam(callback, 110, msg);
  }

  /**
   * On success only status is sent; no code or msg key is included.
   */
  private void callbackSucc(UniJSCallback callback, Boolean status, Boolean keepAlive) {
    JSONObject param = new JSONObject();
    param.put("status", status);
    // keepAlive lets the same JS callback be invoked again. Every caller passes false, so
    // the callback is used once.
    if (keepAlive) {
      callback.invokeAndKeepAlive(param);
    } else {
      callback.invoke(param);
    }
  }

  /**
   * Used by the delete methods to pass the manager's boolean result through as status.
   */
  private void callbackSucc(UniJSCallback callback, Boolean status) {
    callbackSucc(callback, status, false);
  }

  private void callbackSucc(UniJSCallback callback) {
    callbackSucc(callback, true, false);
  }

  /**
   * Same JSON shape as callbackParam; the one-argument form below fills in code 911.
   */
  private void callbackFail(UniJSCallback callback, int code, String msg) {
    JSONObject param = new JSONObject();
    param.put("code", code);
    param.put("msg", msg);
    callback.invoke(param);
  }

  private void callbackFail(UniJSCallback callback, String msg) {
    callbackFail(callback, 911, msg);
  }

}
