// Stand-in for SVGAPlayer, a renderer: what stands in for a movie's images and texts, by key.
package com.opensource.svgaplayer;

import android.graphics.Bitmap;
import android.text.TextPaint;

import java.util.HashMap;
import java.util.Map;

public class SVGADynamicEntity {
  public final Map<String, String> dynamicImageUrl = new HashMap<>();
  public final Map<String, Bitmap> dynamicImage = new HashMap<>();
  public final Map<String, String> dynamicText = new HashMap<>();
  public final Map<String, TextPaint> dynamicTextPaint = new HashMap<>();

  /**
   * Only records the URL in this stub; SVGAPlayer also fetches the image from it in the
   * background.
   */
  public void setDynamicImage(String url, String forKey) {
    dynamicImageUrl.put(forKey, url);
  }

  public void setDynamicImage(Bitmap bitmap, String forKey) {
    dynamicImage.put(forKey, bitmap);
  }

  public void setDynamicText(String text, TextPaint textPaint, String forKey) {
    dynamicText.put(forKey, text);
    dynamicTextPaint.put(forKey, textPaint);
  }

  @Override
  public String toString() {
    return "images from URLs " + dynamicImageUrl + ", images " + dynamicImage.keySet() + ", texts " + dynamicText;
  }
}
