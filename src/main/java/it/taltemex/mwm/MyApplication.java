/*
 * Prepares shared state when the process starts and keeps the signed-in user's profile in static
 * fields. onCreate starts Crashlytics, creates myPreferences before setUpLanguage reads it, forces
 * the locale to English or Italian, and loads the three fonts the activities apply. getUser loads
 * the profile once from Users/<uid> in Firebase, caches it in user, and answers later calls from
 * the cache through the callback.
 */
package it.taltemex.mwm;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.fabric.sdk.android.Fabric;

import it.taltemex.mwm.Interfaces.CallBackUser;
import it.taltemex.mwm.Model.User;
import it.taltemex.mwm.SharedPreferences.MyPreferences;

import java.util.Locale;

public class MyApplication extends MultiDexApplication {



    private static Context mCtx;


    /**
     * Loaded once in initFonts; null until onCreate has run.
     */
    public static Typeface oswald_bold ;
    public static Typeface oswald_light;
    public static Typeface nunito_light;



    public static MyPreferences myPreferences ;
    /**
     * Cached profile that the activities check before writing history; filled by getUser or
     * setUser, and getUser reads Firebase only while it is null.
     */
    public static User user;



    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());


        myPreferences = new MyPreferences(this);
         mCtx = this;

        setUpLanguage();
        initFonts();
    }

    @SuppressWarnings("deprecation")
    public void setUpLanguage(){
        if(MyApplication.myPreferences.getLinguaSel().equals("en")){
            MyApplication.myPreferences.setLinguaSel("en");
            Locale locale = new Locale("en");
            Locale.setDefault(locale);
            Resources resources = getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();
            config.locale = locale;
            resources.updateConfiguration(config,displayMetrics);
        }else{
            MyApplication.myPreferences.setLinguaSel("it");
            Locale locale = new Locale("it");
            Locale.setDefault(locale);
            Resources resources = getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();
            config.locale = locale;
            resources.updateConfiguration(config,displayMetrics);
        }
    }



    public void initFonts(){
        this.oswald_bold = Typeface.createFromAsset(getAssets(),"oswald_bold.ttf");
        this.oswald_light = Typeface.createFromAsset(getAssets(),"oswald_light.ttf");
        this.nunito_light = Typeface.createFromAsset(getAssets(),"nunito_light.ttf");
    }

    /**
     * Answers through callBackUser rather than a return value because the profile read is
     * asynchronous; with no signed-in Firebase user the answer is null at once.
     */
    public static void getUser(final Activity context, final CallBackUser callBackUser){
        if(MyApplication.user==null) {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            if(auth!=null) {
                final FirebaseUser firebaseUser = auth.getCurrentUser();
                if (firebaseUser != null) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final String uid = firebaseUser.getUid();
                            final DatabaseReference mRef = FirebaseDatabase.getInstance().getReference().child("Users").child(uid);

                            // The listener is removed after its first answer in either callback,
                            // so it acts as a one-time read; getValue yields null when the
                            // Users/<uid> node does not exist, and that null is cached and passed
                            // on.
                            mRef.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    User user = dataSnapshot.getValue(User.class);
                                    if(MyApplication.user==null)
                                    {
                                        MyApplication.user = user;
                                    }

                                    // The fresh value is stored even if another call cached one
                                    // meanwhile.
                                    MyApplication.user = user;
                                    callBackUser.getUserObject(user);
                                    mRef.removeEventListener(this);
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                    mRef.removeEventListener(this);
                                    // A refused read answers with no user, as a missing profile does.
                                    callBackUser.getUserObject(null);
                                }
                            });
                        }
                    });

                } else {
                    callBackUser.getUserObject(null);
                }
            }else {
                callBackUser.getUserObject(null);
            }

        }else{
            // Cached path: no database read, the stored user is returned synchronously.
            if(callBackUser!=null) {
                callBackUser.getUserObject(MyApplication.user);
            }
        }
    }

    /**
     * Replaces the cache directly, so later getUser calls return this value without reading
     * Firebase; passing null makes the next getUser read again.
     */
    public static void setUser(User user){
        MyApplication.user = user;
    }

}
