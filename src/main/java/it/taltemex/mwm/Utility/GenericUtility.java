/*
 * A grab-bag of stateless static helpers that each stand alone. They cover resource and image
 * loading, age and date formatting, toasts, connectivity and location checks, geocoding, URL
 * encoding, JSON parsing and hashing. The only chain between them is encryptWithSHA256, which
 * feeds getHash's SHA-256 digest into bin2hex. Most helpers catch their own exceptions and report
 * failure as null, false or an empty string rather than throwing.
 */
package it.taltemex.mwm.Utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericUtility {

    private static final String TAG = "Generic Utility";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * On Lollipop and later uses the theme-aware getDrawable overload; older devices use the
     * single-argument form.
     */
    public static Drawable getDrawableFromRes(int res, Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return context.getResources().getDrawable(res,context.getTheme());
        else
            return context.getResources().getDrawable(res);
    }

    /**
     * Every Glide load using the returned GlideUrl sends the two given values as the "Segreto" and
     * "pic" request headers.
     */
    public static GlideUrl getGlideUrlFromData(String url,String segreto,String pic){
        return new GlideUrl(url, new LazyHeaders.Builder()
                .addHeader("Segreto", segreto)
                .addHeader("pic", pic)
                .build());

    }


    /**
     * Age is whole years from milliUtente up to milliPersonaggio. Month and day are packed as
     * month*100+day: with a reference date of 10 March (2*100+10=210) and a birth of 15 June
     * (5*100+15=515), 210<515 drops one year.
     */
    public static int getAge(long milliPersonaggio, long milliUtente){
        Calendar oggi=Calendar.getInstance(), nascita=Calendar.getInstance();
        oggi.setTimeInMillis(milliPersonaggio);
        nascita.setTimeInMillis(milliUtente);
        int anni=oggi.get(Calendar.YEAR)-nascita.get(Calendar.YEAR);

        // one year less until this year's birthday
        if(oggi.get(Calendar.MONTH)*100+oggi.get(Calendar.DAY_OF_MONTH)<nascita.get(Calendar.MONTH)*100+nascita.get(Calendar.DAY_OF_MONTH)) anni--;
        return anni;
    }



    /**
     * Quality 100 is the highest JPEG setting; any alpha channel is lost in JPEG.
     */
    public static byte[] getBytesFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Reports only the Wi-Fi network's state, so a device on mobile data alone gives false.
     */
    public static boolean isWifiConnected(Context context){
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(mWifi.isConnected()){
            return true;
        }
    return false;
    }
    /**
     * SimpleDateFormat accepts a Number as epoch milliseconds, so the long is formatted directly
     * in the default locale and time zone.
     */
    public static String getDateOnly(long millis){
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        String dateString = sdf.format(millis);
        return dateString;
    }

    public static String getDateAndTime(long millis){
        // hh is the 12-hour clock and a adds the AM/PM marker, e.g. "05 Mar 2020, 03:07PM".
        SimpleDateFormat FORMATTER = new SimpleDateFormat("dd MMM yyyy, hh:mma", Locale.getDefault());
        String dateString = FORMATTER.format(new Date(millis));
        return dateString;
    }

    public static String getTimeOnly(long millis){
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mma", Locale.getDefault());
        String dateString = sdf.format(millis);
        return dateString;
    }

    /**
     * Skips the toast when the activity is finishing.
     */
    public static void goToastLong(Activity context, String message){
        if(!context.isFinishing()){
            Toast.makeText(context,message,Toast.LENGTH_LONG).show();}
    }

    public static void goToastShort(Activity context, String message){


        if(!context.isFinishing()){
            Toast.makeText(context,message,Toast.LENGTH_SHORT).show();}
    }

    /**
     * Context overloads apply the finishing check only when the context is an Activity; a call
     * whose static type is Activity binds to the overloads above instead.
     */
    public static void goToastLong(Context context, String message){
        if(context instanceof Activity && ((Activity)context).isFinishing())
            return;
        Toast.makeText(context,message,Toast.LENGTH_LONG).show();

    }

    public static void goToastShort(Context context, String message){
        if(context instanceof Activity && ((Activity)context).isFinishing())
            return;

        Toast.makeText(context,message,Toast.LENGTH_SHORT).show();

    }

    /**
     * Returns TelephonyManager.getDeviceId, which needs the phone-state permission at runtime.
     */
    public static String getDeviceSerialNumber(Context context){
        TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = mngr.getDeviceId();
        return imei;
    }

    /**
     * URLEncoder does form encoding, so a space becomes "+"; returns null only if UTF-8 is
     * reported as unsupported.
     */
    public static String EncodeStringUTF8(String str){
        try {
            return URLEncoder.encode(str, "UTF-8");
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the string is not a valid JSON object, so callers must check before use.
     */
    public static JSONObject fromStringtoJSonObject(String s){
        JSONObject obj=null;
        try {
            obj=new JSONObject(s);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Scans every running service and compares fully qualified class names; the loop does not stop
     * early.
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass,Context context) {
        boolean toRet=false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                toRet= true;
            }
        }
        return toRet;
    }

    /**
     * Location counts as enabled if either the GPS or the network provider is on; a provider that
     * throws on lookup is treated as off.
     */
    public static boolean isLocationEnabled(Context context){
        LocationManager  locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try { //check whether gps provider enabled or not
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {}
        try {  //check whether network provider enabled or not
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {}
        if (!gps_enabled && !network_enabled)
            return false;
        else
            return true;
    }
    /**
     * Runs one ping as a child process and blocks until it exits; exit code 0 means reachable, and
     * any IO or interrupt failure gives false.
     */
    public static boolean isOnline() {
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
            int     exitValue = ipProcess.waitFor();
            return (exitValue == 0);
        } catch (IOException e)          { e.printStackTrace(); }
        catch (InterruptedException e) { e.printStackTrace(); }
        return false;
    }
    /**
     * Asks the Geocoder for at most one match and returns it; null covers both no match and any
     * exception.
     */
    public static Address fromLatLngToAddress(double latitudine, double longitudine, Context context){
        Geocoder geocoder = new Geocoder(context);
        List<Address> addresses ;
        try {
            addresses = geocoder.getFromLocation(latitudine,longitudine,1);
            if(!addresses.isEmpty()){
                return addresses.get(0);
            }
        }catch (Exception e){

        }
        return null;
    }

    /**
     * False when there is no active network; a network that is still connecting counts as
     * available.
     */
    public static Boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static String getOnlySecondOfCurrentTimeStamp(){
        // Integer division truncates to whole epoch seconds, e.g. 1,500 ms gives "1".
        long libsec=new Date().getTime()/1000;
        return String.valueOf(libsec);
    }

    /**
     * SHA-256 gives 32 bytes, so the result is always 64 lowercase hex characters.
     */
    public static String encryptWithSHA256(String pt){
        return GenericUtility.bin2hex(GenericUtility.getHash(pt)).toLowerCase();
    }

    /**
     * password.getBytes uses the platform default charset, so non-ASCII input hashes according to
     * that charset.
     */
    public static byte[] getHash(String password){
        MessageDigest digest=null;
        try{
            digest=MessageDigest.getInstance("SHA-256");
        }catch (NoSuchAlgorithmException e1){
            e1.printStackTrace();
        }
        digest.reset();
        return digest.digest(password.getBytes());
    }

    /**
     * BigInteger(1, data) reads the bytes as an unsigned number, and the width data.length*2 keeps
     * leading zeros: {0x0A} formats with "%02X" to "0A".
     */
    public static String bin2hex(byte[] data){
        return String.format("%0"+(data.length*2)+"X",new BigInteger(1,data));
    }




    /**
     * Same result as EncodeStringUTF8; null means the encoding failed.
     */
    public static String UrlEncodeUtf8(String unescaped)  {
        String escaped = null;
        try{
            escaped = URLEncoder.encode(unescaped, "UTF-8");
        } catch(UnsupportedEncodingException ex){
            ex.printStackTrace();
            return null;
        }
        return escaped;
    }




    /**
     * Each byte is masked to 0–255 and padded to two hex digits, so 0x05 becomes "05" and the
     * result is 32 lowercase characters; the empty string is returned only when MD5 is
     * unavailable.
     */
    public static String MD5(String md5) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte anArray : array) {
                String q=Integer.toHexString(anArray & 0xFF);
                while (q.length() < 2){
                    q="0"+q;
                }
                sb.append(q);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Hides the soft keyboard tied to the view's window; flags 0 means no special hide options.
     */
    public static void hideKeyboard(Activity context,View view){
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                view.getWindowToken(), 0);
    }



}
