/*
 * Runs the sign-up screen: on start it shows a consent dialog that must be accepted before the
 * form can be used, then collects the profile fields, an optional profile photo and the Firebase
 * account credentials. Sex and birth date are picked through dialogs whose callbacks store their
 * result in the fields sesso and data_nascita_selected, which doRegistrazione later reads. A photo
 * is picked only after storage and camera permissions are granted, going through EasyPermissions,
 * the permission callbacks and onResume. doRegistrazione validates the form, creates the Firebase
 * Auth account, uploads the photo to Firebase Storage if one was chosen, signs in, writes a User
 * record under Users/<uid> and opens NavActivity. Every asynchronous branch shares the one
 * progress dialog built by initDialog.
 */
package it.taltemex.mwm.Activities;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickResult;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import it.taltemex.mwm.Model.User;
import it.taltemex.mwm.MyApplication;
import it.taltemex.mwm.R;
import it.taltemex.mwm.Utility.Dialogs;
import it.taltemex.mwm.Utility.GenericUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Serves as its own click listener for the register button and the plus icon, as the date picker's
 * result listener, and as the receiver of the EasyPermissions callbacks that
 * onRequestPermissionsResult forwards.
 */
public class RegistrazioneActivity extends AppCompatActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, EasyPermissions.PermissionCallbacks {

    /**
     * Builder and instance of the non-cancelable progress dialog that is shown while the Firebase
     * calls run; it is built once in initDialog and dismissed from the completion callbacks.
     */
    MaterialDialog.Builder dialogBuilder;
    MaterialDialog dialog;

    EditText edit_nome;
    EditText edit_sesso;
    EditText edit_eta;
    EditText edit_regione;
    EditText edit_email;
    EditText edit_citta;
    EditText edit_password;
    EditText edit_ripeti_password;
    Button btn_registrazione;
    TextView txt_registrazione;

    /**
     * Birth date in epoch milliseconds, written only by onDateSet; 0 means no date was picked yet.
     */
    long data_nascita_selected = 0;
    /**
     * Chosen sex as a list index: -1 until a choice is made, 0 after the first item, 1 after the
     * second; it is also passed as the preselected index when the list is reopened.
     */
    int sesso = -1;

    FirebaseAuth auth;

    ImageView setting_up_img_profilo, img_setting_up_img_plus;
    /**
     * Stays null until the image picker returns a path; doRegistrazione uploads a photo only when
     * it is set.
     */
    File profile_image_file;

    /**
     * Set in onPermissionsGranted and read once in onResume, so the picker opens after the system
     * permission dialog closes and the activity resumes.
     */
    private boolean photo_permission = false;

    /**
     * Request code passed to EasyPermissions.requestPermissions and matched in both permission
     * callbacks; results with any other code are ignored.
     */
    public static final int PERMISSIONS_REQUEST = 24;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws an
        // AndroidRuntimeException if content has already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_registrazione);
        auth = FirebaseAuth.getInstance();

        // The progress dialog is built before any UI handler exists that could show it.
        initDialog();
        initUI();

        // Shown immediately and not cancelable, so the form is reachable only after both consent
        // steps are accepted.
        showDialogPrivacyTOs();
    }

    /**
     * Two-step consent gate. The first dialog keeps Prosegui disabled until the checkbox is
     * ticked. Prosegui opens a second dialog asking for explicit acceptance of the disclaimer.
     * Annulla on the first dialog, or Rifiuta on the second, closes the task and opens
     * LoginActivity.
     */
    public void showDialogPrivacyTOs(){
        MaterialDialog.Builder builderDialog = new MaterialDialog.Builder(this)
                .title("Privacy Policy")
                .customView(R.layout.dialog_tos_privacy_entrambi, false)
                .positiveText(getString(R.string.prosegui))
                .negativeText(getString(R.string.annulla))
                .cancelable(false)
                // The callback for the positive button ("Prosegui")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                        new MaterialDialog.Builder(RegistrazioneActivity.this)
                                .title(getString(R.string.info))
                                .content(R.string.dichiaro_espressamente_scarico_resp)
                                .positiveText(R.string.accept)
                                .negativeText(R.string.rifiuta)
                                .cancelable(false)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        // finishAffinity removes this activity and the ones below
                                        // it in the task before LoginActivity starts, so Back
                                        // cannot return to the form.
                                        finishAffinity();
                                        Intent loginIntent = new Intent(RegistrazioneActivity.this, LoginActivity.class);
                                        RegistrazioneActivity.this.startActivity(loginIntent);
                                    }
                                })
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                })
                // The callback for the negative button ("Annulla")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        finishAffinity();
                        Intent loginIntent = new Intent(RegistrazioneActivity.this, LoginActivity.class);
                        RegistrazioneActivity.this.startActivity(loginIntent);
                    }
                });
        // The dialog has to be shown (built) before its custom view and action buttons exist,
        // which is why the wiring below comes after show().
        MaterialDialog dialogShowDialogPrivacyTOs = builderDialog.show();

        View view = dialogShowDialogPrivacyTOs.getCustomView();

        // Declared final because the anonymous ClickableSpan below reads it.
        final CheckBox check_box_consenso_termini_privacy = (CheckBox) view.findViewById(R.id.check_box_consenso_termini_privacy);
        TextView textViewPrivacy = (TextView) view.findViewById(R.id.textview_privacy_consenso);

        // disabilitata
        dialogShowDialogPrivacyTOs.getActionButton(DialogAction.POSITIVE).setEnabled(false);

        String termini_e_privacy_text = getString(R.string.confermo_di_aver_letto_ed_accetto_termini_e_privacy_policy);
        SpannableString ss = new SpannableString(termini_e_privacy_text);

        // Tapping the linked part of the consent sentence opens the privacy text from assets in a
        // separate dialog; the checkbox state is left as it was.
        ClickableSpan clickableSpan_Termini = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Log.e("PRIV", "CLICK");
                if(!check_box_consenso_termini_privacy.isChecked()) {
                    check_box_consenso_termini_privacy.setChecked(false);
                }
                showDialogPrivacy();
            }
        };
        // Only characters from offset 38 to the end of the string resource are clickable, so the
        // text before that offset in every translation has to stay at least that long; a shorter
        // string makes setSpan throw IndexOutOfBoundsException.
        ss.setSpan(clickableSpan_Termini, 38, termini_e_privacy_text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The enabled state of Prosegui follows the checkbox directly: ticking enables it,
        // unticking disables it again.
        check_box_consenso_termini_privacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    dialogShowDialogPrivacyTOs.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                } else {
                    dialogShowDialogPrivacyTOs.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                }
            }
        });

        TextView tv = textViewPrivacy;
        tv.setText(ss);
        // Without LinkMovementMethod the TextView does not route taps to the ClickableSpan, so the
        // link would not react.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Reads assets/privacy.html into a string and renders it in a WebView inside a non-cancelable
     * dialog that only OK closes. The progress bar is hidden once loading finishes or fails. If
     * the asset cannot be opened or read, no WebView dialog is shown, only an error dialog.
     */
    public void showDialogPrivacy() {
        InputStream is = null;
        try {
            is = getAssets().open("privacy.html");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine strips line terminators, so "\n" is appended to keep the HTML's original
            // line structure.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            MaterialDialog.Builder builderDialog = new MaterialDialog.Builder(this)
                    .title("")
                    .customView(R.layout.dialog_tos_privacy, false)
                    .positiveText("OK")
                    .cancelable(false)
                    // The callback for the positive button ("Ok")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    });
            final MaterialDialog dialogShowDialogPrivacy = builderDialog.show();
            View view = dialogShowDialogPrivacy.getCustomView();

            WebView webView = ((WebView) view.findViewById(R.id.webview_tos_privacy));
            final ProgressBar progress_dialog_tos_privacy = (ProgressBar) view.findViewById(R.id.progress_dialog_tos_privacy);

            webView.setWebChromeClient(new WebChromeClient() {

                public void onProgressChanged(WebView view, int progress) {
                    super.onProgressChanged(view, progress);
                    // Hides the spinner when progress reaches 100; onPageFinished below does the
                    // same, and whichever fires first wins. Hiding an already gone view has no
                    // further effect.
                    if (progress == 100) {
                        progress_dialog_tos_privacy.setVisibility(View.GONE);
                    }
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progress_dialog_tos_privacy.setVisibility(View.GONE);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    progress_dialog_tos_privacy.setVisibility(View.GONE);
                    // On a load error the content dialog is closed and replaced by a generic error
                    // dialog, so the user never sees a half-empty WebView.
                    dialogShowDialogPrivacy.dismiss();
                    Dialogs.showDialogError(RegistrazioneActivity.this, "Errore caricamento");
                }
            });

            webView.getSettings().setJavaScriptEnabled(true);
            String summary = sb.toString();
            // The HTML comes from the string built above, not from a URL; with a null base URL any
            // relative links in the asset have nothing to resolve against.
            webView.loadDataWithBaseURL(null, summary, "text/html", "UTF-8", null);

        } catch (IOException e) {
            e.printStackTrace();
            Dialogs.showDialogError(RegistrazioneActivity.this, "Errore caricamento");
        }

    }

    /**
     * Same flow as showDialogPrivacy, but it loads assets/tos.html; the dialog layout, spinner
     * handling and error handling are identical.
     */
    public void showDialogTos() {
        InputStream is = null;
        try {
            is = getAssets().open("tos.html");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            MaterialDialog.Builder builderDialog = new MaterialDialog.Builder(this)
                    .title("")
                    .customView(R.layout.dialog_tos_privacy, false)
                    .positiveText("OK")
                    .cancelable(false)
                    // The callback for the positive button ("Ok")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    });
            final MaterialDialog dialogShowDialogPrivacy = builderDialog.show();
            View view = dialogShowDialogPrivacy.getCustomView();

            WebView webView = ((WebView) view.findViewById(R.id.webview_tos_privacy));
            final ProgressBar progress_dialog_tos_privacy = (ProgressBar) view.findViewById(R.id.progress_dialog_tos_privacy);

            webView.setWebChromeClient(new WebChromeClient() {

                public void onProgressChanged(WebView view, int progress) {
                    super.onProgressChanged(view, progress);
                    if (progress == 100) {
                        progress_dialog_tos_privacy.setVisibility(View.GONE);
                    }
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progress_dialog_tos_privacy.setVisibility(View.GONE);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    progress_dialog_tos_privacy.setVisibility(View.GONE);
                    dialogShowDialogPrivacy.dismiss();
                    Dialogs.showDialogError(RegistrazioneActivity.this, "Errore caricamento");
                }
            });

            webView.getSettings().setJavaScriptEnabled(true);
            String summary = sb.toString();
            webView.loadDataWithBaseURL(null, summary, "text/html", "UTF-8", null);

        } catch (IOException e) {
            e.printStackTrace();
            Dialogs.showDialogError(RegistrazioneActivity.this, "Errore caricamento");
        }

    }

    /**
     * Binds the form views, applies the shared typefaces held in MyApplication, and attaches the
     * handlers that open the date and sex pickers instead of the keyboard.
     */
    public void initUI() {
        edit_nome = (EditText) findViewById(R.id.edit_nome);
        edit_nome.setTypeface(MyApplication.oswald_light);

        edit_sesso = (EditText) findViewById(R.id.edit_sesso);
        edit_sesso.setTypeface(MyApplication.oswald_light);
        edit_sesso.setFocusable(false);

        edit_eta = (EditText) findViewById(R.id.edit_eta);
        edit_eta.setTypeface(MyApplication.oswald_light);
        edit_eta.setFocusable(false);

        edit_regione = (EditText) findViewById(R.id.edit_regione);
        edit_regione.setTypeface(MyApplication.oswald_light);

        edit_email = (EditText) findViewById(R.id.edit_email);
        edit_email.setTypeface(MyApplication.oswald_light);

        edit_password = (EditText) findViewById(R.id.edit_password);
        edit_password.setTypeface(MyApplication.oswald_light);

        edit_ripeti_password = (EditText) findViewById(R.id.edit_ripeti_password);
        edit_ripeti_password.setTypeface(MyApplication.oswald_light);

        edit_citta = (EditText) findViewById(R.id.edit_citta);
        edit_citta.setTypeface(MyApplication.oswald_light);

        btn_registrazione = (Button) findViewById(R.id.btn_registrazione);
        btn_registrazione.setOnClickListener(this);
        btn_registrazione.setTypeface(MyApplication.oswald_bold);

        txt_registrazione = (TextView) findViewById(R.id.txt_registrazione);
        txt_registrazione.setTypeface(MyApplication.oswald_bold);

        // Click e FocusChange per gli edit text della scelta data e sesso
        edit_eta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GenericUtility.hideKeyboard(RegistrazioneActivity.this, edit_eta);
                showDialogDateBirthday();
            }
        });

        edit_eta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    GenericUtility.hideKeyboard(RegistrazioneActivity.this, edit_eta);
                    showDialogDateBirthday();
                }
            }
        });

        edit_sesso.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    GenericUtility.hideKeyboard(RegistrazioneActivity.this, edit_eta);
                    showDialogSesso();
                }
            }
        });

        edit_sesso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GenericUtility.hideKeyboard(RegistrazioneActivity.this, edit_eta);
                showDialogSesso();
            }
        });

        // Both fields end up focusable again, so the focus-change listeners above can fire.
        edit_sesso.setFocusable(true);
        edit_eta.setFocusable(true);

        setting_up_img_profilo = (ImageView) findViewById(R.id.setting_up_img_profilo);
        img_setting_up_img_plus = (ImageView) findViewById(R.id.setting_up_img_plus);
        // The plus icon, not the photo itself, starts the photo flow through onClick(View).
        img_setting_up_img_plus.setOnClickListener(this);
    }

    /**
     * progress(true, 0) makes the dialog indeterminate, and cancelable(false) keeps the user from
     * dismissing it while the account, upload and database calls are still running. It is only
     * built here; doRegistrazione shows it.
     */
    public void initDialog() {
        dialogBuilder = new MaterialDialog.Builder(this)
                .title(R.string.attenzione)
                .content(R.string.elaborazione_in_corso)
                .widgetColorRes(R.color.colorPrimary)
                .cancelable(false)
                .progress(true, 0);
        dialog = dialogBuilder.build();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; only the register button and the plus icon are registered with
        // this listener.
        switch (v.getId()) {
            case R.id.btn_registrazione:
                doRegistrazione();
                break;
            case R.id.setting_up_img_plus:
                selectImage();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (photo_permission) {
            photo_permission = false;
            letsgoToSelectImage();
        }
    }

    /**
     * Builds the list of permissions that are still missing, out of WRITE_EXTERNAL_STORAGE and
     * CAMERA, and requests only those. For example, with storage granted and camera not, it
     * requests just CAMERA. With both already granted it opens the picker directly, without a
     * request.
     */
    public void selectImage() {
        ArrayList<String> permissionTRequested = new ArrayList<String>();
        boolean askPermission = false;

        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionTRequested.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            askPermission = true;
        }

        if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            permissionTRequested.add(Manifest.permission.CAMERA);
            askPermission = true;
        }

        // Converts the list to the String[] varargs that EasyPermissions expects; the array is
        // empty when nothing is missing, and then it is not used.
        String[] permissionTReq = permissionTRequested.toArray(new String[permissionTRequested.size()]);

        if (askPermission) {
            EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.per_poter_aggiungere_foto_request_permission),
                    PERMISSIONS_REQUEST, permissionTReq);
        } else {
            letsgoToSelectImage();
        }
    }

    /**
     * Opens the image picker dialog with the given size, title and button labels. A successful
     * pick stores the returned path as profile_image_file and previews it. A failed pick shows the
     * error message in a toast and leaves any earlier choice unchanged.
     */
    public void letsgoToSelectImage() {
        PickSetup pickSetup = new PickSetup()
                .setWidth(600)
                .setHeight(400)
                .setGalleryButtonText(getString(R.string.galleria))
                .setTitle(getString(R.string.choose))
                .setCancelText(getString(R.string.annulla));

        PickImageDialog.build(pickSetup).show(RegistrazioneActivity.this).setOnPickResult(new IPickResult() {
            @Override
            public void onPickResult(PickResult r) {
                if (r.getError() == null) {
                    Log.e("PATH", r.getPath());
                    // Only the local file is stored here; the upload waits until the account
                    // exists, because the storage path needs the new user's uid.
                    profile_image_file = new File(r.getPath());
                    updateProfile();
                } else {
                    Toast.makeText(RegistrazioneActivity.this, r.getError().getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Previews the chosen file in the round avatar view, using Glide with a circular crop; the
     * placeholder is shown while the image loads.
     */
    public void updateProfile() {
        if (setting_up_img_profilo != null) {
            Glide.with(RegistrazioneActivity.this)
                    .load(profile_image_file)
                    .placeholder(R.drawable.placeholder_profile)
                    .bitmapTransform(new CropCircleTransformation(this))
                    .into(setting_up_img_profilo);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands the system result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity with the same request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                for (String permission : perms) {
                    if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        photo_permission = true;
                    }
                }
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                for (String permission : perms) {
                    if (permission.contains("WRITE_EXTERNAL_STORAGE")) {
                        GenericUtility.goToastLong(getApplicationContext(), getString(R.string.per_poter_aggiungere_foto_request_permission));
                    } else if (permission.contains("CAMERA")) {
                        GenericUtility.goToastLong(getApplicationContext(), getString(R.string.per_poter_aggiungere_foto_request_permission));
                    }
                }
                GenericUtility.goToastLong(getApplicationContext(), getString(R.string.per_poter_aggiungere_foto_request_permission));
                break;
        }
    }

    /**
     * Reads every field, then runs the checks in a fixed order; the first failing check shows its
     * error dialog and returns before any network call. If all checks pass, the callback chain
     * runs: create account, optional photo upload, sign-in, database write, navigation.
     */
    public void doRegistrazione() {
        String nome = edit_nome.getText().toString();
        String sesso_txt = edit_sesso.getText().toString();
        String eta_text = edit_eta.getText().toString();
        String regione = edit_regione.getText().toString();
        String citta = edit_citta.getText().toString();
        String email = edit_email.getText().toString();
        String password = edit_password.getText().toString();
        String ripeti_password = edit_ripeti_password.getText().toString();

        // Checks use trimmed text, so a field of only spaces counts as empty, but the untrimmed
        // values are what gets stored later.
        if (nome.trim().isEmpty()) {
            Dialogs.showDialogError(this, getString(R.string.complete_field_name));
            return;
        }

        if (" weweew".trim().isEmpty()) {
            Dialogs.showDialogError(this, getString(R.string.complete_field_surname));
            return;
        }

        if (sesso_txt.trim().isEmpty()) {
            Dialogs.showDialogError(this, getString(R.string.complete_field_sex));
            return;
        }

        // Checks the stored millis rather than the text, because the text is only set together
        // with the value in onDateSet. Only positive values pass, so a date at or before the 1970
        // epoch start is refused the same way as no date at all.
        if (data_nascita_selected <= 0) {
            Dialogs.showDialogError(this, getString(R.string.insert_data_in_correctly_method));
            return;
        }

        if (regione.trim().isEmpty()) {
            Dialogs.showDialogError(this, getString(R.string.complete_field_region));
            return;
        }

        if (citta.trim().isEmpty()) {
            Dialogs.showDialogError(this, getString(R.string.complete_field_citta));
            return;
        }

        if (email.trim().isEmpty()) {
            Dialogs.showDialogError(this, getString(R.string.complete_field_email));
            return;
        }

        if (password.trim().isEmpty()) {
            Dialogs.showDialogError(this, getString(R.string.completa_field_psw));
            return;
        }

        if (ripeti_password.trim().isEmpty()) {
            Dialogs.showDialogError(this, getString(R.string.complete_field_repeat_psw));
            return;
        }

        // Compares the raw strings, including spaces; "abc " and "abc" do not match.
        if (!password.equals(ripeti_password)) {
            Dialogs.showDialogError(this, getString(R.string.must_same_psw));
            return;
        }

        // Length counts untrimmed characters, so "abc   " (6 characters) passes. Firebase Auth
        // rejects passwords shorter than 6 characters as well.
        if (password.length() < 6) {
            Dialogs.showDialogError(this, getString(R.string.password_magg_6_char));
            return;
        }

        // Shown before the asynchronous call; each terminal branch of the callback chain is
        // responsible for dismissing it.
        this.dialog.show();
        // The listener is tied to this activity, and the Task API drops activity-scoped listeners
        // when the activity stops, so the chain is not continued if the user leaves the screen
        // first.
        auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(RegistrazioneActivity.this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                // Every failure reason from Firebase, such as an address already in use or a
                // malformed email, produces the same generic message; the form stays filled so the
                // user can retry.
                if (!task.isSuccessful()) {
                    /** CREAZIONE NON RIUSCITA **/
                    dialog.dismiss();
                    Dialogs.showDialogError(RegistrazioneActivity.this, getString(R.string.registration_not_ok));
                } else {
                    /** CREAZIONE RIUSCITA: PROSEGUI **/

                    /** CARICAMENTO FOTO PROFILO su Storage Firebase **/
                    if (profile_image_file != null) {
                        FirebaseStorage storage = FirebaseStorage.getInstance();
                        StorageReference storageRef = storage.getReference();

                        Uri file = Uri.fromFile(profile_image_file);
                        final StorageReference riversRef = storageRef.child("images_users_profile/" + task.getResult().getUser().getUid() + "_" + file.getLastPathSegment());

                        UploadTask uploadTask = riversRef.putFile(file);
                        // Once the upload is done, fetch the download URL or propagate the failure
                        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                            @Override
                            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                if (!task.isSuccessful()) {
                                    throw task.getException();
                                }

                                // Continue with the task to get the download URL
                                return riversRef.getDownloadUrl();
                            }
                        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                            @Override
                            public void onComplete(@NonNull Task<Uri> task) {
                                if (task.isSuccessful()) {
                                    // The download URL retrieved here is what ends up as path_url
                                    // on the User record.
                                    Uri downloadUri = task.getResult();
                                    System.out.println("Upload " + downloadUri);
                                    if (downloadUri == null) {
                                        return;
                                    }
                                    /** Recupera URL (downloadUri != null) **/
                                    String photoUrl = downloadUri.toString();
                                    System.out.println("Upload " + photoUrl);

                                    // The progress dialog is closed before sign-in; this is the
                                    // only branch that stores a photo URL on the user record.
                                    dialog.dismiss();

                                    // PROCESSO DI LOGIN e scrittura dell'utente su Firebase Database
                                    auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(RegistrazioneActivity.this, new OnCompleteListener<AuthResult>() {
                                        @Override
                                        public void onComplete(@NonNull Task<AuthResult> task) {
                                            // A failed sign-in sends the user to LoginActivity;
                                            // the account already exists at this point, so they
                                            // can log in there with the same credentials.
                                            if (!task.isSuccessful()) {
                                                dialog.dismiss();
                                                finishAffinity();
                                                Intent loginIntent = new Intent(RegistrazioneActivity.this, LoginActivity.class);
                                                RegistrazioneActivity.this.startActivity(loginIntent);
                                            } else {
                                                // Email and password are saved through
                                                // MyApplication.myPreferences before the user record
                                                // is written.
                                                MyApplication.myPreferences.setEmail(email);
                                                MyApplication.myPreferences.setPSW(password);
                                                FirebaseUser firebaseUser = auth.getCurrentUser();

                                                if (firebaseUser != null) {
                                                    dialog.dismiss();

                                                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                                                    String uid = firebaseUser.getUid();
                                                    // One node per account under Users, keyed by the
                                                    // Auth uid, so a rule or query elsewhere can find it
                                                    // by that uid.
                                                    DatabaseReference userRef = database.getReference().child("Users").child(uid);

                                                    User user = new User();
                                                    user.setNome(nome);
                                                    user.setSesso_text(sesso_txt);
                                                    user.setCitta(citta);
                                                    user.setSesso(sesso);
                                                    user.setEta_text(eta_text);
                                                    user.setEta(data_nascita_selected);
                                                    user.setRegione(regione);
                                                    user.setEmail(email);
                                                    user.setPath_url(downloadUri.toString());
                                                    user.setUid(uid);
                                                    // Registration time in epoch milliseconds, taken
                                                    // from the device clock.
                                                    user.setData_iscrizione(new Date().getTime());

                                                    // setValue replaces the whole Users/<uid> node with
                                                    // the bean's fields; its completion is not observed
                                                    // before the screen changes.
                                                    userRef.setValue(user); // invio a firebase

                                                    // Clears the task so that NavActivity becomes the
                                                    // root and Back does not return to registration.
                                                    finishAffinity();
                                                    Intent navIntent = new Intent(RegistrazioneActivity.this, NavActivity.class);
                                                    RegistrazioneActivity.this.startActivity(navIntent);
                                                } else {
                                                    dialog.dismiss();
                                                    Intent loginIntent = new Intent(RegistrazioneActivity.this, LoginActivity.class);
                                                    RegistrazioneActivity.this.startActivity(loginIntent);
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    // Photo upload or URL retrieval failed: the account is kept,
                                    // an info dialog says the photo was not uploaded, and OK
                                    // continues with the same sign-in and database write as the
                                    // no-photo path, so path_url is left unset.
                                    Dialogs.showDialogButtonOK(RegistrazioneActivity.this, getString(R.string.info_dialog), getString(R.string.foto_non_caricata_riprova_piu_tardi),
                                            new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    // PROCESSO DI LOGIN e scrittura dell'utente su Firebase Database
                                                    auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(RegistrazioneActivity.this, new OnCompleteListener<AuthResult>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<AuthResult> task) {
                                                            if (!task.isSuccessful()) {
                                                                // The callback parameter named dialog shadows the
                                                                // field, so the progress dialog is reached through
                                                                // RegistrazioneActivity.this; it stays visible
                                                                // behind the info dialog until sign-in completes.
                                                                RegistrazioneActivity.this.dialog.dismiss();
                                                                finishAffinity();
                                                                Intent loginIntent = new Intent(RegistrazioneActivity.this, LoginActivity.class);
                                                                RegistrazioneActivity.this.startActivity(loginIntent);
                                                            } else {
                                                                MyApplication.myPreferences.setEmail(email);
                                                                MyApplication.myPreferences.setPSW(password);
                                                                FirebaseUser firebaseUser = auth.getCurrentUser();

                                                                if (firebaseUser != null) {
                                                                    RegistrazioneActivity.this.dialog.dismiss();

                                                                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                                                                    String uid = firebaseUser.getUid();
                                                                    DatabaseReference userRef = database.getReference().child("Users").child(uid);

                                                                    User user = new User();
                                                                    user.setNome(nome);
                                                                    user.setSesso_text(sesso_txt);
                                                                    user.setCitta(citta);
                                                                    user.setSesso(sesso);
                                                                    user.setEta_text(eta_text);
                                                                    user.setEta(data_nascita_selected);
                                                                    user.setRegione(regione);
                                                                    user.setEmail(email);
                                                                    user.setUid(uid);
                                                                    user.setData_iscrizione(new Date().getTime());

                                                                    userRef.setValue(user); // invio a firebase

                                                                    finishAffinity();
                                                                    Intent navIntent = new Intent(RegistrazioneActivity.this, NavActivity.class);
                                                                    RegistrazioneActivity.this.startActivity(navIntent);
                                                                } else {
                                                                    RegistrazioneActivity.this.dialog.dismiss();
                                                                    Intent loginIntent = new Intent(RegistrazioneActivity.this, LoginActivity.class);
                                                                    RegistrazioneActivity.this.startActivity(loginIntent);
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                }
                            }
                        });
                        // Stops here so that the photo-less sign-in below does not run a second
                        // time alongside the upload chain.
                        return;
                    }

                    /** PROCESSO DI LOGIN e scrittura dell'utente su Firebase Database (NO FOTO profilo) **/
                    auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(RegistrazioneActivity.this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (!task.isSuccessful()) {
                                dialog.dismiss();
                                finishAffinity();
                                Intent loginIntent = new Intent(RegistrazioneActivity.this, LoginActivity.class);
                                RegistrazioneActivity.this.startActivity(loginIntent);
                            } else {
                                MyApplication.myPreferences.setEmail(email);
                                MyApplication.myPreferences.setPSW(password);
                                FirebaseUser firebaseUser = auth.getCurrentUser();

                                if (firebaseUser != null) {
                                    dialog.dismiss();

                                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                                    String uid = firebaseUser.getUid();
                                    DatabaseReference userRef = database.getReference().child("Users").child(uid);

                                    User user = new User();
                                    user.setNome(nome);
                                    user.setSesso_text(sesso_txt);
                                    user.setCitta(citta);
                                    user.setSesso(sesso);
                                    user.setEta_text(eta_text);
                                    user.setEta(data_nascita_selected);
                                    user.setRegione(regione);
                                    user.setEmail(email);
                                    user.setUid(uid);
                                    user.setData_iscrizione(new Date().getTime());

                                    userRef.setValue(user); // invio a firebase

                                    finishAffinity();
                                    Intent navIntent = new Intent(RegistrazioneActivity.this, NavActivity.class);
                                    RegistrazioneActivity.this.startActivity(navIntent);
                                } else {
                                    dialog.dismiss();
                                    Intent loginIntent = new Intent(RegistrazioneActivity.this, LoginActivity.class);
                                    RegistrazioneActivity.this.startActivity(loginIntent);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    // METODI PER DATEPICKERDIALOG
    public void showDialogDateBirthday() {
        // The picker opens on today's date; Calendar.MONTH is zero-based, which matches what
        // DatePickerDialog.newInstance takes.
        Calendar now = Calendar.getInstance();

        DatePickerDialog dpd = DatePickerDialog.newInstance(
                this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );

        dpd.show(getFragmentManager(), "Datepickerdialog");
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(year, monthOfYear, dayOfMonth);
        Date d = c.getTime();

        // The pattern is applied in the device's default locale and time zone, the same ones
        // Calendar used to compute the value.
        SimpleDateFormat sdf_sql_date = new SimpleDateFormat("dd/MM/yyyy");

        data_nascita_selected = d.getTime();
        edit_eta.setText(sdf_sql_date.format(d));
    }

    /**
     * Shows the R.array.sesso items as a single-choice list with the current sesso preselected.
     * Index 0 sets sesso to 0 with the sesso_donna label, index 1 sets 1 with sesso_uomo. Any
     * other index leaves both the field and the text unchanged; returning true lets the selection
     * be accepted.
     */
    public void showDialogSesso() {
        new MaterialDialog.Builder(this)
                .title(R.string.info_dialog)
                .items(R.array.sesso)
                .itemsCallbackSingleChoice(sesso, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        switch (which) {
                            case 0:
                                sesso = 0;
                                edit_sesso.setText(R.string.sesso_donna);
                                break;
                            case 1:
                                sesso = 1;
                                edit_sesso.setText(R.string.sesso_uomo);
                                break;
                        }
                        return true;
                    }
                })
                .positiveText("OK")
                .show();
    }

}
