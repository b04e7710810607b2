/*
 * Shows the details of a history entry received through the intent and plays its video, recording
 * each playback in the signed-in user's history. onCreate makes the window full screen and sets
 * the toolbar with an up arrow. getIntentData then fills videoItem before initUI runs, because
 * initVideoView, loadData and the player listener all read it. initVideoView gives the player its
 * path and listener before loadData fills the texts and cover and finally starts the player. When
 * playback starts, the listener copies videoItem into a new Cronologia stamped with the current
 * time and pushes it under Users/<uid>/Cronologia, but only if MyApplication.user has already been
 * loaded.
 */
package it.taltemex.mwm.Activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import it.taltemex.mwm.Model.Cronologia;
import it.taltemex.mwm.MyApplication;
import it.taltemex.mwm.R;
import it.taltemex.mwm.Utility.TimeUtil;

import java.util.Date;

import tcking.github.com.giraffeplayer2.GiraffePlayer;
import it.taltemex.mwm.Model.IjkTimedText;
import tcking.github.com.giraffeplayer2.PlayerListener;
import tcking.github.com.giraffeplayer2.VideoInfo;
import tcking.github.com.giraffeplayer2.VideoView;

public class DettaglioCronologiaActivity extends AppCompatActivity{


    Toolbar toolbar;
    /**
     * Entry parcelled under the "video_selected" extra; the later steps read it without null
     * checks, so the intent must always carry it.
     */
    Cronologia videoItem ;


   TextView txt_title;
    TextView txt_desc;
    TextView txt_data;
     /**
      * Player view from the layout; its cover view receives the image chosen in loadData.
      */
     VideoView  videoView ;




    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //full screen mode: no status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_dettaglio_cronologia);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow's press arrives as android.R.id.home in onOptionsItemSelected, which closes
        // the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        getIntentData();
        initUI();
    }




    public void getIntentData(){
        Bundle extras = getIntent().getExtras();
        if (extras != null){
            // If the intent has no extras, videoItem stays null.
            videoItem = extras.getParcelable("video_selected");

        }
    }
    public void initUI(){

        txt_title = (TextView) findViewById(R.id.txt_titolo);
        txt_desc = (TextView) findViewById(R.id.txt_long_desc);
            txt_data = (TextView) findViewById(R.id.txt_data_init_video);

        videoView = (VideoView) findViewById(R.id.video_view);
        initVideoView();
        loadData();
    }


    /**
     * Keeps full screen from switching to portrait, then, only when the entry has a URL, gives the
     * player that path and a listener whose only active callback is onStart.
     */
    public void initVideoView(){
        VideoInfo vi = videoView.getVideoInfo();
        vi.setPortraitWhenFullScreen(false);
        if (videoItem.getUrl()!=null){
            videoView.setVideoPath(videoItem.getUrl());
            videoView.setPlayerListener(new PlayerListener() {
                @Override
                public void onPrepared(GiraffePlayer giraffePlayer) {

                }

                @Override
                public void onBufferingUpdate(GiraffePlayer giraffePlayer, int i) {

                }

                @Override
                public boolean onInfo(GiraffePlayer giraffePlayer, int i, int i1) {
                    return false;
                }

                @Override
                public boolean onError(GiraffePlayer giraffePlayer, int i, int i1) {
                    return false;
                }

                @Override
                public void onCompletion(GiraffePlayer giraffePlayer) {

                }

                @Override
                public void onSeekComplete(GiraffePlayer giraffePlayer) {

                }

                @Override
                public void onPause(GiraffePlayer giraffePlayer) {

                }

                @Override
                public void onStart(GiraffePlayer giraffePlayer) {

                    // Runs on every start the player reports, so each start adds one more history
                    // entry; nothing here looks for an existing entry with the same id.
                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                    // History is written only when MyApplication.user was filled beforehand by
                    // MyApplication.getUser or setUser; otherwise playback is not recorded.
                    if(MyApplication.user!=null){
                        String uid = MyApplication.user.getUid();
                        final DatabaseReference mRef = database.getReference().child("Users").child(uid).child("Cronologia");
                        final Cronologia myItem = new Cronologia();
                        // Stores the playback time as epoch milliseconds in decimal text, e.g.
                        // 1234 ms gives "1234", the same form loadData parses from data_ins.
                        myItem.setData(String.valueOf(new Date().getTime()));
                        myItem.setDesc(videoItem.getDesc());
                        myItem.setDesc_eng(videoItem.getDesc_eng());
                        myItem.setDurata(videoItem.getDurata());
                        myItem.setName(videoItem.getName());
                        myItem.setName_eng(videoItem.getName_eng());
                        myItem.setShortdesc(videoItem.getShortdesc());
                        myItem.setShortdesc_eng(videoItem.getShortdesc_eng());
                        myItem.setId(videoItem.getId());
                        myItem.setType(videoItem.getType());
                        myItem.setUrl(videoItem.getUrl());
                        myItem.setImg_copertina(videoItem.getImg_copertina());
                        // data_ins keeps the item's original insertion time, separate from the
                        // playback time stored in data.
                        myItem.setData_ins(videoItem.getData_ins());
                        myItem.setPremium(videoItem.isPremium());

                        // runOnUiThread runs the write at once if already on the main thread, else
                        // queues it there; push() adds a child under a new unique key, so entries
                        // accumulate instead of overwriting each other.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRef.push().setValue(myItem);
                            }
                        });
                    }


                }

                @Override
                public void onRelease(GiraffePlayer giraffePlayer) {

                }

                @Override
                public void onLazyLoadProgress(GiraffePlayer giraffePlayer, int i) {

                }

                @Override
                public void onLazyLoadError(GiraffePlayer giraffePlayer, String s) {

                }

                @Override
                public void onTimedText(GiraffePlayer giraffePlayer, IjkTimedText ijkTimedText) {

                }

                @Override
                public void onPreparing(GiraffePlayer giraffePlayer) {

                }

                @Override
                public void onDisplayModelChange(int i, int i1) {

                }

                @Override
                public void onCurrentStateChange(int i, int i1) {

                }

                @Override
                public void onTargetStateChange(int i, int i1) {

                }

            });
        }


    }



    /**
     * Applies the shared fonts, fills title and description in the selected language, shows the
     * insert time as a relative interval, requests the cover, then starts playback.
     */
    public void loadData() {
        txt_title.setTypeface(MyApplication.oswald_bold);
        txt_desc.setTypeface(MyApplication.oswald_light);
        txt_data.setTypeface(MyApplication.nunito_light);
        // Only "it" selects the Italian fields; any other code, such as the "en" that
        // MyApplication.setUpLanguage may store, selects the English ones.
        if(MyApplication.myPreferences.getLinguaSel().equals("it")){
            txt_title.setText(videoItem.getName());
            txt_desc.setText(videoItem.getDesc());
        }else{
            txt_title.setText(videoItem.getName_eng());
            txt_desc.setText(videoItem.getDesc_eng());
        }
        // data_ins must hold epoch milliseconds as text; a null or non-numeric value such as "abc"
        // makes parseLong throw NumberFormatException, which is swallowed so the date view keeps
        // its layout text.
        try{
            txt_data.setText(TimeUtil.nice_interval(this,new Date(Long.parseLong(videoItem.getData_ins()))));
        }catch (NumberFormatException e){

        }
        // Cover choice: a non-blank image URL is loaded; a null URL or one empty after trim, e.g.
        // "  ", falls back to the bundled app logo.
        if(videoItem.getImg_copertina()!=null){

            if(!videoItem.getImg_copertina().trim().isEmpty()){
                Glide.with(this).load(videoItem.getImg_copertina()).asBitmap().listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Besides setting the bitmap here, returning false lets Glide also deliver
                        // it to the into() target, which is the same cover view.
                        videoView.getCoverView().setImageBitmap(resource);
                        return false;
                    }
                }).into(videoView.getCoverView());
            }else{
                Glide.with(this).load(R.drawable.logo_app_512).asBitmap().listener(new RequestListener<Integer, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        videoView.getCoverView().setImageBitmap(resource);
                        return false;
                    }
                }).into(videoView.getCoverView());
            }

        }else{
            Glide.with(this).load(R.drawable.logo_app_512).asBitmap().listener(new RequestListener<Integer, Bitmap>() {
                @Override
                public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    videoView.getCoverView().setImageBitmap(resource);
                    return false;
                }
            }).into(videoView.getCoverView());
        }




        // Starts playback after the texts and cover request are in place; the history write
        // happens later, in the listener's onStart.
        videoView.getPlayer().start();
    }



    @Override
    protected void onResume() {
        super.onResume();

    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar up arrow is handled, by finishing the activity; any other item returns
        // false without calling super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

        }

        return false;
    }


}
