/*
 * Builds the activity named by the app's launch intent, then reads the laid-out screen in two
 * ways: it prints the visible text of each row the list shows and draws the root view into a PNG.
 * Device.boot and Device.decodes run before the activity is built. Device.runFor(500) runs between
 * setup and reading the views.
 */
package xyz.fenbetra;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the launcher screen from its MAIN/LAUNCHER intent, as a phone starts
 * it, prints the rows that the list shows and saves a picture of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.boot();
        Device.decodes(180000, Device.episodes());
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not a Podcast34408;
        // setup() drives the activity through create, start and resume before get() returns it.
        Podcast34408 screen = (Podcast34408) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Podcast34408.class), launch)
                .setup().get();
        Device.runFor(500);

        View root = Device.layout(screen);
        ListView list = Device.find(root, ListView.class);
        System.out.println("Rows of " + screen.getTitle() + ":");
        // getChildCount counts only the row views the ListView has laid out, not every adapter
        // item; a null list prints the heading with no rows.
        for (int row = 0; list != null && row < list.getChildCount(); row++)
            System.out.println("  " + texts(list.getChildAt(row)));

        // The bitmap size is fixed, not taken from root's measured size, so anything drawn past
        // 1080×1920 is clipped.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // FileOutputStream throws FileNotFoundException if the target directory does not exist;
        // try-with-resources closes the stream even when compress fails.
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    /**
     * Flattens a view subtree into its visible text, depth first, joining non-empty parts with " |
     * ": a group holding a TextView "A", a hidden TextView and a group with "B" gives "A | B".
     */
    private static String texts(View view) {
        // A view that is not VISIBLE drops its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        // A TextView returns its own text and its children, if any, are not walked; this also
        // covers buttons, which are TextViews.
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String part = texts(((ViewGroup) view).getChildAt(i));
                // Empty parts are skipped so that no separator is doubled or left hanging.
                if (!part.isEmpty())
                    text.append(text.length() > 0 ? " | " : "").append(part);
            }
        return text.toString();
    }
}
