package com.pelrirex.wallbase.utils;

import android.graphics.Bitmap;

/**
 * Bitmap blurring.
 */
public class Blur {

  private static final String TAG = "Blur";

  /**
   * Blurs a copy of the bitmap with two passes of a horizontal then vertical box blur, which
   * comes close to a gaussian blur. Edges are clamped.
   * 
   * @param sentBitmap the bitmap to blur, left unchanged
   * @param radius the box radius in pixels; below 1 the copy is returned unblurred
   * @return the blurred copy
   */
  public static Bitmap fastblur2(Bitmap sentBitmap, int radius) {
    Bitmap.Config config = sentBitmap.getConfig();
    Bitmap bitmap = sentBitmap.copy(config != null ? config : Bitmap.Config.ARGB_8888, true);
    if (radius < 1) {
      return bitmap;
    }
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    int[] pixels = new int[w * h];
    int[] tmp = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
    for (int pass = 0; pass < 2; pass++) {
      boxBlur(pixels, tmp, h, w, w, 1, radius);
      boxBlur(tmp, pixels, w, h, 1, w, radius);
    }
    bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    return bitmap;
  }

  /**
   * Box blurs each line of src into dst with a running sum per ARGB channel. A line starts at
   * line * lineStride and its pixels are step apart.
   */
  private static void boxBlur(int[] src, int[] dst, int lines, int length, int lineStride,
      int step, int radius) {
    int div = 2 * radius + 1;
    for (int line = 0; line < lines; line++) {
      int start = line * lineStride;
      int a = 0, r = 0, g = 0, b = 0;
      for (int i = -radius; i <= radius; i++) {
        int p = src[start + Math.min(Math.max(i, 0), length - 1) * step];
        a += p >>> 24;
        r += (p >> 16) & 0xff;
        g += (p >> 8) & 0xff;
        b += p & 0xff;
      }
      for (int i = 0; i < length; i++) {
        dst[start + i * step] = (a / div) << 24 | (r / div) << 16 | (g / div) << 8 | (b / div);
        // slide the window: add the pixel entering on the right, drop the one leaving on the left
        int in = src[start + Math.min(i + radius + 1, length - 1) * step];
        int out = src[start + Math.max(i - radius, 0) * step];
        a += (in >>> 24) - (out >>> 24);
        r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
        g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
        b += (in & 0xff) - (out & 0xff);
      }
    }
  }

}
