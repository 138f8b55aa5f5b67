// Stand-in for SVGAPlayer, a renderer: a parsed movie, here only its frame rate and frame count.
package com.opensource.svgaplayer;

public class SVGAVideoEntity {
  private final int fps;
  private final int frames;

  public SVGAVideoEntity(int fps, int frames) {
    this.fps = fps;
    this.frames = frames;
  }

  public int getFPS() {
    return fps;
  }

  public int getFrames() {
    return frames;
  }

  @Override
  public String toString() {
    return frames + " frames at " + fps + " fps";
  }
}
