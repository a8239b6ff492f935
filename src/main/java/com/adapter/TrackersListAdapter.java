/*
 * Binds the caller's DriverModel list to row_tracker rows, each showing the driver and name
 * fields. Taps report the bound position to one listener. The list is held by reference, so the
 * caller edits it, notifies the adapter, and maps positions back into that same list.
 */
package com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.model.DriverModel;
import com.prinenix.onlinetracking.R;

import java.util.ArrayList;

/**
 * One row per tracker (driver and name). A row tap reports its position to the listener.
 */
public class TrackersListAdapter extends RecyclerView.Adapter<TrackersListAdapter.ViewHolder> {

    private Context context;
    private ArrayList<DriverModel> driverList;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public TrackersListAdapter(Context context, ArrayList<DriverModel> driverList) {
        this.context = context;
        this.driverList = driverList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_tracker, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // Both texts are set on every bind, so a recycled holder never shows another tracker.
        holder.textViewDriver.setText(driverList.get(position).getDriver());
        holder.textViewName.setText(driverList.get(position).getName());
        // The listener must be set before any tap, because it is called without a null check. The
        // captured position comes from this bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return driverList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewDriver, textViewName;

        ViewHolder(View itemView) {
            super(itemView);
            // Views are found once per holder, so binding does no lookups.
            textViewDriver = itemView.findViewById(R.id.textViewDriver);
            textViewName = itemView.findViewById(R.id.textViewName);
        }
    }
}
