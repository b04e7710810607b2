package it.taltemex.mwm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.FirebaseDatabase;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.ByteArrayInputStream;
import java.util.Calendar;

import it.taltemex.mwm.Activities.NavActivity;
import it.taltemex.mwm.Model.User;
import it.taltemex.mwm.Model.Video;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the tests share: the server owner's data put in through the app's own Firebase calls, and
 * the main looper run until what the app and the stand-ins posted has landed.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs everything posted to the main thread, including Task results and database events. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app keeps these in static fields, which outlive one test in Robolectric's sandbox. */
    public static void resetAppState() {
        MyApplication.setUser(null);
        NavActivity.last_position = -1;
    }

    /** An account, signed in, with its profile under Users/<uid> as registration writes it. */
    public static User signUp(String email, String password, String nome, int sesso) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        idle();
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -30);
        User user = new User();
        user.setUid(FirebaseAuth.getInstance().getCurrentUser().getUid());
        user.setNome(nome);
        user.setEmail(email);
        user.setSesso(sesso);
        user.setEta(birth.getTimeInMillis());
        user.setRegione("Lazio");
        user.setCitta("Roma");
        user.setData_iscrizione(System.currentTimeMillis());
        FirebaseDatabase.getInstance().getReference().child("Users").child(user.getUid()).setValue(user);
        idle();
        return user;
    }

    /** A video under Video/pre (type "0") or Video/post (type "1"), inserted a day ago. */
    public static Video addVideo(long id, String type, boolean premium) {
        Video video = new Video();
        video.setId(id);
        video.setType(type);
        video.setPremium(premium);
        video.setName("Video " + id);
        video.setName_eng("Video " + id + " en");
        video.setShortdesc("Breve " + id);
        video.setShortdesc_eng("Short " + id);
        video.setDesc("Descrizione " + id);
        video.setDesc_eng("Description " + id);
        video.setUrl("file:///video" + id + ".mp4");
        video.setData_ins(String.valueOf(System.currentTimeMillis() - 24L * 3600 * 1000));
        FirebaseDatabase.getInstance().getReference().child("Video")
                .child("0".equals(type) ? "pre" : "post").push().setValue(video);
        idle();
        return video;
    }

    /** The value at a path of the database, read once as the app reads it. */
    public static DataSnapshot read(String path) {
        final DataSnapshot[] value = new DataSnapshot[1];
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child(path);
        ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        ref.removeEventListener(listener);
        return value[0];
    }

    /** Taps the birth-date field of a screen, the day in the picker, then OK. */
    public static void pickBirthDate(Activity screen, int year, int month, int day) {
        screen.findViewById(R.id.edit_eta).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) screen.getFragmentManager().findFragmentByTag("Datepickerdialog");
        picker.onDayOfMonthSelected(year, month, day);
        picker.getView().findViewById(R.id.mdtp_ok).performClick();
        idle();
    }

    /** Answers the image picker's dialog: the gallery button, then the system hands back the photo. */
    public static void pickPhoto(Activity activity, byte[] photo) {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.choose), shadowOf(picker).getTitle().toString());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ask.getAction());
        assertEquals("image/*", ask.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo));
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
    }
}
