/*
 * Binds a caller-owned list of DeviceTypeModel to row_device_type rows, each showing
 * getDevice_type(). A tap passes the row's bound position to one listener, and the caller maps
 * that position back into its own list.
 */
package com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.model.DeviceTypeModel;
import com.prinenix.onlinetracking.R;

import java.util.ArrayList;

/**
 * One row per device type name. A row tap reports its position to the listener.
 */
public class DeviceTypeListAdapter extends RecyclerView.Adapter<DeviceTypeListAdapter.ViewHolder> {

    private Context context;
    private ArrayList<DeviceTypeModel> deviceTypeList;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public DeviceTypeListAdapter(Context context, ArrayList<DeviceTypeModel> deviceTypeList) {
        this.context = context;
        // Held by reference, so changes the caller makes appear only after it notifies this
        // adapter.
        this.deviceTypeList = deviceTypeList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView attaches the row, while parent still supplies the
        // layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.row_device_type, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.textViewDeviceType.setText(deviceTypeList.get(position).getDevice_type());
        // Rebinding replaces the listener, so the position always matches the row's latest bind. A
        // listener must be set before any tap, since it is called without a check.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // An empty list shows no rows.
        return deviceTypeList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewDeviceType;

        ViewHolder(View itemView) {
            super(itemView);
            textViewDeviceType = itemView.findViewById(R.id.textViewDeviceType);
        }
    }
}
