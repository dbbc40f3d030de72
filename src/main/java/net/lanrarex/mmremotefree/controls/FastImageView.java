package net.lanrarex.mmremotefree.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import net.lanrarex.mmremotefree.listeners.IGeneralCallback;

/**
 * A simple image view that draws a pre-scaled bitmap directly onto the canvas.
 */
public class FastImageView extends View
{
    /**
     * Offsets at which onDraw paints the scaled bitmap, so it can be centred inside the view.
     */
    private int left = 0, top = 0;
    public IGeneralCallback<Integer> OnBitmapUpdatedCallback = null;
    private Bitmap imageBitmap;

    public FastImageView(Context context)
    {
        super(context);
    }

    public FastImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Returns the number of pixels the image is moved down, vertically, when the view is other than square.
     */
    public int getVerticalMargin()
    {
        return top;
    }

    /**
     * Sets the displayed bitmap.
     *
     * @param b       The bitmap to display
     * @param square  True if the bitmap should be displayed as a square (scaled to a square if the bitmap is not square).
     * @param stretch If true, the image will be stretched to fill the entire view if the view is not the same size as the bitmap.
     */
    public void setBitmap(Bitmap b, boolean square, boolean stretch)
    {
        if (b == null || b.isRecycled())
            return;
        // Scaling needs the view's size, so before the first layout the arguments are stored and
        // applied from onDraw. Only the most recent call is kept.
        if (this.getWidth() == 0)
        {
            _tempBitmap = b;
            _tempSquare = square;
            _tempStretch = stretch;
            return;
        }

        int newWidth = this.getWidth();
        int newHeight = this.getHeight();
        left = 0;
        top = 0;

        //We want a centered square.
        if (square)
        {
            if (newWidth > newHeight) //Landscape
            {
                // Landscape view: the square takes the full height and is centred horizontally.
                left = (newWidth - newHeight) / 2;
                newWidth = newHeight;
            }
            else //All others (portrait and square - even though square will do nothing)
            {
                top = (newHeight - newWidth) / 2;
                newHeight = newWidth;
            }
        }
        //We want regular (non square) scaling
        else if (!stretch)
        {
            int bw = b.getWidth();
            int bh = b.getHeight();

            // The larger ratio makes the whole bitmap fit. Example: a 400x200 bitmap in a 300x300
            // view gives ratios 1.33 and 0.67, so it scales to 300x150 with top = 75.
            Float rw = bw / (float) newWidth;
            Float rh = bh / (float) newHeight;

            Float f = Math.max(rw, rh);

            bw = (int) (bw / f);
            bh = (int) (bh / f);
            if (bw < newWidth)
                left = (newWidth - bw) / 2;
            else
                top = (newHeight - bh) / 2;

            newWidth = bw;
            newHeight = bh;
        }

        // The caller's bitmap is left as it is; only the scaled copy is drawn.
        imageBitmap = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
        invalidate();

        // The callback gets the vertical offset, which is 0 unless the image was centred
        // vertically.
        if (OnBitmapUpdatedCallback != null)
            OnBitmapUpdatedCallback.completed(this.getVerticalMargin());
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (imageBitmap != null)
            canvas.drawBitmap(imageBitmap, left, top, null);
        else if (_tempBitmap != null) {
            // The view has a size by now. setBitmap invalidates, so the next draw paints the
            // result.
            setBitmap(_tempBitmap, _tempSquare, _tempStretch);
            _tempBitmap = null;
        }
    }

    public void setBitmapFromImageResource(int resourceId, boolean square, boolean stretch)
    {
        setBitmap(BitmapFactory.decodeResource(getResources(), resourceId), square, stretch);
    }

    private Bitmap _tempBitmap;
    private boolean _tempSquare;
    private boolean _tempStretch;

    public boolean hasBitmap() {
        return imageBitmap != null;
    }
}
