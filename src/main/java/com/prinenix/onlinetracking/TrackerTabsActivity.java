package com.prinenix.onlinetracking;

import android.content.Intent;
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

import java.util.ArrayList;
import java.util.List;

/**
 * What the two screens of one tracker share (TabFourActivity on osmdroid, TrackerActivity on
 * Google Maps): the tracker's driver as title, header tabs over pages 0 (track), 1 (report) and
 * 2 (geofences) of a pager, and the Commands tab, which opens the command screens.
 */
public abstract class TrackerTabsActivity extends AppCompatActivity implements View.OnClickListener {
    private int position;
    private TextView[] tabs;

    /** The pager the header tabs switch. */
    protected abstract CustomViewPager pager();

    /** Title and header tabs; called from onCreate once the layout is set. */
    protected void setupHeader() {
        this.position = getIntent().getIntExtra("intent_position", Constance.selectedTrackerPosition);
        getSupportActionBar().setTitle(Constance.mDriverList.get(this.position).getDriver());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.tabs = new TextView[]{findViewById(R.id.textViewTrack), findViewById(R.id.textViewReport), findViewById(R.id.textViewFences)};
        for (TextView tab : this.tabs)
            tab.setOnClickListener(this);
        findViewById(R.id.textViewCommands).setOnClickListener(this);
    }

    /** Shows page 0, 1 or 2 and highlights its header tab. */
    protected void selectTab(int tab) {
        for (int i = 0; i < this.tabs.length; i++) {
            this.tabs[i].setSelected(i == tab);
            this.tabs[i].setTextColor(getResources().getColor(i == tab ? android.R.color.white : R.color.colorPrimary));
        }
        pager().setCurrentItem(tab, false);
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

    protected static class ViewPagerAdapter extends FragmentPagerAdapter {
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
