/*
 * Settings screen: it inflates a layout of labelled rows, applies the app's fonts to them and
 * sends each row's click through one onClick switch to that row's action. Push notifications are a
 * flag in MyApplication.myPreferences, mirrored by a checkbox. The other rows open MaterialDialogs
 * for the privacy text, language choice, credits, a support e-mail, an e-mail change and logout.
 * The language and e-mail flows write back to the shared preferences, and the e-mail flow also
 * updates Firebase Auth and the user's node in the Realtime Database. One non-cancelable progress
 * dialog, built in onCreateView, covers the asynchronous e-mail change.
 */
package it.taltemex.mwm.Fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import it.taltemex.mwm.Activities.MainActivity;
import it.taltemex.mwm.Activities.NavActivity;
import it.taltemex.mwm.Interfaces.CallBackUser;
import it.taltemex.mwm.Model.User;
import it.taltemex.mwm.MyApplication;
import it.taltemex.mwm.R;
import it.taltemex.mwm.Utility.Dialogs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Implements View.OnClickListener itself, so initUI can register the fragment as the listener on
 * every row.
 */
public class ImpostazioniFragment extends Fragment implements View.OnClickListener {

    /**
     * Holds the inflated layout; the view fields below are looked up from it in initUI, so they
     * are null until onCreateView has run.
     */
    View parent_view;
    TextView title_fragment;
    TextView txt_sez_account;
    TextView txt_attiva_push;
    TextView txt_cambia_email;
    TextView txt_privacy;
    TextView txt_logout;
    CheckBox checkbox_push;
    TextView txt_sez_assistenza;
    TextView txt_segnala_problemi;
    TextView txt_crediti;
    TextView txt_sez_info;
    TextView txt_lingua;

    /**
     * Builder for the shared progress dialog; dialog_progress is the dialog it built, reused by
     * each e-mail change attempt.
     */
    MaterialDialog.Builder dialogBuilder;
    MaterialDialog dialog_progress;

    /**
     * Filled each time the language dialog opens and read by that dialog's Save callback; they
     * refer to the views of the most recently opened dialog.
     */
    CheckBox checkBox_ita;
    CheckBox checkBox_en;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container. initUI needs parent_view, so it must run after this line.
        parent_view = inflater.inflate(R.layout.fragment_impostazioni, container, false);
        initUI();
        initDialog();
        return parent_view;
    }

    /**
     * Section headers get the bold font and action rows the light font; txt_privacy is only given
     * a click listener. It ends with loadData so the checkbox matches the stored flag before the
     * view is shown.
     */
    public void initUI() {
        title_fragment = (TextView) parent_view.findViewById(R.id.title_fragment);
        title_fragment.setTypeface(MyApplication.oswald_bold);

        txt_sez_account = (TextView) parent_view.findViewById(R.id.txt_sez_account);
        txt_sez_account.setTypeface(MyApplication.oswald_bold);

        txt_sez_assistenza = (TextView) parent_view.findViewById(R.id.txt_sez_assistenza);
        txt_sez_assistenza.setTypeface(MyApplication.oswald_bold);

        txt_sez_info = (TextView) parent_view.findViewById(R.id.txt_sez_info);
        txt_sez_info.setTypeface(MyApplication.oswald_bold);

        txt_attiva_push = (TextView) parent_view.findViewById(R.id.txt_attiva_push);
        txt_attiva_push.setTypeface(MyApplication.oswald_light);
        txt_attiva_push.setOnClickListener(this);

        txt_cambia_email = (TextView) parent_view.findViewById(R.id.txt_cambia_email);
        txt_cambia_email.setTypeface(MyApplication.oswald_light);
        txt_cambia_email.setOnClickListener(this);

        txt_privacy = (TextView) parent_view.findViewById(R.id.txt_privacy);
        txt_privacy.setOnClickListener(this);

        txt_lingua = (TextView) parent_view.findViewById(R.id.txt_lingua);
        txt_lingua.setTypeface(MyApplication.oswald_light);
        txt_lingua.setOnClickListener(this);

        txt_logout = (TextView) parent_view.findViewById(R.id.txt_logout);
        txt_logout.setTypeface(MyApplication.oswald_light);
        txt_logout.setOnClickListener(this);

        checkbox_push = (CheckBox) parent_view.findViewById(R.id.checkbox_push);
        checkbox_push.setOnClickListener(this);

        txt_segnala_problemi = (TextView) parent_view.findViewById(R.id.txt_segnala_problemi);
        txt_segnala_problemi.setTypeface(MyApplication.oswald_light);
        txt_segnala_problemi.setOnClickListener(this);

        txt_crediti = (TextView) parent_view.findViewById(R.id.txt_crediti);
        txt_crediti.setTypeface(MyApplication.oswald_light);
        txt_crediti.setOnClickListener(this);

        loadData();
    }

    public void loadData() {
        // The checkbox only mirrors the preference; clicks in onClick keep the two in step.
        checkbox_push.setChecked(MyApplication.myPreferences.isAttivaPush());
    }

    public void initDialog() {
        // progress(true, 0) makes the progress indeterminate, and cancelable(false) keeps the user
        // from dismissing it while a Firebase call is pending; only the e-mail flow's callbacks
        // dismiss it.
        dialogBuilder = new MaterialDialog.Builder(getActivity())
                .title(R.string.attenzione)
                .content(R.string.elaborazione_in_corso)
                .widgetColorRes(R.color.colorPrimary)
                .cancelable(false)
                .progress(true, 0);
        dialog_progress = dialogBuilder.build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // The view id decides the action; ids without a case fall to default and do nothing.
        switch (view.getId()){
            case R.id.txt_attiva_push:
                // Tapping the label flips both the checkbox and the preference together, e.g.
                // checked → unchecked and setAttivaPush(false).
                if(checkbox_push.isChecked()){
                    checkbox_push.setChecked(false);
                    MyApplication.myPreferences.setAttivaPush(false);
                }else{
                    checkbox_push.setChecked(true);
                    MyApplication.myPreferences.setAttivaPush(true);
                }
                break;

            case R.id.checkbox_push:
                // The CheckBox has already toggled itself when this click arrives, so its new
                // state is copied as it is.
                MyApplication.myPreferences.setAttivaPush(checkbox_push.isChecked());
                break;

            case R.id.txt_logout:
                doLogOut();
                break;

            case R.id.txt_cambia_email:
                showDialogChangeEmail();
                break;

            case R.id.txt_segnala_problemi:
                segnalaCI();
                break;

            case R.id.txt_crediti:
                doShowDialogCredits();
                break;

            case R.id.txt_lingua:
                doShowDialogChangeLanguages();
                break;

            case R.id.txt_privacy:
                showDialogPrivacy();
                break;

            default:
                break;
        }
    }

    /**
     * Reads the privacy.html asset into a string first, so a read failure shows an error and the
     * dialog never opens. It then shows a dialog whose WebView renders that HTML, with a spinner
     * that disappears once loading ends.
     */
    public void showDialogPrivacy(){
        try{
            InputStream privacy = getActivity().getAssets().open("privacy.html");
            BufferedReader reader_privacy = new BufferedReader(new InputStreamReader(privacy));
            String lineReaded = "";
            StringBuilder sPrivacy = new StringBuilder();
            // readLine strips line terminators, so a newline is added back after each line to keep
            // the HTML's line structure.
            while ((lineReaded = reader_privacy.readLine()) != null){
                sPrivacy.append(lineReaded);
                sPrivacy.append("\n");
            }
            reader_privacy.close();

            // customView(..., false) puts the layout in the dialog without a scroll wrapper,
            // leaving scrolling to the WebView; the dialog is shown before the page loads so the
            // spinner is visible meanwhile.
            final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .title("")
                    .customView(R.layout.dialog_tos_privacy, false)
                    .positiveText("OK")
                    .cancelable(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();

            View view = dialog.getCustomView();

            final WebView webview_tos_privacy = (WebView) view.findViewById(R.id.webview_tos_privacy);
            final ProgressBar progress_dialog_tos_privacy = (ProgressBar) view.findViewById(R.id.progress_dialog_tos_privacy);

            // Two hide paths for the spinner: progress reaching 100 here, or onPageFinished below;
            // whichever comes first hides it.
            webview_tos_privacy.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    if(newProgress == 100){
                        progress_dialog_tos_privacy.setVisibility(View.GONE);
                    }
                }


            });

            webview_tos_privacy.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progress_dialog_tos_privacy.setVisibility(View.GONE);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    progress_dialog_tos_privacy.setVisibility(View.GONE);
                    dialog.dismiss();
                    Dialogs.showDialogError(getActivity(), "Errore caricamento");
                }
            });


            webview_tos_privacy.getSettings().setJavaScriptEnabled(true);
            // A null base URL means relative links in the HTML have no origin to resolve against;
            // the content is given as UTF-8 text/html.
            webview_tos_privacy.loadDataWithBaseURL(null, sPrivacy.toString(), "text/html", "UTF-8", null);


        }catch (IOException io){
            // Reached when the asset is missing or unreadable; the user gets the same error text
            // as a WebView failure.
            io.printStackTrace();
            Dialogs.showDialogError(getActivity(), "Errore caricamento");

        }
    }

    /**
     * Shows two checkboxes that act like a radio pair, and on Save stores the chosen language
     * code, switches the app locale and recreates the activity.
     */
    public void doShowDialogChangeLanguages(){
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.cambio_lingua)
                .customView(R.layout.dialog_select_lang, true)
                .positiveText(R.string.salva)
                .negativeText(R.string.annulla)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        // Only the English box is tested; any other state saves "it".
                        if(checkBox_en.isChecked()){

                            MyApplication.myPreferences.setLinguaSel("en");

                            Locale myLocale = new Locale("en");
                            // The default Locale and the resources' configuration are both
                            // replaced so later string lookups use the new language. recreate()
                            // rebuilds the activity and its fragments, so every visible label
                            // reloads in it.
                            Locale.setDefault(myLocale);
                            Configuration config = new Configuration();
                            config.setLocale(myLocale);
                            getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());
                            getActivity().recreate();
                        }else{

                            MyApplication.myPreferences.setLinguaSel("it");

                            Locale myLocale = new Locale("it");
                            Locale.setDefault(myLocale);
                            Configuration config = new Configuration();
                            config.setLocale(myLocale);
                            getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());
                            getActivity().recreate();
                        }

                        dialog.dismiss();
                    }
                })
                .show();

        // The checkboxes live in the dialog's custom view, so they can only be found after show()
        // has built it.
        View view = dialog.getCustomView();

        checkBox_ita = (CheckBox) view.findViewById(R.id.check_ita);
        checkBox_en = (CheckBox) view.findViewById(R.id.check_en);

        // Any stored value other than "it" preselects English.
        if(MyApplication.myPreferences.getLinguaSel().equals("it")){
            checkBox_en.setChecked(false);
            checkBox_ita.setChecked(true);
        }else{
            checkBox_en.setChecked(true);
            checkBox_ita.setChecked(false);
        }

        // Keeps exactly one box checked. Tapping the checked English box unchecks it, so it is
        // rechecked here; tapping it while unchecked checks it and clears Italian. The Italian
        // listener below mirrors this.
        checkBox_en.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkBox_en.isChecked()){
                    checkBox_en.setChecked(true);
                }else{
                    checkBox_ita.setChecked(false);
                }
            }
        });

        checkBox_ita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkBox_ita.isChecked()){
                    checkBox_ita.setChecked(true);
                }else{
                    checkBox_en.setChecked(false);
                }
            }
        });
    }

    public void doShowDialogCredits(){

        // Content comes entirely from the dialog_credits layout, wrapped in a scroll view; OK just
        // dismisses it.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.crediti)
                .customView(R.layout.dialog_credits, true)
                .positiveText("OK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Loads the user via MyApplication.getUser, then opens an e-mail chooser prefilled with a
     * subject and the user's id, name and address. Nothing happens if the callback gets a null
     * user. Both branches run the same request whether or not MyApplication.user is already set.
     */
    public void segnalaCI() {

        if (MyApplication.user != null) {

            MyApplication.getUser(getActivity(), new CallBackUser() {
                @Override
                public void getUserObject(User user) {
                    if (user != null) {

                        // The body ends with a "text:" label followed by a blank line, leaving
                        // room for the user to describe the problem.
                        String infoUserSend = getString(R.string.utente_due_punti) + " " + user.getUid() + " " + getString(R.string.nome_due_punti) + " " + user.getNome() + "\nEmail:" + user.getEmail() + "\n\n" + getString(R.string.testo_due_punti);

                        // ACTION_SENDTO with a mailto Uri restricts the chooser to apps that
                        // handle mailto links.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@app.example", null));
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.segnalazione_problema));
                        intent.putExtra(Intent.EXTRA_TEXT, infoUserSend);
                        startActivity(Intent.createChooser(intent, getString(R.string.segnalazione)));

                    }
                }
            });

        } else {

            MyApplication.getUser(getActivity(), new CallBackUser() {
                @Override
                public void getUserObject(User user) {
                    if (user != null) {
                        String infoUserSend = getString(R.string.utente_due_punti) + " " + user.getUid() + " " + getString(R.string.nome_due_punti) + " " + user.getNome() + "\nEmail:" + user.getEmail() + "\n\n" + getString(R.string.testo_due_punti);
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@app.example", null));
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.segnalazione_problema));
                        intent.putExtra(Intent.EXTRA_TEXT, infoUserSend );
                        startActivity(Intent.createChooser(intent, getString(R.string.segnalazione)));
                    }
                }
            });
        }
    }


    /**
     * Asks for a new address, re-signs in with the e-mail and password kept in preferences, then
     * calls updateEmail on the signed-in user. Only after that succeeds are the stored profile,
     * the preferences and MyApplication's user updated.
     */
    public void showDialogChangeEmail() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.cambio_email)
                .content("Inserisci la mail nuova e prosegui!")
                .inputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .input("E-Mail", "", new MaterialDialog.InputCallback() {

                    @Override
                    public void onInput(final MaterialDialog dialog, CharSequence input) {

                        // Whitespace-only input counts as empty, but the address used below is the
                        // text as typed, untrimmed.
                        if (!input.toString().trim().isEmpty()) {

                            // Shown before any network call; each completion path dismisses it
                            // before showing its own result dialog.
                            dialog_progress.show();

                            // Re-authenticate with the stored credentials before changing the e-mail
                            final FirebaseAuth auth = FirebaseAuth.getInstance();
                            // Captured before the sign-in, so the database path later uses the uid
                            // of the user that was current when Save was pressed.
                            final FirebaseUser fuser = auth.getCurrentUser();

                            final String email = input.toString();
                            // Credentials come from preferences rather than user input, so this
                            // step fails if they no longer match the account.
                            auth.signInWithEmailAndPassword(MyApplication.myPreferences.getEmail(), MyApplication.myPreferences.getPSW()).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        final FirebaseDatabase database = FirebaseDatabase.getInstance();
                                        // The profile and preferences change only once the auth
                                        // service has taken the new address.
                                        task.getResult().getUser().updateEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> updateTask) {
                                                // On failure nothing else has changed yet, and
                                                // returning keeps the database and preferences on
                                                // the old address.
                                                if (!updateTask.isSuccessful()) {
                                                    dialog_progress.dismiss();
                                                    Dialogs.showDialogButtonOK(getActivity(), getString(R.string.info_dialog), getString(R.string.problemi_update_email), new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                    return;
                                                }
                                                String id = fuser.getUid();
                                                // The profile node is Users/<uid>; updateChildren
                                                // below writes only the keys present in the user's
                                                // toMap().
                                                final DatabaseReference mRef = database.getReference().child("Users").child(id);

                                                MyApplication.getUser(getActivity(), new CallBackUser() {
                                                    @Override
                                                    public void getUserObject(User fuser) {
                                                        // Without a stored profile only the preferences change.
                                                        if (fuser != null)
                                                            fuser.setEmail(email);
                                                        MyApplication.myPreferences.setEmail(email);
                                                        if (fuser != null)
                                                            mRef.updateChildren(fuser.toMap());
                                                        // Runs even when the profile is null, storing null
                                                        // as the application's user.
                                                        MyApplication.setUser(fuser);

                                                        dialog_progress.dismiss();
                                                        Dialogs.showDialogButtonOK(getActivity(), getString(R.string.info_dialog), getString(R.string.email_update_ok), new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        });

                                    } else {
                                        // Logs only the boolean success flag, which is always
                                        // false in this branch.
                                        Log.e("ERREMAIL", "" + task.isSuccessful());
                                        dialog_progress.dismiss();
                                        Dialogs.showDialogButtonOK(getActivity(), getString(R.string.info_dialog), getString(R.string.problemi_update_email), new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            });


                        } else {
                            // For empty input an info dialog is shown, and its OK reopens the
                            // input dialog so the user can try again.
                            Dialogs.showDialogButtonOK(getActivity(), getString(R.string.info_dialog), getString(R.string.completa_campo_email), new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialogOk, @NonNull DialogAction which) {
                                    dialogOk.dismiss();
                                    dialog.show();
                                }
                            });
                        }
                    }
                })

                .negativeText(R.string.annulla)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * Asks for confirmation. On yes it clears the session state, closes the current activity stack
     * and starts MainActivity; on no it only closes the dialog.
     */
    public void doLogOut() {

        Dialogs.showDialogButtonSINO(getActivity(), getString(R.string.info_dialog), getString(R.string.sei_sicuro_eseg_logout), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();

                // Resets NavActivity's stored position to -1 so the navigation screen does not
                // restore the previous session's selection.
                NavActivity.last_position = -1;

                // Firebase sign-out, the cached user and all stored preferences are cleared before
                // the activities close, so nothing from the old session remains when MainActivity
                // starts.
                FirebaseAuth.getInstance().signOut();//logout
                MyApplication.setUser(null);
                MyApplication.myPreferences.clearAllDataManual();
                // finishAffinity closes this activity and the ones below it in the task, so back
                // navigation cannot return to screens from the old session.
                getActivity().finishAffinity();

                Intent nextActivity = new Intent(getActivity(), MainActivity.class);
                startActivity(nextActivity);
            }
        }, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        });

    }

}
