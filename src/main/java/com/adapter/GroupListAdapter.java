/*
 * Row clicks go to the listener by position. Deleting is split across two objects. This adapter
 * confirms the delete, checks the network and sends the request, storing the row index in the
 * activity's public deletePosition first. The activity's reply handler does the removal, so
 * nothing in groupList changes here. The delete icon's visibility is read from the static
 * Constance.isGrpEdit at bind time, so toggling edit mode shows only after the rows are rebound.
 */
package com.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.constance.Constance;
import com.constance.UTILS;
import com.model.GroupModel;
import com.prinenix.onlinetracking.R;
import com.prinenix.onlinetracking.TabTwoActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row per group name; row 0 is the synthetic "All" row. In edit mode (Constance.isGrpEdit)
 * every other row shows a delete icon that, once confirmed, sends the 203 request through the
 * activity. TabTwoActivity removes row deletePosition when the reply succeeds.
 */
public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.ViewHolder> {

    /**
     * Typed as TabTwoActivity rather than Context, because the delete path writes its
     * deletePosition and uses its volleyRequestCommon.
     */
    private TabTwoActivity activity;
    private ArrayList<GroupModel> groupList;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public GroupListAdapter(TabTwoActivity activity, ArrayList<GroupModel> groupList) {
        this.activity = activity;
        this.groupList = groupList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.row_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.textViewGroupName.setText(groupList.get(position).getGroupName());

        // Row 0 is never deletable, even in edit mode. Visibility is set both ways because a
        // recycled row keeps its last value.
        if (Constance.isGrpEdit && position != 0) {
            holder.imageViewDeleteGroup.setVisibility(View.VISIBLE);
        } else {
            holder.imageViewDeleteGroup.setVisibility(View.GONE);
        }
        // The listener is attached even while the icon is hidden, since a GONE view receives no
        // taps.
        holder.imageViewDeleteGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDeleteDialog(position);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return groupList.size();
    }

    private void openDeleteDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The group name fills the string resource's placeholder.
        builder.setMessage(activity.getString(R.string.delete_group_message, groupList.get(position).getGroupName()))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The network is checked only after the user confirms. When offline, an
                        // alert is shown and neither the request nor deletePosition changes.
                        if (UTILS.isNetworkAvailable(activity)) {
                            callDeleteGroupAPI(position);
                        } else {
                            UTILS.showNetworkAlertDialog(activity);
                        }
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void callDeleteGroupAPI(int position) {
        try {
            JSONObject jsonObject = new JSONObject();
            // The JSON text is trimmed, then encrypted and Base64-encoded by AES256Encryption. It
            // is then URL-encoded, since Base64 can contain +, / and =, and sent as the single
            // "data" parameter.
            jsonObject.put("groupId", groupList.get(position).getGroupID());
            HashMap<String, String> params = new HashMap<>();
            params.put("data", URLEncoder.encode(UTILS.AES256Encryption(jsonObject.toString().trim()), "UTF-8"));
            // The 203 reply (TabTwoActivity.onTaskComplete) removes this row.
            activity.deletePosition = position;
            // Request code 203 is what the activity's reply handler uses to recognise a
            // delete-group reply.
            activity.volleyRequestCommon.makeStringRequest(params, 203, "https://service.example/api/auth/v2/delete-group", true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewGroupName;
        ImageView imageViewDeleteGroup;

        ViewHolder(View itemView) {
            super(itemView);
            textViewGroupName = itemView.findViewById(R.id.textViewGroupName);
            imageViewDeleteGroup = itemView.findViewById(R.id.imageViewDeleteGroup);
        }
    }
}
