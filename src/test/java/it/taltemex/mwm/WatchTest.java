/*
 * Checks that opening the first video of the pre list from NavActivity leads to
 * DettaglioVideoActivity, which shows the video's title, description, interval text and cover. It
 * also checks that opening the screen and each player start add one entry to the user's Cronologia
 * node in the tree. The remaining tests check TimeUtil.nice_interval and the isToday and
 * isYesterday tests. The account comes from VideoScreens' signUp before each test. coverFile makes
 * a picture on disk and setCover stores its path in the video node, so a test calls both before
 * the app reads that node.
 */
package it.taltemex.mwm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import it.taltemex.mwm.Activities.DettaglioVideoActivity;
import it.taltemex.mwm.Activities.NavActivity;
import it.taltemex.mwm.Model.Cronologia;
import it.taltemex.mwm.Utility.TimeUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tcking.github.com.giraffeplayer2.VideoView;

/** Watching a video, and TimeUtil's intervals and day tests. */
public class WatchTest extends VideoScreens {

    /**
     * Millisecond spans: HOUR is 3,600,000 and DAY is 86,400,000. The 60L keeps every product a
     * long.
     */
    private static final long MINUTE = 60L * 1000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    @Test
    public void watchingShowsTheVideoWithItsCoverAndRecordsEachStart() throws Exception {
        TestSupport.addVideo(4, "0", false);
        // The cover path goes into the node before openNav, so the list and the detail screen read
        // a node that already carries it.
        setCover("pre", coverFile().getPath());
        NavActivity nav = openNav();
        // Robolectric only records the started intent, so the returned intent is used to build the
        // detail screen by hand below.
        Intent intent = opens(nav, card(rows(nav, R.id.list_pre).get(0)), DettaglioVideoActivity.class);

        // Taken before setup, so the time the screen records must fall between this value and the
        // clock read at the check further down.
        long before = System.currentTimeMillis();
        DettaglioVideoActivity watch = Robolectric.buildActivity(DettaglioVideoActivity.class, intent).setup().get();
        TestSupport.idle();
        assertEquals("Video 4", text(watch.getWindow().getDecorView(), R.id.txt_titolo));
        assertEquals("Descrizione 4", text(watch.getWindow().getDecorView(), R.id.txt_long_desc));
        assertEquals("1 " + watch.getString(R.string.interval_days), text(watch.getWindow().getDecorView(), R.id.txt_data_init_video));
        VideoView videoView = watch.findViewById(R.id.video_view);
        assertNotNull(image(videoView.getCoverView()));

        // Read straight from the tree: opening the screen alone must leave exactly one history
        // entry.
        DataSnapshot history = TestSupport.read("Users/" + uid + "/Cronologia");
        assertEquals(1, count(history));
        Cronologia entry = history.getChildren().iterator().next().getValue(Cronologia.class);
        assertEquals(Long.valueOf(4), entry.getId());
        assertEquals("Video 4", entry.getName());
        // The entry stores its time as epoch milliseconds in a string, so it is parsed before the
        // range check.
        long watched = Long.parseLong(entry.getData());
        assertTrue(watched >= before && watched <= System.currentTimeMillis());

        // A second entry after start shows that each player start records a view, not only the
        // screen opening.
        videoView.getPlayer().start();
        TestSupport.idle();
        assertEquals(2, count(TestSupport.read("Users/" + uid + "/Cronologia")));
    }

    @Test
    public void niceIntervalCountsWholeMinutesHoursAndDays() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        assertEquals("-", TimeUtil.nice_interval(context, null));
        assertEquals(context.getString(R.string.interval_now), TimeUtil.nice_interval(context, new Date(now - 30 * 1000)));
        assertEquals("1 " + context.getString(R.string.interval_minutes), TimeUtil.nice_interval(context, new Date(now - 90 * 1000)));
        // 60 minutes minus 20 s is 59 min 40 s ago, still under an hour, and it truncates to 59
        // rather than rounding up. The cases above give "-" for null, "now" for 30 s and 1 minute
        // for 90 s.
        assertEquals("59 " + context.getString(R.string.interval_minutes), TimeUtil.nice_interval(context, new Date(now - HOUR + 20 * 1000)));
        assertEquals("1 " + context.getString(R.string.interval_hours), TimeUtil.nice_interval(context, new Date(now - HOUR - MINUTE)));
        assertEquals("23 " + context.getString(R.string.interval_hours), TimeUtil.nice_interval(context, new Date(now - DAY + MINUTE)));
        // 49 hours back counts as 2 whole days. The line before it gives 23 h 59 min, which stays
        // in hours.
        assertEquals("2 " + context.getString(R.string.interval_days), TimeUtil.nice_interval(context, new Date(now - 2 * DAY - HOUR)));
    }

    @Test
    public void todayAndYesterdayAreCalendarDaysOfTheSameYear() {
        Calendar day = Calendar.getInstance();
        assertTrue(TimeUtil.isToday(day.getTimeInMillis()));
        day.add(Calendar.DAY_OF_YEAR, -1);
        assertTrue(TimeUtil.isYesterday(day.getTimeInMillis()));
        assertFalse(TimeUtil.isToday(day.getTimeInMillis()));
        day.add(Calendar.DAY_OF_YEAR, -1);
        assertFalse(TimeUtil.isYesterday(day.getTimeInMillis()));

        // The same day of the year, four (leap-aligned) years back.
        Calendar back = Calendar.getInstance();
        // DAY_OF_YEAR is set explicitly after moving the year, so only the year differs from
        // today; a check that compared the day number alone would wrongly pass.
        back.add(Calendar.YEAR, -4);
        back.set(Calendar.DAY_OF_YEAR, Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        assertFalse(TimeUtil.isToday(back.getTimeInMillis()));
        // The day before that has yesterday's day number but not yesterday's year, so isYesterday
        // must also compare years.
        back.add(Calendar.DAY_OF_YEAR, -1);
        assertFalse(TimeUtil.isYesterday(back.getTimeInMillis()));
    }

    /** A red picture in the app's files, standing for the cover the owner uploaded. */
    private static File coverFile() throws Exception {
        // A 40 by 30 picture filled red. PNG is lossless, so the 100 is ignored. It is written to
        // the app's own files directory, giving a local path.
        Bitmap cover = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The owner sets the cover of the one video in Video/<list>. */
    @SuppressWarnings("unchecked")
    private static void setCover(String list, String cover) {
        // Takes the first key under Video/<list>, which is the right node only while the list
        // holds exactly one video.
        String key = ((Map<String, Object>) TestSupport.read("Video/" + list).getValue(Map.class)).keySet().iterator().next();
        // Writes only the img_copertina child, leaving the video's other fields as they were.
        FirebaseDatabase.getInstance().getReference().child("Video").child(list).child(key).child("img_copertina").setValue(cover);
        TestSupport.idle();
    }
}
