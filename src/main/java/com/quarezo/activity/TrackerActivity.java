package com.quarezo.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.Lansato.CustomViewPager;
import com.prinenix.onlinetracking.R;
import com.prinenix.onlinetracking.TrackerTabsActivity;
import com.quarezo.fragment.CreateNewFenceFragment;
import com.quarezo.fragment.GeofenceListFragment;
import com.quarezo.fragment.StatsFragment;
import com.quarezo.fragment.TrackPointsGoogleMapFragment;

/**
 * Google Maps screen for one tracker (header tabs and Commands in TrackerTabsActivity). Fence
 * screens are loaded over the pager into frameLayoutContainer and leave through the back stack.
 */
public class TrackerActivity extends TrackerTabsActivity {
    /** Set when a fence screen is opened; while true, the geofence list reloads each time it shows. */
    public static boolean fromCreate = false;

    private CustomViewPager viewPager;
    private GeofenceListFragment geofenceListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracker);
        setupHeader();
        fromCreate = false;

        this.viewPager = findViewById(R.id.viewPager);
        this.geofenceListFragment = new GeofenceListFragment();
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new TrackPointsGoogleMapFragment());
        adapter.addFragment(new StatsFragment());
        adapter.addFragment(this.geofenceListFragment);
        this.viewPager.setAdapter(adapter);
        this.viewPager.setPagingEnabled(false);
        this.viewPager.setOffscreenPageLimit(2);

        // The pager is hidden while a fence screen is loaded over it. When the last one leaves,
        // the list page counts as shown again, so it reloads after a fence was opened or created.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    viewPager.setVisibility(View.INVISIBLE);
                } else {
                    viewPager.setVisibility(View.VISIBLE);
                    if (viewPager.getCurrentItem() == 2)
                        geofenceListFragment.setUserVisibleHint(true);
                }
            }
        });

        selectTab(0);
    }

    /** Shows fragment over the pager; Back (or onBackPressed) removes it again. */
    public void loadFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frameLayoutContainer, fragment)
                .addToBackStack(fragment.getClass().getName())
                .commit();
    }

    /** After a fence was saved: closes the draw screen and the new-fence form under it. */
    public void removeFragment(Fragment fragment) {
        getSupportFragmentManager().popBackStack(CreateNewFenceFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** Closes any fence screen, then shows page 0, 1 or 2. */
    @Override
    protected void selectTab(int tab) {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        super.selectTab(tab);
    }

    @Override
    protected CustomViewPager pager() {
        return this.viewPager;
    }
}
