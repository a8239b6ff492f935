/*
 * Adapts a list of TimeAndAddressModel trips to row_stats rows, filling start and end times,
 * addresses and distance from each model. Views are looked up once per inflated row and reused
 * through the view tag.
 */
package com.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.model.TimeAndAddressModel;
import com.prinenix.onlinetracking.R;

import java.util.ArrayList;

/**
 * One row per trip of the report: start time and address, end time and address, distance in km.
 */
public class StatsAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Held by reference. After changing it, the caller must call notifyDataSetChanged for the rows
     * to update.
     */
    private ArrayList<TimeAndAddressModel> tripList;

    public StatsAdapter(Activity activity, ArrayList<TimeAndAddressModel> tripList) {
        this.activity = activity;
        this.tripList = tripList;
    }

    class ViewHolder {
        TextView textViewStartTime;
        TextView textViewStartAddress;
        TextView textViewEndTime;
        TextView textViewEndAddress;
        TextView textViewDistance;
    }

    @Override
    public int getCount() {
        return tripList.size();
    }

    @Override
    public Object getItem(int position) {
        return tripList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list edits.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TimeAndAddressModel model = tripList.get(position);
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with parent so that its layout params apply, but not attached; the list
            // view adds the row itself.
            convertView = LayoutInflater.from(activity).inflate(R.layout.row_stats, parent, false);
            holder = new ViewHolder();
            holder.textViewStartTime = convertView.findViewById(R.id.textViewStartTime);
            holder.textViewStartAddress = convertView.findViewById(R.id.textViewStartAddress);
            holder.textViewEndTime = convertView.findViewById(R.id.textViewEndTime);
            holder.textViewEndAddress = convertView.findViewById(R.id.textViewEndAddress);
            holder.textViewDistance = convertView.findViewById(R.id.textViewDistance);
            convertView.setTag(holder);
        } else {
            // A recycled row brings its holder back. Every field is reset below, so no text from
            // an earlier trip remains.
            holder = (ViewHolder) convertView.getTag();
        }
        // Times and distance go through format strings; for example, distance_km receives
        // getDistance() as its argument and formats it as the resource's placeholder specifies.
        holder.textViewStartTime.setText(activity.getString(R.string.trip_start, model.getDate_time()));
        holder.textViewStartAddress.setText(model.getAddress());
        holder.textViewEndTime.setText(activity.getString(R.string.trip_end, model.getEnd_date_time()));
        holder.textViewEndAddress.setText(model.getEndAddress());
        holder.textViewDistance.setText(activity.getString(R.string.distance_km, model.getDistance()));
        return convertView;
    }
}
