package com.veldevel.sara;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Make sure onDraw is called so the canvas limits can be read
    setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Make sure onDraw is called so the canvas limits can be read
    setWillNotDraw(false);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      if (canvas.isHardwareAccelerated()) {
        // These limits are read only from a hardware-accelerated canvas, and only on API 14 or
        // later, where these canvas getters exist. Otherwise the stored values stay unchanged.
        MaxTextureSize.width = canvas.getMaximumBitmapWidth();
        MaxTextureSize.height = canvas.getMaximumBitmapHeight();
      }
    }

    // Only the first draw is needed
    setWillNotDraw(true);
  }
}
