/*
 * Robolectric tests of the pre- and post-partum video lists and of the subscription rules behind
 * them. Videos are inserted through TestSupport, and subscriptions through subscribe(uid, type,
 * activation time). After such a change, the screen is opened again with openNav. A tap on a card
 * or a row either opens DettaglioVideoActivity or shows a refusal message. Locks, card taps and
 * row taps each depend on whether the video is premium and whether the subscription of its own
 * type is active. A subscription counts as active for four calendar months, clamped at the month's
 * end.
 */
package it.taltemex.mwm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.auth.FirebaseAuth;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Calendar;

import it.taltemex.mwm.Activities.DettaglioVideoActivity;
import it.taltemex.mwm.Activities.NavActivity;
import it.taltemex.mwm.Model.Abbonamenti;
import it.taltemex.mwm.Model.Video;

import org.junit.Test;

/** Video lists, opening a video, and the subscription rules they rest on. */
public class VideoListTest extends VideoScreens {

    /**
     * 24 × 3600 × 1000 = 86,400,000 ms.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Row refusals all start with this text; ROW_NONE_TEXT is the full message for an account with
     * no subscription of that type.
     */
    private static final String REFUSED = "Non puoi procedere a visualizzare il video, dato che non hai ";
    private static final String ROW_NONE_TEXT = REFUSED + "un abbonamento relativo al tipo di attività";

    @Test
    public void tabsListTheVideosSortedWithLocksFollowTheDatabaseAndRefreshInTheLanguage() throws Exception {
        // Added in the order 3, 1, 2; the list shows 1, 2, 3.
        TestSupport.addVideo(3, "0", true);
        TestSupport.addVideo(1, "0", false);
        TestSupport.addVideo(2, "0", false);
        TestSupport.addVideo(7, "1", true);
        NavActivity nav = openNav();

        TabLayout tabs = nav.findViewById(R.id.tab_layout_menu);
        assertEquals("Pre parto", tabs.getTabAt(0).getText().toString());
        assertEquals("Post parto", tabs.getTabAt(1).getText().toString());
        assertEquals(Arrays.asList("Video 1", "Video 2", "Video 3"), texts(nav, R.id.list_pre, R.id.txt_titolo));
        assertEquals("Breve 1", text(pre(nav, 0), R.id.txt_short_desc));
        // Free videos show no lock; premium ones do while the account has no subscription.
        assertEquals(View.GONE, lock(pre(nav, 0)));
        assertEquals(View.VISIBLE, lock(pre(nav, 2)));

        // A video added while the screen is open appears in place, with no refresh.
        TestSupport.addVideo(0, "0", false);
        assertEquals(Arrays.asList("Video 0", "Video 1", "Video 2", "Video 3"), texts(nav, R.id.list_pre, R.id.txt_titolo));

        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        TestSupport.idle();
        assertEquals(1, ((ViewPager) nav.findViewById(R.id.viewpager_home)).getCurrentItem());
        assertEquals(Arrays.asList("Video 7"), texts(nav, R.id.list_post, R.id.txt_titolo));
        assertEquals(View.VISIBLE, lock(post(nav)));

        // The language is switched in the preferences only; the refresh below makes the list
        // re-read its titles and descriptions in English.
        MyApplication.myPreferences.setLinguaSel("en");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) nav.findViewById(R.id.list_post).getParent();
        pullToRefresh(swipe);
        assertEquals(Arrays.asList("Video 7 en"), texts(nav, R.id.list_post, R.id.txt_titolo));
        assertEquals("Short 7", text(post(nav), R.id.txt_short_desc));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aFreeVideoOpensAndAPremiumOneOnlyWithTheSubscriptionOfItsType() {
        // A pre-partum subscription activated a day ago, which is well inside the four months.
        subscribe(uid, "Pre", System.currentTimeMillis() - DAY);
        TestSupport.addVideo(1, "0", false);
        TestSupport.addVideo(2, "0", true);
        TestSupport.addVideo(3, "1", true);
        NavActivity nav = openNav();

        Video free = opens(nav, card(pre(nav, 0)), DettaglioVideoActivity.class).getParcelableExtra("video_selected");
        assertEquals(Long.valueOf(1), free.getId());
        Video premium = opens(nav, card(pre(nav, 1)), DettaglioVideoActivity.class).getParcelableExtra("video_selected");
        assertEquals(Long.valueOf(2), premium.getId());
        // A premium post-partum video is refused, because only the pre-partum subscription is
        // active.
        assertEquals(nav.getString(R.string.non_puoi_vedere_video_no_premium), refuses(nav, card(post(nav))));
    }

    @Test
    public void locksAndCardClicksFollowTheActiveSubscriptionOfTheVideosType() {
        TestSupport.addVideo(1, "0", true);
        TestSupport.addVideo(2, "1", true);
        NavActivity nav = openNav();
        String noPremium = nav.getString(R.string.non_puoi_vedere_video_no_premium);
        assertEquals(View.VISIBLE, lock(pre(nav, 0)));
        assertEquals(View.VISIBLE, lock(post(nav)));
        assertEquals(noPremium, refuses(nav, card(pre(nav, 0))));

        // With only Post active, the pre-partum video stays locked and refused, while the
        // post-partum one opens.
        subscribe(uid, "Post", System.currentTimeMillis() - DAY);
        nav = openNav();
        assertEquals(View.VISIBLE, lock(pre(nav, 0)));
        assertEquals(View.GONE, lock(post(nav)));
        assertEquals(noPremium, refuses(nav, card(pre(nav, 0))));
        opens(nav, card(post(nav)), DettaglioVideoActivity.class);

        // An activation five months old has expired, so the pre-partum video stays locked.
        subscribe(uid, "Pre", monthsAgo(5));
        nav = openNav();
        assertEquals(View.VISIBLE, lock(pre(nav, 0)));
        assertEquals(noPremium, refuses(nav, card(pre(nav, 0))));

        // A signed-in account whose profile doesn't load: the card asks for a restart.
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bea@example.com", "secret2");
        TestSupport.idle();
        nav = openNav();
        assertEquals(View.VISIBLE, lock(pre(nav, 0)));
        assertEquals(nav.getString(R.string.riavvia_lapp_per_stato_account), refuses(nav, card(pre(nav, 0))));
        // Row taps use the no-subscription text instead of the restart request that cards show.
        assertEquals(ROW_NONE_TEXT, refuses(nav, pre(nav, 0)));
    }

    @Test
    public void rowClicksCheckTheSubscriptionOfTheVideosTypeAndItsExpiry() {
        TestSupport.addVideo(1, "0", true);
        TestSupport.addVideo(2, "1", true);

        NavActivity nav = openNav();
        assertEquals(ROW_NONE_TEXT, refuses(nav, pre(nav, 0)));

        subscribe(uid, "Pre", System.currentTimeMillis() - DAY);
        nav = openNav();
        opens(nav, pre(nav, 0), DettaglioVideoActivity.class);
        // Only the common prefix is checked for the post-partum refusal.
        assertTrue(refuses(nav, post(nav)).startsWith(REFUSED));

        // Post expired after five months, so its row is refused again.
        subscribe(uid, "Post", monthsAgo(5));
        nav = openNav();
        assertTrue(refuses(nav, post(nav)).startsWith(REFUSED));
    }

    @Test
    public void aSubscriptionLastsFourCalendarMonthsClampedAtTheMonthsEnd() {
        // An unflagged subscription is inactive even if it was activated just now.
        assertFalse(active(false, System.currentTimeMillis()));
        // Exactly four months back, measured with Calendar; one minute later it is still active,
        // one minute earlier it has expired.
        long edge = monthsAgo(4);
        assertTrue(active(true, edge + 60000));
        assertFalse(active(true, edge - 60000));

        // Activated at noon on the last day of each of the past 14 months: the end is the same
        // day four months on, or that month's last day where it is shorter (java.time's
        // plusMonths clamps so). The clock isn't the test's: this tells clamping from overflow
        // only in the first days after a short month.
        YearMonth month = YearMonth.now();
        // Fourteen month ends cover every month length, including February in both leap and common
        // years.
        for (int i = 0; i < 14; i++, month = month.minusMonths(1)) {
            LocalDateTime start = month.atEndOfMonth().atTime(12, 0);
            long since = start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            // The start time is the failure message, so a mismatch names the month that failed.
            assertEquals(start.toString(), start.plusMonths(4).isAfter(LocalDateTime.now()), active(true, since));
        }
    }

    /** Whether a subscription so flagged and activated then is active; pre and post must agree. */
    private static boolean active(boolean flag, long since) {
        // Both types get the same flag and date, so their answers must agree.
        Abbonamenti abbonamenti = new Abbonamenti();
        abbonamenti.setIsActivePre(flag);
        abbonamenti.setIsActivePost(flag);
        abbonamenti.setData_attivazionePre(since);
        abbonamenti.setData_attivazionePost(since);
        assertEquals(abbonamenti.getIsActivePre(), abbonamenti.getIsActivePost());
        return abbonamenti.getIsActivePre();
    }

    private static View pre(NavActivity nav, int row) {
        return rows(nav, R.id.list_pre).get(row);
    }

    private static View post(NavActivity nav) {
        // Only the first post-partum row is used; every test that calls this adds a single
        // post-partum video.
        return rows(nav, R.id.list_post).get(0);
    }

    private static long monthsAgo(int months) {
        Calendar calendar = Calendar.getInstance();
        // Calendar clamps too: 31 days on from the 31st is not assumed.
        calendar.add(Calendar.MONTH, -months);
        return calendar.getTimeInMillis();
    }

    /**
     * A pull to refresh. SwipeRefreshLayout calls the screen's listener when its spinner
     * animation ends, and Robolectric's display doesn't run view animations: the listener the
     * screen registered on the layout is called here instead.
     */
    private static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // Reads the private mListener field of SwipeRefreshLayout, so renaming that field would
        // break this helper.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The screen's listener turns the spinner on, and only the reply that lands during the
        // idle turns it off.
        assertTrue(swipe.isRefreshing());
        TestSupport.idle();
    }
}
