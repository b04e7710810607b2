/*
 * Lets the signed-in user edit a profile of name, sex, birth date, region, city and photo, and
 * saves it to the Firebase Realtime Database under Users/<uid>. onCreateView builds a blocking
 * progress dialog, binds the fields and fills them from the cached MyApplication.user, or, when
 * that is null, from an asynchronous MyApplication.getUser call. Sex and birth date are picked in
 * dialogs that write the shared fields sesso and data_nascita_selected. The photo is picked after
 * a runtime permission round trip that ends in onResume, and is only previewed locally. Tapping
 * save validates the fields, then either uploads the photo to Firebase Storage and stores its
 * download URL with the other fields, or stores the fields alone.
 */
package it.taltemex.mwm.Fragments;

import android.Manifest;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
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

import it.taltemex.mwm.Activities.NavActivity;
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
 * The fragment is its own click listener for save and the photo badge, the date picker's listener,
 * and the EasyPermissions callback target that onRequestPermissionsResult forwards to.
 */
public class ProfiloFragment extends Fragment implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, EasyPermissions.PermissionCallbacks{

    /**
     * Root view inflated in onCreateView; initUI looks up every widget through it, so it must be
     * set before initUI runs.
     */
    View parent_view;

    EditText edit_nome, edit_sesso, edit_eta, edit_regione, edit_citta;

    ImageView setting_up_img_profilo, img_setting_up_img_plus;

    Button btn_salva_modifiche_profilo;

    TextView txt_registrazione;

    /**
     * Indeterminate, non-cancelable progress dialog built once in initDialog; doUpdateDati shows
     * it before any network work, and the save paths dismiss it.
     */
    MaterialDialog dialog;
    MaterialDialog.Builder dialogBuilder;

    FirebaseAuth auth;

    /**
     * Birth date as epoch milliseconds, where 0 means not chosen; doUpdateDati refuses to save
     * until it is above zero. It is set from the stored user in loadData or from onDateSet.
     */
    long data_nascita_selected = 0;
    /**
     * Selected index in R.array.sesso: -1 means none, and showDialogSesso sets 0 or 1. It also
     * preselects that dialog's item and is written to the user on save.
     */
    int sesso = -1;

    /**
     * Photo chosen in the picker; it stays null until a pick succeeds, and while it is non-null
     * every save goes through the Storage upload branch.
     */
    File profile_image_file;

    /**
     * Request code passed to EasyPermissions; the granted and denied callbacks act only when this
     * code comes back.
     */
    public static final int PERMISSIONS_REQUEST = 24;
    /**
     * Set in onPermissionsGranted and consumed in onResume, so the picker opens after the system
     * permission dialog has closed and the fragment is resumed, once per grant.
     */
    private boolean photo_permission = false;

    /**
     * Builds the view: inflate, get the FirebaseAuth instance used at save time, build the
     * progress dialog, then bind and fill the widgets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        parent_view = inflater.inflate(R.layout.fragment_profilo, container, false);

        auth = FirebaseAuth.getInstance();

        // Both calls use getActivity(), which is available here; initUI ends with loadData, so the
        // fields are filled as soon as the view is built.
        initDialog();
        initUI();

        return parent_view;
    }

    public void initUI()
    {
        edit_nome   = (EditText) parent_view.findViewById(R.id.edit_nome);
        edit_nome.setTypeface(MyApplication.oswald_light   );

        edit_sesso = (EditText) parent_view.findViewById(R.id.edit_sesso);
        edit_sesso.setTypeface(MyApplication.oswald_light );
        edit_sesso.setFocusable(false);

        edit_eta = (EditText) parent_view.findViewById(R.id.edit_eta);
        edit_eta.setTypeface(MyApplication.oswald_light     );
        edit_eta.setFocusable(false);

        edit_regione = (EditText) parent_view.findViewById(R.id.edit_regione);
        edit_regione.setTypeface(MyApplication.oswald_light  );

        edit_citta = (EditText) parent_view.findViewById(R.id.edit_citta);
        edit_citta.setTypeface(MyApplication.oswald_light     );

        btn_salva_modifiche_profilo = (Button) parent_view.findViewById(R.id.btn_salva_modifiche_profilo);
        btn_salva_modifiche_profilo.setOnClickListener(this);
        btn_salva_modifiche_profilo.setTypeface(MyApplication.oswald_bold           );

        txt_registrazione = (TextView) parent_view.findViewById(R.id.txt_registrazione);
        txt_registrazione.setTypeface(MyApplication.oswald_bold           );

        // Birth date is never typed: a click hides the soft keyboard and opens the date picker,
        // and onDateSet writes the chosen date back into this field.
        edit_eta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GenericUtility.hideKeyboard(getActivity(), edit_eta);
                showDialogDateBirthday();
            }
        });
        edit_eta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Only gaining focus (b true) opens the picker; losing focus must not reopen it.
                if(b) {
                    GenericUtility.hideKeyboard(getActivity(), edit_eta);
                    showDialogDateBirthday();
                }
            }
        });
        // The sex field follows the same pattern as the birth date, opening the single-choice
        // dialog that writes sesso and the field text.
        edit_sesso.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    GenericUtility.hideKeyboard(getActivity(), edit_eta);
                    showDialogSesso();
                }
            }
        });
        edit_sesso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GenericUtility.hideKeyboard(getActivity(), edit_eta);
                showDialogSesso();
            }
        });

        // Both fields were made non-focusable at lookup; focusability comes back only after each
        // has its click and focus listeners.
        edit_sesso.setFocusable(true);
        edit_eta.setFocusable(true);


        setting_up_img_profilo = (ImageView) parent_view.findViewById(R.id.setting_up_img_profilo);
        img_setting_up_img_plus = (ImageView) parent_view.findViewById(R.id.setting_up_img_plus);
        // Only the plus badge starts the photo flow; the profile image view itself just shows the
        // current or picked photo.
        img_setting_up_img_plus.setOnClickListener(this);

        // loadData writes into the widgets looked up above, so it must stay after them.
        loadData();

    }

    /**
     * Fills the form and the shared fields sesso and data_nascita_selected from the user. With a
     * cached MyApplication.user this runs synchronously; otherwise it asks MyApplication.getUser
     * and fills the form in the callback.
     */
    public void loadData()
    {
        User userObject = MyApplication.user;
        if(userObject != null)
        {

            // Seeding sesso and data_nascita_selected lets the user save without reopening either
            // dialog, and makes the sex dialog preselect the stored choice.
            sesso = userObject.getSesso();

            data_nascita_selected = userObject.getEta();

            edit_nome.setText(userObject.getNome());
            edit_sesso.setText(userObject.getSesso_text());
            edit_eta.setText(userObject.getEta_text());
            edit_regione.setText(userObject.getRegione());
            edit_citta.setText(userObject.getCitta());

            // A path that is non-empty after trimming is loaded as a URL, while a null or blank
            // path shows the bundled placeholder. In every case the image is cropped to a circle.
            if(userObject.getPath_url() != null)
            {
                if(!userObject.getPath_url().trim().isEmpty())
                    Glide.with(getActivity())
                            .load(userObject.getPath_url())
                            .bitmapTransform(new CropCircleTransformation(getActivity()))
                            .into(setting_up_img_profilo);
                else
                    Glide.with(getActivity())
                            .load(R.drawable.placeholder_profile)
                            .bitmapTransform(new CropCircleTransformation(getActivity()))
                            .into(setting_up_img_profilo);

            }
            else
                Glide.with(getActivity())
                        .load(R.drawable.placeholder_profile)
                        .bitmapTransform(new CropCircleTransformation(getActivity()))
                        .into(setting_up_img_profilo);
        }
        else
        {
            // Fallback when no user is cached; the callback repeats the synchronous branch above,
            // field for field.
            MyApplication.getUser(getActivity(), new CallBackUser() {
                @Override
                public void getUserObject(User userObject) {
                    // Nothing is shown once the fragment has left its activity.
                    if(userObject != null && getActivity() != null)
                    {

                        sesso = userObject.getSesso();

                        data_nascita_selected = userObject.getEta();

                        edit_nome.setText(userObject.getNome());
                        edit_sesso.setText(userObject.getSesso_text());
                        edit_eta.setText(userObject.getEta_text());
                        edit_regione.setText(userObject.getRegione());
                        edit_citta.setText(userObject.getCitta());

                        if(userObject.getPath_url() != null)
                        {
                            if(!userObject.getPath_url().trim().isEmpty())
                                Glide.with(getActivity())
                                        .load(userObject.getPath_url())
                                        .bitmapTransform(new CropCircleTransformation(getActivity()))
                                        .into(setting_up_img_profilo);
                                else
                            Glide.with(getActivity())
                                    .load(R.drawable.placeholder_profile)
                                    .bitmapTransform(new CropCircleTransformation(getActivity()))
                                    .into(setting_up_img_profilo);

                        }
                        else
                            Glide.with(getActivity())
                                    .load(R.drawable.placeholder_profile)
                                    .bitmapTransform(new CropCircleTransformation(getActivity()))
                                    .into(setting_up_img_profilo);
                    }
                }
            });
        }

    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id to the two views registered with this listener in initUI: the save
        // button and the photo plus badge.
        switch (view.getId())
        {
            case R.id.btn_salva_modifiche_profilo:
                doUpdateDati();
                break;
            case R.id.setting_up_img_plus:
                selectImage();
                break;
        }
    }

    /**
     * Built from getActivity(), so it must run while the fragment is attached, as it does from
     * onCreateView.
     */
    public void initDialog()
    {
        dialogBuilder = new MaterialDialog.Builder(getActivity())
                .title(R.string.attenzione)
                .content(R.string.elaborazione_in_corso)
                .widgetColorRes(R.color.colorPrimary)
                .cancelable(false)
                .progress(true, 0);
        dialog = dialogBuilder.build();
    }

    /**
     * Second half of the permission flow: after a grant, the picker opens here once the fragment
     * is back in front.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Reset before opening, so a later resume, for example on return from the picker, does not
        // open it again.
        if(photo_permission) {
            photo_permission = false;
            letsgoToSelectImage();
        }
    }

    /**
     * Asks only for what is missing among storage write and camera. With storage granted and
     * camera not, the request carries only CAMERA; with both granted the array is empty and the
     * picker opens at once. A grant arrives through onRequestPermissionsResult, and the picker
     * then opens in onResume.
     */
    public void selectImage()
    {
        boolean to_ask    = false;

        List<String> permissionsNeeded = new ArrayList<>();

        if(!EasyPermissions.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            to_ask      = true;
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if(!EasyPermissions.hasPermissions(getActivity(), Manifest.permission.CAMERA)) {
            to_ask      = true;
            permissionsNeeded.add(Manifest.permission.CAMERA);
        }

        // Sized to the missing permissions; to_ask is true exactly when this array is non-empty.
        String permissions[] = new String[permissionsNeeded.size()];
        permissionsNeeded.toArray(permissions);

        if(to_ask)
            EasyPermissions.requestPermissions(getActivity(),
                    getString(R.string.per_poter_aggiungere_foto_request_permission),
                    PERMISSIONS_REQUEST,
                    permissions);
        else
            letsgoToSelectImage();
    }

    /**
     * Opens the gallery or camera picker with the given width, height and button texts. A
     * successful pick only stores the file and previews it, and the upload waits for doUpdateDati.
     * On error, the library's message is shown as a long toast.
     */
    public void letsgoToSelectImage()
    {
        PickImageDialog.build(new PickSetup().setWidth(600)
                .setHeight(400)
                .setGalleryButtonText(getString(R.string.galleria))
                .setTitle(getString(R.string.choose))
                .setCancelText(getString(R.string.annulla)))
                .show(getActivity()).setOnPickResult(new IPickResult() {
            @Override
            public void onPickResult(PickResult r) {
                if (r.getError() == null) {

                    Log.e("PATH", r.getPath());
                    // Kept for the next save; picking again replaces the file.
                    profile_image_file = new File(r.getPath());
                    updateProfile();

                } else {
                    Toast.makeText(getActivity(), r.getError().getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Local preview only: loads the picked file into the round profile image, with the placeholder
     * shown while it decodes. Nothing is uploaded here.
     */
    public void updateProfile()
    {
        if(setting_up_img_profilo!=null)
            Glide.with(getActivity())
                    .load(profile_image_file)
                    .placeholder(R.drawable.placeholder_profile)
                    .bitmapTransform(new CropCircleTransformation(getActivity()))
                    .into(setting_up_img_profilo);
    }


    /**
     * Hands the system result to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied on this fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Acts only on PERMISSIONS_REQUEST; the picker is not opened here but from onResume, through
     * photo_permission.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if(requestCode == PERMISSIONS_REQUEST)
        {
            for(String permission: perms)
            {
                // A grant arms the picker once write-storage is held, also when it was held
                // before and only the camera permission was asked for.
                if(EasyPermissions.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    photo_permission = true;
            }
        }
    }

    /**
     * Shows the explanatory message once for each denied storage or camera permission and once
     * more after the loop, so both denied gives three long toasts. photo_permission stays false,
     * so the picker does not open.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        if(requestCode == PERMISSIONS_REQUEST)
        {
            for(String permission: perms)
            {
                if(permission.contains("WRITE_EXTERNAL_STORAGE"))
                    GenericUtility.goToastLong(getActivity(), getString(R.string.per_poter_aggiungere_foto_request_permission));
                else
                if(permission.contains("CAMERA"))
                    GenericUtility.goToastLong(getActivity(), getString(R.string.per_poter_aggiungere_foto_request_permission));
            }

            GenericUtility.goToastLong(getActivity(), getString(R.string.per_poter_aggiungere_foto_request_permission));
        }
    }

    /**
     * Saves the form. Text values are captured as finals when the button is tapped, while sesso
     * and data_nascita_selected are read later inside the callbacks. Every path that saves writes
     * the user map with updateChildren under Users/<uid>, shows a result dialog, and asks
     * NavActivity, when it hosts the fragment, to reload the username.
     */
    public void doUpdateDati()
    {
        // GET DATI
        final String nome       = edit_nome.getText().toString();
        final String sesso_txt  = edit_sesso.getText().toString();
        final String eta        = edit_eta.getText().toString();
        final String regione    = edit_regione.getText().toString();
        final String citta      = edit_citta.getText().toString();

        // VALIDATION DATI

        if(nome.trim().isEmpty())
        {
            Dialogs.showDialogError(getActivity(), getString(R.string.complete_field_name));
            return;
        }
        if(" weweew".trim().isEmpty())
        {
            Dialogs.showDialogError(getActivity(), getString(R.string.complete_field_surname));
            return;
        }
        // Like the name check, each check stops at the first failure with an error dialog, before
        // the progress dialog is shown; a value of only spaces counts as empty.
        if(sesso_txt.trim().isEmpty())
        {
            Dialogs.showDialogError(getActivity(), getString(R.string.complete_field_sex));
            return;
        }
        // The date is checked through data_nascita_selected, not the field text, since the text
        // only displays the chosen date.
        if(data_nascita_selected <= 0)
        {
            Dialogs.showDialogError(getActivity(), getString(R.string.insert_data_in_correctly_method));
            return;
        }
        if(regione.trim().isEmpty())
        {
            Dialogs.showDialogError(getActivity(), getString(R.string.complete_field_region));
            return;
        }
        if(citta.trim().isEmpty())
        {
            Dialogs.showDialogError(getActivity(), getString(R.string.complete_field_citta));
            return;
        }

        // TUTTO OK

        dialog.show();

        // UPDATE FIREBASE DATI USER
        final FirebaseUser user = auth.getCurrentUser();
        // Without a signed-in Firebase user there is no uid to write under, so the dialog is
        // dismissed and nothing is saved.
        if(user != null)
        {
            // Both branches fetch the user through MyApplication.getUser and then apply the same
            // steps.
            if(MyApplication.user != null)
            {
                MyApplication.getUser(getActivity(), new CallBackUser() {
                    @Override
                    public void getUserObject(final User userObject) {
                        // A null user ends the save without a message, apart from closing the
                        // dialog.
                        if(userObject == null)
                            dialog.dismiss();
                        else
                        {
                            // The birth date is set on the user before the photo branch, so every
                            // save path stores it.
                            userObject.setEta(data_nascita_selected);
                            userObject.setEta_text(eta);

                            // profile_image_file stays set after a save, so later saves also take
                            // this upload branch.
                            if(profile_image_file != null)
                            {
                                StorageReference storageRef = FirebaseStorage.getInstance().getReference();
                                Uri file = Uri.fromFile(profile_image_file);
                                // The object name starts with the user's uid, so two users'
                                // uploads with the same file name write to different objects.
                                final StorageReference riversRef = storageRef.child("images_users_profile/"+user.getUid()+"_"+file.getLastPathSegment());
                                // putFile uploads the local file asynchronously; the continuation
                                // below runs when the upload ends.
                                UploadTask uploadTask = riversRef.putFile(file);

                                // Chains the download URL lookup onto the upload. Rethrowing the
                                // upload error makes the chained task fail, so the listener's
                                // failure branch handles upload and URL errors alike.
                                Task<Uri> urlTask = uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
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
                                        // On success, the form fields plus the new download URL
                                        // are saved. On failure, the same fields are saved with
                                        // path_url left as it was, and the message says the photo
                                        // was not stored.
                                        if (task.isSuccessful()) {
                                            Uri downloadUri = task.getResult();
                                            System.out.println("Upload "+downloadUri);
                                            if(downloadUri != null)
                                            {
                                                String photoStringLink = downloadUri.toString();
                                                System.out.println("Upload "+photoStringLink);

                                                dialog.dismiss();

                                                userObject.setNome(nome);
                                                userObject.setSesso_text(sesso_txt);
                                                userObject.setSesso(sesso);
                                                userObject.setRegione(regione);
                                                userObject.setCitta(citta);
                                                // path_url now holds the Storage download URL, which
                                                // loadData later hands to Glide.
                                                userObject.setPath_url(downloadUri.toString());

                                                FirebaseDatabase database = FirebaseDatabase.getInstance();
                                                String userId = user.getUid();
                                                // updateChildren writes only the keys in toMap(),
                                                // leaving other children of the user node in place.
                                                database.getReference().child("Users").child(userId).updateChildren(userObject.toMap());

                                                // Upload callbacks can arrive after the fragment is
                                                // detached, so the activity is checked before
                                                // showing dialogs.
                                                if (getActivity()!=null)
                                                    Dialogs.showDialogOK(getActivity(), getString(R.string.profilo_immagine_ok));

                                                // Refreshes the name shown by the hosting
                                                // NavActivity, since the name may have changed.
                                                if (getActivity()!=null && getActivity() instanceof NavActivity)
                                                    ((NavActivity)getActivity()).loadUsername();
                                            }
                                        } else {
                                            // Handle failures

                                            dialog.dismiss();

                                            // The photo step failed, but the text fields are still
                                            // saved.
                                            userObject.setNome(nome);
                                            userObject.setSesso_text(sesso_txt);
                                            userObject.setSesso(sesso);
                                            userObject.setRegione(regione);
                                            userObject.setCitta(citta);

                                            FirebaseDatabase database = FirebaseDatabase.getInstance();
                                            String userId = user.getUid();
                                            database.getReference().child("Users").child(userId).updateChildren(userObject.toMap());

                                            if (getActivity()!=null)
                                                Dialogs.showDialogOK(getActivity(), getString(R.string.profilo_ok_foto_no));

                                            if (getActivity()!=null && getActivity() instanceof NavActivity)
                                                ((NavActivity)getActivity()).loadUsername();

                                        }
                                    }
                                });

                            }
                            else
                            {

                                // No photo was picked, so the dialog closes and the fields are
                                // written at once.
                                dialog.dismiss();

                                userObject.setNome(nome);
                                userObject.setSesso_text(sesso_txt);
                                userObject.setSesso(sesso);
                                userObject.setRegione(regione);
                                userObject.setCitta(citta);

                                FirebaseDatabase database = FirebaseDatabase.getInstance();
                                String userId = user.getUid();
                                database.getReference().child("Users").child(userId).updateChildren(userObject.toMap());

                                Dialogs.showDialogOK(getActivity(), getString(R.string.only_profilo_ok));

                                if (getActivity()!=null && getActivity() instanceof NavActivity)
                                    ((NavActivity)getActivity()).loadUsername();
                            }
                        }
                    }
                });
            }
            else
            {
                // Same steps as the branch above: fetch the user, set the birth date, then either
                // upload and save or save directly.
                MyApplication.getUser(getActivity(), new CallBackUser() {
                    @Override
                    public void getUserObject(final User userObject) {

                        if(userObject == null)
                            dialog.dismiss();
                        else
                        {
                            userObject.setEta(data_nascita_selected);
                            userObject.setEta_text(eta);
                            if(profile_image_file != null)
                            {
                                StorageReference storageRef = FirebaseStorage.getInstance().getReference();
                                Uri file = Uri.fromFile(profile_image_file);
                                final StorageReference riversRef = storageRef.child("images_users_profile/"+user.getUid()+"_"+file.getLastPathSegment());
                                UploadTask uploadTask = riversRef.putFile(file);

                                Task<Uri> urlTask = uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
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
                                            Uri downloadUri = task.getResult();
                                            System.out.println("Upload "+downloadUri);
                                            if(downloadUri != null)
                                            {
                                                String photoStringLink = downloadUri.toString();
                                                System.out.println("Upload "+photoStringLink);

                                                dialog.dismiss();

                                                userObject.setNome(nome);
                                                userObject.setSesso_text(sesso_txt);
                                                userObject.setSesso(sesso);
                                                userObject.setRegione(regione);
                                                userObject.setCitta(citta);
                                                userObject.setPath_url(downloadUri.toString());

                                                FirebaseDatabase database = FirebaseDatabase.getInstance();
                                                String userId = user.getUid();
                                                database.getReference().child("Users").child(userId).updateChildren(userObject.toMap());

                                                if (getActivity()!=null)
                                                    Dialogs.showDialogOK(getActivity(), getString(R.string.profilo_immagine_ok));

                                                if (getActivity()!=null && getActivity() instanceof NavActivity)
                                                    ((NavActivity)getActivity()).loadUsername();
                                            }
                                        } else {
                                            // Handle failures

                                            dialog.dismiss();

                                            userObject.setNome(nome);
                                            userObject.setSesso_text(sesso_txt);
                                            userObject.setSesso(sesso);
                                            userObject.setRegione(regione);
                                            userObject.setCitta(citta);

                                            FirebaseDatabase database = FirebaseDatabase.getInstance();
                                            String userId = user.getUid();
                                            database.getReference().child("Users").child(userId).updateChildren(userObject.toMap());

                                            if (getActivity()!=null)
                                                Dialogs.showDialogOK(getActivity(), getString(R.string.profilo_ok_foto_no));

                                            if (getActivity()!=null && getActivity() instanceof NavActivity)
                                                ((NavActivity)getActivity()).loadUsername();
                                        }
                                    }
                                });

                            }
                            else
                            {
                                // Without a picked photo, only the fields are saved.
                                dialog.dismiss();

                                userObject.setNome(nome);
                                userObject.setSesso_text(sesso_txt);
                                userObject.setSesso(sesso);
                                userObject.setRegione(regione);
                                userObject.setCitta(citta);

                                FirebaseDatabase database = FirebaseDatabase.getInstance();
                                String userId = user.getUid();
                                database.getReference().child("Users").child(userId).updateChildren(userObject.toMap());

                                if (getActivity()!=null)
                                    Dialogs.showDialogOK(getActivity(), getString(R.string.only_profilo_ok));

                                if (getActivity()!=null && getActivity() instanceof NavActivity)
                                    ((NavActivity)getActivity()).loadUsername();
                            }
                        }
                    }
                });
            }

        }
        else
            dialog.dismiss();
    }

    /**
     * Opens the date picker at the chosen birth date, or at today when none is set
     * (data_nascita_selected is 0).
     */
    public void showDialogDateBirthday()
    {
        Calendar calendar = Calendar.getInstance();
        if(data_nascita_selected > 0)
            calendar.setTimeInMillis(data_nascita_selected);

        com.wdullaer.materialdatetimepicker.date.DatePickerDialog dpd =
                com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(
                        ProfiloFragment.this,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );

        // Shown through the activity's fragment manager with the tag "Datepickerdialog".
        dpd.show(getActivity().getFragmentManager(), "Datepickerdialog");
    }

    /**
     * Stores the picked date as epoch millis and shows it as dd/MM/yyyy. monthOfYear is zero-based
     * like Calendar, so 5 March 1990 arrives as (1990, 2, 5) and displays as "05/03/1990". dateCal
     * keeps the current hour, minute and second, so the stored millis include today's time of day.
     */
    @Override
    public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Calendar dateCal = Calendar.getInstance();
        dateCal.set(year, monthOfYear, dayOfMonth);
        Date date = dateCal.getTime();

        SimpleDateFormat dateFormat =
                new SimpleDateFormat("dd/MM/yyyy");
        data_nascita_selected = date.getTime();
        edit_eta.setText(dateFormat.format(date));
    }

    /**
     * Single-choice dialog over R.array.sesso with sesso preselected, where -1 selects nothing.
     * Index 0 sets sesso to 0 with the sesso_donna text, and index 1 sets 1 with sesso_uomo; any
     * other index changes nothing. Returning true accepts the choice.
     */
    public void showDialogSesso()
    {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.info_dialog)
                .items(R.array.sesso)
                .itemsCallbackSingleChoice(
                        sesso,
                        new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                switch (which)
                                {
                                    case 0:
                                        sesso =0;
                                        edit_sesso.setText(R.string.sesso_donna);
                                        break;
                                    case 1:
                                        sesso =1;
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
