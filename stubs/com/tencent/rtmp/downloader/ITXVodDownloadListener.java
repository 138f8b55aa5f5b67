// Stand-in for Tencent's VOD SDK: what a download tells its listener.
package com.tencent.rtmp.downloader;

public interface ITXVodDownloadListener {
  void onDownloadStart(TXVodDownloadMediaInfo info);

  void onDownloadProgress(TXVodDownloadMediaInfo info);

  void onDownloadStop(TXVodDownloadMediaInfo info);

  void onDownloadFinish(TXVodDownloadMediaInfo info);

  void onDownloadError(TXVodDownloadMediaInfo info, int errorCode, String errorMsg);

  /** An HLS key was fetched from url; 0 lets the download go on. */
  int hlsKeyVerify(TXVodDownloadMediaInfo info, String url, byte[] reserved);
}
