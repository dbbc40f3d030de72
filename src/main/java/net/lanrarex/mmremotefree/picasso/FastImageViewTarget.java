/*
 * Picasso target that hands each loaded bitmap to a FastImageView, together with the square and
 * stretch flags fixed at construction. The failure and placeholder callbacks do nothing, so the
 * view keeps whatever image it already shows.
 */
package net.lanrarex.mmremotefree.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import net.lanrarex.mmremotefree.controls.FastImageView;

/**
 * Picasso keeps only a weak reference to a Target, so the caller must hold this object until the
 * load ends.
 */
public class FastImageViewTarget implements Target {

    public FastImageView imageView;
    private boolean stretch;
    private boolean square;

    public FastImageViewTarget(FastImageView imageView, boolean square, boolean stretch) {
        this.imageView = imageView;
        this.square = square;
        this.stretch = stretch;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        imageView.setBitmap(bitmap, square, stretch);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
}
