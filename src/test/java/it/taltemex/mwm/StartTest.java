/*
 * Robolectric tests of the launch path: the splash screen, its routing, and the intro slides of
 * MainActivity. The splash waits on a real thread, so runSplash mixes real sleeps with virtual
 * main-looper time until a started activity appears. Routing depends on auth and profile state. A
 * signed-out user, or an account with no profile under Users, ends on MainActivity; a signed-in
 * user with a profile ends on NavActivity. The intro tests drive the pager with its buttons and
 * check that the dot indicator follows the page index.
 */
package it.taltemex.mwm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.rd.PageIndicatorView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.taltemex.mwm.Activities.LoginActivity;
import it.taltemex.mwm.Activities.MainActivity;
import it.taltemex.mwm.Activities.NavActivity;
import it.taltemex.mwm.Activities.RegistrazioneActivity;
import it.taltemex.mwm.Activities.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Start, splash and intro. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Clears the static user and drawer position left behind by other tests.
        TestSupport.resetAppState();
    }

    /** Waits out the splash's real 3 s thread and its slide timer; returns the screen it opened. */
    private Intent runSplash(SplashActivity splash, int tries) throws InterruptedException {
        // Each try sleeps 100 ms of real time and then advances the main looper 200 ms. It stops
        // at the first started activity or after the given number of tries, returning null if none
        // started. With 100 tries, the real-time budget is about 10 s.
        Intent next = null;
        for (int i = 0; i < tries && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Reading the intent consumes it, so a later call in the same test sees only newer
            // starts.
            next = shadowOf(splash).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void signedOutUserSeesTheSlidesThenTheIntro() throws Exception {
        // The typefaces and the default language are set up by the application before any activity
        // runs.
        assertNotNull(MyApplication.oswald_bold);
        assertNotNull(MyApplication.nunito_light);
        assertEquals("it", MyApplication.myPreferences.getLinguaSel());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Skip is hidden at first and only becomes visible once the slides run.
        assertEquals(View.GONE, splash.findViewById(R.id.txt_skip).getVisibility());
        Intent next = runSplash(splash, 100);

        assertEquals(View.VISIBLE, splash.findViewById(R.id.txt_skip).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.img_slider_splash).getVisibility());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signedInUserWithAProfileGoesToNavigation() throws Exception {
        // signUp leaves the account signed in, with its profile written.
        TestSupport.signUp("anna@example.com", "secret1", "Anna", 0);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = runSplash(splash, 100);

        assertEquals(NavActivity.class.getName(), next.getComponent().getClassName());
        // The splash loads the profile into MyApplication.user before routing.
        assertEquals("Anna", MyApplication.user.getNome());
    }

    @Test
    public void signedInUserWithoutAProfileGoesToTheIntro() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("anna@example.com", "secret1");
        // The idle lets the sign-in task complete before the splash reads the current user.
        TestSupport.idle();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(), runSplash(splash, 100).getComponent().getClassName());
    }

    @Test
    public void leavingTheSplashOpensNoScreenLater() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash is destroyed before its delay ends; 60 tries (about 6 s of real time) prove
        // that nothing is started later.
        controller.pause().stop().destroy();

        assertNull(runSplash(controller.get(), 60));
    }

    @Test
    public void introSlidesMoveWithTheButtonsAndOpenLoginAndRegistration() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.vpPager);
        View back = main.findViewById(R.id.btn_indietro);
        View next = main.findViewById(R.id.btn_avanti);
        // Back is hidden on the first page.
        assertEquals(View.INVISIBLE, back.getVisibility());

        next.performClick();
        next.performClick();
        // Two forward taps from page 0 reach page 2, and the indicator's odd-coloured dot follows.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, selectedDot(main.findViewById(R.id.pageIndicatorView)));
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, selectedDot(main.findViewById(R.id.pageIndicatorView)));
        // From page 1, five taps reach page 6. Page 6 is the last page, because Next is then
        // hidden; that makes the seven pages match the seven dots selectedDot expects.
        for (int i = 0; i < 5; i++) {
            next.performClick();
        }
        assertEquals(6, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, next.getVisibility());

        main.findViewById(R.id.btn_accedi).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_registrati).performClick();
        assertEquals(RegistrazioneActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void introPagesKeepTheirTextAndImageWhenTheScreenIsRecreated() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // After recreation, the first page must still bind its own text and image.
        controller.recreate();
        MainActivity main = controller.get();
        assertEquals(main.getString(R.string.slide_1), ((TextView) main.findViewById(R.id.text_slider)).getText().toString());
        // The shadow records the drawable's resource id, which proves the right image was used
        // rather than merely some image.
        assertEquals(R.drawable.slide_1, shadowOf(((ImageView) main.findViewById(R.id.img_slider)).getDrawable()).getCreatedFromResId());
    }

    /** The index of the dot the indicator draws apart from the others. */
    private int selectedDot(PageIndicatorView indicator) {
        // Each circle the indicator draws is recorded by its paint colour through an overridden
        // drawCircle; nothing is actually drawn.
        final List<Integer> colors = new ArrayList<>();
        indicator.draw(new Canvas(Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                colors.add(paint.getColor());
            }
        });
        // One circle per page, so exactly seven.
        assertEquals(7, colors.size());
        int selected = -1;
        for (int i = 0; i < colors.size(); i++) {
            // A colour whose first and last index match occurs once. For example, [g,g,w,g,g,g,g]
            // gives index 2, and a second colour that occurs only once fails the assertion.
            if (colors.indexOf(colors.get(i)) == colors.lastIndexOf(colors.get(i))) {
                assertTrue(selected == -1);
                selected = i;
            }
        }
        // The result is -1 when every colour repeats.
        return selected;
    }
}
