/*
 * Robolectric tests of NavActivity's history section and of the day labels on its rows. watched
 * pushes a Cronologia entry under Users/<uid>/Cronologia, openHistory opens NavActivity on that
 * section, and the tests then read the row texts, open a row and drive the delete dialogs. uid,
 * openNav and the row and text helpers come from VideoScreens.
 */
package it.taltemex.mwm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.FirebaseDatabase;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import it.taltemex.mwm.Activities.DettaglioCronologiaActivity;
import it.taltemex.mwm.Activities.NavActivity;
import it.taltemex.mwm.Fragments.CronologiaFragment;
import it.taltemex.mwm.Model.Cronologia;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import tcking.github.com.giraffeplayer2.VideoView;

/** History, and CronologiaVideoList's day labels. */
public class HistoryTest extends VideoScreens {

    @Test
    public void historyListsNewestFirstReplaysAnEntryAndIsDeletedAfterAsking() throws Exception {
        // Video 1 was watched at 01:00 yesterday and Video 2 now, so newest first puts Video 2 on
        // top labelled today and Video 1 below labelled yesterday.
        watched(1, String.valueOf(dayStart(-1) + 3600 * 1000));
        watched(2, String.valueOf(System.currentTimeMillis()));
        NavActivity nav = openHistory();
        assertEquals(Arrays.asList("Video 2", "Video 1"), texts(nav, R.id.list_cronologia, R.id.txt_titolo));
        assertEquals(Arrays.asList(nav.getString(R.string.today), nav.getString(R.string.interval_days_long_yesterday)),
                texts(nav, R.id.list_cronologia, R.id.txt_quando_video));

        Intent intent = opens(nav, rows(nav, R.id.list_cronologia).get(1), DettaglioCronologiaActivity.class);
        DettaglioCronologiaActivity replay = Robolectric.buildActivity(DettaglioCronologiaActivity.class, intent).setup().get();
        TestSupport.idle();
        assertEquals("Video 1", text(replay.getWindow().getDecorView(), R.id.txt_titolo));
        assertNotNull(image(((VideoView) replay.findViewById(R.id.video_view)).getCoverView()));
        // Starting the replay records a new entry, so the history grows from 2 to 3 and the live
        // list shows it on top: Video 1, Video 2, Video 1.
        assertEquals(3, count(TestSupport.read("Users/" + uid + "/Cronologia")));
        assertEquals(Arrays.asList("Video 1", "Video 2", "Video 1"), texts(nav, R.id.list_cronologia, R.id.txt_titolo));

        nav.findViewById(R.id.txt_cancella_cronologia).performClick();
        TestSupport.idle();
        MaterialDialog question = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(nav.getString(R.string.vuoi_cancellare_cron), question.getContentView().getText().toString());
        // Confirming removes the whole node; the list is then hidden and the empty text shown.
        question.getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.idle();
        MaterialDialog done = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(nav.getString(R.string.cron_cancellata_con_successo), done.getContentView().getText().toString());
        assertNull(TestSupport.read("Users/" + uid + "/Cronologia").getValue(Object.class));
        assertEquals(View.GONE, nav.findViewById(R.id.list_cronologia).getVisibility());
        assertEquals(View.VISIBLE, nav.findViewById(R.id.txt_nocron).getVisibility());
    }

    @Test
    public void labelsFollowTheCalendarDayAndANonNumericDateLeavesItsLabelEmpty() {
        // Entries one second either side of today's midnight fall on different days, and two days
        // ago shows as weekday and day of month in Italian, for example lunedì 3.
        long twoDaysAgo = dayStart(-2) + 1000;
        watched(1, String.valueOf(twoDaysAgo));
        watched(2, String.valueOf(dayStart(0) - 1000));
        watched(3, String.valueOf(dayStart(0) + 1000));
        // A date that is not a number: its row gets an empty label and, in the expected order,
        // comes first.
        watched(4, "ieri sera");
        NavActivity nav = openHistory();
        assertEquals(Arrays.asList("", "Oggi", "Ieri", new SimpleDateFormat("EEEE d", Locale.ITALIAN).format(new Date(twoDaysAgo))),
                texts(nav, R.id.list_cronologia, R.id.txt_quando_video));
        assertEquals("Video 4", texts(nav, R.id.list_cronologia, R.id.txt_titolo).get(0));
    }

    @Test
    public void deletingAnEmptyHistorySaysSoAndNoKeepsTheEntries() {
        NavActivity nav = openHistory();
        assertEquals(View.VISIBLE, nav.findViewById(R.id.txt_nocron).getVisibility());
        // With nothing recorded, deleting is refused with the empty-history message and no
        // question is asked.
        assertEquals(nav.getString(R.string.cronologia_vuota), refuses(nav, nav.findViewById(R.id.txt_cancella_cronologia)));

        watched(1, String.valueOf(System.currentTimeMillis()));
        // The list listens live: pushing an entry hides the empty text without reopening the
        // section.
        assertEquals(View.GONE, nav.findViewById(R.id.txt_nocron).getVisibility());
        nav.findViewById(R.id.txt_cancella_cronologia).performClick();
        TestSupport.idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        TestSupport.idle();
        // Answering no leaves the one entry both in the database and on screen.
        assertEquals(1, count(TestSupport.read("Users/" + uid + "/Cronologia")));
        assertEquals(Arrays.asList("Video 1"), texts(nav, R.id.list_cronologia, R.id.txt_titolo));
    }

    @Test
    public void refreshesReplaceTheHistoryListenerAndLeavingRemovesIt() throws Exception {
        NavActivity nav = openHistory();
        // Baseline with the section open, its own listener included.
        int open = listeners();
        CronologiaFragment history = (CronologiaFragment) NavigationTest.shown(nav);
        history.onRefresh();
        history.onRefresh();
        TestSupport.idle();
        // Two refreshes leave the count unchanged, so each refresh removes the listener it
        // replaces before adding a new one.
        assertEquals(open, listeners());

        NavigationTest.select(nav, R.id.nav_impostazioni);
        // Switching to settings removes just the history's listener.
        assertEquals(open - 1, listeners());
    }

    /** How many value listeners the database has registered (its stand-in keeps them in a list). */
    private static int listeners() throws Exception {
        // Reads the private listenings list of the FirebaseDatabase instance by reflection, so
        // this throws NoSuchFieldException if that class has no such field.
        Field listenings = FirebaseDatabase.class.getDeclaredField("listenings");
        listenings.setAccessible(true);
        return ((List<?>) listenings.get(FirebaseDatabase.getInstance())).size();
    }

    /** NavActivity with the Cronologia section chosen in its drawer. */
    private static NavActivity openHistory() {
        // The menu action runs directly, without opening the drawer, and idle then lets the list's
        // first read arrive.
        NavActivity nav = openNav();
        ((NavigationView) nav.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_cronologia, 0);
        TestSupport.idle();
        return nav;
    }

    /** A history entry as the player's start records it, watched at the given time (epoch ms text). */
    private void watched(long id, String when) {
        Cronologia entry = new Cronologia();
        entry.setId(id);
        entry.setName("Video " + id);
        entry.setUrl("file:///video" + id + ".mp4");
        // data_ins is the video's own insertion time, a day ago, kept apart from data, the watch
        // time the labels are built from.
        entry.setData_ins(String.valueOf(System.currentTimeMillis() - 24L * 3600 * 1000));
        entry.setData(when);
        // push gives every entry a fresh key, so the same id can appear more than once.
        FirebaseDatabase.getInstance().getReference().child("Users").child(uid).child("Cronologia").push().setValue(entry);
        TestSupport.idle();
    }

    /** The start of today plus the given days, in epoch ms. */
    private static long dayStart(int days) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Adding DAY_OF_YEAR after zeroing the time keeps midnight and rolls over month and year
        // ends; dayStart(-1) + 3600 * 1000 is 01:00 yesterday.
        day.add(Calendar.DAY_OF_YEAR, days);
        return day.getTimeInMillis();
    }
}
