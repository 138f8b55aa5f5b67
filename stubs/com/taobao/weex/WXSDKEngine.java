// Stand-in for weex (the app's host): the engine, here only the base of a module the host destroys.
package com.taobao.weex;

public class WXSDKEngine {
  public abstract static class DestroyableModule {
    public WXSDKInstance mWXSDKInstance;

    public abstract void destroy();
  }
}
