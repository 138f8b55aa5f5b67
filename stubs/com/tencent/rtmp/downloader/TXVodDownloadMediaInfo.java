// Stand-in for Tencent's VOD SDK: one download, as the download manager keeps it.
package com.tencent.rtmp.downloader;

import java.io.File;

public class TXVodDownloadMediaInfo {
  public static final int STATE_INIT = 0;
  public static final int STATE_START = 1;
  public static final int STATE_STOP = 2;
  public static final int STATE_ERROR = 3;
  public static final int STATE_FINISH = 4;

  final int taskId;
  final String url;
  final long preferredResolution;
  final String userName;
  final TXVodDownloadDataSource dataSource;
  volatile int state = STATE_INIT;
  volatile boolean stopRequested;
  volatile long size;
  volatile long downloadSize;
  volatile float progress;
  volatile int duration;
  volatile int playableDuration;
  volatile String playPath;
  File folder;

  TXVodDownloadMediaInfo(int taskId, String url, long preferredResolution, String userName,
      TXVodDownloadDataSource dataSource) {
    this.taskId = taskId;
    this.url = url;
    this.preferredResolution = preferredResolution;
    this.userName = userName;
    this.dataSource = dataSource;
  }

  public int getTaskId() {
    return taskId;
  }

  public String getUrl() {
    return url;
  }

  public long getPreferredResolution() {
    return preferredResolution;
  }

  public String getUserName() {
    return userName;
  }

  public TXVodDownloadDataSource getDataSource() {
    return dataSource;
  }

  public int getDownloadState() {
    return state;
  }

  /** Bytes in all; 0 while an HLS download or a server that gives no length leaves it unknown. */
  public long getSize() {
    return size;
  }

  public long getDownloadSize() {
    return downloadSize;
  }

  /** From 0 to 1. */
  public float getProgress() {
    return progress;
  }

  /** Milliseconds in all, as an HLS playlist gives them; 0 for a plain file. */
  public int getDuration() {
    return duration;
  }

  /** Milliseconds of the downloaded HLS segments. */
  public int getPlayableDuration() {
    return playableDuration;
  }

  /** The local file to play: the file itself, or the local HLS playlist. */
  public String getPlayPath() {
    return playPath;
  }

  public boolean isDownloadFinished() {
    return state == STATE_FINISH;
  }

  /** Finished, but its files are gone. */
  public boolean isResourceBroken() {
    return state == STATE_FINISH && (playPath == null || !new File(playPath).exists());
  }
}
