// Stand-in for Tencent's VOD SDK: the cloud VOD play authorisation a fileId download carries.
package com.tencent.rtmp;

/**
 * There are no setters, so every getter gives 0, null or false. The SDK's builder has a setter for
 * each field.
 */
public class TXPlayerAuthBuilder {
  private int appId;
  private String fileId;
  private String timeout;
  private int exper;
  private String us;
  private String sign;
  private boolean https;

  public int getAppId() {
    return appId;
  }

  public String getFileId() {
    return fileId;
  }

  public String getTimeout() {
    return timeout;
  }

  public int getExper() {
    return exper;
  }

  public String getUs() {
    return us;
  }

  public String getSign() {
    return sign;
  }

  public boolean isHttps() {
    return https;
  }
}
