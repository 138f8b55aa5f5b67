/*
 * Downloads one or more comma-separated URLs into the Download folder of external storage and
 * reports each result to the page through a kept-alive callback. downloadUrls splits the input and
 * calls downFile once per URL. Each downFile call runs on its own thread, streams the response
 * body to a file named after the last path segment, and posts results back through the shared
 * mainHandler. A success payload carries url and filePath, and a failure payload carries url and
 * msg. One callback can therefore fire once per URL, in whatever order the threads finish.
 */
package com.raltaria.svga;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class SVGAModel extends WXSDKEngine.DestroyableModule {

    /**
     * Bound to the main looper, so each callback to the page runs on the UI thread rather than on
     * a download thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    @JSMethod
    public void downloadUrls(String urlString, JSCallback callback) {
        // String.split keeps inner empty entries but drops trailing ones, so "a,,b" yields "a", ""
        // and "b". The empty entry then fails in new URL and is reported through the error path.
        List<String> items = Arrays.asList(urlString.split(","));
        for(String item: items){
            // All downloads start at once, one thread each, and every one shares the same
            // callback.
            downFile(item, callback);
        }
    }

    // 每次调用的回调随各自的下载传下去, 后一次调用不会接走前一次的结果
    private void downFile(String urlString, JSCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Unmounted storage throws below, so it is reported through the same catch as
                    // a network failure.
                    String sdCard = Environment.getExternalStorageState();
                    if (sdCard.equals(Environment.MEDIA_MOUNTED)) {
                        URL url = new URL(urlString);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // Only a 50-second connect timeout is set; reads have no timeout of their
                        // own here.
                        conn.setConnectTimeout(50 * 1000);
                        //获取到文件流
                        Log.e("TAG", "conn" + conn.getInputStream());
                        InputStream inputStream = conn.getInputStream();
                        // Ensures the target folder exists before the FileOutputStream opens a
                        // file inside it; mkdir returning false for an existing folder is ignored.
                        createSDDir("Download");

                        // Everything after the last slash becomes the file name:
                        // ".../anim/gift.svga" gives "gift.svga". Two URLs that end in the same
                        // name write to the same file.
                        String strName = urlString.substring(urlString.lastIndexOf("/") + 1);
                        File file = new File(Environment.getExternalStorageDirectory().getCanonicalFile()+"/Download/" + strName);
                        FileOutputStream fos = new FileOutputStream(file);
                        BufferedInputStream bis = new BufferedInputStream(inputStream);
                        byte[] buffer = new byte[1024];
                        int len;
                        long total = 0;
                        // HttpURLConnection reports -1 when the server sends no length, which is
                        // the case handled after the loop.
                        long responseLength = conn.getContentLength();
                        while ((len = inputStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                            total += len;
                            //获取当前下载量
                            final int progress = (int) (total * 100.0 / responseLength);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Chunks below 100 still post a runnable, but it does nothing.
                                    if (progress == 100) {
                                        JSONObject data = new JSONObject();
                                        try {
                                            data.put("url", urlString);
                                            data.put("filePath", file.toString());
                                            if(callback != null){
                                                // invokeAndKeepAlive leaves the callback usable, so
                                                // later URLs from the same call can still report
                                                // through it.
                                                callback.invokeAndKeepAlive(data);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                        // 服务器没有给出文件长度时, progress 到不了 100, 读完后再回调
                        if (responseLength <= 0 && callback != null) {
                            JSONObject data = new JSONObject();
                            data.put("url", urlString);
                            data.put("filePath", file.toString());
                            mainHandler.post(() -> callback.invokeAndKeepAlive(data));
                        }
                        fos.close();
                        bis.close();
                        inputStream.close();
                    } else {
                        // Thrown so the catch below builds the failure payload for this case as
                        // well.
                        throw new IOException("storage not mounted: " + sdCard);
                    }
                } catch (Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 下载失败时告诉调用方: 有 url 和 msg, 没有 filePath
                            JSONObject data = new JSONObject();
                            data.put("url", urlString);
                            data.put("msg", e.toString());
                            if(callback != null){
                                callback.invokeAndKeepAlive(data);
                            }
                        }
                    });
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Builds the directory under the external storage root. It returns the File even if mkdir
     * fails, and mkdir creates no missing parent folders.
     */
    public File createSDDir(String dirName){
        File dir = new File(Environment.getExternalStorageDirectory().toString() + "/" + dirName);
        dir.mkdir();
        return dir;
    }

    /**
     * Download threads are not tracked, so nothing here stops a download that is already running.
     */
    @Override
    public void destroy() {

    }
}
