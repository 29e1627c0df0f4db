/*
 * Image view that draws its own image as a progress bar: the left part is tinted primary, or red
 * once failed, and the rest is faint gray. The image is rendered once into a view-sized bitmap
 * shader, cached in paint, and rebuilt after a size change.
 */
package com.sydalor.eminstall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

public class ProgressImageView extends AppCompatImageView {
  private Paint paint = null;
  private ColorFilter failedFilter = null;
  private ColorFilter primaryFilter = null;
  private ColorFilter grayFilter = null;
  private boolean failed = false;
  private double progress = 0;

  public ProgressImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (paint == null) {
      // LightingColorFilter with multiply 0 replaces each pixel's RGB with the given color but
      // keeps alpha, so the image shape shows as a flat tint.
      failedFilter = new LightingColorFilter(0, ContextCompat.getColor(getContext(), R.color.red));
      primaryFilter = new LightingColorFilter(0, ContextCompat.getColor(getContext(), R.color.primary));
      grayFilter = new LightingColorFilter(0, ContextCompat.getColor(getContext(), R.color.faint_gray));

      // Render the image once into a bitmap and paint it through a shader
      Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
          Bitmap.Config.ARGB_8888);

      Canvas bitmapCanvas = new Canvas(bitmap);
      super.onDraw(bitmapCanvas);
      Shader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
      paint = new Paint();
      paint.setShader(shader);
    }

    float[] values = new float[9];
    getImageMatrix().getValues(values);
    int left = (int) values[Matrix.MTRANS_X];
    // On-screen width is the intrinsic width times the matrix x scale; with scale 2, width 100 and
    // progress 0.25, the colored strip spans left to left+50 and gray runs to left+200.
    float actualImageWidth = values[Matrix.MSCALE_X] * getDrawable().getIntrinsicWidth();
    int progressWidth = (int) (actualImageWidth * progress);

    paint.setColorFilter(failed ? failedFilter : primaryFilter);
    canvas.drawRect(left, 0, left + progressWidth, getHeight(), paint);

    if (progress < 1) {
      paint.setColorFilter(grayFilter);
      canvas.drawRect(left + progressWidth, 0, left + actualImageWidth, getHeight(), paint);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Dropping paint makes the next onDraw rebuild the bitmap at the new size.
    paint = null;
    invalidate();
  }

  public void setFailed(boolean hasFailed) {
    // Failure fills the whole bar red; clearing failure restarts from empty.
    progress = hasFailed ? 1 : 0;
    failed = hasFailed;
    invalidate();
  }

  public void setProgress(double newProgress) {
    // Values outside 0..1, such as 1.2, are ignored and the previous progress stays.
    if (newProgress >= 0 && newProgress <= 1) {
      progress = newProgress;
      invalidate();
    }
  }
}
