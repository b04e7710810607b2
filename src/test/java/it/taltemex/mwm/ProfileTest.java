/*
 * Robolectric tests of profile editing, reached both as the profile section of NavActivity's
 * drawer and as the standalone ProfileActivity. Each test resets shared app state, creates an
 * account so a Users/<uid> node exists, opens a screen, and edits fields through views and
 * dialogs. It then taps save and reads the node back to check what was written. The helpers read
 * and write EditTexts by id and return the text of the answering dialog. idle() follows each
 * interaction so that queued work and database callbacks finish before the assertions run.
 */
package it.taltemex.mwm;

import static it.taltemex.mwm.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import it.taltemex.mwm.Activities.NavActivity;
import it.taltemex.mwm.Activities.ProfileActivity;
import it.taltemex.mwm.Model.User;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() {
        // Runs before every test so that accounts, database contents and static app fields left by
        // an earlier test do not leak into this one.
        TestSupport.resetAppState();
    }

    /** An account whose profile holds what registration writes, the texts of sex and birth date too. */
    private static User signUpAnna() {
        // signUp writes the Users node; updateChildren then merges the two display texts into it
        // without replacing fields such as the registration date.
        User anna = TestSupport.signUp("anna@example.com", "segreta1", "Anna", 0);
        Map<String, Object> texts = new HashMap<>();
        texts.put("sesso_text", "Donna");
        texts.put("eta_text", "15/06/1994");
        user(anna.getUid()).updateChildren(texts);
        // The merged write only lands once pending work is drained, so screens opened afterwards
        // see the texts.
        idle();
        return anna;
    }

    /**
     * The same node that the tests later read back through TestSupport.read("Users/" + uid).
     */
    private static DatabaseReference user(String uid) {
        return FirebaseDatabase.getInstance().getReference().child("Users").child(uid);
    }

    /**
     * The cast fails with ClassCastException if the id belongs to a view that is not an EditText.
     */
    private static String field(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps save and gives the text of the dialog that answers. */
    private static String save(Activity screen) {
        screen.findViewById(R.id.btn_salva_modifiche_profilo).performClick();
        // Lets the save and its database callback finish before looking for the dialog. If save
        // showed no new dialog, the one returned would be a stale one from an earlier step.
        idle();
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    /** 5 March 1990 picked in the birth date dialog of either profile screen. */
    private static void pickBirthDate(Activity screen) {
        TestSupport.pickBirthDate(screen, 1990, Calendar.MARCH, 5);
        // The field is day-first, so 5 March is shown as 05/03/1990, not 03/05/1990.
        assertEquals("05/03/1990", field(screen, R.id.edit_eta));
    }

    private static void assertBirthDate(User saved) {
        assertEquals("05/03/1990", saved.getEta_text());
        // The stored millis are formatted in the default time zone, so they must fall on 5 March
        // there as well as matching the stored text.
        assertEquals("05/03/1990", new SimpleDateFormat("dd/MM/yyyy").format(new Date(saved.getEta())));
    }

    @Test
    public void profileFromTheDrawerSavesANewPhotoAndNameAndRefreshesTheHeader() throws Exception {
        User anna = signUpAnna();
        // The controller is kept so that pause and resume can be driven around the permission
        // answer below.
        ActivityController<NavActivity> controller = Robolectric.buildActivity(NavActivity.class).setup();
        idle();
        NavActivity nav = controller.get();
        // The section must come up prefilled from the stored node, including the sex and birth
        // date texts merged in signUpAnna.
        NavigationTest.select(nav, R.id.nav_profilo);
        assertEquals("Anna", field(nav, R.id.edit_nome));
        assertEquals("Donna", field(nav, R.id.edit_sesso));
        assertEquals("15/06/1994", field(nav, R.id.edit_eta));
        assertEquals("Lazio", field(nav, R.id.edit_regione));
        assertEquals("Roma", field(nav, R.id.edit_citta));

        nav.findViewById(R.id.setting_up_img_plus).performClick();
        idle();
        // The system asks on NavActivity; both are allowed, and the screen comes back.
        ShadowActivity.PermissionsRequest ask = shadowOf(nav).getLastRequestedPermission();
        // Both permissions are asked for in one request, in this order; the result array passed
        // back must match these positions.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                ask.requestedPermissions);
        // Granting first makes the app's own permission check report granted. Pausing, delivering
        // the result and then resuming reproduces the system returning from its dialog.
        shadowOf(nav.getApplication()).grantPermissions(ask.requestedPermissions);
        controller.pause();
        nav.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {0, 0});
        controller.resume();
        idle();
        // The path is relative to the working directory, so the test must run from the module
        // root.
        byte[] photo = Files.readAllBytes(Paths.get("src/main/res/drawable/placeholder_profile.png"));
        TestSupport.pickPhoto(nav, photo);

        pickBirthDate(nav);
        type(nav, R.id.edit_nome, "Giulia");
        // profilo_immagine_ok answers a save that included a photo; the photo-less test expects
        // only_profilo_ok instead.
        assertEquals(nav.getString(R.string.profilo_immagine_ok), save(nav));

        User saved = TestSupport.read("Users/" + anna.getUid()).getValue(User.class);
        assertEquals("Giulia", saved.getNome());
        assertEquals("Roma", saved.getCitta());
        assertBirthDate(saved);
        // Saving must keep the registration date rather than resetting it.
        assertEquals(anna.getData_iscrizione(), saved.getData_iscrizione());
        // The photo is stored as a file: URI whose file holds exactly the picked bytes.
        Uri url = Uri.parse(saved.getPath_url());
        assertEquals("file", url.getScheme());
        assertArrayEquals(photo, Files.readAllBytes(new File(url.getPath()).toPath()));
        assertEquals(nav.getString(R.string.benvenuta) + " Giulia", NavigationTest.headerText(nav));
    }

    @Test
    public void profileActivityGivesEachValidationMessageThenSavesWithoutAPhoto() {
        User anna = TestSupport.signUp("anna@example.com", "segreta1", "Anna", 0);
        // Setting eta to 0 leaves no birth date, so the date check fails until one is picked.
        user(anna.getUid()).child("eta").setValue(0);     // no birth date stored
        NavActivity nav = NavigationTest.openNav();
        nav.findViewById(R.id.profile_image_menu_laterale).performClick();
        // Robolectric records the started intent instead of launching it, so ProfileActivity is
        // built from that intent.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(nav).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("Anna", field(profile, R.id.edit_nome));

        // A single space is refused like an empty name.
        type(profile, R.id.edit_nome, " ");
        assertEquals(profile.getString(R.string.complete_field_name), save(profile));
        type(profile, R.id.edit_nome, "Anna Maria");
        // Messages follow a fixed order: with a name present, sex is the next field reported.
        assertEquals(profile.getString(R.string.complete_field_sex), save(profile));

        profile.findViewById(R.id.edit_sesso).performClick();
        idle();
        MaterialDialog sex = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Index 1 of the sex list shows sesso_uomo and is stored as sesso 1, as the final checks
        // confirm.
        sex.setSelectedIndex(1);
        sex.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(profile.getString(R.string.sesso_uomo), field(profile, R.id.edit_sesso));
        assertEquals(profile.getString(R.string.insert_data_in_correctly_method), save(profile));

        pickBirthDate(profile);

        type(profile, R.id.edit_regione, "");
        assertEquals(profile.getString(R.string.complete_field_region), save(profile));
        type(profile, R.id.edit_regione, "Lombardia");
        type(profile, R.id.edit_citta, "");
        assertEquals(profile.getString(R.string.complete_field_citta), save(profile));
        type(profile, R.id.edit_citta, "Milano");
        // No photo was picked, so the plain success message is expected and path_url stays null.
        assertEquals(profile.getString(R.string.only_profilo_ok), save(profile));

        User saved = TestSupport.read("Users/" + anna.getUid()).getValue(User.class);
        assertEquals("Anna Maria", saved.getNome());
        assertEquals(1, saved.getSesso());
        assertEquals(profile.getString(R.string.sesso_uomo), saved.getSesso_text());
        assertEquals("Lombardia", saved.getRegione());
        assertEquals("Milano", saved.getCitta());
        assertBirthDate(saved);
        assertNull(saved.getPath_url());
        assertEquals(anna.getData_iscrizione(), saved.getData_iscrizione());
    }

    @Test
    public void savingWithoutAStoredProfileClosesTheProgressDialogOnBothScreens() {
        // Only an auth account is created; no Users node is written, so save runs with nothing
        // stored for this uid.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("anna@example.com", "segreta1");
        idle();
        // The static field is set before the screen is created; being static, it outlives each
        // activity instance.
        NavActivity.last_position = 1;
        NavActivity nav = NavigationTest.openNav();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idle();
        // The same steps run on both screens, and each must leave its progress dialog closed
        // rather than spinning.
        for (Activity screen : new Activity[] {nav, profile}) {
            type(screen, R.id.edit_nome, "Anna");
            // Sex is typed directly here instead of being chosen from the list dialog.
            type(screen, R.id.edit_sesso, "Donna");
            pickBirthDate(screen);
            type(screen, R.id.edit_regione, "Lazio");
            type(screen, R.id.edit_citta, "Roma");
            screen.findViewById(R.id.btn_salva_modifiche_profilo).performClick();
            idle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void leavingTheDrawerProfileBeforeItLoadsOrSavesKeepsTheAppUp() throws Exception {
        User anna = signUpAnna();
        // the profile is still loading when the user leaves
        ActivityController<NavActivity> controller = Robolectric.buildActivity(NavActivity.class).setup();
        // Clears the application's user before the profile section opens.
        MyApplication.setUser(null);
        NavigationView menu = controller.get().findViewById(R.id.navigation_view);
        menu.getMenu().performIdentifierAction(R.id.nav_profilo, 0);
        // Forces the fragment transaction to run now, so loading is under way when the activity is
        // destroyed on the next line.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        // Destroyed before idle, so the load callbacks arrive after the screen is gone and must
        // not crash the app.
        controller.pause().stop().destroy();
        idle();

        // the new photo is still uploading when the user leaves: the profile is saved all the same
        controller = Robolectric.buildActivity(NavActivity.class).setup();
        idle();
        NavActivity nav = controller.get();
        // Because the permissions are granted beforehand, no request answer has to be delivered
        // before the photo is picked.
        shadowOf(nav.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        nav.findViewById(R.id.setting_up_img_plus).performClick();
        TestSupport.pickPhoto(nav, Files.readAllBytes(Paths.get("src/main/res/drawable/placeholder_profile.png")));
        type(nav, R.id.edit_nome, "Giulia");
        nav.findViewById(R.id.btn_salva_modifiche_profilo).performClick();
        // The activity is destroyed right after save is tapped and before idle. The upload and the
        // write then complete with no live screen.
        controller.pause().stop().destroy();
        idle();

        assertEquals("Giulia", TestSupport.read("Users/" + anna.getUid()).getValue(User.class).getNome());
    }
}
