// Stand-in for the support library's RoundedBitmapDrawable: draws a bitmap through a shader,
// as a circle when it is set circular.
package android.support.v4.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class RoundedBitmapDrawable extends Drawable {
    private static final int DEFAULT_PAINT_FLAGS = Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG;

    private final Bitmap bitmap;
    private final BitmapShader shader;
    private final Paint paint = new Paint(DEFAULT_PAINT_FLAGS);
    private final Matrix shaderMatrix = new Matrix();
    private final RectF dstRect = new RectF();
    private int targetDensity = DisplayMetrics.DENSITY_DEFAULT;
    private int bitmapWidth = -1;
    private int bitmapHeight = -1;
    private boolean circular;

    RoundedBitmapDrawable(Resources res, Bitmap bitmap) {
        if (res != null) {
            targetDensity = res.getDisplayMetrics().densityDpi;
        }
        this.bitmap = bitmap;
        if (bitmap != null) {
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            computeBitmapSize();
        } else {
            shader = null;
        }
    }

    /**
     * A circular drawable shows the largest centred circle that fits its bounds, with the bitmap
     * scaled to cover that circle.
     */
    public void setCircular(boolean circular) {
        this.circular = circular;
        invalidateSelf();
    }

    /**
     * The intrinsic size is the bitmap's size scaled from its own density to this one.
     */
    public void setTargetDensity(DisplayMetrics metrics) {
        targetDensity = metrics.densityDpi;
        if (bitmap != null) {
            computeBitmapSize();
        }
        invalidateSelf();
    }

    private void computeBitmapSize() {
        bitmapWidth = bitmap.getScaledWidth(targetDensity);
        bitmapHeight = bitmap.getScaledHeight(targetDensity);
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        Rect bounds = getBounds();
        if (circular) {
            float size = Math.min(bounds.width(), bounds.height());
            dstRect.set(bounds.exactCenterX() - size / 2f, bounds.exactCenterY() - size / 2f,
                    bounds.exactCenterX() + size / 2f, bounds.exactCenterY() + size / 2f);
        } else {
            dstRect.set(bounds);
        }
        // Centre crop: the bitmap covers the destination and keeps its aspect ratio.
        float scale = Math.max(dstRect.width() / bitmap.getWidth(), dstRect.height() / bitmap.getHeight());
        // The library stretches the bitmap to the destination on each axis. This stub scales both
        // axes alike and crops the overflow.
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(dstRect.centerX() - bitmap.getWidth() * scale / 2f,
                dstRect.centerY() - bitmap.getHeight() * scale / 2f);
        shader.setLocalMatrix(shaderMatrix);
        if (circular) {
            canvas.drawCircle(dstRect.centerX(), dstRect.centerY(), dstRect.width() / 2f, paint);
        } else {
            canvas.drawRect(dstRect, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != paint.getAlpha()) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        if (circular || bitmap == null || bitmap.hasAlpha() || paint.getAlpha() < 255) {
            return PixelFormat.TRANSLUCENT;
        }
        return PixelFormat.OPAQUE;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmapWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmapHeight;
    }
}
