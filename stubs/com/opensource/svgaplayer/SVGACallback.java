// Stand-in for SVGAPlayer, a renderer: what an animation tells its view's owner.
package com.opensource.svgaplayer;

public interface SVGACallback {
  void onPause();

  void onFinished();

  void onRepeat();

  void onStep(int frame, double percentage);
}
