package com.prinenix.onlinetracking;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.Lansato.CustomViewPager;
import com.Quarevex.CircleFragment;
import com.Quarevex.CreateGeofenceFragment;
import com.Quarevex.DrawCircleFragment;
import com.Quarevex.DrawPolygonFragment;
import com.Quarevex.GeofenceFragment;
import com.Quarevex.PolygonFragment;
import com.Quarevex.SpeedMessageFragment;
import com.Quarevex.StatsReportFragment;
import com.Quarevex.TrackPointsFragment;

/**
 * osmdroid screen for one tracker (header tabs and Commands in TrackerTabsActivity). The fence
 * pages 4-9 are reached from page 2 through viewPager. Page 3 is a blank placeholder that is
 * never shown.
 */
public class TabFourActivity extends TrackerTabsActivity {
    public static CustomViewPager viewPager;
    /** Set by the fence pages; while true, GeofenceFragment reloads its list each time it shows. */
    public static boolean fromCreate = false;
    /**
     * A header tab to show again when this screen resumes (set before leaving it), counted from 1
     * (1 track, 2 report, 3 fences); -1 means none.
     */
    public static int currentTab = -1;

    private ViewPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_four);
        setupHeader();
        fromCreate = false;
        currentTab = -1;

        viewPager = findViewById(R.id.viewPager);
        setupViewPager();
        viewPager.setPagingEnabled(false);
        // Every page exists from the start: the fence pages use their views as soon as
        // another page switches to them.
        viewPager.setOffscreenPageLimit(9);
        // The Track page shows my own position: it is built once the location permission is
        // answered (see onActivityResult), granted or not.
        startActivityForResult(new Intent(this, LocationPermissionActivity.class), 103);

        selectTab(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The first page got its visible hint before its view existed, and TrackPointsFragment
        // builds its map only when it has a view, so the hint is sent again once the pages are up.
        if (requestCode == 103)
            viewPager.post(new Runnable() {
                public void run() {
                    adapter.getItem(viewPager.getCurrentItem()).setUserVisibleHint(true);
                }
            });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (currentTab != -1) {
            selectTab(currentTab - 1);
            currentTab = -1;
        }
    }

    private void setupViewPager() {
        this.adapter = new ViewPagerAdapter(getSupportFragmentManager());
        this.adapter.addFragment(new TrackPointsFragment());
        this.adapter.addFragment(new StatsReportFragment());
        this.adapter.addFragment(new GeofenceFragment());
        this.adapter.addFragment(new Fragment());
        this.adapter.addFragment(new SpeedMessageFragment());
        this.adapter.addFragment(new CreateGeofenceFragment());
        this.adapter.addFragment(new CircleFragment());
        this.adapter.addFragment(new DrawCircleFragment());
        this.adapter.addFragment(new PolygonFragment());
        this.adapter.addFragment(new DrawPolygonFragment());
        viewPager.setAdapter(this.adapter);
    }

    @Override
    protected CustomViewPager pager() {
        return viewPager;
    }
}
