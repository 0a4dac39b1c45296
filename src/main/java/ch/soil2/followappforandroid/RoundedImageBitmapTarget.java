/*
 * Loads an image with Picasso and shows it in an ImageView as a circular drawable. The static load
 * method sets up the request and a target of this class. The target then turns the placeholder,
 * the loaded bitmap or the error image into a round RoundedBitmapDrawable and sets it on the view.
 */
package ch.soil2.followappforandroid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

public class RoundedImageBitmapTarget implements Target {
    private final Context context;
    private final ImageView view;

    public RoundedImageBitmapTarget(Context context, ImageView view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        setBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // The error and placeholder drawables must be BitmapDrawables, because both callbacks cast
        // to one before rounding.
        setBitmap(((BitmapDrawable)errorDrawable).getBitmap());
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        setBitmap(((BitmapDrawable)placeHolderDrawable).getBitmap());
    }

    public void setBitmap(Bitmap bitmap) {
        view.setImageDrawable(getRoundBitmap(context, bitmap));
    }

    public static RoundedBitmapDrawable getRoundBitmap(Context context, Bitmap bitmap){
        Resources res = context.getResources();
        RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(res, bitmap);
        round.setCircular(true);
        round.setTargetDensity(context.getResources().getDisplayMetrics());
        return round;
    }

    public static void load(Context context, ImageView view, String url, int size, @DrawableRes int placeholder) {
        // resize(0, size) fixes the height at size pixels and lets Picasso keep the aspect ratio
        // for the width; for example, a 400x200 image with size 100 becomes 200x100. The same
        // resource serves as both placeholder and error image.
        RequestCreator requestCreator = Picasso.with(context).load(url).resize(0, size).placeholder(placeholder).error(placeholder);
        RoundedImageBitmapTarget target = new RoundedImageBitmapTarget(context, view);
        requestCreator.into(target);
        // Picasso keeps only a weak reference to a Target, so storing it as the view's tag keeps
        // it reachable until the load finishes.
        view.setTag(target);
    }
}
