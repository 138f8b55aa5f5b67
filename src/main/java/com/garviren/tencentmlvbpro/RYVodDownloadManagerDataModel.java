/*
 * Converts Tencent VOD download SDK objects into fastjson objects and arrays, and maps the SDK's
 * integer states and qualities to codes. A single shared instance is created lazily and holds a
 * storage directory set through setPath. jsMediaInfoList passes each item to jsMediaInfo, which
 * nests the result of jsDataSource, which in turn nests jsPlayerAuthParams. Each media item
 * therefore becomes one object with a "dataSource" object that holds an "auth" object. Null inputs
 * yield empty objects or arrays instead of failing, and unknown codes become -911.
 */
package com.garviren.tencentmlvbpro;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.rtmp.TXPlayerAuthBuilder;
import com.tencent.rtmp.downloader.TXVodDownloadDataSource;
import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo;

import java.io.File;
import java.util.List;

public class RYVodDownloadManagerDataModel {

    private String docPath; //"视频存储路径"

    public static RYVodDownloadManagerDataModel instance = null;//单例

    /**
     * Creates the instance on the first call and returns that same object afterwards, unless the
     * public field is reassigned.
     */
    public static RYVodDownloadManagerDataModel getInstance() {
        if (instance == null) {
            instance = new RYVodDownloadManagerDataModel();
        }
        return instance;
    }

    /**
     * The path is stored first, and then any missing directories, parents included, are created.
     * An existing directory is left untouched.
     */
    public void setPath(String _docPath) {
        docPath = _docPath;
        File appDir = new File(docPath);
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
    }


    /**
     * A null builder gives an empty object, so the "auth" key in the data source always holds an
     * object and never null. The "expr" key is filled from getExper.
     */
    private JSONObject jsPlayerAuthParams(TXPlayerAuthBuilder builder) {
        JSONObject ret = new JSONObject();
        if (builder == null) {
            return ret;
        }
        ret.put("appId", builder.getAppId());
        ret.put("fileId", builder.getFileId());
        ret.put("timeout", builder.getTimeout());
        ret.put("expr", builder.getExper());
        ret.put("us", builder.getUs());
        ret.put("sign", builder.getSign());
        ret.put("https", builder.isHttps());
        return ret;
    }

    private JSONObject jsDataSource(TXVodDownloadDataSource data) {
        JSONObject ret = new JSONObject();
        if (data == null) {
            return ret;
        }
        // The quality is normalised first. For example, 1000 becomes 7, 720 stays 720, and 999
        // becomes -911.
        int quality = jsVodQuality(data.getQuality());
        JSONObject auth = jsPlayerAuthParams(data.getAuthBuilder());
        ret.put("quality", quality);
        ret.put("token", data.getToken());
        ret.put("fileId", data.getFileId());
        ret.put("pSign", data.getPSign());
        ret.put("appId", data.getAppId());
        ret.put("userName", data.getUserName());
        ret.put("overlayKey", data.getOverlayKey());
        ret.put("overlayIv", data.getOverlayIv());
        ret.put("templateName", data.getTemplateName());
        ret.put("auth", auth);
        return ret;
    }

    public JSONObject jsMediaInfo(TXVodDownloadMediaInfo info) {
        JSONObject ret = new JSONObject();
        if (info == null) {
            return ret;
        }
        // The state is normalised. States 0 to 4 are kept, while 5 or -1 become -911.
        int downloadState = jsMediaInfoState(info.getDownloadState());
        // A null data source still produces an empty "dataSource" object, which keeps the output
        // shape stable for readers.
        JSONObject dataSource = jsDataSource(info.getDataSource());
        ret.put("url", info.getUrl());
        ret.put("duration", info.getDuration());
        ret.put("userName", info.getUserName());
        ret.put("playableDuration", info.getPlayableDuration());
        ret.put("size", info.getSize());
        ret.put("downloadSize", info.getDownloadSize());
        ret.put("progress", info.getProgress());
        ret.put("playPath", info.getPlayPath());
        ret.put("downloadState", downloadState);
        ret.put("dataSource", dataSource);
        ret.put("preferredResolution", info.getPreferredResolution());
        ret.put("isDownloadFinished", info.isDownloadFinished());
        ret.put("isResourceBroken", info.isResourceBroken());
        ret.put("taskId", info.getTaskId());
        return ret;
    }

    public JSONArray jsMediaInfoList(List<TXVodDownloadMediaInfo> list) {
        JSONArray ret = new JSONArray();
        // A null list and an empty list both return a new empty array. Otherwise items are
        // converted in list order, and a null element becomes an empty object through jsMediaInfo.
        if (list == null || list.size() == 0) {
            return ret;
        }
        for (int i = 0; i < list.size(); i++) {
            TXVodDownloadMediaInfo info = list.get(i);
            JSONObject item = jsMediaInfo(info);
            ret.add(item);
        }
        return ret;
    }

    // SDK download states 0-4 pass through unchanged; anything else becomes -911
    private int jsMediaInfoState(int state) {
        if (0 == state) {
            return 0;
        } else if (1 == state) {
            return 1;
        } else if (2 == state) {
            return 2;
        } else if (3 == state) {
            return 3;
        } else if (4 == state) {
            return 4;
        } else {
            return -911;
        }
    }

    // SDK qualities 0-6 and resolutions 240-1080 pass through, 1000 becomes 7, anything else -911
    private int jsVodQuality(int quality) {
        if (quality == 0) {
            return 0;
        } else if (1 == quality) {
            return 1;
        } else if (2 == quality) {
            return 2;
        } else if (3 == quality) {
            return 3;
        } else if (4 == quality) {
            return 4;
        } else if (5 == quality) {
            return 5;
        } else if (6 == quality) {
            return 6;
        } else if (1000 == quality) {
            // This is the only value that is renumbered. An input of 7 has no case of its own, so
            // it falls through to -911.
            return 7;
        } else if (240 == quality) {
            return 240;
        } else if (360 == quality) {
            return 360;
        } else if (480 == quality) {
            return 480;
        } else if (540 == quality) {
            return 540;
        } else if (720 == quality) {
            return 720;
        } else if (1080 == quality) {
            return 1080;
        } else {
            return -911;
        }
    }



    /**
     * Maps a quality code with the same pass-through values as jsVodQuality, but it has no case
     * for 1000 or 7. Both therefore return -911, so an output of 7 from jsVodQuality does not map
     * back to 1000 here. For example, 540 returns 540 and 7 returns -911.
     */
    public int hyVodQuality(int quality) {
        switch (quality) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 240:
                return 240;
            case 360:
                return 360;
            case 480:
                return 480;
            case 540:
                return 540;
            case 720:
                return 720;
            case 1080:
                return 1080;
            default:
                return -911;
        }
    }

}
