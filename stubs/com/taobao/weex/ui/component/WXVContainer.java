// Stand-in for weex (the app's host): a component's parent container.
package com.taobao.weex.ui.component;

/**
 * Here this is no component and holds no children. In weex, WXVContainer is a WXComponent that
 * holds its child components.
 */
public class WXVContainer {
}
