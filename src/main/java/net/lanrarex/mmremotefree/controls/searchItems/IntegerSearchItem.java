/*
 * Works as a TextSearchItem whose input field asks for the numeric keyboard, while layout, value,
 * clearing and persistence all come from TextSearchItem.
 */
package net.lanrarex.mmremotefree.controls.searchItems;

import android.content.Context;
import android.text.InputType;

import net.lanrarex.mmremotefree.listeners.ISearchItemRemovedListener;

public class IntegerSearchItem extends TextSearchItem {

    public IntegerSearchItem(Context c, ISearchItemRemovedListener removed, String query, String caption) {
        super(c, removed, query, caption);

        // Must run after super, because the EditText is created in the TextSearchItem constructor.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * Passes explicit device availability, whereas the first constructor takes TextSearchItem's
     * default, which enables device 0 only.
     */
    public IntegerSearchItem(Context c, ISearchItemRemovedListener removed, String query, String caption, boolean[] availableFor) {
        super(c, removed, query, caption, availableFor);

        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

}
