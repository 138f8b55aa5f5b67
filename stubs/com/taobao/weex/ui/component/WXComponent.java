// Stand-in for weex (the app's host): a native component of a page, over its host view.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.util.Map;

public abstract class WXComponent<T extends View> {
  private final WXSDKInstance instance;
  private final BasicComponentData data;
  private T hostView;

  public WXComponent(WXSDKInstance instance, WXVContainer parent, int index, BasicComponentData data) {
    this(instance, parent, data);
  }

  public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData data) {
    this.instance = instance;
    this.data = data;
  }

  protected abstract T initComponentHostView(Context context);

  /** The host makes the component's view once it is placed on the page. */
  public void createView() {
    hostView = initComponentHostView(getContext());
  }

  public T getHostView() {
    return hostView;
  }

  public Context getContext() {
    return instance.getContext();
  }

  /** The page listens to this event. */
  public void addEvent(String type) {
  }

  /** The page stops listening to this event. */
  public void removeEvent(String type) {
  }

  public void fireEvent(String type, Map<String, Object> params) {
    instance.fireEvent(data.getRef(), type, params);
  }
}
