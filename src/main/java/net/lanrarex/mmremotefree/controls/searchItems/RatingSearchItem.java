/*
 * Provides a rating criterion whose value is picked from a popup instead of being typed. Tapping
 * the star image opens the controller's rating popup, and the callback goes through setRating,
 * which stores the number and redraws the image. The comparison spinner with id comRatingType
 * comes from QuantitySearchItem. The rating is sent as a decimal string and also saved as an int
 * under a "_int" key.
 */
package net.lanrarex.mmremotefree.controls.searchItems;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;

import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.Utilities;
import net.lanrarex.mmremotefree.listeners.IGeneralCallback;
import net.lanrarex.mmremotefree.listeners.ISearchItemRemovedListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingSearchItem extends QuantitySearchItem implements View.OnClickListener {

    /**
     * Kept for the popup, since the base classes do not store the context.
     */
    private final Context c;
    ImageView btnRating;
    /**
     * 0 means no rating filter, as isEmptyOrDefault treats it.
     */
    int rating = 0;

    public RatingSearchItem(Context context, ISearchItemRemovedListener removed, String query, TableRow row){
        super(context, removed, query, "Rating", row, R.id.comRatingType);

        c = context;

        btnRating = row.findViewById(R.id.btnStars);
        btnRating.setOnClickListener(this);
    }

    /**
     * Every change goes through here so that the field and the star image stay in step.
     */
    private void setRating(int rating){
        this.rating = rating;
        btnRating.setImageResource(Utilities.getFlatRatingImage(rating));
    }

    public String getValue(){
        return Integer.toString(rating);
    }

    public boolean isEmptyOrDefault(){
        return rating == 0;
    }

    public void clear(){
        super.clear();

        setRating(0);
    }

    public void saveToSettings(JSONObject json) throws JSONException {
        super.saveToSettings(json);
        // Adds an int copy next to the string value that the base class writes under "search_"
        // plus the query.
        json.put("search_" + this.query + "_int", rating);
    }

    public void loadFromSettings(JSONObject json) throws JSONException {
        super.loadFromSettings(json);
        // When the key is missing, the current rating is kept.
        if(json.has("search_" + this.query + "_int")) setRating(json.getInt("search_" + this.query + "_int"));
    }

    @Override
    public void onClick(View view) {
        // The popup is anchored to the tapped view, and the rating changes only when the callback
        // delivers a value.
        MmRemoteController.get().getController().showRatingPopup(c, new IGeneralCallback<Integer>() {
            @Override
            public void completed(Integer newRating) {
                setRating(newRating);
            }
        }, view);
    }
}
