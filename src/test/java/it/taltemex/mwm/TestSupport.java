package it.taltemex.mwm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Calendar;

import it.taltemex.mwm.Activities.NavActivity;
import it.taltemex.mwm.Model.User;
import it.taltemex.mwm.Model.Video;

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
}
