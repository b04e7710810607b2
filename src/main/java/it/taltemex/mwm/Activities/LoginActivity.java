/*
 * A fullscreen sign-in screen that authenticates with Firebase email and password, and can send a
 * password-reset email to the address typed in the username field. onCreate inflates the layout,
 * takes the FirebaseAuth instance, wires the views, then builds one non-cancelable progress dialog
 * that both the login and reset flows share. Each flow shows that dialog before its asynchronous
 * Firebase call and dismisses it in the completion listener. A successful sign-in saves the
 * entered email and password in MyApplication.myPreferences, opens NavActivity and finishes this
 * activity. Empty fields and Firebase failures are reported through the Dialogs helper.
 */
package it.taltemex.mwm.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import it.taltemex.mwm.MyApplication;
import it.taltemex.mwm.R;
import it.taltemex.mwm.Utility.Dialogs;

/**
 * Handles clicks for the login button and the password-recovery text; onClick dispatches on the
 * view id.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    Button btn_accedi;
    TextView txt_accedi;
    
    EditText edit_username, edit_password;
    TextView txt_recupera_psw;
    
    /**
     * Built once in initDialog; dialog stays null until then, so every flow that shows it relies
     * on onCreate having run initDialog.
     */
    MaterialDialog.Builder dialogBuilder;
    MaterialDialog dialog;

    private FirebaseAuth auth;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);
        
        // Kept for doLogin; the reset flow fetches its own instance with
        // FirebaseAuth.getInstance() instead.
        auth = FirebaseAuth.getInstance();

        // initUI needs the layout set above, since each findViewById would otherwise return null.
        initUI();
        initDialog();
        
    }

    public void initUI(){

        // Typefaces come from static fields on MyApplication, which are expected to be loaded
        // before any activity starts.
        txt_recupera_psw = (TextView) findViewById(R.id.txt_recupera_psw);
        txt_recupera_psw.setTypeface(MyApplication.oswald_light);
        // Only this text and btn_accedi register this activity as click listener, so onClick
        // handles just those two ids.
        txt_recupera_psw.setOnClickListener(this);
        
        edit_username = (EditText) findViewById(R.id.edit_username);
        edit_username.setTypeface(MyApplication.oswald_light);
        
        edit_password = (EditText) findViewById(R.id.edit_password);
        edit_password.setTypeface(MyApplication.oswald_light);

        btn_accedi = (Button) findViewById(R.id.btn_accedi);
        btn_accedi.setOnClickListener(this);
        btn_accedi.setTypeface(MyApplication.oswald_bold);

        txt_accedi = (TextView) findViewById(R.id.txt_accedi);
        txt_accedi.setTypeface(MyApplication.oswald_bold);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            
            case R.id.btn_accedi:

                doLogin();

                break;

            case R.id.txt_recupera_psw:

                // The username field doubles as the email address for the reset.
                final String email = edit_username.getText().toString();
                
                if(!email.trim().isEmpty()){
                    // The message joins the resource string, the email and " ?". The first
                    // callback starts the reset and the second only closes the dialog.
                    Dialogs.showDialogButtonSINO(LoginActivity.this, getString(R.string.info_dialog), 
                            getString(R.string.vuoi_ripristinare_psw) + email + " ?", new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Qualified with LoginActivity.this because the callback's dialog
                            // parameter hides the progress-dialog field.
                            LoginActivity.this.dialog.show();
                            //invia email ripristino psw
                            FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            // Dismissed first so the spinner does not stay over
                                            // the result dialog.
                                            LoginActivity.this.dialog.dismiss();
                                            
                                            // A success only means Firebase accepted the request;
                                            // the message tells the user to expect a link by
                                            // email.
                                            if(task.isSuccessful()){
                                                //successo
                                                Dialogs.showDialogButtonOK(LoginActivity.this, 
                                                        getString(R.string.info_dialog), 
                                                        getString(R.string.riceverai_password_link), 
                                                        new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                            }else{
                                                Dialogs.showDialogButtonOK(LoginActivity.this, 
                                                        getString(R.string.info_dialog),
                                                        getString(R.string.problemi_recupero_psw), 
                                                        new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                            }
                                        }
                                    });
                        }
                    }, 
                            new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    });
                }else{
                    // Shown when the username field is blank or whitespace-only, because no reset
                    // can be sent without an address.
                    Dialogs.showDialogButtonOK(LoginActivity.this,
                            getString(R.string.info_dialog),
                            getString(R.string.completa_campo_psw_per_ripristin), 
                            new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            });
                }
                
                break;
        }
    }

    public void initDialog(){
        // cancelable(false) keeps back presses and outside taps from hiding the spinner while a
        // call is pending. progress(true, 0) makes it indeterminate.
        dialogBuilder = new MaterialDialog.Builder(this)
                .title(R.string.attenzione)
                .content(R.string.elaborazione_in_corso)
                .widgetColorRes(R.color.colorPrimary)
                .cancelable(false)
                .progress(true, 0);

        dialog = dialogBuilder.build();
    }

    /**
     * Validates username first, then password, and reports only the first empty field. Only when
     * both are filled does it start sign-in.
     */
    public void doLogin(){
        final String username = edit_username.getText().toString();
        final String psw = edit_password.getText().toString();

        // As in the reset flow, trimming is only for the check; the raw strings go to Firebase and
        // into preferences.
        if(!username.trim().isEmpty()){
            if(!psw.trim().isEmpty()){
                //tutti i campi compilati correttamente
                dialog.show();

                // Passing the activity makes this an activity-scoped listener, which the Tasks API
                // removes when the activity stops, so a late result does not fire on a stopped
                // screen.
                auth.signInWithEmailAndPassword(username, psw)
                        .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                
                                dialog.dismiss();
                                
                                if(task.isSuccessful()){
                                    //SUCCESSO LOGIN
                                    
                                    //salvo username e psw
                                    MyApplication.myPreferences.setEmail(username);
                                    // Both values are stored exactly as typed, after Firebase
                                    // accepted them.
                                    MyApplication.myPreferences.setPSW(psw);
                                    
                                    Intent i = new Intent(LoginActivity.this, NavActivity.class);
                                    // Adds a boolean extra, isFromLogin = true, to the launch
                                    // intent.
                                    i.putExtra("isFromLogin", true);
                                    startActivity(i);
                                    // Finishing removes the login screen from the back stack, so
                                    // Back from NavActivity does not return here.
                                    finish();
                                    
                                }else{
                                    //ERRORE
                                    Dialogs.showDialogError(LoginActivity.this, getString(R.string.controlla_i_dati_inseriti_riprova));
                                }

                            }
                        });

            }else{
                // Reached when the username has text but the password is blank or only spaces.
                Dialogs.showDialogError(this, getString(R.string.completa_field_psw));
            }
        }else{
            Dialogs.showDialogError(this, getString(R.string.completa_il_campo_username));
        }
    }
    
}
