/*
 * Binds a caller-owned list of DeviceCommandModel to row_command rows, each showing the command
 * name. A tap passes the row's bound position to one listener, and the caller maps that position
 * back into its own list. The list is held by reference, so the caller edits it and then notifies
 * the adapter.
 */
package com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.model.DeviceCommandModel;
import com.prinenix.onlinetracking.R;

import java.util.ArrayList;

/**
 * One row per command, showing its name. A row tap reports its position to the listener.
 */
public class DeviceCommandListAdapter extends RecyclerView.Adapter<DeviceCommandListAdapter.ViewHolder> {

    private Context context;
    private ArrayList<DeviceCommandModel> commandList;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public DeviceCommandListAdapter(Context context, ArrayList<DeviceCommandModel> commandList) {
        this.context = context;
        this.commandList = commandList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView adds the row itself, while parent still supplies
        // the layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.row_command, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.textViewCommandName.setText(commandList.get(position).getName());
        // A new click listener is set on every bind and captures this position.
        // setOnItemClickListener must have been called first, because the click calls the listener
        // without a null check.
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
        return commandList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewCommandName;

        ViewHolder(View itemView) {
            super(itemView);
            textViewCommandName = itemView.findViewById(R.id.textViewCommandName);
        }
    }
}
