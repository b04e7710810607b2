/*
 * Robolectric tests of RegistrazioneActivity from opening to account creation. Opening shows a
 * consent dialog whose positive button is enabled only while its checkbox is checked, and then a
 * disclaimer; refusing either starts LoginActivity and finishes the screen. Once both are
 * accepted, the form is filled through EditTexts, the sex list dialog and the birth date dialog.
 * Tapping register then either shows an "attenzione" dialog naming the first failed rule, or
 * creates the account, writes Users/<uid>, stores the credentials and starts NavActivity. open()
 * sets controller and activity, which every helper uses.
 */
package it.taltemex.mwm;

import static it.taltemex.mwm.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import it.taltemex.mwm.Activities.LoginActivity;
import it.taltemex.mwm.Activities.NavActivity;
import it.taltemex.mwm.Activities.RegistrazioneActivity;
import it.taltemex.mwm.Model.User;

/** Consent, disclaimer, the form with its dialogs, validation, account creation with and without a photo. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /** A 1x1 PNG, the image the user picks from the gallery. */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==",
            Base64.DEFAULT);

    /**
     * Reassigned by each open(). The photo test opens twice, so later helper calls act on the
     * second screen.
     */
    private ActivityController<RegistrazioneActivity> controller;
    private RegistrazioneActivity activity;

    @Before
    public void setUp() {
        TestSupport.resetAppState();
    }

    @Test
    public void consentDialogGatesTheFormAndRefusalsGoToLogin() {
        open();
        // Right after opening, the latest dialog is the consent dialog.
        MaterialDialog consent = latest();
        View prosegui = consent.getActionButton(DialogAction.POSITIVE);
        CheckBox check = consent.getCustomView().findViewById(R.id.check_box_consenso_termini_privacy);
        // The button must follow the checkbox in both directions, not just become enabled once.
        assertFalse(prosegui.isEnabled());
        check.setChecked(true);
        assertTrue(prosegui.isEnabled());
        check.setChecked(false);
        assertFalse(prosegui.isEnabled());

        // the link in the consent text opens the privacy page from the assets
        TextView text = consent.getCustomView().findViewById(R.id.textview_privacy_consenso);
        Spanned spanned = (Spanned) text.getText();
        // Takes the first ClickableSpan found over the whole consent text.
        ClickableSpan link = spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0];
        // The link must start at this offset, so rewording the consent string will fail this
        // check.
        assertEquals(38, spanned.getSpanStart(link));
        link.onClick(text);
        WebView page = latest().getCustomView().findViewById(R.id.webview_tos_privacy);
        // The privacy page is loaded through loadDataWithBaseURL, and its HTML must contain the
        // heading.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h1>Privacy policy</h1>"));
        // Closes the privacy dialog so that the consent dialog's own buttons are used next.
        latest().getActionButton(DialogAction.POSITIVE).performClick();

        consent.getActionButton(DialogAction.NEGATIVE).performClick();
        assertStarted(LoginActivity.class);
        assertTrue(activity.isFinishing());

        // past the consent, refusing the disclaimer also leads to login
        open();
        passConsent();
        // Once consent is accepted, the disclaimer is the latest dialog.
        MaterialDialog disclaimer = latest();
        assertEquals(activity.getString(R.string.dichiaro_espressamente_scarico_resp), content(disclaimer));
        disclaimer.getActionButton(DialogAction.NEGATIVE).performClick();
        assertStarted(LoginActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registersWithoutPhotoAndOpensNav() {
        openForm();
        // Index 1 of the sex list is sesso_uomo, and fillForm always picks 15 May 1990, shown
        // day-first.
        fillForm("Marco", 1, "marco@example.com", "segreto1");
        assertEquals(activity.getString(R.string.sesso_uomo), text(R.id.edit_sesso));
        assertEquals("15/05/1990", text(R.id.edit_eta));

        activity.findViewById(R.id.btn_registrazione).performClick();
        idle();

        assertStarted(NavActivity.class);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        User user = TestSupport.read("Users/" + uid).getValue(User.class);
        assertEquals(uid, user.getUid());
        assertEquals("Marco", user.getNome());
        assertEquals(1, user.getSesso());
        assertEquals("15/05/1990", user.getEta_text());
        // Months are zero-based, so 4 is May. day() truncates the stored millis to local midnight,
        // so any time of day on 15 May compares equal.
        assertEquals(birth(1990, 4, 15), day(user.getEta()));
        assertEquals("Lazio", user.getRegione());
        assertEquals("Roma", user.getCitta());
        assertEquals("marco@example.com", user.getEmail());
        assertNull(user.getPath_url());
        // A successful registration also stores the email and password in the app's preferences.
        assertEquals("marco@example.com", MyApplication.myPreferences.getEmail());
        assertEquals("segreto1", MyApplication.myPreferences.getPSW());
    }

    @Test
    public void registersWithPickedPhotoUploadedToProfile() throws Exception {
        openForm();
        activity.findViewById(R.id.setting_up_img_plus).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(RegistrazioneActivity.PERMISSIONS_REQUEST, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                asked.requestedPermissions);

        // the user allows both; the system hands the answer back and resumes the screen
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        controller.pause();
        // Grant results are given in the same order as the requested permissions.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        controller.resume();
        idle();

        TestSupport.pickPhoto(activity, PNG);
        User giulia = registerWithPickedPhoto("Giulia", "giulia@example.com");
        assertEquals(0, giulia.getSesso());
        Uri photo = Uri.parse(giulia.getPath_url());
        assertEquals("file", photo.getScheme());
        // The stored photo lives in a file under images_users_profile/ holding exactly the picked
        // bytes.
        assertTrue(photo.getPath().contains("images_users_profile/"));
        assertArrayEquals(PNG, Files.readAllBytes(new File(photo.getPath()).toPath()));

        // another user's picked photo has the same file name
        FirebaseAuth.getInstance().signOut();
        openForm();
        activity.findViewById(R.id.setting_up_img_plus).performClick();
        byte[] other = Files.readAllBytes(new File("src/main/res/drawable/placeholder_profile.png").toPath());
        TestSupport.pickPhoto(activity, other);
        User marta = registerWithPickedPhoto("Marta", "marta@example.com");
        assertArrayEquals(other, Files.readAllBytes(new File(Uri.parse(marta.getPath_url()).getPath()).toPath()));
        // Although the picked file names match, the first user's stored file must still hold its
        // own bytes, so the two uploads must not collide.
        assertArrayEquals(PNG, Files.readAllBytes(new File(photo.getPath()).toPath()));
    }

    private User registerWithPickedPhoto(String nome, String email) {
        fillForm(nome, 0, email, "segreto2");
        activity.findViewById(R.id.btn_registrazione).performClick();
        idle();
        // Registration must have opened NavActivity before the new user's node is read.
        assertStarted(NavActivity.class);
        User user = TestSupport.read("Users/" + FirebaseAuth.getInstance().getCurrentUser().getUid()).getValue(User.class);
        assertEquals(nome, user.getNome());
        return user;
    }

    @Test
    public void validationShowsTheFirstMissingFieldThenPasswordRules() {
        openForm();
        // Each step taps register on the current form, checks the message, and closes the dialog
        // before the next field is filled.
        assertRefused(R.string.complete_field_name);
        // A name of spaces only is refused like an empty one.
        setText(R.id.edit_nome, "  ");
        assertRefused(R.string.complete_field_name);
        setText(R.id.edit_nome, "Marco");
        assertRefused(R.string.complete_field_sex);
        chooseSex(1);
        assertRefused(R.string.insert_data_in_correctly_method);
        TestSupport.pickBirthDate(activity, 1990, Calendar.MAY, 15);
        assertRefused(R.string.complete_field_region);
        setText(R.id.edit_regione, "Lazio");
        assertRefused(R.string.complete_field_citta);
        setText(R.id.edit_citta, "Roma");
        assertRefused(R.string.complete_field_email);
        setText(R.id.edit_email, "marco@example.com");
        assertRefused(R.string.completa_field_psw);
        setText(R.id.edit_password, "abc");
        assertRefused(R.string.complete_field_repeat_psw);
        // differing passwords are told before their length
        setText(R.id.edit_ripeti_password, "abd");
        assertRefused(R.string.must_same_psw);
        setText(R.id.edit_ripeti_password, "abc");
        // The passwords now match but are three characters long, so only the length rule is left
        // to fail.
        assertRefused(R.string.password_magg_6_char);
    }

    @Test
    public void takenEmailEndsInRegistrationNotOk() {
        // An existing account holds the email; signOut lets the form be used as a new visitor.
        TestSupport.signUp("anna@example.com", "password1", "Anna", 0);
        FirebaseAuth.getInstance().signOut();
        openForm();
        fillForm("Altra", 0, "anna@example.com", "segreto3");
        assertRefused(R.string.registration_not_ok);
        // The failed creation leaves nobody signed in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    // --- the user's steps ---

    private void open() {
        // setup runs create, start and resume, and idle lets the consent dialog appear.
        controller = Robolectric.buildActivity(RegistrazioneActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void passConsent() {
        MaterialDialog consent = latest();
        ((CheckBox) consent.getCustomView().findViewById(R.id.check_box_consenso_termini_privacy)).setChecked(true);
        consent.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private void openForm() {
        open();
        passConsent();
        // Accepts the disclaimer, which is the latest dialog after consent.
        latest().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private void fillForm(String nome, int sesso, String email, String password) {
        setText(R.id.edit_nome, nome);
        chooseSex(sesso);
        TestSupport.pickBirthDate(activity, 1990, Calendar.MAY, 15);
        setText(R.id.edit_regione, "Lazio");
        setText(R.id.edit_citta, "Roma");
        setText(R.id.edit_email, email);
        setText(R.id.edit_password, password);
        setText(R.id.edit_ripeti_password, password);
    }

    /** Taps the sex field, the entry in the list dialog, then OK. */
    private void chooseSex(int which) {
        activity.findViewById(R.id.edit_sesso).performClick();
        idle();
        MaterialDialog list = latest();
        RecyclerView rv = list.getRecyclerView();
        // Under Robolectric the dialog's RecyclerView is not laid out on its own. Measuring and
        // laying it out at 800 by 800 creates the view holders, so the lookup by position does not
        // return null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 800);
        rv.findViewHolderForAdapterPosition(which).itemView.performClick();
        list.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private void setText(int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Taps "Registrati": an error dialog with the message, and no screen opened. */
    private void assertRefused(int message) {
        assertRefusedBy(activity, R.id.btn_registrazione, message);
    }

    /** Taps the button: an error dialog with the message, and no screen opened. */
    static void assertRefusedBy(Activity screen, int button, int message) {
        screen.findViewById(button).performClick();
        idle();
        // The error dialog must be a new one that is showing, titled attenzione and carrying the
        // expected message.
        MaterialDialog shown = latest();
        assertTrue(shown.isShowing());
        assertEquals(screen.getString(R.string.attenzione), shown.getTitleView().getText().toString());
        assertEquals(screen.getString(message), content(shown));
        // getNextStartedActivity removes the intent it returns; null here means the tap started no
        // screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Dismisses the error dialog so it does not stay open during the next step.
        shown.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private void assertStarted(Class<?> screen) {
        // Consumes the next started intent; if none was started, next is null and the comparison
        // throws.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    static MaterialDialog latest() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static String content(MaterialDialog dialog) {
        return dialog.getContentView().getText().toString();
    }

    private static long birth(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, including the time of day, so the result is local midnight.
        // For example, birth(1990, 4, 15) gives 15 May 1990 at 00:00.
        c.clear();
        c.set(year, month, day);
        return c.getTimeInMillis();
    }

    /**
     * Reduces any instant to local midnight of its day: 15 May 1990 at 14:30 maps to birth(1990,
     * 4, 15).
     */
    private static long day(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return birth(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }
}
