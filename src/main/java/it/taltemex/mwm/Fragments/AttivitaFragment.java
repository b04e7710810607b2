/*
 * Hosts two swipeable pages under a TabLayout, PrePartoFragment at position 0 and
 * PostPartoFragment at position 1. initUI attaches the pager adapter, links the tabs and the pager
 * in both directions, then titles the tabs and sets their font. The lookup methods find the
 * pager's child fragments by the tag FragmentPagerAdapter assigns.
 */
package it.taltemex.mwm.Fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.taltemex.mwm.Fragments.FragmentsAttivita.PostPartoFragment;
import it.taltemex.mwm.Fragments.FragmentsAttivita.PrePartoFragment;
import it.taltemex.mwm.MyApplication;
import it.taltemex.mwm.R;

public class AttivitaFragment extends Fragment {


    View parent_view;

    TabLayout tabLayout;
    public ViewPager mViewPager;




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent_view = inflater.inflate(R.layout.fragment_attivita, container, false);

        initUI();

        return parent_view;
    }

    public void initUI(){
        mViewPager = (ViewPager) parent_view.findViewById(R.id.viewpager_home);
        tabLayout = (TabLayout) parent_view.findViewById(R.id.tab_layout_menu);


        // The child fragment manager nests the pages inside this fragment, and the lookup methods
        // search that same manager.
        mViewPager.setAdapter(new SectionsPagerAdapter(getChildFragmentManager()));


        // setupWithViewPager builds the tabs from the adapter, whose count of 2 is what lets
        // drawTab address tabs 0 and 1; with two pages, an offscreen limit of 1 keeps both alive
        // once created.
        tabLayout.setupWithViewPager(mViewPager);
        mViewPager.setOffscreenPageLimit(1);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        drawTab();

    }

    public void drawTab(){
        // Titles are set here because getPageTitle returns null.
        tabLayout.getTabAt(0).setText(R.string.pre_parto);
        tabLayout.getTabAt(1).setText(R.string.post_parto);

        changeTabsFont();

    }

    private void changeTabsFont() {

        // Walks the TabLayout's internal views: its first child holds one view per tab, and any
        // TextView inside a tab gets the light typeface.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(MyApplication.oswald_light);
                }
            }
        }
    }


    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    Fragment prepFragment = new PrePartoFragment();

                    return prepFragment;
                case 1:
                    Fragment postFragment = new PostPartoFragment();


                    return postFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }




    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public Fragment getCurrentFragmentViewPager() {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
        // lookup and the two below return null until the page at that position has been created.
        Fragment page = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager_home + ":" + mViewPager.getCurrentItem());
        return page;
    }

    public Fragment getAllenamentoFragmentFromViewPager() {
        Fragment page = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager_home + ":1");
        return page;
    }

    public Fragment getIlMioProgrammaFragmentFromViewPager() {
        Fragment page = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager_home + ":0");
        return page;
    }

}
