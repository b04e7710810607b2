/*
 * Robolectric tests of LoginActivity's sign-in and password reset. setUp creates Sara's account,
 * signs her out and builds a fresh LoginActivity; type fills the two fields, and the reset tests
 * tap the reset text and read the dialog that latest returns.
 */
package it.taltemex.mwm;

import static it.taltemex.mwm.RegistrationTest.assertRefusedBy;
import static it.taltemex.mwm.RegistrationTest.content;
import static it.taltemex.mwm.RegistrationTest.latest;
import static it.taltemex.mwm.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.taltemex.mwm.Activities.LoginActivity;
import it.taltemex.mwm.Activities.NavActivity;

/** Login and password reset, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity activity;

    @Before
    public void setUp() {
        TestSupport.resetAppState();
        TestSupport.signUp("sara@example.com", "segreto1", "Sara", 0);
        // Signing out after signUp leaves a known account with no current user, which is the state
        // the login screen starts from here.
        FirebaseAuth.getInstance().signOut();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void goodCredentialsSignInSaveThemAndOpenNav() {
        type("sara@example.com", "segreto1");
        activity.findViewById(R.id.btn_accedi).performClick();
        idle();

        // Success shows in the started intent, which carries isFromLogin set to true, in the login
        // screen finishing, and in the credentials saved in myPreferences.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isFromLogin", false));
        assertTrue(activity.isFinishing());
        assertEquals("sara@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals("sara@example.com", MyApplication.myPreferences.getEmail());
        assertEquals("segreto1", MyApplication.myPreferences.getPSW());
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused() {
        assertLoginRefused("", "segreto1", R.string.completa_il_campo_username);
        // A password of a single space is refused as missing, so blank input counts as empty.
        assertLoginRefused("sara@example.com", " ", R.string.completa_field_psw);
        assertLoginRefused("sara@example.com", "sbagliata", R.string.controlla_i_dati_inseriti_riprova);
        // After the three refusals nobody is signed in and no email was saved.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(MyApplication.myPreferences.getEmail());
    }

    @Test
    public void passwordResetAsksThenConfirmsTheMail() {
        type("sara@example.com", "");
        MaterialDialog confirm = tapReset();
        // The question is the resource text followed directly by the address and " ?".
        assertEquals(activity.getString(R.string.vuoi_ripristinare_psw) + "sara@example.com ?", content(confirm));
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.riceverai_password_link), content(latest()));
    }

    @Test
    public void passwordResetFailsForUnknownMailAndNeedsOne() {
        type("nessuno@example.com", "");
        // Unknown address: the reset request fails, and the error dialog is closed before the next
        // case.
        tapReset().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.problemi_recupero_psw), content(latest()));
        latest().getActionButton(DialogAction.POSITIVE).performClick();

        // A blank address gets an info dialog instead of the confirmation question.
        type(" ", "");
        MaterialDialog shown = tapReset();
        assertEquals(activity.getString(R.string.completa_campo_psw_per_ripristin), content(shown));
        assertEquals(activity.getString(R.string.info_dialog), shown.getTitleView().getText().toString());
    }

    private void type(String email, String password) {
        ((EditText) activity.findViewById(R.id.edit_username)).setText(email);
        ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
    }

    private MaterialDialog tapReset() {
        activity.findViewById(R.id.txt_recupera_psw).performClick();
        idle();
        return latest();
    }

    /**
     * Types the pair, expects the given message after tapping the sign-in button, and checks that
     * the screen stays open.
     */
    private void assertLoginRefused(String email, String password, int message) {
        type(email, password);
        assertRefusedBy(activity, R.id.btn_accedi, message);
        assertFalse(activity.isFinishing());
    }
}
