/*
 * Walks the app from its launcher intent the way a device start would and prints the texts of each
 * screen it reaches. After building the first activity, each of 24 rounds sleeps 250 ms of real
 * time for other threads, then advances the main looper 500 ms so that delayed posts such as a
 * splash timer run. When the current screen has started another activity, that activity is built
 * and becomes the current screen. Under NATIVE graphics mode the last screen is also drawn into a
 * PNG under target.
 */
package it.taltemex.mwm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, run as the README says: Robolectric, the host here, creates MyApplication and
 * launches the activity of the launcher intent, lets the splash run out and prints the screen the
 * app reached with its texts. The host's part only: the app itself does the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = show(launcher);
        String shown = null;
        // 24 rounds of 500 ms give the main looper 12 s of time to get past the splash and any
        // screen that follows it.
        for (int i = 0; i < 24; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent next = shadowOf(screen).getNextStartedActivity();
            // getNextStartedActivity consumes one intent per call, so each round follows at most
            // one new screen.
            if (next != null) {
                screen = show(next);
            }
            String now = texts(screen.getWindow().getDecorView());
            // Prints only on change, so a screen that sits unchanged for several rounds is printed
            // once.
            if (!now.equals(shown)) {
                System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n" + now);
                shown = now;
            }
        }
        // Only native graphics produce real pixels when the view is drawn, so the snapshot is
        // skipped in other modes.
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/" + screen.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png);
        }
    }

    /**
     * Needs an explicit component, which the launcher intent and the intents the app starts here
     * carry. setup runs create, start and resume, so the screen is laid out before its texts are
     * read.
     */
    private Activity show(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Depth-first over the tree, one indented line per non-empty TextView. A view that is not
     * VISIBLE hides its whole subtree: a visible layout holding "Login" and a GONE "Error" gives "
     * Login\n".
     */
    private String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        String texts = view instanceof TextView && ((TextView) view).getText().length() > 0
                ? "  " + ((TextView) view).getText() + "\n" : "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts += texts(((ViewGroup) view).getChildAt(i));
            }
        }
        return texts;
    }
}
