// Stand-in for the uni-app runtime (the app's host): a page's callback, handed to a module method.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
  /** Answers the page once. */
  void invoke(Object data);

  /** Answers the page and keeps the callback for later answers. */
  void invokeAndKeepAlive(Object data);
}
