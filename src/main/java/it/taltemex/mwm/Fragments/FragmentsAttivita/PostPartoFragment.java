/*
 * Lists the videos stored under Video/post in the Firebase Realtime Database and reloads them on
 * pull-to-refresh. onCreateView inflates the layout, initUI finds the list and the refresh layout,
 * and loadData then attaches a ValueEventListener to that node. Each data change rebuilds the
 * video list, sorts it by id and gives the RecyclerView a new adapter. The current reference and
 * listener are kept in fields so that a refresh or onDestroy can detach them. initUI must run
 * before loadData, because loadData uses mSwipeRefreshLayout.
 */
package it.taltemex.mwm.Fragments.FragmentsAttivita;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import it.taltemex.mwm.Adapters.AdapterVideoList;
import it.taltemex.mwm.Model.Video;
import it.taltemex.mwm.R;
import it.taltemex.mwm.Utility.Dialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PostPartoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    View parentView;
    RecyclerView list_post;

    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Replaced with a new list at the start of each load and again on every data change, so it
     * holds only the latest snapshot's videos.
     */
    ArrayList < Video > array_video;

    /**
     * mRef and postListener are the currently attached pair; they are set together in loadData so
     * they can be detached later.
     */
    DatabaseReference mRef;
    ValueEventListener postListener;

    public PostPartoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        parentView = inflater.inflate(R.layout.fragment_postparto, container, false);

        initUI();
        // Also shows the refresh spinner, which stays on until the first callback arrives.
        loadData();

        return parentView;
    }

    public void initUI(){

        list_post = (RecyclerView) parentView.findViewById(R.id.list_post);

        initPullToRefresh();

    }

    public void initPullToRefresh(){

        mSwipeRefreshLayout = (SwipeRefreshLayout) parentView.findViewById(R.id.swipeRefreshLayout);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimaryDark, R.color.colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(this);

    }

    public void loadData(){

        array_video = new ArrayList<>();

        // Drop the listener of a previous load so refreshes don't stack listeners
        if (mRef!=null && postListener!=null)
            mRef.removeEventListener(postListener);

        mRef = FirebaseDatabase.getInstance().getReference().child("Video").child("post");
        // Turned off only by onDataChange or onCancelled, so the spinner spins until the database
        // answers.
        mSwipeRefreshLayout.setRefreshing(true);

        postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Callbacks can arrive after the fragment is detached; without this check
                // getActivity() would be null and getString would throw.
                if (getActivity() != null) {

                    array_video = new ArrayList<>();
                    Video video;

                    // Children are read one by one; a child that cannot be mapped to Video throws
                    // DatabaseException, which is logged and skipped so the others still load.
                    for (DataSnapshot d : dataSnapshot.getChildren()) {
                        try {
                            video = d.getValue(Video.class);

                            array_video.add(video);

                        } catch (DatabaseException e) {
                            e.printStackTrace();
                        }
                    }

                    // Sorts ascending with getId().compareTo, so order depends on that type's
                    // natural ordering; a null id would throw here.
                    Collections.sort(array_video, new Comparator<Video>() {
                        @Override
                        public int compare(final Video object1, final Video object2) {
                            return object1.getId().compareTo(object2.getId());
                        }
                    });

                    mSwipeRefreshLayout.setRefreshing(false);

                    // A new layout manager and adapter are set on every change, so the list is
                    // rebuilt from scratch rather than updated in place.
                    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                    list_post.setLayoutManager(mLayoutManager);

                    AdapterVideoList adapterVideoList = new AdapterVideoList(getActivity());
                    list_post.setAdapter(adapterVideoList);
                    adapterVideoList.load(array_video);

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                if (getActivity() != null) {

                    // Stops the spinner before the error dialog so the list does not look as if it
                    // is still loading.
                    mSwipeRefreshLayout.setRefreshing(false);

                    Dialogs.showDialogButtonOK(getActivity(),getString(R.string.info),getString(R.string.problemi_caricamento_dei_video),new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    });


                }
            }

        };

        // A value listener fires once with the current data and again on every later change, until
        // it is removed.
        mRef.addValueEventListener(postListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches the listener so database callbacks stop reaching a destroyed fragment.
        if (mRef!=null)
            mRef.removeEventListener(postListener);
    }

    @Override
    public void onRefresh() {

        // Pull-to-refresh replaces the current listener with a new one via loadData.
        loadData();

    }

}
