package com.quarezo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.Lansato.CustomViewPager;
import com.constance.Constance;
import com.model.SelectedDeviceTypeModel;
import com.prinenix.onlinetracking.GetDeviceCommandActivity;
import com.prinenix.onlinetracking.GetDeviceTypeActivity;
import com.prinenix.onlinetracking.R;
import com.quarezo.fragment.CreateNewFenceFragment;
import com.quarezo.fragment.GeofenceListFragment;
import com.quarezo.fragment.StatsFragment;
import com.quarezo.fragment.TrackPointsGoogleMapFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Maps screen for one tracker. The header tabs show pages 0 (track), 1 (report) and 2
 * (geofences); fence screens are loaded over the pager into frameLayoutContainer and leave
 * through the back stack. The Commands tab opens the command screens.
 */
public class TrackerActivity extends AppCompatActivity implements View.OnClickListener {
    /** Set when a fence screen is opened; while true, the geofence list reloads each time it shows. */
    public static boolean fromCreate = false;

    private CustomViewPager viewPager;
    private GeofenceListFragment geofenceListFragment;
    private TextView textViewTrack;
    private TextView textViewReport;
    private TextView textViewFences;
    private TextView textViewCommands;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracker);
        this.position = getIntent().getIntExtra("intent_position", Constance.selectedTrackerPosition);
        getSupportActionBar().setTitle(Constance.mDriverList.get(this.position).getDriver());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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

        this.textViewTrack = findViewById(R.id.textViewTrack);
        this.textViewReport = findViewById(R.id.textViewReport);
        this.textViewFences = findViewById(R.id.textViewFences);
        this.textViewCommands = findViewById(R.id.textViewCommands);
        this.textViewTrack.setOnClickListener(this);
        this.textViewReport.setOnClickListener(this);
        this.textViewFences.setOnClickListener(this);
        this.textViewCommands.setOnClickListener(this);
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

    /** Shows page 0, 1 or 2 (closing any fence screen) and highlights its header tab. */
    private void selectTab(int tab) {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        TextView[] tabs = {this.textViewTrack, this.textViewReport, this.textViewFences};
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == tab);
            tabs[i].setTextColor(getResources().getColor(i == tab ? android.R.color.white : R.color.colorPrimary));
        }
        this.viewPager.setCurrentItem(tab, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textViewTrack:
                selectTab(0);
                break;
            case R.id.textViewReport:
                selectTab(1);
                break;
            case R.id.textViewFences:
                selectTab(2);
                break;
            case R.id.textViewCommands:
                openCommands();
                break;
        }
    }

    /**
     * With a device type already chosen for this tracker its commands open directly; otherwise
     * the device type list opens first.
     */
    private void openCommands() {
        String trackinguname = Constance.mDriverList.get(this.position).getTrackinguname();
        String deviceType = "";
        for (SelectedDeviceTypeModel model : Constance.listSelectedDeviceType) {
            if (model.getTrackingUName().equalsIgnoreCase(trackinguname))
                deviceType = model.getDeviceType();
        }
        Intent intent;
        if (TextUtils.isEmpty(deviceType)) {
            intent = new Intent(this, GetDeviceTypeActivity.class);
        } else {
            intent = new Intent(this, GetDeviceCommandActivity.class);
            intent.putExtra("devicename", deviceType);
        }
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        public Fragment getItem(int position) {
            return this.mFragmentList.get(position);
        }

        public int getCount() {
            return this.mFragmentList.size();
        }

        public void addFragment(Fragment fragment) {
            this.mFragmentList.add(fragment);
        }
    }
}
