package com.prinenix.onlinetracking;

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
import com.Quarevex.CircleFragment;
import com.Quarevex.CreateGeofenceFragment;
import com.Quarevex.DrawCircleFragment;
import com.Quarevex.DrawPolygonFragment;
import com.Quarevex.GeofenceFragment;
import com.Quarevex.PolygonFragment;
import com.Quarevex.SpeedMessageFragment;
import com.Quarevex.StatsReportFragment;
import com.Quarevex.TrackPointsFragment;
import com.constance.Constance;
import com.model.SelectedDeviceTypeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * osmdroid screen for one tracker. The header tabs show pages 0 (track), 1 (report) and 2
 * (geofences); the fence pages 4-9 are reached from page 2 through viewPager, and the Commands
 * tab opens the command screens. Page 3 is a blank placeholder that is never shown.
 */
public class TabFourActivity extends AppCompatActivity implements View.OnClickListener {
    public static CustomViewPager viewPager;
    /** Set by the fence pages; while true, GeofenceFragment reloads its list each time it shows. */
    public static boolean fromCreate = false;
    /** A page to show again when this screen resumes (set before leaving it); -1 means none. */
    public static int currentTab = -1;

    private ViewPagerAdapter adapter;
    private TextView textViewTrack;
    private TextView textViewReport;
    private TextView textViewFences;
    private TextView textViewCommands;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_four);
        this.position = getIntent().getIntExtra("intent_position", Constance.selectedTrackerPosition);
        getSupportActionBar().setTitle(Constance.mDriverList.get(this.position).getDriver());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fromCreate = false;
        currentTab = -1;

        viewPager = findViewById(R.id.viewPager);
        setupViewPager();
        viewPager.setPagingEnabled(false);
        // Every page exists from the start: the fence pages use their views as soon as
        // another page switches to them.
        viewPager.setOffscreenPageLimit(9);
        // The first page got its visible hint before its view existed, and TrackPointsFragment
        // builds its map only when it has a view, so the hint is sent again once the pages are up.
        viewPager.post(new Runnable() {
            public void run() {
                adapter.getItem(viewPager.getCurrentItem()).setUserVisibleHint(true);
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

    @Override
    protected void onResume() {
        super.onResume();
        if (currentTab != -1) {
            selectTab(currentTab);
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

    /** Shows page 0, 1 or 2 and highlights its header tab. */
    private void selectTab(int tab) {
        TextView[] tabs = {this.textViewTrack, this.textViewReport, this.textViewFences};
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == tab);
            tabs[i].setTextColor(getResources().getColor(i == tab ? android.R.color.white : R.color.colorPrimary));
        }
        viewPager.setCurrentItem(tab, false);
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
