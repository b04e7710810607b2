/*
 * Robolectric tests of the subscription section and of the purchase restore after a login. Each
 * test signs up a user and registers UnpaidBillingService as the resolved and bound billing
 * service, so the app's billing code binds to it as on a device. State is written straight to
 * Users/<uid>/abbonamenti and read back with TestSupport.read; the screen only shows database
 * changes after a refresh. The tests cover four cases: both states shown, a missing profile, a
 * refused purchase that writes nothing, and an owned post-partum purchase restored on its own
 * thread once NavActivity starts from login.
 */
package it.taltemex.mwm;

import static it.taltemex.mwm.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.UnpaidBillingService;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import it.taltemex.mwm.Activities.NavActivity;
import it.taltemex.mwm.Model.Abbonamenti;

/** The subscription section, the refused purchase and the restore after login. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    private String uid;
    /**
     * Kept so that a test can seed owned purchases before the activity binds.
     */
    private UnpaidBillingService store;

    @Before
    public void setUp() {
        TestSupport.resetAppState();
        uid = TestSupport.signUp("sara@example.it", "segreta1", "Sara", 0).getUid();
        store = installStore();
    }

    /** The host's part: the store's billing service, found and bound as on a device. */
    private static UnpaidBillingService installStore() {
        // The resolve info makes the package manager find the bind intent for that package. The
        // shadow app then hands back this same instance when the app binds with the intent.
        UnpaidBillingService service = new UnpaidBillingService();
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), service);
        return service;
    }

    private DatabaseReference abbonamentiRef() {
        return FirebaseDatabase.getInstance().getReference().child("Users").child(uid).child("abbonamenti");
    }

    private Abbonamenti storedAbbonamenti() {
        // Returns null when nothing is stored at the path, which the refused-purchase test relies
        // on.
        return TestSupport.read("Users/" + uid + "/abbonamenti").getValue(Abbonamenti.class);
    }

    private static NavActivity openSubscriptions(NavActivity nav) {
        // Lets NavActivity's posted startup work finish before the drawer tap, and lets the
        // section load afterwards.
        idle();
        ((NavigationView) nav.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_abbonamento, 0);
        idle();
        return nav;
    }

    private static String text(NavActivity nav, int id) {
        return ((TextView) nav.findViewById(id)).getText().toString();
    }

    /**
     * A drag at the horizontal centre, from y 20 down to 1200 in 40-pixel steps (30 moves over
     * 1300 ms). That is enough travel for the layout to start its spinner.
     */
    private static void pull(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int y = 40; y <= 1200; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
    }

    @Test
    public void stateOfBothSubscriptionsIsShownFromTheDatabase() {
        NavActivity nav = openSubscriptions(Robolectric.buildActivity(NavActivity.class).setup().get());
        String none = nav.getString(R.string.stato_non_abbonato);
        assertEquals(none, text(nav, R.id.txt_stato_pre_parto));
        assertEquals(none, text(nav, R.id.txt_stato_post_parto));
        assertEquals(nav.getString(R.string.sottoscrivi_abbonamento), text(nav, R.id.btn_sottoscrivi_pre_parto));

        // Post was activated 10 days ago and is still active. Pre was activated 5 months ago,
        // which is past the length of a subscription.
        Calendar since = Calendar.getInstance();
        since.add(Calendar.DAY_OF_MONTH, -10);
        Calendar expired = Calendar.getInstance();
        expired.add(Calendar.MONTH, -5);
        Abbonamenti abb = new Abbonamenti();
        abb.setIsActivePost(true);
        abb.setData_attivazionePost(since.getTimeInMillis());
        abb.setIsActivePre(true);
        abb.setData_attivazionePre(expired.getTimeInMillis());
        // Written after the section is open, so only a refresh can show it.
        abbonamentiRef().setValue(abb);
        idle();
        // A pull starts the spinner; only the fragment's refresh stops it again.
        SwipeRefreshLayout swipe = nav.findViewById(R.id.swipeRefreshLayout);
        pull(swipe);
        assertTrue(swipe.isRefreshing());
        // The layout calls its listener when its spinner animation has been drawn to the end, which
        // Robolectric's legacy graphics never draws: call the listener the fragment registered.
        ((SwipeRefreshLayout.OnRefreshListener) nav.getSupportFragmentManager().findFragmentByTag("myfragment5")).onRefresh();
        idle();

        assertFalse(swipe.isRefreshing());
        // The active state shows the activation time in dd/MM/yyyy HH:mm after the attivo_dal
        // label.
        assertEquals(nav.getString(R.string.attivo_dal) + " " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(since.getTime()),
                text(nav, R.id.txt_stato_post_parto));
        assertEquals(nav.getString(R.string.cancella_iscriz), text(nav, R.id.btn_abbonati_post));
        // Activated five months ago: past the four months, so not active any more.
        assertEquals(none, text(nav, R.id.txt_stato_pre_parto));
        assertEquals(nav.getString(R.string.sottoscrivi_abbonamento), text(nav, R.id.btn_sottoscrivi_pre_parto));
    }

    @Test
    public void anAccountWithoutAProfileIsShownAsNotSubscribed() {
        // Deletes the whole profile, not just the subscriptions, while the account stays signed
        // in.
        FirebaseDatabase.getInstance().getReference().child("Users").child(uid).setValue(null);
        NavActivity nav = openSubscriptions(Robolectric.buildActivity(NavActivity.class).setup().get());
        assertEquals(nav.getString(R.string.stato_non_abbonato), text(nav, R.id.txt_stato_pre_parto));
        assertEquals(nav.getString(R.string.stato_non_abbonato), text(nav, R.id.txt_stato_post_parto));
    }

    @Test
    public void subscribingIsRefusedByTheUnpaidStore() {
        NavActivity nav = openSubscriptions(Robolectric.buildActivity(NavActivity.class).setup().get());

        // The store refuses the purchase. The result is an error dialog, an unchanged state and
        // nothing written under abbonamenti.
        nav.findViewById(R.id.btn_sottoscrivi_pre_parto).performClick();
        idle();

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(nav.getString(R.string.prob_pagamento), dialog.getContentView().getText().toString());
        assertEquals(nav.getString(R.string.stato_non_abbonato), text(nav, R.id.txt_stato_pre_parto));
        assertNull(storedAbbonamenti());
    }

    @Test
    public void ownedSubscriptionIsRestoredAfterLogin() throws Exception {
        // Marks abb_post_parto as owned, with purchaseState 0 and a signature string.
        store.setOwnedSubscription("abb_post_parto",
                "{\"productId\":\"abb_post_parto\",\"purchaseToken\":\"t\",\"orderId\":\"o\","
                        + "\"purchaseTime\":1,\"purchaseState\":0,\"autoRenewing\":true}", "firma");
        // The isFromLogin extra is what makes NavActivity restore purchases from the store.
        Intent afterLogin = new Intent(RuntimeEnvironment.getApplication(), NavActivity.class).putExtra("isFromLogin", true);
        // Lower bound for the activation date the restore writes.
        long before = System.currentTimeMillis();

        NavActivity nav = Robolectric.buildActivity(NavActivity.class, afterLogin).setup().get();
        // The billing library restores on its own thread once bound: idle until it has written.
        Abbonamenti restored = null;
        // Up to 100 polls 50 ms apart (about 5 s of real time), each idling the looper before
        // reading.
        for (int i = 0; i < 100 && restored == null; i++) {
            Thread.sleep(50);
            idle();
            restored = storedAbbonamenti();
        }
        assertNotNull(restored);
        assertTrue(restored.getIsActivePost());
        // The activation date is the restore time, not the purchase's purchaseTime of 1.
        assertTrue(restored.getData_attivazionePost() >= before);
        // Only the owned product type is activated.
        assertFalse(restored.getIsActivePre());

        openSubscriptions(nav);
        assertEquals(nav.getString(R.string.cancella_iscriz), text(nav, R.id.btn_abbonati_post));
    }
}
