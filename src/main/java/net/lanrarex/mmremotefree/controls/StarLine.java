/*
 * Turns touches on a star ImageView into a rating from -1 to 100 in steps of ten, where twenty
 * units make one star. A short tap picks the star under the finger. A horizontal drag shifts the
 * rating from its touch-down value. The image follows every change through setRating. Only a
 * released gesture sends the rating, and only for the currently playing track.
 */
package net.lanrarex.mmremotefree.controls;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.Utilities;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.LibraryNode;
import net.lanrarex.utilities.NumberTools;

public class StarLine implements View.OnTouchListener
{
    ImageView _stars;
    private boolean allowTouchRating = false;
    private float _touchDownX;
    private int _touchDownRating;
    private boolean isTouching = false;
    private int _rating;

    public StarLine(ImageView stars, boolean allowTouchRating)
    {
        _stars = stars;

        setAllowTouchRating(allowTouchRating);
    }

    public ImageView getView() {
        return _stars;
    }


    public StarLine(ImageView stars)
    {
        this(stars, true);
    }

    public void setRating(int rating)
    {
        _rating = rating;
        _stars.setImageResource(Utilities.getFlatRatingImage(rating));
    }

    public int getRating()
    {
        return this._rating;
    }

    public void setAllowTouchRating(boolean allowTouchRating)
    {
        this.allowTouchRating = allowTouchRating;
        if(_stars == null)
            return;

        // Clearing the listener means no touches arrive here while rating is off; onTouch still
        // checks the flag itself.
        _stars.setOnTouchListener(allowTouchRating ? this : null);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        if (!allowTouchRating)
            return false;

        int action = event.getAction();

        boolean isRelease = false;
        boolean dealtWith = false;
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                _touchDownX = event.getX();
                _touchDownRating = this.getRating();
                dealtWith = true;
                isTouching = true;

                break;
            case MotionEvent.ACTION_MOVE:
                if (isTouching)
                    dealtWith = true;
                break;
            case MotionEvent.ACTION_UP:
                isRelease = true;
                dealtWith = true;
                isTouching = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture was never confirmed: the rating at touch-down is shown again
                // and nothing is sent.
                isTouching = false;
                setRating(_touchDownRating);
                return true;
        }
        if (dealtWith)
        {
            float x = event.getX();
            float w = view.getWidth();
            // A drag across the full width moves the rating by 200. Example: a width of 400 and
            // 100 px to the right give +50.
            int difference = (int) ((x - _touchDownX) / (w / 200));
            // Moves under 10 px count as a tap: they change nothing while the finger is down, and
            // on release the star is picked from the touch-down position.
            if (Math.abs(x - _touchDownX) < 10) //Within the margin of error, we can just set it to the static image.
            {
                if (isRelease)
                {
                    // The five stars are taken as squares of side v, centred in the view. Example:
                    // w 300 and v 40 put the left edge at 50. A tap at 130 gives 80 / 40 = 2, so
                    // the rating is 40.
                    float v = view.getHeight() - view.getPaddingTop() * 2;
                    float clickStar = _touchDownX - (int) (w / 2f - 5 / 2f * v);
                    float v1 = clickStar / v;
                    int rating = (int) (v1 * 20);
                    onRatingChanged(rating, true);
                }

                return true;
            }

            onRatingChanged(_touchDownRating + difference, isRelease);
        }

        return true;
    }

    private void onRatingChanged(int i, boolean isRelease)
    {
        // i % 10 keeps the sign, so 57 becomes 50 and -15 becomes -10 before NumberTools.crop with
        // bounds -1 and 100.
        i = NumberTools.crop(-1, 100, i - i % 10);
        this.setRating(i);
        // Drag steps only redraw the stars; the rating is sent once, on release.
        if(isRelease)
        {
            LibraryNode ti = MmRemoteController.status().currentlyPlaying();
            if (ti != null)
            {
                MmRemoteController.status().setRatingGlobally(ti, i);
                Log.trackAction("StarLine, onTouch, setRating, isRelease, " + i);
            }
        }
    }
}
