/*
 * A SeekBar drawn and driven vertically, with its maximum at the top. onMeasure and onSizeChanged
 * swap width and height so the horizontal base class lays out along the tall side, and onDraw
 * rotates the canvas to match. Touches are turned into values from their y position and reported
 * through onValueChanged to an IVerticalOnSeekBarChangeListener. lastProgress holds the last value
 * reported; a repeat of it is dropped unless it is final.
 */
package net.lanrarex.mmremotefree.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import net.lanrarex.mmremotefree.listeners.IVerticalOnSeekBarChangeListener;

public class VerticalSeekBar extends SeekBar
{
    private IVerticalOnSeekBarChangeListener onChangeListener;

    public VerticalSeekBar(Context context)
    {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // The base class is given swapped sizes so that its track runs along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
                                          int heightMeasureSpec)
    {
        // Measures with swapped specs, then swaps the result back, so a tall slot yields a tall
        // view.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c)
    {
        // Rotating by -90 about the origin moves the drawing above the view; translating by
        // -height brings it back, so the base class's left-to-right track shows bottom-to-top.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    public void setVerticalOnSeekBarChangeListener(IVerticalOnSeekBarChangeListener onChangeListener)
    {
        this.onChangeListener = onChangeListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled())
        {
            return false;
        }

        int i;
        int max = getMax();
        // Example: max 100, height 200 and y = 50 give 75. The value is clamped to 0..max, so a
        // finger released past either end reports the end.
        i = Math.max(0, Math.min(max, max - (int) (max * event.getY() / getHeight())));

        // ACTION_DOWN reports the value but does not move the progress; the thumb only moves once
        // the finger moves.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                onValueChanged(i);
                setPressed(true);
                setSelected(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // The base class gets unrotated coordinates, so setProgress below replaces
                // whatever progress it chose.
                super.onTouchEvent(event);

                // Ensure progress stays within boundaries
                if (i < 0)
                {
                    i = 0;
                }
                if (i > getMax())
                {
                    i = getMax();
                }
                // Draw progress
                setProgress(i);

                onValueChanged(i);

                // Re-runs the swapped size pass after the progress change, as setProgress does.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                setPressed(true);
                setSelected(true);
                break;
            case MotionEvent.ACTION_UP:
                // isFinal skips the repeat check, so a release is always reported, even when the
                // value has not changed.
                onValueChanged(i, true);
                // No progress should be made when finger is raised.
                setPressed(false);
                setSelected(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                super.onTouchEvent(event);
                onValueChanged(i, true);
                // No progress should be made when finger is raised.
                setPressed(false);
                setSelected(false);
                break;
        }
        return true;
    }

    @Override
    public void setProgress(int progress)
    {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        // Progress set in code is also reported as a non-final value, unless it equals
        // lastProgress.
        onValueChanged(progress);
    }

    private int lastProgress = 0;
    public void setProgressSilently(int i) {
        // Storing the value first makes the onValueChanged call in setProgress see a repeat and
        // return. Example: setProgressSilently(30) sets lastProgress to 30, then setProgress(30)
        // notifies no listener.
        lastProgress = i;
        this.setProgress(i);
    }

    private void onValueChanged(int i) {
        onValueChanged(i, false);
    }
    private void onValueChanged(int i, boolean isFinal) {

        if(i == lastProgress && !isFinal)
            return;
        lastProgress = i;

        if (onChangeListener != null)
            onChangeListener.onValueChanged(this, i, isFinal);
    }

    public synchronized void setMaximum(int maximum)
    {
        setMax(maximum);
    }

    public synchronized int getMaximum()
    {
        return getMax();
    }
}
