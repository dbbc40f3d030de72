/*
 * Shows the activity_test layout after the shared ActivityBase setup; button1 gets a click
 * listener whose body is empty, so pressing it has no effect.
 */
package net.lanrarex.mmremotefree.activities;

import android.os.Bundle;

import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.base.ActivityBase;

public class TestActivity extends ActivityBase {

    @Override public void onCreate(final Bundle savedInstanceState) {
        initialize("TestActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test);

        findViewById(R.id.button1).setOnClickListener(view -> {

        });
    }
}
