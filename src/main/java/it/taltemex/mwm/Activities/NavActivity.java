/*
 * Runs the app's main screen: a toolbar and a navigation drawer on the end side, which swaps six
 * section fragments into one frame. Each section has a position from 0 to 5. That position indexes
 * the static menu_title array, forms the fragment tag "myfragment"+position and picks the checked
 * drawer item, and SelectMenu keeps all three in step while saving the position in last_position.
 * When the activity is started with the isFromLogin extra, it creates a BillingProcessor whose
 * purchase and restore callbacks mark a subscription active and write it to Firebase. loadTitle
 * must run before any SelectMenu, and initHeaderUI before loadUsername, because each reads what
 * the earlier one fills.
 */
package it.taltemex.mwm.Activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import de.hdodenhof.circleimageview.CircleImageView;

import it.taltemex.mwm.CustomUI.CustomTypefaceSpan;
import it.taltemex.mwm.CustomUI.EndDrawerToggle;
import it.taltemex.mwm.Fragments.AbbonamentoFragment;
import it.taltemex.mwm.Fragments.AttivitaFragment;
import it.taltemex.mwm.Fragments.CalcoloCalorieFragment;
import it.taltemex.mwm.Fragments.CronologiaFragment;
import it.taltemex.mwm.Fragments.ImpostazioniFragment;
import it.taltemex.mwm.Fragments.ProfiloFragment;
import it.taltemex.mwm.Interfaces.CallBackUser;
import it.taltemex.mwm.Model.Abbonamenti;
import it.taltemex.mwm.Model.User;
import it.taltemex.mwm.MyApplication;
import it.taltemex.mwm.R;
import it.taltemex.mwm.Utility.Dialogs;
import it.taltemex.mwm.Utility.GenericUtility;

import java.util.Date;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import tcking.github.com.giraffeplayer2.PlayerManager;

public class NavActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout ;

    /**
     * Holds the section titles by position, filled by loadTitle. Because the array is static,
     * every instance of the activity shares it and overwrites it.
     */
    public static String[] menu_title = new String[6];

    private NavigationView navigationView ;
    private ImageView img_close_drawer ;
    EndDrawerToggle actionBarDrawerToggle;
    private TextView txt_username_benvenuto ;
    private CircleImageView profile_image_menu_laterale ;
    private Toolbar toolbar ;

    /**
     * Holds the last section shown, and -1 means none yet. It is static, so it outlives this
     * instance: leaving from Cronologia (2) makes the next onCreate open CronologiaFragment again.
     */
    public static int last_position = -1 ;
    /**
     * Only initBilling creates it, so it stays null unless isFromLogin was true; onActivityResult
     * and onDestroy test for null.
     */
    BillingProcessor bp ;
    public void doUpdateTokenFCM(String token){
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features must be requested before setContentView at the next step, otherwise the
        // platform throws, so the order of these calls matters.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.nav_activity);

        Bundle extras =getIntent().getExtras();
        // With no extras, isFromLogin keeps its default false and billing is never set up.
        if(extras!=null){
            isFromLogin = extras.getBoolean("isFromLogin");

        }

        // Must run before any SelectMenu call below, because SelectMenu reads menu_title[position]
        // for the toolbar title.
        loadTitle();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Depends on isFromLogin having been read from the intent just above.
        checkIfIsLogin();

        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        // The profile picture sits in header view 0; tapping it opens ProfileActivity rather than
        // a drawer section.
        profile_image_menu_laterale = (CircleImageView)navigationView.getHeaderView(0).findViewById(R.id.profile_image_menu_laterale) ;

        profile_image_menu_laterale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NavActivity.this , ProfileActivity.class) ;
                startActivity(intent);
            }
        });

        // Maps each menu id to a section position. These positions must match loadTitle,
        // checkMenuRow and the restore switch below, or the title and the checked row drift apart.
        navigationView.setNavigationItemSelectedListener( new NavigationView.OnNavigationItemSelectedListener() {
            // This method will trigger on item Click of navigation menu
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                //Checking if the item is in checked state or not, if not make it in checked state
                if (!menuItem.isChecked())
                    menuItem.setChecked(true);

                // Definire quello che l user scegli , tramite i case vedrete che indicherò 1 2 3 etcc
                switch (menuItem.getItemId())
                {
                    // Marking the item checked before the switch means even the default branch
                    // leaves it checked.
                    case R.id.nav_attivita:
                        SelectMenu( new AttivitaFragment() , 0);
                        return true;

                    case R.id.nav_profilo:
                        SelectMenu( new ProfiloFragment() , 1);
                        return true;
                    case R.id.nav_cronologia:
                        SelectMenu( new CronologiaFragment() , 2);
                        return true;
                    case R.id.nav_calcolo_calorie:
                        SelectMenu( new CalcoloCalorieFragment() , 3);
                        return true;
                    case R.id.nav_impostazioni:
                        SelectMenu( new ImpostazioniFragment() , 4);
                        return true;

                    case R.id.nav_abbonamento:
                        SelectMenu( new AbbonamentoFragment() , 5);
                        return true;

                    // An unknown id only shows a toast, but it still returns true, so the
                    // selection is still shown.
                    default:
                        Toast.makeText(getApplicationContext(), "Somethings Wrong", Toast.LENGTH_SHORT).show();
                        return true;
                }
            }
        });
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer) ;
        // Both overrides only call super; the toggle's real job is syncing the toolbar icon with
        // the drawer state.
        actionBarDrawerToggle = new EndDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // Replaces the toggle's own click handling so the icon opens and closes the drawer at
        // Gravity.END, the same side EndDrawerToggle serves.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(drawerLayout.isDrawerOpen(Gravity.END)){
                    drawerLayout.closeDrawer(Gravity.END);
                }else{
                    drawerLayout.openDrawer(Gravity.END);
                }

            }
        });

        // Must come before loadUsername, which writes into txt_username_benvenuto, the view found
        // here.
        initHeaderUI() ;
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        // syncState sets the icon to match the current drawer state; closeDrawers makes the screen
        // start with the drawer shut.
        actionBarDrawerToggle.syncState();
        drawerLayout.closeDrawers();


        // Restore the last selected section, or open the first one
        if(last_position!=-1){

            // A saved value outside 0..5 matches no case, so no fragment is opened and the frame
            // stays empty.
            switch (last_position) {
                case 0:
                    SelectMenu( new AttivitaFragment() , 0);
                    break;
                case 1:
                    SelectMenu( new ProfiloFragment() , 1);
                    break;
                case 2:
                    SelectMenu( new CronologiaFragment() , 2);
                    break;
                case 3:
                    SelectMenu( new CalcoloCalorieFragment() , 3);
                    break;
                case 4:
                    SelectMenu( new ImpostazioniFragment() , 4);

                    break;
                case 5:
                    SelectMenu( new AbbonamentoFragment() , 5);
                    break;
            }

        }
        else{
            // On a first launch there is no saved section, so Attività (0) is opened.
            SelectMenu( new AttivitaFragment() , 0);
        }

        loadUsername();

        // Set Font of menu item
        setFontsToAllMenuItem();

    }

    /**
     * Billing is set up only on the path that comes from login; other launches never create bp.
     */
    public void checkIfIsLogin(){
        if(isFromLogin){
            initBilling();
        }
    }

    /**
     * Set in onCreate from the "isFromLogin" extra; it defaults to false.
     */
    boolean isFromLogin = false ;

    public void initBilling(){
        bp = new BillingProcessor(this, "YOUR_BILLING_LICENSE_KEY", new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
                // Product ids other than the two listed are ignored, so such a purchase writes
                // nothing.
                switch (productId){

                    case "abb_pre_parto":
                        // If no user is cached in MyApplication, the purchase is not saved to the
                        // database.
                        final User user = MyApplication.user ;
                        if(user!=null){
                            Abbonamenti a = user.getAbbonamenti();
                            // With no subscription record yet, a new one is made. In both branches
                            // the pre flag is set true and the activation time is stored as epoch
                            // milliseconds.
                            if(a==null){
                                a = new Abbonamenti() ;
                                a.setIsActivePre(true);
                                a.setData_attivazionePre(new Date().getTime());
                            }
                            else{
                                a.setIsActivePre(true);
                                a.setData_attivazionePre(new Date().getTime());
                            }
                            // The whole object is written to Users/<uid>/abbonamenti, replacing
                            // whatever that node held, including the post fields.
                            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid() ;
                            FirebaseDatabase.getInstance().getReference().child("Users")
                                    .child(uid).child("abbonamenti").setValue(a) ;
                        }

                        break;

                    // Mirrors the pre-partum branch above but sets the post flag and post
                    // activation time.
                    case "abb_post_parto":
                        final User user2 = MyApplication.user ;
                        if(user2!=null){
                            Abbonamenti a = user2.getAbbonamenti();
                            if(a==null){
                                a = new Abbonamenti() ;
                                a.setIsActivePost(true);
                                a.setData_attivazionePost(new Date().getTime());
                            }
                            else{
                                a.setIsActivePost(true);
                                a.setData_attivazionePost(new Date().getTime());
                            }
                            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid() ;
                            FirebaseDatabase.getInstance().getReference().child("Users")
                                    .child(uid).child("abbonamenti").setValue(a) ;

                        }

                        break;
                }
            }
            @Override
            public void onPurchaseHistoryRestored() {

                // Post is tested first and pre only when post is not active, so a restore sets at
                // most one flag. With both subscriptions active, only post is written. Each
                // restore also resets the activation time to now.
                if(bp.isSubscribed("abb_post_parto")){
                    final User user = MyApplication.user ;
                    if(user!=null){
                        Abbonamenti a = user.getAbbonamenti();
                        if(a==null){
                            a = new Abbonamenti() ;
                            a.setIsActivePost(true);
                            a.setData_attivazionePost(new Date().getTime());
                        }
                        else{
                            a.setIsActivePost(true);
                            a.setData_attivazionePost(new Date().getTime());
                        }
                        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid() ;
                        FirebaseDatabase.getInstance().getReference().child("Users")
                                .child(uid).child("abbonamenti").setValue(a) ;
                    }
                }else{
                    if(bp.isSubscribed("abb_pre_parto")){
                        final User user = MyApplication.user ;
                        if(user!=null){
                            Abbonamenti a = user.getAbbonamenti();
                            if(a==null){
                                a = new Abbonamenti() ;
                                a.setIsActivePre(true);
                                a.setData_attivazionePre(new Date().getTime());
                            }
                            else{
                                a.setIsActivePre(true);
                                a.setData_attivazionePre(new Date().getTime());
                            }
                            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid() ;
                            FirebaseDatabase.getInstance().getReference().child("Users")
                                    .child(uid).child("abbonamenti").setValue(a) ;

                        }
                    }
                }

            }

            @Override
            public void onBillingError(int errorCode, @Nullable Throwable error) {
                // Any billing error, whatever its errorCode, shows the same payment-problem
                // dialog.
                Dialogs.showDialogError(NavActivity.this , getString(R.string.prob_pagamento));

            }
            @Override
            public void onBillingInitialized() {
            }
        });
        // Asks the library to reload the owned purchases that bp.isSubscribed in
        // onPurchaseHistoryRestored reads; the boolean it returns is not used.
        bp.loadOwnedPurchasesFromGoogle();

    }



    // CUSTOM METHODS ---
    public void initHeaderUI() {
        // Both views live in the drawer header, so navigationView must already be assigned in
        // onCreate before this runs.
        txt_username_benvenuto = (TextView) navigationView.getHeaderView(0).findViewById(R.id.username);
        img_close_drawer = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.img_close_drawer);


        // The close icon in the header shuts every open drawer, not only the end one.
        img_close_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
            }
        });

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the end drawer the same way the toolbar listener does. Returning
        // false for other items lets normal menu handling go on.
        switch (item.getItemId()) {
            case android.R.id.home:
                if(drawerLayout.isDrawerOpen(Gravity.END)){
                    drawerLayout.closeDrawer(Gravity.END);
                }else{
                    drawerLayout.openDrawer(Gravity.END);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Only loops over top-level items from getMenu; items inside submenus keep their default font.
     */
    public void setFontsToAllMenuItem() {

        Menu m = navigationView.getMenu();
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);

            //the method we have create in activity
            applyFontToMenuItem(mi);
        }
    }

    public void loadUsername(){

        // Tipografia
        txt_username_benvenuto.setTypeface(MyApplication.nunito_light);

        // The user arrives in a callback, which may come after onCreate returns. A null user
        // leaves the header greeting and picture unchanged.
        MyApplication.getUser(this, new CallBackUser() {
            @Override
            public void getUserObject(User user) {
                if(user!=null){

                    String s = "" ;

                    // A sesso of 0 picks the "benvenuta" string and any other value picks
                    // "benvenuto"; either one is followed by a space and the name.
                    if ( user.getSesso() == 0 ){
                        s = getString(R.string.benvenuta) ;
                        s = s + " " + user.getNome() ;
                        txt_username_benvenuto.setText(s);
                    }
                    else{
                        s = getString(R.string.benvenuto) ;
                        s = s + " " + user.getNome() ;
                        txt_username_benvenuto.setText(s);
                    }

                    // A null or blank path loads the placeholder drawable instead of a URL, and
                    // every picture is cropped to a circle.
                    if(user.getPath_url()!=null) {

                        if (!user.getPath_url().trim().isEmpty()) {


                            Glide.with(NavActivity.this)
                                    .load(user.getPath_url())
                                    .bitmapTransform(new CropCircleTransformation(NavActivity.this))
                                    .into(profile_image_menu_laterale);

                        } else {

                            Glide.with(NavActivity.this)
                                    .load(R.drawable.placeholder_profile)
                                    .bitmapTransform(new CropCircleTransformation(NavActivity.this))
                                    .into(profile_image_menu_laterale);

                        }
                    }else{

                        Glide.with(NavActivity.this)
                                .load(R.drawable.placeholder_profile)
                                .bitmapTransform(new CropCircleTransformation(NavActivity.this))
                                .into(profile_image_menu_laterale);

                    }


                }
            }
        });

    }


    // Set Style to all items
    private void applyFontToMenuItem(MenuItem mi) {
        // The span covers the whole title, from 0 to its length. SPAN_INCLUSIVE_INCLUSIVE makes
        // text added at either edge take the same font too.
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("", MyApplication.oswald_bold), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no billing processor, for example when not started from login, results go straight
        // to normal handling.
        if(bp==null){super.onActivityResult(requestCode, resultCode, data);}
        else{

            // handleActivityResult returns false for results that are not billing ones. Only those
            // go on to super and also to the subscription fragment found by the tag for position
            // 5.
            if (!bp.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("myfragment" + 5);
                if(fragment!=null){
                    if (fragment instanceof AbbonamentoFragment) {
                        fragment.onActivityResult(requestCode, resultCode, data);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Indexes 0..5 must match the positions used by SelectMenu, checkMenuRow and the drawer
     * listener.
     */
    public void loadTitle(){

        menu_title[0] = getString(R.string.nav_attivita) ;
        menu_title[1] = getString(R.string.nav_profilo) ;
        menu_title[2] = getString(R.string.nav_cronologia) ;
        menu_title[3] = getString(R.string.nav_calcolo_calorie) ;
        menu_title[4] = getString(R.string.nav_impostazioni) ;
        menu_title[5] = getString(R.string.nav_abbonamento) ;

    }

    /**
     * When a fragment with this position's tag already exists, the passed fragment is thrown away
     * and only the title, the checked row and the drawer change. Because replace clears
     * R.id.frame, that lookup normally succeeds only for the section already on screen. Tapping
     * Profilo while Profilo is shown therefore starts no transaction.
     */
    public void SelectMenu(Fragment fragment , int position ){

        // Saved before anything else, so a later onCreate restores this section even if the
        // transaction has not run yet.
        last_position = position;
        if(getSupportFragmentManager().findFragmentByTag("myfragment" + position)!=null){
            // If exits..

            checkMenuRow(position);
            getSupportActionBar().setTitle(menu_title[position]);
            supportInvalidateOptionsMenu();
            drawerLayout.closeDrawers();

        }
        else{
            // If not


            getSupportFragmentManager().getFragments() ;


            getSupportActionBar().setTitle(menu_title[position]);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // commit is asynchronous, so a tag lookup right after this may not find the new
            // fragment yet.
            ft.replace(R.id.frame,fragment, "myfragment" + position);
            ft.commit();

            checkMenuRow(position);
            supportInvalidateOptionsMenu();
            drawerLayout.closeDrawers();


        }
    }

    /**
     * Positions outside 0..5 match no case and leave the checked row as it was.
     */
    public void checkMenuRow(int position){

        switch (position) {
            case 0:
                navigationView.setCheckedItem(R.id.nav_attivita) ;
                break;
            case 1:
                navigationView.setCheckedItem(R.id.nav_profilo) ;
                break;
            case 2:
                navigationView.setCheckedItem(R.id.nav_cronologia) ;
                break;
            case 3:
                navigationView.setCheckedItem(R.id.nav_calcolo_calorie) ;
                break;
            case 4:
                navigationView.setCheckedItem(R.id.nav_impostazioni) ;
                break;
            case 5:
                navigationView.setCheckedItem(R.id.nav_abbonamento) ;
                break;
        }

    }




    // Per gestire i permessi
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only ProfiloFragment.PERMISSIONS_REQUEST is handled, and only the first grant result
        // decides. When it is granted, the result is passed to every fragment the manager holds;
        // when it is denied or the array is empty, a long toast is shown instead.
        switch (requestCode) {
            case ProfiloFragment.PERMISSIONS_REQUEST:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    List<Fragment> list = getSupportFragmentManager().getFragments() ;

                    for(Fragment f: list){
                        f.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }

                }else{
                    GenericUtility.goToastLong(this , getString(R.string.str_permission_locationgps_user_notgrant));
                }
                break;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Calling syncState again after restore makes the toolbar icon match any drawer state the
        // framework brought back.
        actionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes, such as rotation, on to the shared video PlayerManager.
        PlayerManager.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onBackPressed() {

        if(getSupportActionBar()!=null){
            if(getSupportActionBar().getTitle()!=null){
                // On the Attività section, matched by comparing the lowercased title with that
                // section's string, back asks to close the app. On any other section it returns to
                // Attività (0) instead.
                if(getSupportActionBar().getTitle().toString().toLowerCase().equals(getString(R.string.nav_attivita))){

                    MaterialDialog.Builder b = new MaterialDialog.Builder(NavActivity.this) ;
                    b.title(R.string.chiusura_applicazione) ;
                    b.content(R.string.sei_sicuro_di_voler_uscire) ;
                    // Not cancelable, so only the two buttons close the dialog. Yes calls finish
                    // and then System.exit(0), which ends the whole process.
                    b.cancelable(false) ;
                    b.negativeText(R.string.no_dialog) ;
                    b.positiveText(R.string.si_dialog) ;
                    b.callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            finish();
                            System.exit(0);
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialog.cancel();
                        }
                    }) ;
                    b.build().show();
                }
                else{
                    SelectMenu(new AttivitaFragment() , 0);
                }


            }
            else{

                // With no title set, back cannot tell the section, so it falls back to asking to
                // close the app.
                MaterialDialog.Builder b = new MaterialDialog.Builder(NavActivity.this) ;
                b.title(R.string.chiusura_applicazione) ;
                b.content(R.string.sei_sicuro_di_voler_uscire) ;
                b.cancelable(false) ;
                b.negativeText(R.string.no_dialog) ;
                b.positiveText(R.string.si_dialog) ;
                b.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        finish();
                        System.exit(0);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.cancel();
                    }
                }) ;
                b.build().show();
            }
        }
        else{

            // With no action bar at all, back also asks to close the app.
            MaterialDialog.Builder b = new MaterialDialog.Builder(NavActivity.this) ;
            b.title(R.string.chiusura_applicazione) ;
            b.content(R.string.sei_sicuro_di_voler_uscire) ;
            b.cancelable(false) ;
            b.negativeText(R.string.no_dialog) ;
            b.positiveText(R.string.si_dialog) ;
            b.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    finish();
                    System.exit(0);
                }

                @Override
                public void onNegative(MaterialDialog dialog) {
                    dialog.cancel();
                }
            }) ;
            b.build().show();
        }
    }


    /**
     * Expects both the action bar and its title to be set, since neither is checked for null.
     */
    public String getTitleActionBar(){

        return getSupportActionBar().getTitle().toString() ;
    }

    @Override
    protected void onDestroy() {

        // bp exists only if initBilling ran, so it is released only in that case.
        if (bp != null) {
            bp.release();
        }

        super.onDestroy();
    }

}
