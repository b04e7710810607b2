/*
 * Wraps one private SharedPreferences file named by MyPREFERENCES, with typed getters and setters
 * for login email and password, the selected language, the FCM token, the push-notification choice
 * and a first-run flag. Every accessor goes through getSharedPrefs, which looks the file up again
 * from the stored Context on each call. Every setter writes with commit, so the value is on disk
 * before the method returns. The two reset methods differ: clearAllDataManual rewrites chosen
 * keys, while clearAllData wipes the whole file.
 */
package it.taltemex.mwm.SharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreferences {
    public static final String MyPREFERENCES = "MY_SHAREDPREFERENCES" ;

    SharedPreferences sharedpreferences;
    Context context=null;

    public static final String FIRST_RUN="FIRST_RUN";
    public static final String EMAIL="EMAIL";
    public static final String PSW="PSW";
    public static final String LINGUA_SEL="LINGUA_SEL";
    public static final String TOKEN_FCM="TOKEN_FCM";

    public static final String ATTIVA_PUSH="ATTIVA_PUSH";


    public MyPreferences(Context context){
        this.context=context;
    }

    /**
     * Re-fetches the file on every call and caches it in sharedpreferences; the Context given to
     * the constructor must be non-null or this throws a NullPointerException.
     */
    public SharedPreferences getSharedPrefs(){
        sharedpreferences = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        return sharedpreferences;
    }

    public SharedPreferences.Editor getSharedPrefsEditor(){
        SharedPreferences.Editor editor = getSharedPrefs().edit();
        return editor;
    }

    /**
     * Only ever stores false; no getter in this class reads FIRST_RUN, so code that reads it picks
     * its own default.
     */
    public void setFirstExecutionDone(){
        SharedPreferences.Editor editor = getSharedPrefsEditor();
        editor.putBoolean(FIRST_RUN,false);
        editor.commit();
    }

    public void setEmail(String email){
        SharedPreferences.Editor editor = getSharedPrefsEditor();
        editor.putString(EMAIL,email);
        editor.commit();
    }

    public String getEmail(){
        return getSharedPrefs().getString(EMAIL,null);
    }

    public void setPSW(String psw){
        SharedPreferences.Editor editor = getSharedPrefsEditor();
        editor.putString(PSW,psw);
        editor.commit();
    }

    public String getPSW(){
        return getSharedPrefs().getString(PSW,null);
    }

    public void setLinguaSel(String lingua){
        SharedPreferences.Editor editor = getSharedPrefsEditor();
        editor.putString(LINGUA_SEL,lingua);
        editor.commit();
    }

    /**
     * Falls back to "it" when no language was saved, including after clearAllData.
     */
    public String getLinguaSel(){
        return getSharedPrefs().getString(LINGUA_SEL,"it");
    }

    public void setTokenFcm(String token){
        SharedPreferences.Editor editor = getSharedPrefsEditor();
        editor.putString(TOKEN_FCM,token);
        editor.commit();
    }

    public String getTokenFcm(){
        return getSharedPrefs().getString(TOKEN_FCM,null);
    }

    public void setAttivaPush(boolean choice){
        SharedPreferences.Editor editor = getSharedPrefsEditor();
        editor.putBoolean(ATTIVA_PUSH,choice);
        editor.commit();
    }

    /**
     * Defaults to true, so push is on until turned off; clearAllDataManual stores false
     * explicitly, while clearAllData removes the key and brings true back.
     */
    public boolean isAttivaPush(){
        return getSharedPrefs().getBoolean(ATTIVA_PUSH,true);
    }

    /**
     * putString with null removes the email and password keys, while the FCM token and FIRST_RUN
     * stay. Returns true whatever happens.
     */
    public boolean clearAllDataManual(){
        setEmail(null);
        setPSW(null);
        setAttivaPush(false);
        setLinguaSel("it");
        return true;
    }

    /**
     * Removes every key, token and first-run flag included; commit's result is ignored and true is
     * returned regardless.
     */
    public boolean clearAllData(){
        SharedPreferences.Editor editor = getSharedPrefsEditor();
        editor.clear();
        editor.commit();
        return true;
    }



}
