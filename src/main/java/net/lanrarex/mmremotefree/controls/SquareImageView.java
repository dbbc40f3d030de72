/*
 * Keeps the view square by measuring both sides at the smaller size it is offered; FastImageView
 * does the drawing at that size.
 */
package net.lanrarex.mmremotefree.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A simple image view that is always square.
 */
public class SquareImageView extends FastImageView {

    public SquareImageView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    public SquareImageView(Context context)
    {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sw = MeasureSpec.getSize(widthMeasureSpec);
        int sh = MeasureSpec.getSize(heightMeasureSpec);

        // Example: offered 480 by 320, both sides become exactly 320, so the view is never wider
        // or taller than its parent allows.
        int size = sw > sh ? sh : sw;
        super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }
}
