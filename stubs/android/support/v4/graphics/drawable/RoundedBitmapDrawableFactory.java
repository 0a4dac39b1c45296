// Stand-in for the support library's RoundedBitmapDrawableFactory: makes RoundedBitmapDrawables.
package android.support.v4.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;

public final class RoundedBitmapDrawableFactory {

    private RoundedBitmapDrawableFactory() {
    }

    /**
     * The drawable's target density is taken from res, as for a BitmapDrawable.
     */
    public static RoundedBitmapDrawable create(Resources res, Bitmap bitmap) {
        return new RoundedBitmapDrawable(res, bitmap);
    }
}
