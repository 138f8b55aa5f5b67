// Stand-in for the uni-app runtime (the app's host): the base of a module; the host sets its instance.
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;

public abstract class UniModule {
  public WXSDKInstance mWXSDKInstance;
}
