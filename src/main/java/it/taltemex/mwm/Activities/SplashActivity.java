/*
 * Shows a full-screen splash, waits three seconds on a background thread, then routes by Firebase
 * sign-in state. For a signed-in user the profile is fetched through MyApplication.getUser and the
 * callback opens NavActivity or MainActivity. Otherwise a skip link appears, and a CountDownTimer
 * on the UI thread swaps through slides before checkIfUserLogged picks the next screen. The
 * interrupt flag is shared by the skip link, onDestroy and each routing callback, so once the user
 * skips or the activity is destroyed the pending paths start nothing more.
 */
package it.taltemex.mwm.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import it.taltemex.mwm.Interfaces.CallBackUser;
import it.taltemex.mwm.Model.User;
import it.taltemex.mwm.MyApplication;
import it.taltemex.mwm.R;

public class SplashActivity extends AppCompatActivity {

    ImageView imageView_logo, img_slider_splash;
    RelativeLayout rel_main_splash;
    TextView txt_skip, txt_move_with_mum_devolve;
    /**
     * Created only on the signed-out path, so it stays null for signed-in users; every cancel()
     * call checks for null first.
     */
    CountDownTimer countDownTimer;
    /**
     * Counts timer ticks and selects the slide to show. It starts at 0 and is never reset, so the
     * sequence plays once per activity instance.
     */
    int i = 0;
    /**
     * Set by the skip link and by onDestroy, and read by the profile callback and by onFinish. It
     * lets the first exit from the splash suppress every later navigation attempt.
     */
    boolean interrupt = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, otherwise Android throws because
        // content has already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        img_slider_splash = (ImageView) findViewById(R.id.img_slider_splash);
        imageView_logo = (ImageView) findViewById(R.id.imageView_logo);
        txt_skip = (TextView) findViewById(R.id.txt_skip);
        txt_move_with_mum_devolve = (TextView) findViewById(R.id.txt_move_with_mum_devolve);

        txt_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is raised before routing, so an onFinish or profile callback that
                // arrives later does not start a second screen on top of this one.
                interrupt = true;
                if (countDownTimer != null)
                    countDownTimer.cancel();
                checkIfUserLogged();

            }
        });
        rel_main_splash = (RelativeLayout)findViewById(R.id.rel_main_splash);

        // The three-second wait runs off the UI thread so the splash layout can draw while it
        // waits.
        new Thread(){
            @Override
            public void run() {
                try{
                    sleep(3000);
                } catch (InterruptedException e){
                    e.printStackTrace();
                } finally {
                    // Because this is in finally, routing still happens when the sleep is
                    // interrupted; the exception is only printed.
                    FirebaseAuth mAuth = FirebaseAuth.getInstance();
                    // A null auth instance is handled like a signed-out user and plays the same
                    // slide sequence in the else branch further down.
                    if(mAuth != null){
                        if(mAuth.getCurrentUser() != null){
                            // A signed-in user goes straight to NavActivity once the profile
                            // loads; without a profile the intro opens, where the user can sign
                            // in again. Nothing opens once the splash has been left.
                            MyApplication.getUser(SplashActivity.this, new CallBackUser() {
                                @Override
                                public void getUserObject(User user) {
                                    if(user != null && !interrupt){
                                        Intent intent = new Intent(SplashActivity.this, NavActivity.class);
                                        startActivity(intent);
                                    } else if(!interrupt){
                                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                                    }
                                }
                            });
                        } else {
                            // The views and the CountDownTimer must be touched on the main thread.
                            // CountDownTimer posts its ticks through a Handler bound to the
                            // creating thread's Looper, and this worker thread has none.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    txt_skip.setVisibility(View.VISIBLE);
                                    // Runs for 4000 ms with a tick every 1000 ms. CountDownTimer
                                    // delivers the first tick right after start(), so slide 1
                                    // appears at once.
                                    countDownTimer =  new CountDownTimer(4000, 1000) {
                                        public void onTick(long millisUntilFinished) {

                                            // Tick 0 hides the tagline text, swaps in the logo,
                                            // shows the first slide and turns the background
                                            // white. Ticks 1 and 2 change only the slide image.
                                            // Any later tick matches no case and only increments
                                            // i.
                                            switch (i){
                                                case 0:
                                                    txt_move_with_mum_devolve.setVisibility(View.GONE);
                                                    imageView_logo.setImageResource(R.drawable.logo_app_512);
                                                    img_slider_splash.setImageResource(R.drawable.slider_splash_1);
                                                    img_slider_splash.setVisibility(View.VISIBLE);
                                                    rel_main_splash.setBackgroundColor(getResources().getColor(R.color.white));
                                                    break;
                                                case 1:
                                                    img_slider_splash.setImageResource(R.drawable.slider_splash_2);
                                                    break;
                                                case 2:
                                                    img_slider_splash.setImageResource(R.drawable.slider_splash_3);
                                                    break;
                                            }
                                            i++;


                                        }

                                        public void onFinish() {
                                            if(!interrupt){
                                                // Routing happens only when the sequence ran to the
                                                // end without a skip and the splash is still open.
                                                checkIfUserLogged();
                                            }
                                        }
                                    }.start();
                                }
                            });
                        }
                    } else {
                        // Repeats the signed-out slide sequence for the case where no auth
                        // instance was obtained.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txt_skip.setVisibility(View.VISIBLE);
                                countDownTimer = new CountDownTimer(4000, 1000) {
                                    public void onTick(long millisUntilFinished) {

                                        switch (i){
                                            case 0:
                                                txt_move_with_mum_devolve.setVisibility(View.GONE);
                                                imageView_logo.setImageResource(R.drawable.logo_app_512);
                                                img_slider_splash.setImageResource(R.drawable.slider_splash_1);
                                                img_slider_splash.setVisibility(View.VISIBLE);
                                                rel_main_splash.setBackgroundColor(getResources().getColor(R.color.white));
                                                break;
                                            case 1:
                                                img_slider_splash.setImageResource(R.drawable.slider_splash_2);
                                                break;
                                            case 2:
                                                img_slider_splash.setImageResource(R.drawable.slider_splash_3);
                                                break;
                                        }
                                        i++;


                                    }

                                    public void onFinish() {
                                        if(!interrupt){
                                            // The skip link sets interrupt before it routes, so a
                                            // skipped sequence does not route a second time here.
                                            checkIfUserLogged();
                                        }
                                    }
                                }.start();
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * Finishing on pause keeps the splash off the back stack, including after startActivity moves
     * to the next screen. The finish then reaches onDestroy, which raises interrupt.
     */
    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    /** Leaving the splash stops the slides, so neither the wait nor the timer opens a screen. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        interrupt = true;
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    /**
     * Decides only from the cached Firebase sign-in state, without loading the profile the way the
     * initial check does: a signed-in user goes to NavActivity, and everyone else, including the
     * null-auth case, goes to MainActivity.
     */
    public void checkIfUserLogged(){
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        if(mAuth != null){
            if(mAuth.getCurrentUser() != null){
                Intent intent = new Intent(SplashActivity.this, NavActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
        }
    }
}
