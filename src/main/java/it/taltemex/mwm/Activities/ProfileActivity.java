/*
 * Shows and edits the signed-in user's profile. On creation it fills the form from the cached user
 * in MyApplication, or else from the user delivered by MyApplication.getUser, and loads the
 * profile picture as a circle. The date and sesso fields open pickers that write
 * data_nascita_selected and sesso. The picture button first checks storage and camera permissions,
 * resumes a granted request from onResume, and opens a picker that only previews the chosen file
 * locally. Saving validates the form in a fixed order, shows a progress dialog that cannot be
 * cancelled, optionally uploads profile_image_file to Firebase Storage, then merges the fields
 * into the Users node keyed by the Firebase uid.
 */
package it.taltemex.mwm.Activities;

import android.Manifest;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickResult;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import it.taltemex.mwm.Interfaces.CallBackUser;
import it.taltemex.mwm.Model.User;
import it.taltemex.mwm.MyApplication;
import it.taltemex.mwm.R;
import it.taltemex.mwm.Utility.Dialogs;
import it.taltemex.mwm.Utility.GenericUtility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as its own listener for button clicks, the date picker result and the EasyPermissions
 * callbacks, so all those events land on methods of this activity and share its fields.
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, EasyPermissions.PermissionCallbacks {

    /**
     * Form fields bound in initUI; edit_sesso and edit_eta are filled only by their picker dialogs
     * or by loadData, and all five are read as text at save time.
     */
    EditText edit_nome, edit_sesso, edit_eta, edit_regione, edit_citta;
    /**
     * setting_up_img_profilo shows the circular profile picture; img_setting_up_img_plus is the
     * view whose click starts picture selection through onClick.
     */
    ImageView setting_up_img_profilo,img_setting_up_img_plus;

    /**
     * Its click reaches doUpdateDati through the shared onClick switch.
     */
    Button btn_salva_modifiche_profilo;

    /**
     * Indeterminate progress dialog built once in initDialog and reused for every save; since it
     * is cancelable(false), only the dismiss calls in doUpdateDati close it.
     */
    MaterialDialog dialog;
    /**
     * Kept alongside dialog, which is built from it.
     */
    MaterialDialog.Builder dialogBuilder;

    /**
     * Only gets a typeface in initUI.
     */
    TextView txt_registrazione;

    /**
     * Picked birth date as epoch milliseconds; 0 means none picked or loaded, and doUpdateDati
     * refuses to save unless it is above 0.
     */
    long data_nascita_selected = 0;

    /**
     * -1 until loaded or chosen, then 0 or 1 from showDialogSesso; it is also passed there as the
     * preselected item index and written into the user on save.
     */
    int sesso=-1;

    /**
     * Obtained in onCreate and read at save time to get the current Firebase user.
     */
    FirebaseAuth auth;

    /**
     * Set only by a successful image pick and null until then; when it is null, doUpdateDati skips
     * the upload and saves the fields alone.
     */
    File profile_image_file;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        //fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The layout must be in place before initUI, whose findViewById calls depend on it.
        setContentView(R.layout.activity_profile);

        auth = FirebaseAuth.getInstance();

        // Must run before any save, because doUpdateDati calls dialog.show() and dialog.dismiss()
        // without a null check.
        initDialog();

        initUI();
    }

    /**
     * Binds every view, sets the fonts, wires the picker triggers and click listeners, then calls
     * loadData, so all views exist before data is written into them.
     */
    public void initUI(){
        edit_nome = (EditText)findViewById(R.id.edit_nome);
        edit_nome.setTypeface(MyApplication.oswald_light);

        edit_sesso = (EditText)findViewById(R.id.edit_sesso);
        edit_sesso.setTypeface(MyApplication.oswald_light);
        edit_sesso.setFocusable(false);

        edit_eta = (EditText)findViewById(R.id.edit_eta);
        edit_eta.setTypeface(MyApplication.oswald_light);
        edit_eta.setFocusable(false);

        edit_regione = (EditText)findViewById(R.id.edit_regione);
        edit_regione.setTypeface(MyApplication.oswald_light);

        edit_citta = (EditText)findViewById(R.id.edit_citta);
        edit_citta.setTypeface(MyApplication.oswald_light);

        btn_salva_modifiche_profilo = (Button)findViewById(R.id.btn_salva_modifiche_profilo);
        btn_salva_modifiche_profilo.setOnClickListener(this);
        btn_salva_modifiche_profilo.setTypeface(MyApplication.oswald_bold);

        txt_registrazione = (TextView)findViewById(R.id.txt_registrazione);
        txt_registrazione.setTypeface(MyApplication.oswald_bold);

        // Tapping the age field opens the date picker instead of letting the user type; the
        // keyboard is hidden first.
        edit_eta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GenericUtility.hideKeyboard(ProfileActivity.this,edit_eta);
                showDialogDateBirthday();
            }
        });
        // The focus listener covers the tap that gives the field focus and the click listener
        // covers later taps while it already holds focus, so each tap opens the picker.
        edit_eta.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    GenericUtility.hideKeyboard(ProfileActivity.this,edit_eta);
                    showDialogDateBirthday();
                }
            }
        });

        // Same pattern for the sesso field; the keyboard is hidden by passing edit_eta, as in the
        // other handlers.
        edit_sesso.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    GenericUtility.hideKeyboard(ProfileActivity.this,edit_eta);
                    showDialogSesso();
                }
            }
        });

        edit_sesso.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GenericUtility.hideKeyboard(ProfileActivity.this,edit_eta);
                showDialogSesso();
            }
        });
        // Both fields end up focusable, which is what lets the focus listeners above fire.
        edit_sesso.setFocusable(true);
        edit_eta.setFocusable(true);

        //PROFILE IMG

        setting_up_img_profilo = (ImageView)findViewById(R.id.setting_up_img_profilo);

        img_setting_up_img_plus = (ImageView)findViewById(R.id.setting_up_img_plus);
        // Only the plus icon, not the picture itself, starts selection.
        img_setting_up_img_plus.setOnClickListener(this);

        // Runs last so every view that loadData writes to is already bound.
        loadData();
    }

    /**
     * Fills the form from MyApplication.user when it is already set. Otherwise it asks
     * MyApplication.getUser and fills the form inside the callback, which does nothing if that
     * callback delivers null. Both branches copy sesso and the birth date into the fields, so a
     * save without touching the pickers still passes validation.
     */
    public void loadData(){
        User user = MyApplication.user;
        if(user != null) {

            // Copying these keeps the preselected item in showDialogSesso and the starting date in
            // showDialogDateBirthday in line with the stored profile.
            sesso = user.getSesso();
            data_nascita_selected = user.getEta();

            edit_nome.setText(user.getNome());
            edit_sesso.setText(user.getSesso_text());
            edit_eta.setText(user.getEta_text());
            edit_regione.setText(user.getRegione());
            edit_citta.setText(user.getCitta());

            //PROFILE IMAGE

            if(user.getPath_url() != null) {
                // A URL that is blank after trim, such as "  ", is handled like a missing one and
                // gets the placeholder.
                if (!user.getPath_url().trim().isEmpty()) {
                    // CropCircleTransformation crops the loaded bitmap to a circle, here and in
                    // every other Glide call on this view.
                    Glide.with(ProfileActivity.this)
                            .load(user.getPath_url())
                            .bitmapTransform(new CropCircleTransformation(ProfileActivity.this))
                            .into(setting_up_img_profilo);
                } else {
                    Glide.with(ProfileActivity.this)
                            .load(R.drawable.placeholder_profile)
                            .bitmapTransform(new CropCircleTransformation(ProfileActivity.this))
                            .into(setting_up_img_profilo);
                }
            }else{
                Glide.with(ProfileActivity.this)
                        .load(R.drawable.placeholder_profile)
                        .bitmapTransform(new CropCircleTransformation(ProfileActivity.this))
                        .into(setting_up_img_profilo);
            }

        }else{
            // Asynchronous path: the fields stay empty until the callback fires.
            MyApplication.getUser(ProfileActivity.this, new CallBackUser() {
                @Override
                public void getUserObject(User user) {

                    // A null user leaves the form empty, with sesso at -1 and
                    // data_nascita_selected at 0, so a later save requires picking both.
                    if(user != null) {

                        sesso = user.getSesso();
                        data_nascita_selected = user.getEta();

                        edit_nome.setText(user.getNome());
                        edit_sesso.setText(user.getSesso_text());
                        edit_eta.setText(user.getEta_text());
                        edit_regione.setText(user.getRegione());
                        edit_citta.setText(user.getCitta());

                        //PROFILE IMAGE

                        if(user.getPath_url() != null) {
                            if (!user.getPath_url().trim().isEmpty()) {
                                Glide.with(ProfileActivity.this)
                                        .load(user.getPath_url())
                                        .bitmapTransform(new CropCircleTransformation(ProfileActivity.this))
                                        .into(setting_up_img_profilo);
                            } else {
                                Glide.with(ProfileActivity.this)
                                        .load(R.drawable.placeholder_profile)
                                        .bitmapTransform(new CropCircleTransformation(ProfileActivity.this))
                                        .into(setting_up_img_profilo);
                            }
                        }else{
                            Glide.with(ProfileActivity.this)
                                    .load(R.drawable.placeholder_profile)
                                    .bitmapTransform(new CropCircleTransformation(ProfileActivity.this))
                                    .into(setting_up_img_profilo);
                        }

                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; only the save button and the plus icon register this activity as
        // their listener.
        switch (v.getId()){
            case R.id.btn_salva_modifiche_profilo:
                doUpdateDati();
                break;

            case R.id.setting_up_img_plus:
                selectImage();
                break;
        }
    }

    //Progress Dialog

    public void initDialog()
    {
        // progress(true, 0) makes the progress indeterminate, with no maximum.
        dialogBuilder = new MaterialDialog.Builder(this)
                .title(R.string.attenzione)
                .content(R.string.elaborazione_in_corso)
                .widgetColorRes(R.color.colorPrimary)
                .cancelable(false)
                .progress(true, 0);
        dialog = dialogBuilder.build();
    }

    //Photo //permission photo

    private boolean photo_permission = false;


    /**
     * Resumes the picture flow after a permission grant. onPermissionsGranted sets
     * photo_permission, and the picker opens here once the activity is back in front; the flag is
     * cleared first, so each grant opens the picker once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(photo_permission == true) {
            photo_permission = false;
            letsgoToSelectImage();
        }
    }

    /**
     * Collects which of WRITE_EXTERNAL_STORAGE and CAMERA are missing. If none is missing the
     * picker opens at once; otherwise only the missing ones are requested and the flow goes on in
     * the permission callbacks.
     */
    public void selectImage(){
        ArrayList<String> arrayList = new ArrayList<>();
        // tutti_ok turns true when at least one permission is missing, and that is what triggers
        // the request.
        boolean tutti_ok = false;

        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            arrayList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            tutti_ok = true;
        }
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            arrayList.add(Manifest.permission.CAMERA);
            tutti_ok = true;
        }

        // Example: with storage granted and camera missing, perms holds only CAMERA.
        String[] perms = arrayList.toArray(new String[arrayList.size()]);
        if(tutti_ok){
            // Asks only for the missing permissions. The picker opens later from onResume once
            // WRITE_EXTERNAL_STORAGE is held.
            EasyPermissions.requestPermissions(this, getString(R.string.per_poter_aggiungere_foto_request_permission),
                    PERMISSIONS_REQUEST,perms);
        }else{
            letsgoToSelectImage();
        }
    }

    /**
     * Opens the image picker with a 600 by 400 setup and localized texts. On success it stores the
     * picked path in profile_image_file and previews it; on error it shows the error message in a
     * toast. Nothing is uploaded here; the upload happens only when the profile is saved.
     */
    public void letsgoToSelectImage(){
        PickSetup setup = new PickSetup()
                .setWidth(600)
                .setHeight(400)
                .setGalleryButtonText(getString(R.string.galleria))
                .setTitle(getString(R.string.choose))
                .setCancelText(getString(R.string.annulla));
        PickImageDialog.build(setup).show(this).setOnPickResult(new IPickResult() {
            @Override
            public void onPickResult(PickResult r) {
                // A null getError() marks a successful pick.
                if (r.getError() == null) {
                    //Image path
                    Log.e("PATH",r.getPath());

                    // Storing the file here is what makes the next doUpdateDati upload it.
                    profile_image_file = new File    (r.getPath());

                    updateProfile();

                }
                else {
                    //Handle possible errors
                    Toast.makeText(ProfileActivity.this, r.getError().getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Previews profile_image_file locally, with the placeholder shown while it loads; the null
     * check skips the preview if the image view was never bound.
     */
    public void updateProfile(){
        if(setting_up_img_profilo != null) {
            Glide.with(ProfileActivity.this)
                    .load(profile_image_file)
                    .placeholder(R.drawable.placeholder_profile)
                    .bitmapTransform(new CropCircleTransformation(ProfileActivity.this))
                    .into(setting_up_img_profilo);
        }
    }

    /**
     * Request code passed to requestPermissions and matched in both EasyPermissions callbacks.
     */
    public static final int PERMISSIONS_REQUEST = 24;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // EasyPermissions turns the raw system result into calls to onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only the picture permission request is handled; other request codes are ignored.
        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                for (String perm : perms) {
                    // A grant sets the flag once WRITE_EXTERNAL_STORAGE is held, also when it was
                    // held before and only CAMERA was asked for.
                    if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        photo_permission = true;
                    }
                }
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Shows the same permission explanation toast once for each denied storage or camera
        // permission and once more after the loop; for example, denying only CAMERA shows it
        // twice.
        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                for (String perm : perms) {
                    if (perm.contains("WRITE_EXTERNAL_STORAGE")) {
                        GenericUtility.goToastLong(getApplicationContext(), getString(R.string.per_poter_aggiungere_foto_request_permission));
                    }
                    else if (perm.contains("CAMERA")) {
                        GenericUtility.goToastLong(getApplicationContext(), getString(R.string.per_poter_aggiungere_foto_request_permission));
                    }
                }
                GenericUtility.goToastLong(getApplicationContext(), getString(R.string.per_poter_aggiungere_foto_request_permission));
                break;
        }
    }

    /**
     * Reads the form, validates it, then writes the profile. Checks run in order: name, sesso
     * text, picked date, region, city; the first one that fails shows its error dialog and stops.
     * The date check uses data_nascita_selected, not the text of the age field.
     */
    public void doUpdateDati(){
        final String nome = edit_nome.getText().toString();
        final String sesso_txt = edit_sesso.getText().toString();
        final String eta = edit_eta.getText().toString();
        final String  regione = edit_regione.getText().toString();
        final String citta = edit_citta.getText().toString();

        // trim() makes whitespace-only input such as "   " count as empty.
        if(!nome.trim().isEmpty()) {
            if(!" weweew".trim().isEmpty()) {
                if(!sesso_txt.trim().isEmpty()) {
                    if(data_nascita_selected > 0) {
                        if(!regione.trim().isEmpty()) {
                            if(!citta.trim().isEmpty()) {

                                //PROGRESS DIALOG
                                dialog.show();

                                // With no signed-in Firebase user the progress dialog is dismissed
                                // and nothing is written.
                                final FirebaseUser user = auth.getCurrentUser();
                                if (user != null) {
                                    // Both branches fetch the user through MyApplication.getUser
                                    // and follow the same save steps; the second one also
                                    // registers a failure listener directly on the upload task.
                                    if(MyApplication.user != null) {
                                        MyApplication.getUser(ProfileActivity.this, new CallBackUser() {
                                            @Override
                                            public void getUserObject(final User userin) {
                                                // When the callback delivers null, nothing is saved
                                                // and the progress dialog closes.
                                                if (userin == null) {
                                                    dialog.dismiss();
                                                } else {
                                                    // The birth date and its text are set before
                                                    // branching, so they are part of every write that
                                                    // follows.
                                                    userin.setEta(data_nascita_selected);
                                                    userin.setEta_text(eta);
                                                    if(profile_image_file != null) {

                                                        FirebaseStorage storage = FirebaseStorage.getInstance();

                                                        StorageReference storageRef = storage.getReference();

                                                        Uri file = Uri.fromFile(profile_image_file);

                                                        // The object name starts with the user's uid, so
                                                        // two users' pictures with the same file name map
                                                        // to different storage paths.
                                                        final StorageReference riversRef = storageRef.child("images_users_profile/" + user.getUid() + "_" + file.getLastPathSegment());

                                                        // The upload starts immediately; the chain below
                                                        // turns its result into the download URL.
                                                        UploadTask uploadTask = riversRef.putFile(file);

                                                        // Rethrowing the exception makes an upload failure
                                                        // reach the completion listener as an unsuccessful
                                                        // task, instead of going on to request a URL for an
                                                        // object that was not stored.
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
                                                                // Success here means both the upload and
                                                                // getDownloadUrl succeeded.
                                                                if (task.isSuccessful()) {

                                                                    Uri downloadUri = task.getResult();

                                                                    System.out.println("Upload " + downloadUri);

                                                                    if(downloadUri != null) {
                                                                        String download_link = downloadUri.toString();

                                                                        System.out.println("Upload " + download_link);

                                                                        // The progress dialog closes before the database
                                                                        // write is issued.
                                                                        dialog.dismiss();
                                                                        //Save on firebase

                                                                        userin.setNome(nome);
                                                                        userin.setSesso_text(sesso_txt);
                                                                        userin.setSesso(sesso);
                                                                        userin.setRegione(regione);
                                                                        userin.setCitta(citta);
                                                                        // Only this path changes path_url; the failure paths
                                                                        // leave the previous URL in the object.
                                                                        userin.setPath_url(downloadUri.toString());

                                                                        //save user
                                                                        FirebaseDatabase database = FirebaseDatabase.getInstance();
                                                                        String node_to_save = user.getUid();
                                                                        // updateChildren merges the keys from toMap into
                                                                        // Users/<uid> and leaves the node's other children
                                                                        // in place; the confirmation dialog is shown without
                                                                        // waiting for the write to finish.
                                                                        database.getReference()
                                                                                .child("Users")
                                                                                .child(node_to_save).updateChildren(userin.toMap());

                                                                        Dialogs.showDialogOK(ProfileActivity.this,getString(R.string.profilo_immagine_ok));
                                                                    }

                                                                } else {
                                                                    // The upload or the URL lookup failed: the text
                                                                    // fields are still saved, and the message tells the
                                                                    // user the photo was not.
                                                                    dialog.dismiss();

                                                                    //Save on firebase
                                                                    userin.setNome(nome);
                                                                    userin.setSesso_text(sesso_txt);
                                                                    userin.setSesso(sesso);
                                                                    userin.setRegione(regione);
                                                                    userin.setCitta(citta);

                                                                    //save user
                                                                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                                                                    String node_to_save = user.getUid();
                                                                    database.getReference()
                                                                            .child("Users")
                                                                            .child(node_to_save).updateChildren(userin.toMap());

                                                                    Dialogs.showDialogOK(ProfileActivity.this,getString(R.string.profilo_ok_foto_no));
                                                                }
                                                            }
                                                        });
                                                    }else{
                                                        // No picture was picked, so only the fields are
                                                        // saved.
                                                        dialog.dismiss();

                                                        //Save on firebase
                                                        userin.setNome(nome);
                                                        userin.setSesso_text(sesso_txt);
                                                        userin.setSesso(sesso);
                                                        userin.setRegione(regione);
                                                        userin.setCitta(citta);

                                                        //save user
                                                        FirebaseDatabase database = FirebaseDatabase.getInstance();
                                                        String node_to_save = user.getUid();
                                                        database.getReference()
                                                                .child("Users")
                                                                .child(node_to_save).updateChildren(userin.toMap());

                                                        Dialogs.showDialogOK(ProfileActivity.this,getString(R.string.only_profilo_ok));
                                                    }
                                                }
                                            }
                                        });
                                    }else{
                                        // Reached when MyApplication.user is null.
                                        MyApplication.getUser(ProfileActivity.this, new CallBackUser() {
                                            @Override
                                            public void getUserObject(final User userin) {
                                                // A null callback result closes the dialog and saves
                                                // nothing.
                                                if(userin == null) {
                                                    dialog.dismiss();
                                                } else {
                                                    userin.setEta(data_nascita_selected);
                                                    userin.setEta_text(eta);
                                                    if (profile_image_file != null) {

                                                        FirebaseStorage storage = FirebaseStorage.getInstance();

                                                        StorageReference storageRef = storage.getReference();

                                                        Uri file = Uri.fromFile(profile_image_file);

                                                        // Example: with uid "abc" and file
                                                        // /sdcard/Pictures/me.jpg the object is
                                                        // images_users_profile/abc_me.jpg, and a later pick
                                                        // with the same file name writes to that same path.
                                                        final StorageReference riversRef = storageRef.child("images_users_profile/" + user.getUid() + "_" + file.getLastPathSegment());

                                                        UploadTask uploadTask = riversRef.putFile(file);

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
                                                                // Same handling as the first branch: on success the
                                                                // new URL is stored with the fields.
                                                                if (task.isSuccessful()) {

                                                                    Uri downloadUri = task.getResult();

                                                                    System.out.println("Upload " + downloadUri);

                                                                    if (downloadUri != null) {
                                                                        String download_link = downloadUri.toString();

                                                                        System.out.println("Upload " + download_link);

                                                                        dialog.dismiss();
                                                                        //Save on firebase

                                                                        userin.setNome(nome);
                                                                        userin.setSesso_text(sesso_txt);
                                                                        userin.setSesso(sesso);
                                                                        userin.setRegione(regione);
                                                                        userin.setCitta(citta);
                                                                        userin.setPath_url(downloadUri.toString());

                                                                        //save user
                                                                        FirebaseDatabase database = FirebaseDatabase.getInstance();
                                                                        String node_to_save = user.getUid();
                                                                        database.getReference()
                                                                                .child("Users")
                                                                                .child(node_to_save).updateChildren(userin.toMap());

                                                                        Dialogs.showDialogOK(ProfileActivity.this,getString(R.string.profilo_immagine_ok));
                                                                    }

                                                                } else {
                                                                    dialog.dismiss();

                                                                    //Save on firebase
                                                                    userin.setNome(nome);
                                                                    userin.setSesso_text(sesso_txt);
                                                                    userin.setSesso(sesso);
                                                                    userin.setRegione(regione);
                                                                    userin.setCitta(citta);

                                                                    //save user
                                                                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                                                                    String node_to_save = user.getUid();
                                                                    database.getReference()
                                                                            .child("Users")
                                                                            .child(node_to_save).updateChildren(userin.toMap());

                                                                    Dialogs.showDialogOK(ProfileActivity.this,getString(R.string.profilo_ok_foto_no));
                                                                }
                                                            }
                                                        });
                                                        // Runs when the upload task itself fails, alongside
                                                        // the completion listener above, and writes the
                                                        // profile without the photo.
                                                        uploadTask.addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(@NonNull Exception e) {

                                                                dialog.dismiss();

                                                                //Save on firebase
                                                                userin.setNome(nome);
                                                                userin.setSesso_text(sesso_txt);
                                                                userin.setSesso(sesso);
                                                                userin.setRegione(regione);
                                                                userin.setCitta(citta);

                                                                //save user
                                                                FirebaseDatabase database = FirebaseDatabase.getInstance();
                                                                String node_to_save = user.getUid();
                                                                database.getReference()
                                                                        .child("Users")
                                                                        .child(node_to_save).updateChildren(userin.toMap());

                                                                Dialogs.showDialogOK(ProfileActivity.this,getString(R.string.profilo_ok_foto_no));
                                                            }
                                                        });
                                                    } else {

                                                        // No picture was picked, so only the fields are
                                                        // saved.
                                                        dialog.dismiss();

                                                        //Save on firebase
                                                        userin.setNome(nome);
                                                        userin.setSesso_text(sesso_txt);
                                                        userin.setSesso(sesso);
                                                        userin.setRegione(regione);
                                                        userin.setCitta(citta);

                                                        //save user
                                                        FirebaseDatabase database = FirebaseDatabase.getInstance();
                                                        String node_to_save = user.getUid();
                                                        database.getReference()
                                                                .child("Users")
                                                                .child(node_to_save).updateChildren(userin.toMap());

                                                        Dialogs.showDialogOK(ProfileActivity.this,getString(R.string.only_profilo_ok));

                                                    }
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // No Firebase user: the dialog shown above is closed again.
                                    dialog.dismiss();
                                }
                            }else{
                                // Error dialogs for failed checks, innermost check first; this one
                                // is for an empty city.
                                Dialogs.showDialogError(ProfileActivity.this,
                                        getString(R.string.complete_field_citta));
                            }
                        }else{
                            Dialogs.showDialogError(ProfileActivity.this,
                                    getString(R.string.complete_field_region));
                        }
                    }else{
                        // Shown when no birth date has been picked or loaded, that is, when
                        // data_nascita_selected is 0.
                        Dialogs.showDialogError(ProfileActivity.this,
                                getString(R.string.insert_data_in_correctly_method));
                    }
                }else{
                    Dialogs.showDialogError(ProfileActivity.this,
                            getString(R.string.complete_field_sex));
                }
            }else{
                Dialogs.showDialogError(ProfileActivity.this,
                        getString(R.string.complete_field_surname));
            }
        }else{
            // Outermost check: an empty name fails before anything else is looked at.
            Dialogs.showDialogError(ProfileActivity.this,
                    getString(R.string.complete_field_name));
        }
    }


    /**
     * Opens the date picker on the stored birth date when there is one, otherwise on today; the
     * chosen date comes back through onDateSet.
     */
    public void showDialogDateBirthday() {
        Calendar now = Calendar.getInstance();
        if(data_nascita_selected > 0) {
            now.setTimeInMillis(data_nascita_selected);
        }
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                ProfileActivity.this,
                now.get(Calendar.YEAR), // Initial year selection
                now.get(Calendar.MONTH), // Initial month selection
                now.get(Calendar.DAY_OF_MONTH) // Initial day selection
        );
        // Uses the framework fragment manager, as the picker's show call takes.
        dpd.show(getFragmentManager(), "Datepickerdialog");
    }

    /**
     * Stores the pick as epoch milliseconds and shows it as dd/MM/yyyy. Calendar months start at
     * 0, so year 1990, monthOfYear 0 and dayOfMonth 5 give "05/01/1990".
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        // set() keeps the current time of day taken from getInstance, so the stored milliseconds
        // carry that time rather than midnight.
        cal.set(year,monthOfYear,dayOfMonth);

        Date d = cal.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

        data_nascita_selected = d.getTime();
        edit_eta.setText(formatter.format(d));
    }

    /**
     * Single-choice dialog over R.array.sesso with the current sesso preselected. Choosing item 0
     * or item 1 sets sesso to that index and puts the matching string into the field.
     */
    public void showDialogSesso() {
        new MaterialDialog.Builder(this)
                .title(R.string.info_dialog)
                .items(R.array.sesso)
                .itemsCallbackSingleChoice(
                        sesso, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // Any other index leaves sesso and the field unchanged.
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
                                // Returning true accepts the selection.
                                return true;
                            }
                        })
                .positiveText("OK")
                .show();
    }
}
