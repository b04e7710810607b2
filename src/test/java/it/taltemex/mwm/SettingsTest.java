/*
 * Robolectric tests of the settings section, reached through the navigation drawer of NavActivity.
 * Each test starts from a new signed-up account whose e-mail and password are also stored in the
 * preferences. The tests then tap rows by view id and answer the MaterialDialogs that those rows
 * open. Every helper idles the main looper after a tap, so Firebase task results, database events
 * and dialog callbacks have landed before the next lookup or assertion. The checks cover
 * preferences, auth and database state, action-bar and row texts, and the intents the screen
 * starts.
 */
package it.taltemex.mwm;

import static it.taltemex.mwm.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.taltemex.mwm.Activities.MainActivity;
import it.taltemex.mwm.Activities.NavActivity;
import it.taltemex.mwm.Model.User;
import it.taltemex.mwm.SharedPreferences.MyPreferences;

/** The settings section of the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The same pair is used for the account and for the stored preferences; the e-mail-change test
     * relies on them matching to sign in again.
     */
    private static final String EMAIL = "anna@example.it";
    private static final String PASSWORD = "segreta1";

    private ActivityController<NavActivity> controller;
    private MyPreferences prefs;
    private User user;

    @Before
    public void setUp() {
        // Static app state is cleared before the sign-up, so a user or drawer position left by an
        // earlier test can't leak into this one.
        TestSupport.resetAppState();
        // The returned profile supplies the uid and name that the report-a-problem mail is checked
        // against.
        user = TestSupport.signUp(EMAIL, PASSWORD, "Anna", 0);
        prefs = MyApplication.myPreferences;
        // What a login leaves behind (LoginActivity stores the credentials).
        prefs.setEmail(EMAIL);
        prefs.setPSW(PASSWORD);
        // setup() runs create, start and resume; the idle lets the profile and drawer work posted
        // by the activity finish.
        controller = Robolectric.buildActivity(NavActivity.class).setup();
        idle();
        NavigationView drawer = controller.get().findViewById(R.id.navigation_view);
        // Opens the settings section as a drawer tap would; the idle afterwards lets its views
        // exist before the tests find them by id on the activity.
        drawer.getMenu().performIdentifierAction(R.id.nav_impostazioni, 0);
        idle();
    }

    /**
     * Views are looked up on the activity, so only ids of the section on screen can be clicked.
     */
    private void click(int id) {
        controller.get().findViewById(id).performClick();
        idle();
    }

    /**
     * The newest dialog shown. After one dialog's button opens another, this returns the new one;
     * with no newer dialog it still returns the dismissed one.
     */
    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(DialogAction action) {
        dialog().getActionButton(action).performClick();
        idle();
    }

    /**
     * Reads the view's current text, so after a language switch it returns the translated label.
     */
    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    @Test
    public void pushIsSwitchedByTheRowAndByTheCheckbox() {
        CheckBox box = controller.get().findViewById(R.id.checkbox_push);
        // Push starts enabled for a freshly reset account.
        assertTrue(box.isChecked());

        // Row label and checkbox flip the same preference; four flips starting from true end on
        // true.
        click(R.id.txt_attiva_push);
        assertFalse(box.isChecked());
        assertFalse(prefs.isAttivaPush());

        click(R.id.checkbox_push);
        assertTrue(box.isChecked());
        assertTrue(prefs.isAttivaPush());

        click(R.id.checkbox_push);
        assertFalse(prefs.isAttivaPush());
        click(R.id.txt_attiva_push);
        assertTrue(prefs.isAttivaPush());
    }

    @Test
    public void languageSwitchRecreatesTheScreenInEnglishAndBack() {
        // The title is Italian because the default language is "it".
        assertEquals("Impostazioni", controller.get().getSupportActionBar().getTitle().toString());

        click(R.id.txt_lingua);
        // Choosing English unchecks the Italian box: the dialog's two boxes are exclusive.
        dialog().getCustomView().findViewById(R.id.check_en).performClick();
        assertFalse(((CheckBox) dialog().getCustomView().findViewById(R.id.check_ita)).isChecked());
        // Only the positive button saves the choice and redraws the screen in that language.
        press(DialogAction.POSITIVE);

        assertEquals("en", prefs.getLinguaSel());
        assertEquals("Settings", controller.get().getSupportActionBar().getTitle().toString());
        assertEquals("Push notifications", text(R.id.txt_attiva_push));

        click(R.id.txt_lingua);
        dialog().getCustomView().findViewById(R.id.check_ita).performClick();
        press(DialogAction.POSITIVE);

        assertEquals("it", prefs.getLinguaSel());
        assertEquals("Impostazioni", controller.get().getSupportActionBar().getTitle().toString());
        assertEquals("Notifiche push", text(R.id.txt_attiva_push));
    }

    @Test
    public void privacyPageAndCreditsAreShown() {
        click(R.id.txt_privacy);
        WebView page = dialog().getCustomView().findViewById(R.id.webview_tos_privacy);
        // The page is loaded through loadDataWithBaseURL, so its HTML is read back from the
        // WebView shadow's last such call.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h1>Privacy policy</h1>"));
        press(DialogAction.POSITIVE);
        // No newer dialog was opened, so dialog() is still the privacy dialog, now dismissed.
        assertFalse(dialog().isShowing());

        click(R.id.txt_crediti);
        assertEquals("Crediti", dialog().getTitleView().getText().toString());
        assertEquals(controller.get().getString(R.string.testo_crediti),
                ((TextView) dialog().getCustomView()).getText().toString());
    }

    @Test
    public void reportAProblemOpensAMailWithTheUsersData() {
        click(R.id.txt_segnala_problemi);

        // getNextStartedActivity consumes the intent, so each started screen can be read once.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Segnala un problema", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body is passed as the failure message, so a failing run shows what was sent.
        assertTrue(body, body.contains(user.getUid()) && body.contains("Anna") && body.contains(EMAIL));
    }

    @Test
    public void changeEmailSignsInAgainWithTheStoredCredentials() {
        String changed = "anna.nuova@example.it";

        click(R.id.txt_cambia_email);
        // Confirming an empty field opens an error dialog instead of changing anything.
        press(DialogAction.POSITIVE);
        assertEquals(controller.get().getString(R.string.completa_campo_email), dialog().getContentView().getText().toString());
        press(DialogAction.POSITIVE);

        // Stored credentials that no longer sign in: the e-mail stays.
        prefs.setPSW("sbagliata");
        // After the error's OK, the newest dialog is again one with an input field.
        dialog().getInputEditText().setText(changed);
        press(DialogAction.POSITIVE);
        assertEquals(controller.get().getString(R.string.problemi_update_email), dialog().getContentView().getText().toString());
        // A failed re-authentication leaves the auth e-mail untouched.
        assertEquals(EMAIL, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        press(DialogAction.POSITIVE);

        // An address another account holds is refused: profile and preferences keep the old one.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("giulia@example.it", "segreta2");
        // Creating an account in Firebase Auth signs that new user in, so the original account is
        // signed in again and its real password restored.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, PASSWORD);
        prefs.setPSW(PASSWORD);
        click(R.id.txt_cambia_email);
        dialog().getInputEditText().setText("giulia@example.it");
        press(DialogAction.POSITIVE);
        assertEquals(controller.get().getString(R.string.problemi_update_email), dialog().getContentView().getText().toString());
        // The profile under Users/<uid> keeps the old address when the change is refused.
        assertEquals(EMAIL, TestSupport.read("Users/" + user.getUid() + "/email").getValue(String.class));
        assertEquals(EMAIL, prefs.getEmail());
        press(DialogAction.POSITIVE);

        click(R.id.txt_cambia_email);
        dialog().getInputEditText().setText(changed);
        press(DialogAction.POSITIVE);
        assertEquals(controller.get().getString(R.string.email_update_ok), dialog().getContentView().getText().toString());
        assertEquals(changed, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        // Same uid: the existing account was updated rather than a new one created.
        assertEquals(user.getUid(), FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(changed, TestSupport.read("Users/" + user.getUid() + "/email").getValue(String.class));
        assertEquals(changed, prefs.getEmail());
        // Only the e-mail is replaced in the preferences; the stored password survives the change.
        assertEquals(PASSWORD, prefs.getPSW());
    }

    @Test
    public void logoutAsksFirstThenSignsOutAndClearsThePreferences() {
        click(R.id.txt_logout);
        // Cancelling the confirmation keeps the user signed in and starts no screen.
        press(DialogAction.NEGATIVE);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        click(R.id.txt_logout);
        press(DialogAction.POSITIVE);

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Logout also clears the static user and resets the drawer position to -1.
        assertNull(MyApplication.user);
        assertNull(prefs.getEmail());
        assertNull(prefs.getPSW());
        assertEquals(-1, NavActivity.last_position);
        // The activity finishes and hands over to MainActivity.
        assertTrue(controller.get().isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
