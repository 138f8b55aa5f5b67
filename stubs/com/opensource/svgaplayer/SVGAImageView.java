// Stand-in for SVGAPlayer, a renderer: the view steps through its drawable's frames at the movie's
// frame rate on the main looper and tells its callback, drawing nothing.
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

public class SVGAImageView extends ImageView {
  /**
   * SVGAPlayer's FillMode also has Backward and Forward. This stub keeps only Clear, and never
   * reads the fill mode it is given, since it draws nothing.
   */
  public enum FillMode { Clear }

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable nextFrame = this::step;
  private SVGACallback callback;
  private int loops;
  private FillMode fillMode;
  private boolean clearsAfterDetached;
  private boolean running;
  private int frame;
  private int loopsDone;

  public SVGAImageView(Context context) {
    super(context);
  }

  public void setCallback(SVGACallback callback) {
    this.callback = callback;
  }

  /** How many times the movie plays; 0 plays on until stopped. */
  public void setLoops(int loops) {
    this.loops = loops;
  }

  public void setFillMode(FillMode fillMode) {
    this.fillMode = fillMode;
  }

  public void setClearsAfterDetached(boolean clearsAfterDetached) {
    this.clearsAfterDetached = clearsAfterDetached;
  }

  /** Plays the drawable's movie, after a pause from the frame where it stood. */
  public void startAnimation() {
    if (running || !(getDrawable() instanceof SVGADrawable)) {
      return;
    }
    SVGADrawable drawable = (SVGADrawable) getDrawable();
    if (frame == 0 && loopsDone == 0) {
      Log.i("SVGAImageView", "plays " + drawable.getVideoItem() + ", dynamic: " + drawable.getDynamicItem());
    }
    running = true;
    handler.post(nextFrame);
  }

  private void step() {
    SVGAVideoEntity video = ((SVGADrawable) getDrawable()).getVideoItem();
    if (frame >= video.getFrames()) {
      frame = 0;
      if (loops > 0 && ++loopsDone >= loops) {
        running = false;
        loopsDone = 0;
        callback.onFinished();
        return;
      }
      callback.onRepeat();
    }
    callback.onStep(frame, (frame + 1) / (double) video.getFrames());
    frame++;
    handler.postDelayed(nextFrame, 1000 / video.getFPS());
  }

  public void pauseAnimation() {
    handler.removeCallbacks(nextFrame);
    running = false;
    callback.onPause();
  }

  /** Ends the movie where it stands; the next start plays it from its first frame. */
  public void stopAnimation() {
    boolean started = running || frame > 0;
    handler.removeCallbacks(nextFrame);
    running = false;
    frame = 0;
    loopsDone = 0;
    if (started) {
      callback.onFinished();
    }
  }
}
