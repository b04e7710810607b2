/*
 * Shows the logged-in user's history, read from the Users/<uid>/Cronologia node of Firebase
 * Realtime Database, in a RecyclerView with pull-to-refresh. loadData attaches a live value
 * listener that rebuilds the list on every change. Without a cached user, it first fetches one
 * through MyApplication.getUser and then retries. The listener, the delete button and onDestroy
 * share array_video, mRef and postListener, and onDestroy detaches the listener. Deleting asks for
 * confirmation and clears the whole node; the empty delivery that follows shows the no-history
 * message.
 */
package it.taltemex.mwm.Fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import it.taltemex.mwm.Adapters.CronologiaVideoList;
import it.taltemex.mwm.Interfaces.CallBackUser;
import it.taltemex.mwm.Model.Cronologia;
import it.taltemex.mwm.Model.User;
import it.taltemex.mwm.MyApplication;
import it.taltemex.mwm.R;
import it.taltemex.mwm.Utility.Dialogs;

import java.util.ArrayList;
import java.util.Collections;

public class CronologiaFragment extends Fragment implements  SwipeRefreshLayout.OnRefreshListener,View.OnClickListener {


    View parent_view;
    RecyclerView list_cronologia;
    TextView txt_nocron;
    /**
     * Holds the latest list from the listener. onClick reads its size to decide whether there is
     * anything to delete.
     */
    ArrayList<Cronologia> array_video;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * mRef and postListener are assigned together in loadData, so whenever postListener is
     * non-null, mRef is the node it was added to.
     */
    DatabaseReference mRef;
    ValueEventListener postListener;
    ImageView txt_cancella_cronologia;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent_view = inflater.inflate(R.layout.fragment_cronologia, container, false);

        list_cronologia=(RecyclerView)parent_view.findViewById(R.id.list_cronologia);
        txt_nocron=(TextView)parent_view.findViewById(R.id.txt_nocron);
        txt_nocron.setTypeface(MyApplication.oswald_light);

        txt_cancella_cronologia=(ImageView)parent_view.findViewById(R.id.txt_cancella_cronologia);
        txt_cancella_cronologia.setOnClickListener(this);
        //init manage ui
        initPullToRefresh();
        //load video list
        loadData();

        return parent_view;
    }


    public void initPullToRefresh(){
        mSwipeRefreshLayout = (SwipeRefreshLayout) parent_view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimaryDark,R.color.colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(this);
    }

    public void loadData(){
        //create arraylist
        array_video=new ArrayList<Cronologia>();

        // array_video was just reset, so until the first delivery arrives a tap on delete gets the
        // cronologia_vuota dialog.
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        if (MyApplication.user != null) {
            // Refreshing starts only when a user is known. In the other branch nothing turns the
            // spinner on.
            // A refresh replaces the listener of the previous load instead of adding another.
            if (postListener != null)
                mRef.removeEventListener(postListener);
            // Each child of this node is read as one Cronologia entry.
            mRef = database.getReference().child("Users").child(MyApplication.user.getUid()).child("Cronologia");
            mSwipeRefreshLayout.setRefreshing(true);

            postListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The callback can fire after the fragment is detached. getActivity() is then
                    // null and the views, getString and dialogs can no longer be used, so the
                    // delivery is dropped.
                    if (getActivity()!=null){

                        mSwipeRefreshLayout.setRefreshing(false);
                        // Each delivery builds a fresh list from the whole snapshot instead of
                        // appending, so entries removed from the node also disappear here.
                        array_video=new ArrayList<Cronologia>();
                        for (DataSnapshot videoSnapshot : dataSnapshot.getChildren()) {
                            Cronologia video = videoSnapshot.getValue(Cronologia.class);
                            array_video.add(video);
                        }

                        if (array_video.size()>0){
                            list_cronologia.setVisibility(View.VISIBLE);
                            txt_nocron.setVisibility(View.GONE);

                            // Reversed so the list shows entries in the opposite of the order
                            // getChildren returned them.
                            Collections.reverse(array_video);
                            mSwipeRefreshLayout.setRefreshing(false);
                            // A new layout manager and adapter are set on every delivery, so the
                            // whole list is rebuilt each time.
                            LinearLayoutManager layout=new LinearLayoutManager(getActivity());
                            list_cronologia.setLayoutManager(layout);

                            CronologiaVideoList adapter=new CronologiaVideoList();
                            list_cronologia.setAdapter(adapter);
                            adapter.load(array_video);
                        }
                        else{
                            // An empty snapshot, including the one that follows a delete, hides
                            // the list and shows txt_nocron.
                            list_cronologia.setVisibility(View.GONE);
                            txt_nocron.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (getActivity()!=null){
                        // On cancellation the spinner stops and a dialog with
                        // problemi_caricamento_dei_video is shown; the list keeps whatever it
                        // showed before.
                        mSwipeRefreshLayout.setRefreshing(false);
                        Dialogs.showDialogButtonOK(getActivity(),getString(R.string.info),getString(R.string.problemi_caricamento_dei_video),
                                new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                }
            };

            // addValueEventListener keeps delivering on every change of this node, not only once,
            // until the next refresh or onDestroy removes it. The delete below also comes back
            // through this listener.
            mRef.addValueEventListener(postListener);
        }
        else{
            MyApplication.getUser(getActivity(), new CallBackUser() {
                @Override
                public void getUserObject(User user) {
                    if (user!=null){
                        // Reruns loadData, which takes the first branch only if MyApplication.user
                        // is set by then. Otherwise it calls getUser again.
                        loadData();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the live listener so that no further deliveries reach a destroyed fragment.
        if (postListener != null)
            mRef.removeEventListener(postListener);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reruns the full load, with a new listener in place of the old one.
        loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.txt_cancella_cronologia:

                // Checked before asking, so an empty history gets only the cronologia_vuota
                // notice.
                if (array_video.size() > 0) {
                    Dialogs.showDialogButtonSINO(getActivity(), getString(R.string.info), getString(R.string.vuoi_cancellare_cron), new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            // Checked again on confirmation, because the listener may have
                            // replaced array_video while the dialog was open.
                            if (array_video.size() > 0) {
                                FirebaseDatabase database = FirebaseDatabase.getInstance();
                                if (MyApplication.user != null) {
                                    String uid = MyApplication.user.getUid();
                                    DatabaseReference mUserRef = database.getReference().child("Users").child(uid).child("Cronologia");
                                    // Writing null removes the whole node. The success dialog is
                                    // shown right after this call, not from a completion result.
                                    mUserRef.setValue(null);

                                    Dialogs.showDialogButtonOK(getActivity(), getString(R.string.info), getString(R.string.cron_cancellata_con_successo), new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            } else {
                                Dialogs.showDialogButtonOK(getActivity(), getString(R.string.info), getString(R.string.cronologia_vuota), new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                });
                            }
                        }
                    }, new MaterialDialog.SingleButtonCallback() {
                        // The second callback belongs to the other button and only closes the
                        // dialog, leaving the history untouched.
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    });
                }
                else{
                    Dialogs.showDialogButtonOK(getActivity(), getString(R.string.info), getString(R.string.cronologia_vuota), new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    });
                }
                break;
        }
    }
}
