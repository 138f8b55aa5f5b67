// Stand-in for Tencent's VOD SDK: a cloud VOD file to download by its fileId.
package com.tencent.rtmp.downloader;

import com.tencent.rtmp.TXPlayerAuthBuilder;

public class TXVodDownloadDataSource {
  private final int appId;
  private final String fileId;
  private final int quality;
  private final String pSign;
  private final String userName;
  private String token;

  public TXVodDownloadDataSource(int appId, String fileId, int quality, String pSign, String userName) {
    this.appId = appId;
    this.fileId = fileId;
    this.quality = quality;
    this.pSign = pSign;
    this.userName = userName;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public int getAppId() {
    return appId;
  }

  public String getFileId() {
    return fileId;
  }

  public int getQuality() {
    return quality;
  }

  public String getPSign() {
    return pSign;
  }

  public String getUserName() {
    return userName;
  }

  public String getToken() {
    return token;
  }

  /** This source is made from a pSign, never from an auth builder. */
  public TXPlayerAuthBuilder getAuthBuilder() {
    return null;
  }

  /** No overlay encryption is asked for. */
  public String getOverlayKey() {
    return null;
  }

  public String getOverlayIv() {
    return null;
  }

  /** No transcoding template is named. */
  public String getTemplateName() {
    return null;
  }
}
