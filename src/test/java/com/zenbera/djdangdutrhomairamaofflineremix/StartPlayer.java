/*
 * Robolectric test that opens one player activity, chosen by class name through the player
 * property, checks its track list and saves a rendering of the window as a PNG; the two
 * AndroidSystem calls come before and after setup(), which creates the activity.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric: launches the player named by -Dplayer (by default
 * Audioplayer_1610597453_fbf2d1532e), lets it load its playlist, prints the tracks its screen shows
 * and writes a screenshot to target/PLAYER.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPlayer {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("player", "Audioplayer_1610597453_fbf2d1532e");
        // The name resolves inside this test's package; an unknown name throws
        // ClassNotFoundException, and a class that is not an Activity throws ClassCastException.
        Class<? extends Activity> player = Class.forName(getClass().getPackage().getName() + "." + name)
            .asSubclass(Activity.class);
        AndroidSystem system = new AndroidSystem();
        system.bindAudioCache();
        Activity activity = Robolectric.buildActivity(player).setup().get();
        system.runStartedServices();

        RecyclerView trackList = activity.findViewById(R.id.track_list);
        System.out.println(name + " shows:");
        for (int i = 0; i < trackList.getChildCount(); i++) {
            // Each row view is cast to TextView, so any other row type fails here.
            System.out.println("  " + ((TextView) trackList.getChildAt(i)).getText());
        }
        // Fails when the list laid out no rows.
        assertTrue(trackList.getChildCount() > 0);

        View screen = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the decor view must already be measured.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, whose target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/" + name + ".png");
    }
}
