/*
 * Robolectric tests of NavActivity's drawer, sections, back handling and header greeting, and of
 * MyApplication.getUser, which the header relies on. openNav, select, title, shown and headerText
 * are helpers that other test classes call too; select runs a menu action as the drawer's listener
 * would receive it and idles, so the fragment swap has happened when it returns. Each test starts
 * from a reset app state, and the first three sign a profile up before opening the activity.
 */
package it.taltemex.mwm;

import static it.taltemex.mwm.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.taltemex.mwm.Activities.NavActivity;
import it.taltemex.mwm.Activities.ProfileActivity;
import it.taltemex.mwm.Fragments.AbbonamentoFragment;
import it.taltemex.mwm.Fragments.AttivitaFragment;
import it.taltemex.mwm.Fragments.CalcoloCalorieFragment;
import it.taltemex.mwm.Fragments.CronologiaFragment;
import it.taltemex.mwm.Fragments.ImpostazioniFragment;
import it.taltemex.mwm.Fragments.ProfiloFragment;
import it.taltemex.mwm.Interfaces.CallBackUser;
import it.taltemex.mwm.Model.User;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Before
    public void setUp() {
        TestSupport.resetAppState();
    }

    static NavActivity openNav() {
        // setup runs create, start and resume; idle then lets posted work run before the caller
        // asserts.
        NavActivity nav = Robolectric.buildActivity(NavActivity.class).setup().get();
        idle();
        return nav;
    }

    /** A drawer entry tapped, as NavigationView hands it to the activity's listener. */
    static void select(NavActivity nav, int itemId) {
        NavigationView menu = nav.findViewById(R.id.navigation_view);
        menu.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    static String title(NavActivity nav) {
        return ((Toolbar) nav.findViewById(R.id.toolbar)).getTitle().toString();
    }

    static Fragment shown(NavActivity nav) {
        // The fragment currently in the frame container, or null if none was added.
        return nav.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    static String headerText(NavActivity nav) {
        NavigationView menu = nav.findViewById(R.id.navigation_view);
        // The greeting sits in the username text of the first header view.
        return ((TextView) menu.getHeaderView(0).findViewById(R.id.username)).getText().toString();
    }

    /** The drawer slides as frames are drawn: a second of frames, as the device would draw them. */
    private static void drawFrames(NavActivity nav) {
        View decor = nav.getWindow().getDecorView();
        // A bitmap the size of the decor view to draw into; a zero width or height before layout
        // would make createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms advance the clock about 960 ms, and drawing each frame lets the
        // drawer's slide animation step forward.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    @Test
    public void drawerOpensFromTheToolbarAndShowsEverySectionWithItsTitle() {
        TestSupport.signUp("anna@example.com", "segreta1", "Anna", 0);
        NavActivity nav = openNav();
        // A fresh NavActivity with no saved choice opens on Attivita, and sex 0 picks the feminine
        // greeting.
        assertEquals(nav.getString(R.string.nav_attivita), title(nav));
        assertTrue(shown(nav) instanceof AttivitaFragment);
        assertEquals(nav.getString(R.string.benvenuta) + " Anna", headerText(nav));

        DrawerLayout drawer = nav.findViewById(R.id.drawer);
        Toolbar toolbar = nav.findViewById(R.id.toolbar);
        View button = null;
        // The last ImageButton among the toolbar's children is taken as the navigation button that
        // toggles the END drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) button = toolbar.getChildAt(i);
        }
        button.performClick();
        drawFrames(nav);
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        NavigationView menu = nav.findViewById(R.id.navigation_view);
        menu.getHeaderView(0).findViewById(R.id.img_close_drawer).performClick();
        drawFrames(nav);
        assertFalse(drawer.isDrawerOpen(Gravity.END));

        // The three arrays run in parallel, holding item, expected toolbar title and fragment
        // class at the same index; Attivita is last, so the loop ends on the section it started
        // from.
        int[] items = {R.id.nav_profilo, R.id.nav_cronologia, R.id.nav_calcolo_calorie,
                R.id.nav_impostazioni, R.id.nav_abbonamento, R.id.nav_attivita};
        int[] titles = {R.string.nav_profilo, R.string.nav_cronologia, R.string.nav_calcolo_calorie,
                R.string.nav_impostazioni, R.string.nav_abbonamento, R.string.nav_attivita};
        Class<?>[] screens = {ProfiloFragment.class, CronologiaFragment.class, CalcoloCalorieFragment.class,
                ImpostazioniFragment.class, AbbonamentoFragment.class, AttivitaFragment.class};
        for (int i = 0; i < items.length; i++) {
            select(nav, items[i]);
            assertEquals(nav.getString(titles[i]), title(nav));
            assertEquals(screens[i], shown(nav).getClass());
            // Every selection also checks its own drawer item.
            assertTrue(menu.getMenu().findItem(items[i]).isChecked());
        }

        // The profile picture in the header starts ProfileActivity.
        menu.getHeaderView(0).findViewById(R.id.profile_image_menu_laterale).performClick();
        assertEquals(ProfileActivity.class.getName(),
                shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewNavActivityReopensTheLastSectionAndGreetsAManByName() {
        TestSupport.signUp("mario@example.com", "segreta1", "Mario", 1);
        // The chosen section is remembered, so the next NavActivity reopens it; sex 1 gives the
        // masculine greeting.
        select(openNav(), R.id.nav_calcolo_calorie);

        NavActivity again = openNav();
        assertEquals(again.getString(R.string.nav_calcolo_calorie), title(again));
        assertTrue(shown(again) instanceof CalcoloCalorieFragment);
        assertEquals(again.getString(R.string.benvenuto) + " Mario", headerText(again));
    }

    @Test
    public void backOnAttivitaAsksToLeaveElsewhereReturnsToAttivita() {
        TestSupport.signUp("anna@example.com", "segreta1", "Anna", 0);
        NavActivity nav = openNav();

        select(nav, R.id.nav_profilo);
        // Back from any other section returns to Attivita without asking.
        nav.onBackPressed();
        idle();
        assertEquals(nav.getString(R.string.nav_attivita), title(nav));
        assertTrue(shown(nav) instanceof AttivitaFragment);
        assertNull(ShadowDialog.getLatestDialog());

        // Back on Attivita asks before leaving; answering no closes the dialog and keeps the
        // activity running.
        nav.onBackPressed();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(nav.getString(R.string.chiusura_applicazione), ask.getTitleView().getText().toString());
        assertEquals(nav.getString(R.string.sei_sicuro_di_voler_uscire), ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        assertFalse(ask.isShowing());
        assertFalse(nav.isFinishing());
    }

    /** What the header and the profile screens rest on: MyApplication.getUser. */
    @Test
    public void getUserAnswersNullWithoutAProfileAndServesTheCachedUserWithoutReading() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final User[] got = new User[1];
        final int[] calls = new int[1];
        CallBackUser back = user -> {
            got[0] = user;
            calls[0]++;
        };

        // With nobody signed in, the callback runs at once with null, before any idle.
        MyApplication.getUser(activity, back);          // nobody signed in
        assertEquals(1, calls[0]);
        assertNull(got[0]);

        FirebaseAuth.getInstance().createUserWithEmailAndPassword("vuoto@example.com", "segreta1");
        idle();
        // Signed in but with no Users/<uid> node: the answer is null and nothing is cached.
        MyApplication.getUser(activity, back);          // signed in, no Users/<uid>
        idle();
        assertEquals(2, calls[0]);
        assertNull(got[0]);
        assertNull(MyApplication.user);

        User stored = TestSupport.signUp("anna@example.com", "segreta1", "Anna", 0);
        MyApplication.getUser(activity, back);
        idle();
        assertEquals("Anna", got[0].getNome());
        // A found profile is cached in MyApplication.user, and the same object is handed to the
        // callback.
        assertSame(got[0], MyApplication.user);

        User cached = got[0];
        FirebaseDatabase.getInstance().getReference().child("Users").child(stored.getUid())
                .child("nome").setValue("Cambiato");
        idle();
        // With a cached user the callback runs synchronously and the database change to nome is
        // not seen, so the cached object is served as is.
        MyApplication.getUser(activity, back);          // answered at once, from the cache
        // Four calls in all, one per getUser, so each request is answered exactly once.
        assertEquals(4, calls[0]);
        assertSame(cached, got[0]);
        assertEquals("Anna", got[0].getNome());
    }
}
