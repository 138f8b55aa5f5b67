/*
 * Hosts an SVGAImageView inside a Weex component, plays SVGA animations from a URL, a file path or
 * an asset name, and reports playback state to the page. initComponentHostView connects the player
 * callbacks to "statechange" events. addEvent and removeEvent toggle _statechange, so those events
 * fire only while the page listens. playAnimation sets loops, scaling and clearing, then picks a
 * parser source from the shape of filePath. On a successful decode it builds a drawable, with
 * layer replacements from replaceResourceList when there are any, and starts it. Pause, resume and
 * cancel act directly on the host view.
 */
package com.raltaria.svga;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextPaint;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.opensource.svgaplayer.SVGACallback;
import com.opensource.svgaplayer.SVGADrawable;
import com.opensource.svgaplayer.SVGADynamicEntity;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SVGAView extends WXComponent<SVGAImageView> {

    /**
     * Checked before every fireEvent in this class. It is true only between
     * addEvent("statechange") and the matching removeEvent.
     */
    private Boolean _statechange = false;

    /**
     * Both constructors only delegate; the player view itself is built in initComponentHostView.
     */
    public SVGAView(WXSDKInstance instance, WXVContainer parent, int index, BasicComponentData basicComponentData) {
        super(instance, parent, index, basicComponentData);
    }

    public SVGAView(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }



    @Override
    protected SVGAImageView initComponentHostView(Context context) {
        SVGAImageView _svgaImageView = new SVGAImageView(context);

        // Each callback sends {detail:{type:...}}, so a page listener reads event.detail.type,
        // plus frame and percentage for onStep.
        _svgaImageView.setCallback(new SVGACallback() {

            /**
             * 暂停时回调
             */
            @Override
            public void onPause() {
                JSONObject jsondetail = new JSONObject();
                try {
                    jsondetail.put("type", "onPause");
                    JSONObject data = new JSONObject();
                    data.put("detail", jsondetail);
                    // Building the payload is cheap, but the event is dropped unless the page has
                    // a statechange listener.
                    if(_statechange) {
                        fireEvent("statechange",data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            /**
             * 执行完毕时的回调
             */
            @Override
            public void onFinished() {
                JSONObject jsondetail = new JSONObject();
                try {
                    jsondetail.put("type", "onFinished");
                    JSONObject data = new JSONObject();
                    data.put("detail", jsondetail);
                    if(_statechange) {
                        fireEvent("statechange",data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRepeat() {
                JSONObject jsondetail = new JSONObject();
                try {
                    jsondetail.put("type", "onRepeat");
                    JSONObject data = new JSONObject();
                    data.put("detail", jsondetail);
                    if(_statechange) {
                        fireEvent("statechange",data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            /**
             * @param frame      当前周期的帧数
             * @param percentage 当前周期的百分比
             */
            @Override
            public void onStep(int frame, double percentage) {
                // onStep runs on every frame, so with a listener attached this can send one event
                // per frame.
                JSONObject jsondetail = new JSONObject();
                try {
                    jsondetail.put("type", "onStep");
                    jsondetail.put("frame",frame);
                    jsondetail.put("percentage",percentage);

                    JSONObject data = new JSONObject();
                    data.put("detail", jsondetail);
                    if(_statechange) {
                        fireEvent("statechange",data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return _svgaImageView;
    }

    @Override
    public void addEvent(String event) {
        super.addEvent(event);
        // Tracks only "statechange"; other events are passed to the base class and change nothing
        // here.
        if(event.equals("statechange")) {
            this._statechange = true;
        }
    }

    @Override
    public void removeEvent(String event) {
        super.removeEvent(event);
        if(event.equals("statechange")) {
            this._statechange = false;
        }
    }

    /**
     * Builds one SVGADynamicEntity from a list of objects, each naming a layer key and one
     * replacement. Entries that are not objects are skipped. Within an entry the first match wins:
     * replaceUrl, then replaceImage read from assets, then replaceString. An entry without a key
     * changes nothing. Null is returned only for an empty list, so a list whose entries are all
     * skipped still yields an empty entity.
     */
    public SVGADynamicEntity replaceResourceList(JSONArray list){
        SVGADynamicEntity mainDynamicEntity = new SVGADynamicEntity();
        for (Object item: list) {
            if (item instanceof JSONObject) {
                JSONObject obj = (JSONObject)item;
                String replaceUrl = "";
                if (obj.containsKey("replaceUrl")){
                    replaceUrl = obj.getString("replaceUrl");
                }
                String _key = "";
                if (obj.containsKey("key")){
                    _key = obj.getString("key");
                }
                String replaceImage = "";
                if (obj.containsKey("replaceImage")){
                    replaceImage = obj.getString("replaceImage");
                }
                String replaceString = "";
                if (obj.containsKey("replaceString")){
                    replaceString = obj.getString("replaceString");
                }
                String color = "";
                if (obj.containsKey("color")){
                    color = obj.getString("color");
                }
                // -1 marks "not given", so the default text size below is kept.
                int fontSize = -1;
                if (obj.containsKey("fontSize")){
                    fontSize = obj.getInteger("fontSize");
                }
                // 替换网络图
                if (replaceUrl.length() > 0 && _key.length() >0){
                    mainDynamicEntity.setDynamicImage(replaceUrl, _key);
                }else if (replaceImage.length() > 0 && _key.length() >0) {
                    // 替换本地图片
                    AssetManager am = this.getContext().getAssets();
                    // The asset stream is closed automatically. A missing asset is logged, and
                    // only this entry is skipped.
                    try (InputStream inputStream = am.open(replaceImage)) {
                        mainDynamicEntity.setDynamicImage(BitmapFactory.decodeStream(inputStream), _key);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }else if (replaceString.length() > 0 && _key.length() > 0){
                    // 替换文字
                    TextPaint textPaint = new TextPaint();
                    textPaint.setColor(Color.WHITE);
                    if (color.length() > 0){
                        // 颜色解析不了时保留白色
                        try {
                            textPaint.setColor(Color.parseColor(color));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    // The size is in pixels: 28 unless fontSize is given, so fontSize 40 gives 40.
                    textPaint.setTextSize(28);
                    if (fontSize != -1){
                        textPaint.setTextSize(fontSize);
                    }
                    mainDynamicEntity.setDynamicText(replaceString, textPaint, _key);
                }
            }
        }
        // Empty list gives null, which the callers take as "draw without replacements".
        if (list.size() > 0){
            return mainDynamicEntity;
        }else {
            return null;
        }
    }

    /**
     * Reads filePath, loopCount (default 1), contentModel, clearsAfterStop and replaceList from
     * options. A missing or empty filePath plays nothing.
     */
    @JSMethod(uiThread = true)
    public void playAnimation(JSONObject options) {
        String filePath = "";

        if(options.containsKey("filePath")){
            filePath = options.getString("filePath");
        }

        // 设置动画循环次数
        int loopCount = 1;
        if(options.containsKey("loopCount")){
            // getIntValue gives 0 when the key exists but holds null.
            loopCount = options.getIntValue("loopCount");
        }
        getHostView().setLoops(loopCount);

        // Defaults are reset on every call, so a contentModel from an earlier call does not carry
        // over. "Fill" maps to CENTER_CROP, "Center" to CENTER_INSIDE, and any other value keeps
        // FIT_CENTER.
        getHostView().setFillMode(SVGAImageView.FillMode.Clear);
        getHostView().setScaleType(ImageView.ScaleType.FIT_CENTER);
        // 设置填充模式
        if (options.containsKey("contentModel")){
            String contentModel = options.getString("contentModel");
            if (contentModel.equals("Fill")){
                getHostView().setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            if (contentModel.equals("Center")){
                getHostView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        }

        // 设置停止后是否清空内存占用
        Boolean clearsAfterStop = true;
        if (options.containsKey("clearsAfterStop")){
            clearsAfterStop = options.getBoolean("clearsAfterStop");
            // Runs only when the key is present; otherwise the view keeps its current setting. A
            // null or true value enables clearing, and only false disables it.
            getHostView().setClearsAfterDetached(!Boolean.FALSE.equals(clearsAfterStop));
        }

        JSONArray replaceList = new JSONArray();
        if(options.containsKey("replaceList")){
            replaceList = options.getJSONArray("replaceList");
        }

        // The source is chosen by shape. A value starting with "http", which also covers https, is
        // read as a URL; a value containing a slash is read as a file; anything else is read as an
        // asset. So "anim/a.svga" is opened as a file, not as an asset.
        if (filePath.startsWith("http")){
            SVGAParser parser = new SVGAParser(getContext());
            try {
                // Copied to a local that is never reassigned so the anonymous callback can capture
                // it; replaceList itself is reassigned above.
                JSONArray finalReplaceList = replaceList;
                parser.decodeFromURL(new URL(filePath), new SVGAParser.ParseCompletion() {
                    @Override
                    public void onComplete(SVGAVideoEntity videoItem) {
                        // Replacements are built only after a successful decode, so asset and
                        // bitmap work is skipped when parsing fails.
                        SVGADynamicEntity mainDynamicEntity = replaceResourceList(finalReplaceList);
                        if (mainDynamicEntity != null){
                            SVGADrawable drawable = new SVGADrawable(videoItem, mainDynamicEntity);
                            getHostView().setImageDrawable(drawable);
                            getHostView().startAnimation();
                        }else {
                            SVGADrawable drawable = new SVGADrawable(videoItem);
                            getHostView().setImageDrawable(drawable);
                            getHostView().startAnimation();
                        }
                    }

                    @Override
                    public void onError() {
                        try {
                            JSONObject jsondetail = new JSONObject();
                            jsondetail.put("type", "onError");
                            JSONObject data = new JSONObject();
                            data.put("detail", jsondetail);
                            if(_statechange) {
                                fireEvent("statechange",data);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                },null);
            }catch (Exception e){
                // Mostly reached through MalformedURLException from new URL, and reported to the
                // page as onError.
                fireError();
            }
        }else if (filePath != null && filePath.length() > 0){
            // A value counts as a file path when splitting on "/" gives more than one part.
            // "/a.svga" gives "" and "a.svga", so it is a file, while "a.svga/" gives one part and
            // falls to the asset branch.
            if (filePath.split("/").length > 1){
                SVGAParser parser = new SVGAParser(getContext());
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(filePath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // A missing file is reported as onError, and the return skips the parse so the
                    // null stream never reaches the parser.
                    fireError();
                    return;
                }
                JSONArray finalReplaceList = replaceList;
                parser.decodeFromInputStream(fileInputStream, "", new SVGAParser.ParseCompletion() {
                    @Override
                    public void onComplete(SVGAVideoEntity videoItem) {
                        SVGADynamicEntity mainDynamicEntity = replaceResourceList(finalReplaceList);
                        if (mainDynamicEntity != null){
                            SVGADrawable drawable = new SVGADrawable(videoItem, mainDynamicEntity);
                            getHostView().setImageDrawable(drawable);
                            getHostView().startAnimation();
                        }else {
                            SVGADrawable drawable = new SVGADrawable(videoItem);
                            getHostView().setImageDrawable(drawable);
                            getHostView().startAnimation();
                        }
                    }

                    @Override
                    public void onError() {
                        try {
                            JSONObject jsondetail = new JSONObject();
                            jsondetail.put("type", "onError");
                            JSONObject data = new JSONObject();
                            data.put("detail", jsondetail);
                            if(_statechange) {
                                fireEvent("statechange",data);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },true, null, null);
            }else {
                JSONArray finalReplaceList = replaceList;
                // The name is looked up in the app's assets, as with replaceImage.
                new SVGAParser(getContext()).decodeFromAssets(filePath, new SVGAParser.ParseCompletion() {

                    @Override
                    public void onError() {
                        try {
                            JSONObject jsondetail = new JSONObject();
                            jsondetail.put("type", "onError");
                            JSONObject data = new JSONObject();
                            data.put("detail", jsondetail);
                            if(_statechange) {
                                fireEvent("statechange",data);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onComplete(SVGAVideoEntity videoItem) {
                        SVGADynamicEntity mainDynamicEntity = replaceResourceList(finalReplaceList);
                        if (mainDynamicEntity != null){
                            SVGADrawable drawable = new SVGADrawable(videoItem, mainDynamicEntity);
                            getHostView().setImageDrawable(drawable);
                            getHostView().startAnimation();
                        }else {
                            SVGADrawable drawable = new SVGADrawable(videoItem);
                            getHostView().setImageDrawable(drawable);
                            getHostView().startAnimation();
                        }
                    }
                }, null );
            }
        }
    }

    // 文件打不开时, 和解析失败一样告诉页面 onError
    private void fireError() {
        JSONObject jsondetail = new JSONObject();
        jsondetail.put("type", "onError");
        JSONObject data = new JSONObject();
        data.put("detail", jsondetail);
        if(_statechange) {
            fireEvent("statechange",data);
        }
    }

    @JSMethod(uiThread = true)
    public void pauseAnimation() {
        // Acts on the same view that playAnimation started; nothing is re-parsed.
        getHostView().pauseAnimation();
    }

    @JSMethod(uiThread = true)
    public void resumeAnimation() {
        // Resuming uses startAnimation, the same call that began playback in playAnimation.
        getHostView().startAnimation();
    }

    @JSMethod(uiThread = true)
    public void cancelAnimation() {
        // Uses stopAnimation, unlike pause, which uses pauseAnimation.
        getHostView().stopAnimation();
    }

}
