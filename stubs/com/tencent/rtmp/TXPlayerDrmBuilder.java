// Stand-in for Tencent's VOD SDK: what a DRM download needs.
package com.tencent.rtmp;

public class TXPlayerDrmBuilder {
  private String deviceCertificateUrl;
  private String keyLicenseUrl;
  private String playUrl;

  public void setDeviceCertificateUrl(String deviceCertificateUrl) {
    this.deviceCertificateUrl = deviceCertificateUrl;
  }

  public void setKeyLicenseUrl(String keyLicenseUrl) {
    this.keyLicenseUrl = keyLicenseUrl;
  }

  public void setPlayUrl(String playUrl) {
    this.playUrl = playUrl;
  }

  public String getPlayUrl() {
    return playUrl;
  }
}
