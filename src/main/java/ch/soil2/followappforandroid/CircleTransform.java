package ch.soil2.followappforandroid;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the image to its centred square and cuts that to a circle.
 */
public class CircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // The offsets centre the crop. A 300 x 200 source gives size 200 and offsets 50 and 0.
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        // createBitmap can hand back the source itself when the crop covers all of it. Recycling
        // it then would destroy the bitmap used below.
        if (squared != source) {
            source.recycle();
        }
        // On a square bitmap the rounded corners of half the width make the circle.
        Bitmap circle = CustomListAdapter2.getRoundedCornerBitmap(squared);
        // Picasso expects the input to be recycled when another bitmap is returned.
        squared.recycle();
        return circle;
    }

    @Override
    public String key() {
        // Picasso caches results by this key, so it must stay unique to this transformation.
        return "circle";
    }
}
