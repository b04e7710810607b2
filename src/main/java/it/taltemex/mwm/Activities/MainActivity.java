/*
 * A fullscreen intro screen: a seven-page ViewPager of SliderFragment slides with a dot indicator
 * and back/forward buttons, plus buttons that open LoginActivity and RegistrazioneActivity. The
 * page count appears three times, as NUM_ITEMS, as setCount(7) and as the last-index check
 * position==6, and these must agree. Swipes and button presses both end in onPageSelected, which
 * hides the back arrow on the first page, hides the forward arrow on the last, and moves the
 * indicator.
 */
package it.taltemex.mwm.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.rd.PageIndicatorView;
import com.rd.animation.type.AnimationType;

import it.taltemex.mwm.Fragments.FragmentsIntro.SliderFragment;
import it.taltemex.mwm.MyApplication;
import it.taltemex.mwm.R;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    
    /**
     * Navigation buttons that leave the intro; neither finishes this activity.
     */
    Button btn_accedi, btn_registrati;
    /**
     * Arrows that step the pager one page; their visibility is driven by onPageSelected.
     */
    Button btn_indietro, btn_avanti;

    PageIndicatorView pageIndicatorView;

    ViewPager vpPager;
    MyPagerAdapter adapterViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        btn_accedi = (Button) findViewById(R.id.btn_accedi);
        btn_registrati = (Button) findViewById(R.id.btn_registrati);

        btn_accedi.setTypeface(MyApplication.oswald_bold);
        btn_registrati.setTypeface(MyApplication.oswald_bold);
        
        btn_registrati.setOnClickListener(this);
        btn_accedi.setOnClickListener(this);
        
        btn_indietro = (Button) findViewById(R.id.btn_indietro);
        btn_avanti = (Button) findViewById(R.id.btn_avanti);
        
        btn_avanti.setOnClickListener(this);
        btn_indietro.setOnClickListener(this);
        
        //intro a slider 
        vpPager = (ViewPager) findViewById(R.id.vpPager);
        // FragmentPagerAdapter keeps created slides in this manager and calls getItem only for
        // pages it has not built yet.
        adapterViewPager = new MyPagerAdapter(getSupportFragmentManager());
        vpPager.setAdapter(adapterViewPager);

        //intro indicator
        pageIndicatorView = (PageIndicatorView) findViewById(R.id.pageIndicatorView);
        // Must equal MyPagerAdapter.getCount(), or dots and pages drift apart.
        pageIndicatorView.setCount(7); // specify total count of indicators
        pageIndicatorView.setAnimationType(AnimationType.SCALE);

        // Only onPageSelected does work; it fires for both swipes and setCurrentItem calls from
        // the arrows.
        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                
            }

            @Override
            public void onPageSelected(int position) {
                // Index 0 is the first slide, so there is nothing to go back to.
                if(position==0){
                    btn_indietro.setVisibility(View.INVISIBLE);
                }else{
                    btn_indietro.setVisibility(View.VISIBLE);
                }

                // 6 is the last index of the 7 pages.
                if(position==6){
                    btn_avanti.setVisibility(View.INVISIBLE);
                }else{
                    btn_avanti.setVisibility(View.VISIBLE);
                }
                
                pageIndicatorView.setSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
               
            }
        });
        
        // onPageSelected is not called for the initial page 0, so the back arrow is hidden here by
        // hand.
        btn_indietro.setVisibility(View.INVISIBLE);
        
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.btn_accedi:
                // MainActivity stays on the stack, so Back from login returns to the intro.
                Intent iAccedi = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(iAccedi);
                break;

            case R.id.btn_registrati:
                Intent iRegistrati = new Intent(MainActivity.this, RegistrazioneActivity.class);
                startActivity(iRegistrati);
                break;

            case R.id.btn_avanti:

                // getCurrentItem already returns the new index after setCurrentItem. For example,
                // on page 2 this moves to 3 and sets the indicator to 3, as onPageSelected also
                // does.
                vpPager.setCurrentItem(vpPager.getCurrentItem() + 1);
                pageIndicatorView.setSelected(vpPager.getCurrentItem());
                break;

            case R.id.btn_indietro:

                // The arrow is invisible on page 0; a request for -1 would be clamped to 0 by
                // ViewPager.
                vpPager.setCurrentItem(vpPager.getCurrentItem() - 1);
                pageIndicatorView.setSelected(vpPager.getCurrentItem());
                break;
                
        }
    }


    //slider a page
    public class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Seven slides; keep in step with setCount(7) and the position==6 check.
         */
        private int NUM_ITEMS = 7;

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            // Each page builds a new SliderFragment and sets its image and text through setters
            // before returning it. Case n uses slide_(n+1) for both the drawable and the string.
            switch (position) {
                case 0:
                    SliderFragment fragment0 = new SliderFragment();
                    fragment0.setResId_image(R.drawable.slide_1);
                    fragment0.setTesto_slider(getResources().getString(R.string.slide_1));
                    return fragment0;
                
                case 1:
                    SliderFragment fragment1 = new SliderFragment();
                    fragment1.setResId_image(R.drawable.slide_2);
                    fragment1.setTesto_slider(getResources().getString(R.string.slide_2));
                    return fragment1;
                
                case 2:
                    SliderFragment fragment2 = new SliderFragment();
                    fragment2.setResId_image(R.drawable.slide_3);
                    fragment2.setTesto_slider(getResources().getString(R.string.slide_3));
                    return fragment2;
                
                case 3:
                    SliderFragment fragment3 = new SliderFragment();
                    fragment3.setResId_image(R.drawable.slide_4);
                    fragment3.setTesto_slider(getResources().getString(R.string.slide_4));
                    return fragment3;

                case 4:
                    SliderFragment fragment4 = new SliderFragment();
                    fragment4.setResId_image(R.drawable.slide_5);
                    fragment4.setTesto_slider(getResources().getString(R.string.slide_5));
                    return fragment4;
                
                case 5:
                    SliderFragment fragment5 = new SliderFragment();
                    fragment5.setResId_image(R.drawable.slide_6);
                    fragment5.setTesto_slider(getResources().getString(R.string.slide_6));
                    return fragment5;
                
                case 6:
                    SliderFragment fragment6 = new SliderFragment();
                    fragment6.setResId_image(R.drawable.slide_7);
                    fragment6.setTesto_slider(getResources().getString(R.string.slide_7));
                    return fragment6;
                
                default:
                    // Unreached while positions stay below getCount().
                    return null;
            }
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            // Zero-based, so the third slide (position 2) yields "Page 2".
            return "Page " + position;
        }

    }
    
    
}
