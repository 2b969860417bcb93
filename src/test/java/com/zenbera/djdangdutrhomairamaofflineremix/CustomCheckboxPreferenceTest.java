/*
 * Builds a settings screen in code holding one CustomCheckboxPreference with a long title, shows
 * it in a FragmentActivity and checks that the title view allows more than one line. The check
 * reads the line limit set on the TextView, not the number of lines it draws.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    /** A settings screen holding one checkbox whose title does not fit on one line. */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen =
                    getPreferenceManager().createPreferenceScreen(getPreferenceManager().getContext());
            CustomCheckboxPreference preference = new CustomCheckboxPreference(screen.getContext());
            // A title long enough that a one-line limit would cut it off at the default screen
            // width.
            preference.setTitle("Keep every downloaded track on this device, so that it plays again"
                    + " without a connection and starts at once, even long after the app was closed");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void titleWrapsOntoSeveralLines() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SettingsFragment fragment = new SettingsFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        // Child 0 is the only preference row, and android.R.id.title is the title id used by the
        // preference layouts.
        TextView title = fragment.getListView().getChildAt(0).findViewById(android.R.id.title);
        assertTrue(title.getMaxLines() > 1);
    }
}
