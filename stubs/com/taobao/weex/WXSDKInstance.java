// Stand-in for weex (the app's host): the page instance, over the app's Context.
package com.taobao.weex;

import android.content.Context;

import java.util.Map;

public class WXSDKInstance {
  private final Context context;

  public WXSDKInstance(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  /** Where a component's events go; the host that runs the page overrides it to deliver them. */
  public void fireEvent(String elementRef, String type, Map<String, Object> data) {
  }
}
