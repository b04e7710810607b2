package it.taltemex.mwm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.taltemex.mwm.Activities.NavActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the video and history tests share: a signed-in account, the screens they open and read,
 * and the owner's writes. A tall screen, so that every row of a list is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public abstract class VideoScreens {

    protected String uid;

    @Before
    public void signUp() {
        TestSupport.resetAppState();
        uid = TestSupport.signUp("anna@example.com", "secret1", "Anna", 0).getUid();
    }

    /** The app after a (re)start: no cached user, NavActivity on its first section. */
    protected static NavActivity openNav() {
        TestSupport.resetAppState();
        NavActivity nav = Robolectric.buildActivity(NavActivity.class).setup().get();
        TestSupport.idle();
        return nav;
    }

    /** The rows a list shows, top first. */
    protected static List<View> rows(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** One text of each row. */
    protected static List<String> texts(Activity activity, int listId, int textId) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(activity, listId)) {
            texts.add(text(row, textId));
        }
        return texts;
    }

    protected static String text(View view, int textId) {
        return ((TextView) view.findViewById(textId)).getText().toString();
    }

    protected static int lock(View row) {
        return row.findViewById(R.id.img_lock).getVisibility();
    }

    protected static View card(View row) {
        return row.findViewById(R.id.card_view);
    }

    /** The intent the click started, checked to open the given screen. */
    protected static Intent opens(Activity from, View clicked, Class<? extends Activity> screen) {
        clicked.performClick();
        TestSupport.idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The text of the dialog the click showed instead of opening a screen; OK closes it. */
    protected static String refuses(Activity from, View clicked) {
        Dialog before = ShadowDialog.getLatestDialog();
        clicked.performClick();
        TestSupport.idle();
        assertNull(shadowOf(from).getNextStartedActivity());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        String text = dialog.getContentView().getText().toString();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return text;
    }

    /** The owner marks a subscription ("Pre" or "Post") active since the given time. */
    protected static void subscribe(String uid, String which, long since) {
        Map<String, Object> abbonamenti = new HashMap<>();
        abbonamenti.put("isActive" + which, true);
        abbonamenti.put("data_attivazione" + which, since);
        FirebaseDatabase.getInstance().getReference().child("Users").child(uid).child("abbonamenti").setValue(abbonamenti);
        TestSupport.idle();
    }

    /** The node at path as the server holds it now. */
    protected static int count(DataSnapshot snapshot) {
        int n = 0;
        for (DataSnapshot ignored : snapshot.getChildren()) {
            n++;
        }
        return n;
    }

    /** What Glide put in the view, waited for on its own threads (at most 5 s). */
    protected static Drawable image(ImageView view) throws InterruptedException {
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(50);
            TestSupport.idle();
        }
        return view.getDrawable();
    }
}
