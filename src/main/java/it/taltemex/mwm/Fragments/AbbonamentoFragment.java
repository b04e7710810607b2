/*
 * Shows the user's two subscriptions, abb_pre_parto and abb_post_parto, and lets the user start or
 * cancel each through Google Play billing. The active flag and activation time of each are kept in
 * the Firebase node Users/<uid>/abbonamenti. onCreateView sets up the views and the
 * BillingProcessor, then calls updateData, which listens on that node, copies each change into
 * MyApplication.user, renders both rows and sets isPreActive and isPostActive. A click reads those
 * flags to choose between purchase and cancel, and every path that changes a subscription rewrites
 * the node and calls updateData again.
 */
package it.taltemex.mwm.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import it.taltemex.mwm.Interfaces.CallBackUser;
import it.taltemex.mwm.Model.Abbonamenti;
import it.taltemex.mwm.Model.User;
import it.taltemex.mwm.MyApplication;
import it.taltemex.mwm.R;
import it.taltemex.mwm.Utility.Dialogs;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts as its own refresh listener and as the click listener for both buttons; the click listeners
 * are attached only when updateData renders a result, so before the first Firebase snapshot the
 * buttons do nothing.
 */
public class AbbonamentoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Root of the inflated layout; initPullToRefresh and initUI look up their views in it, so it
     * must be set before either runs.
     */
    View parent_view;


    SwipeRefreshLayout mSwipeRefreshLayout;

    TextView txt_abb_pre_parto;
    TextView txt_abb_post_parto;
    TextView txt_stato_pre_parto;
    TextView txt_stato_post_parto;

    Button btn_sottoscrivi_pre_parto;
    Button btn_abbonati_post;

    /**
     * Created in initBilling and used by every purchase, cancel and activity-result path;
     * onDestroy releases it.
     */
    BillingProcessor bp;

    /**
     * Node and listener of the current Firebase registration, kept as a pair so updateData and
     * onDestroy can remove exactly the listener that was added.
     */
    DatabaseReference abbonamentiRef;
    ValueEventListener abbonamentiListener;

    /**
     * Mirror the last rendered state of each subscription and decide in onClick whether a button
     * subscribes or cancels; they stay false until updateData's callback sets them.
     */
    boolean isPreActive = false;
    boolean isPostActive = false;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent_view = inflater.inflate(R.layout.fragment_abbonamento, container, false);


        // Order matters: updateData turns on the refresh spinner and fills the status views, so
        // the refresh layout and views must be looked up first, and the billing processor must
        // exist before any click can reach it.
        initPullToRefresh();
        initUI();

        initBilling();


        updateData();


        return parent_view;
    }

    public void initBilling() {

        String licenseKey = getString(R.string.licenza_key);
        // A completed purchase is recorded only in this handler: each case writes the matching
        // active flag and the current time in milliseconds to Firebase, then re-renders.
        bp = new BillingProcessor(getActivity(), licenseKey, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
                // Product ids other than the two known subscriptions fall through the switch
                // without effect, and nothing happens when MyApplication.user is null.
                switch (productId) {
                    case "abb_pre_parto":
                        if (MyApplication.user != null) {
                            User userToModify = MyApplication.user;
                            // The cached user's existing Abbonamenti object is modified in place,
                            // so the other subscription's flag and date keep their values; only
                            // when there is none is a fresh object made, with only this
                            // subscription set.
                            Abbonamenti abbonamento = userToModify.getAbbonamenti();
                            if (abbonamento == null) {
                                abbonamento = new Abbonamenti();
                                abbonamento.setIsActivePre(true);
                                abbonamento.setData_attivazionePre(new Date().getTime());
                            } else {
                                abbonamento.setIsActivePre(true);
                                abbonamento.setData_attivazionePre(new Date().getTime());
                            }

                            // Requires a signed-in Firebase user; getCurrentUser() returns null
                            // otherwise and getUid() would throw.
                            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                            // setValue replaces the whole abbonamenti node with the object, so
                            // both subscriptions are written together.
                            DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
                            myRef.child("Users")
                                    .child(uid)
                                    .child("abbonamenti")
                                    .setValue(abbonamento);


                            // updateData re-registers the listener; the listener also reports the
                            // written value once Firebase applies it.
                            updateData();
                        }
                        break;
                    case "abb_post_parto":
                        if (MyApplication.user != null) {
                            User userToModify = MyApplication.user;
                            Abbonamenti abbonamento = userToModify.getAbbonamenti();
                            if (abbonamento == null) {
                                abbonamento = new Abbonamenti();
                                abbonamento.setIsActivePost(true);
                                abbonamento.setData_attivazionePost(new Date().getTime());
                            } else {
                                abbonamento.setIsActivePost(true);
                                abbonamento.setData_attivazionePost(new Date().getTime());
                            }

                            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                            DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
                            myRef.child("Users")
                                    .child(uid)
                                    .child("abbonamenti")
                                    .setValue(abbonamento);


                            updateData();
                        }
                        break;
                }
            }

            @Override
            public void onPurchaseHistoryRestored() {
                // Post is checked first: when both products report subscribed, the else-if means
                // only the post flag is written here, and its activation time is set to the moment
                // of the restore.
                if (bp.isSubscribed("abb_post_parto")) {
                    if (MyApplication.user != null) {
                        User userToModify = MyApplication.user;
                        Abbonamenti abbonamento = userToModify.getAbbonamenti();
                        if (abbonamento == null) {
                            abbonamento = new Abbonamenti();
                            abbonamento.setIsActivePost(true);
                            abbonamento.setData_attivazionePost(new Date().getTime());
                        } else {
                            abbonamento.setIsActivePost(true);
                            abbonamento.setData_attivazionePost(new Date().getTime());
                        }

                        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
                        myRef.child("Users")
                                .child(uid)
                                .child("abbonamenti")
                                .setValue(abbonamento);


                        updateData();
                    }
                } else if (bp.isSubscribed("abb_pre_parto")) {
                    if (MyApplication.user != null) {
                        User userToModify = MyApplication.user;
                        Abbonamenti abbonamento = userToModify.getAbbonamenti();
                        if (abbonamento == null) {
                            abbonamento = new Abbonamenti();
                            abbonamento.setIsActivePre(true);
                            abbonamento.setData_attivazionePre(new Date().getTime());
                        } else {
                            abbonamento.setIsActivePre(true);
                            abbonamento.setData_attivazionePre(new Date().getTime());
                        }

                        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
                        myRef.child("Users")
                                .child(uid)
                                .child("abbonamenti")
                                .setValue(abbonamento);


                        updateData();
                    }
                }
            }

            @Override
            public void onBillingError(int errorCode, @Nullable Throwable error) {
                Dialogs.showDialogError(getActivity(), getString(R.string.prob_pagamento));
            }

            @Override
            public void onBillingInitialized() {

            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns true when the result belongs to the billing flow started by
        // bp.purchase, which is how a purchase reaches onProductPurchased; only other results go
        // to the superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Looks up the title, status and button views for both subscriptions and applies the bold and
     * light typefaces held in MyApplication; click listeners are set later, in updateData.
     */
    public void initUI() {
        txt_abb_pre_parto = (TextView) parent_view.findViewById(R.id.txt_abb_pre_parto);
        txt_abb_pre_parto.setTypeface(MyApplication.oswald_bold);

        txt_stato_pre_parto = (TextView) parent_view.findViewById(R.id.txt_stato_pre_parto);
        txt_stato_pre_parto.setTypeface(MyApplication.oswald_light);

        btn_sottoscrivi_pre_parto = (Button) parent_view.findViewById(R.id.btn_sottoscrivi_pre_parto);
        btn_sottoscrivi_pre_parto.setTypeface(MyApplication.oswald_bold);

        txt_abb_post_parto = (TextView) parent_view.findViewById(R.id.txt_abb_post_parto);
        txt_abb_post_parto.setTypeface(MyApplication.oswald_bold);

        txt_stato_post_parto = (TextView) parent_view.findViewById(R.id.txt_stato_post_parto);
        txt_stato_post_parto.setTypeface(MyApplication.oswald_light);


        btn_abbonati_post = (Button) parent_view.findViewById(R.id.btn_abbonati_post);
        btn_abbonati_post.setTypeface(MyApplication.oswald_bold);

    }


    public void initPullToRefresh() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) parent_view.findViewById(R.id.swipeRefreshLayout);
        // The spinner cycles between the two theme colors, and a pull reaches onRefresh through
        // the listener set below.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimaryDark, R.color.colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(this);
    }


    @Override
    public void onDestroy() {
        // bp and the listener are null if no view was ever created; removing the listener stops
        // snapshots from arriving after the fragment is gone.
        if (bp != null)
            bp.release();
        if (abbonamentiListener != null)
            abbonamentiRef.removeEventListener(abbonamentiListener);

        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // A pull re-registers the Firebase listener, whose callback clears the spinner.
        updateData();
    }

    @Override
    public void onClick(View v) {
        // Each button toggles: it buys when its flag is false and cancels when true, so the flags
        // must match the rendered label for the button to do what it says.
        switch (v.getId()) {
            case R.id.btn_sottoscrivi_pre_parto:
                if (!isPreActive)
                    doAbbonamentoPre();
                else
                    doCancellaAbbPre();
                break;

            case R.id.btn_abbonati_post:
                if (!isPostActive)
                    doAbbonamentoPost();
                else
                    doCancellaAbbPost();
                break;
        }
    }

    /**
     * Runs only when the billing service is available and subscription updates are supported;
     * otherwise the click does nothing. The positive callback of the confirmation dialog does the
     * work, and the other callback just dismisses.
     */
    public void doCancellaAbbPost() {
        if (BillingProcessor.isIabServiceAvailable(getActivity())) {
            if (bp.isSubscriptionUpdateSupported()) {
                Dialogs.showDialogButtonSINO(getActivity(), getString(R.string.info), getString(R.string.vuoi_cancellare_abbonamento), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Proceeds only when the library holds purchase data for the post
                        // subscription; the same lookup is repeated for each null check and again
                        // for the assignment.
                        if (bp.getSubscriptionTransactionDetails("abb_post_parto") != null && bp.getSubscriptionTransactionDetails("abb_post_parto").purchaseInfo != null && bp.getSubscriptionTransactionDetails("abb_post_parto").purchaseInfo.purchaseData != null) {
                            // autoRenewing is cleared on the details object returned by the
                            // library, and the owned purchases are then reloaded from the store.
                            bp.getSubscriptionTransactionDetails("abb_post_parto").purchaseInfo.purchaseData.autoRenewing = false;

                            bp.loadOwnedPurchasesFromGoogle();

                            if (MyApplication.user != null) {
                                User userToModify = MyApplication.user;
                                Abbonamenti abbonamento = userToModify.getAbbonamenti();
                                // With no Abbonamenti object the value written below is null, and
                                // in Firebase setValue(null) deletes the node; otherwise the post
                                // flag is cleared and its date set to 0 while the pre fields are
                                // kept.
                                if (abbonamento != null) {
                                    abbonamento.setIsActivePost(false);
                                    abbonamento.setData_attivazionePost(0L);
                                }

                                String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                                DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
                                myRef.child("Users")
                                        .child(uid)
                                        .child("abbonamenti")
                                        .setValue(abbonamento);


                                updateData();
                            }

                        }
                    }
                }, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });

            }
        }
    }


    /**
     * Same flow as doCancellaAbbPost, for the pre subscription: confirm, clear autoRenewing,
     * reload purchases, then clear the pre flag and date and rewrite the node.
     */
    public void doCancellaAbbPre() {
        if (BillingProcessor.isIabServiceAvailable(getActivity())) {
            if (bp.isSubscriptionUpdateSupported()) {
                Dialogs.showDialogButtonSINO(getActivity(), getString(R.string.info), getString(R.string.vuoi_cancellare_abbonamento), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if(bp.getSubscriptionTransactionDetails("abb_pre_parto") != null && bp.getSubscriptionTransactionDetails("abb_pre_parto").purchaseInfo != null && bp.getSubscriptionTransactionDetails("abb_pre_parto").purchaseInfo.purchaseData != null) {
                            bp.getSubscriptionTransactionDetails("abb_pre_parto").purchaseInfo.purchaseData.autoRenewing = false;

                            bp.loadOwnedPurchasesFromGoogle();


                            if (MyApplication.user != null) {
                                User userToModify = MyApplication.user;
                                Abbonamenti abbonamento = userToModify.getAbbonamenti();
                                if (abbonamento != null) {
                                    abbonamento.setIsActivePre(false);
                                    abbonamento.setData_attivazionePre(0L);
                                }

                                String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                                DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
                                myRef.child("Users")
                                        .child(uid)
                                        .child("abbonamenti")
                                        .setValue(abbonamento);


                                updateData();
                            }
                        }
                    }
                }, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });
            }
        }
    }



    /**
     * When the library already reports abb_post_parto as purchased, the Firebase record is
     * reactivated directly with the current time; otherwise bp.purchase opens the store flow and
     * the result comes back through onActivityResult to onProductPurchased.
     */
    public void doAbbonamentoPost(){
        if (BillingProcessor.isIabServiceAvailable(getActivity())) {
            if (bp.isSubscriptionUpdateSupported()) {
                if(bp.isPurchased("abb_post_parto")){
                    if (MyApplication.user != null) {
                        User userToModify = MyApplication.user;
                        Abbonamenti abbonamento = userToModify.getAbbonamenti();
                        if (abbonamento == null) {
                            abbonamento = new Abbonamenti();
                            abbonamento.setIsActivePost(true);
                            abbonamento.setData_attivazionePost(new Date().getTime());
                        } else {
                            abbonamento.setIsActivePost(true);
                            abbonamento.setData_attivazionePost(new Date().getTime());
                        }

                        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
                        myRef.child("Users")
                                .child(uid)
                                .child("abbonamenti")
                                .setValue(abbonamento);


                        updateData();
                    }
                }
                else{
                    bp.purchase(getActivity(), "abb_post_parto");
                }
            }
        }
    }

    /**
     * Pre counterpart of doAbbonamentoPost, with the same availability checks and the same two
     * outcomes.
     */
    public void doAbbonamentoPre(){
        if (BillingProcessor.isIabServiceAvailable(getActivity())) {
            if (bp.isSubscriptionUpdateSupported()) {
                if(bp.isPurchased("abb_pre_parto")){
                    if (MyApplication.user != null) {
                        User userToModify = MyApplication.user;
                        Abbonamenti abbonamento = userToModify.getAbbonamenti();
                        if (abbonamento == null) {
                            abbonamento = new Abbonamenti();
                            abbonamento.setIsActivePre(true);
                            abbonamento.setData_attivazionePre(new Date().getTime());
                        } else {
                            abbonamento.setIsActivePre(true);
                            abbonamento.setData_attivazionePre(new Date().getTime());
                        }

                        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
                        myRef.child("Users")
                                .child(uid)
                                .child("abbonamenti")
                                .setValue(abbonamento);


                        updateData();
                    }
                }
                else{
                    bp.purchase(getActivity(), "abb_pre_parto");
                }
            }
        }
    }

    /**
     * Shows the spinner, then registers a persistent value listener on Users/<uid>/abbonamenti;
     * each snapshot updates the cached user and redraws both rows, and the spinner is cleared only
     * inside the MyApplication.getUser callback.
     */
    public void updateData() {
        mSwipeRefreshLayout.setRefreshing(true);

        // As in the write paths, a signed-in Firebase user is required.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        DatabaseReference abbonamenti = mDatabase.child("Users").child(uid).child("abbonamenti");

        // A refresh replaces the listener of the previous one instead of adding another.
        if (abbonamentiListener != null)
            abbonamentiRef.removeEventListener(abbonamentiListener);
        abbonamentiRef = abbonamenti;
        abbonamentiListener = abbonamenti.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue yields null when the node is absent, and that null is stored on the
                // cached user as well.
                Abbonamenti abb = dataSnapshot.getValue(Abbonamenti.class);

                if (MyApplication.user != null) {
                    MyApplication.user.setAbbonamenti(abb);
                }

                // Rendering uses the user handed to this callback, not the snapshot directly.
                MyApplication.getUser(getActivity(), new CallBackUser() {
                    @Override
                    public void getUserObject(User istanceOfUser) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        if (istanceOfUser != null && istanceOfUser.getAbbonamenti() != null) {
                            // The pattern gives day/month/four-digit year and 24-hour hour:minute
                            // in the device's default locale and time zone, applied to the stored
                            // millisecond timestamps.
                            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                            if (istanceOfUser.getAbbonamenti().getIsActivePost()) {
                                // isAdded guards the getString calls and view updates, because the
                                // listener stays registered until onDestroy and can fire while the
                                // fragment is detached.
                                if(isAdded()) {
                                    isPostActive = true;
                                    txt_stato_post_parto.setText(getString(R.string.attivo_dal) + " " + format.format(istanceOfUser.getAbbonamenti().getData_attivazionePost()));
                                    btn_abbonati_post.setText(R.string.cancella_iscriz);

                                    btn_abbonati_post.setOnClickListener(AbbonamentoFragment.this);
                                }
                            } else {
                                if(isAdded()) {
                                    isPostActive = false;
                                    txt_stato_post_parto.setText(getString(R.string.stato_non_abbonato));
                                    btn_abbonati_post.setText(R.string.sottoscrivi_abbonamento);
                                    btn_abbonati_post.setOnClickListener(AbbonamentoFragment.this);
                                }
                            }

                            if (istanceOfUser.getAbbonamenti().getIsActivePre()) {
                                if(isAdded()) {
                                    isPreActive = true;
                                    txt_stato_pre_parto.setText(getString(R.string.attivo_dal) + " " + format.format(istanceOfUser.getAbbonamenti().getData_attivazionePre()));
                                    btn_sottoscrivi_pre_parto.setText(R.string.cancella_iscriz);

                                    btn_sottoscrivi_pre_parto.setOnClickListener(AbbonamentoFragment.this);
                                }
                            } else {
                                if(isAdded()) {
                                    isPreActive = false;
                                    txt_stato_pre_parto.setText(getString(R.string.stato_non_abbonato));
                                    btn_sottoscrivi_pre_parto.setText(R.string.sottoscrivi_abbonamento);
                                    btn_sottoscrivi_pre_parto.setOnClickListener(AbbonamentoFragment.this);
                                }
                            }

                        } else {
                            // With no user or no Abbonamenti, both rows show not-subscribed and
                            // both buttons subscribe on click.
                            isPreActive = false;
                            isPostActive = false;

                            txt_stato_pre_parto.setText(getString(R.string.stato_non_abbonato));
                            btn_sottoscrivi_pre_parto.setText(R.string.sottoscrivi_abbonamento);
                            btn_sottoscrivi_pre_parto.setOnClickListener(AbbonamentoFragment.this);

                            txt_stato_post_parto.setText(getString(R.string.stato_non_abbonato));
                            btn_abbonati_post.setText(R.string.sottoscrivi_abbonamento);

                            btn_abbonati_post.setOnClickListener(AbbonamentoFragment.this);

                        }

                    }
                });


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

}
