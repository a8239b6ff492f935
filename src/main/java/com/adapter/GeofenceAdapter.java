/*
 * Fills list rows from GeofenceModel objects: a type icon, the comment, the e-mail or phone
 * receiver, the last position and time, the options, and a delete checkbox. Ticks are stored on
 * the models rather than on the views, so getCheckedItem can still collect them after scrolling
 * has recycled rows. Taps reach TabFourActivity only through its static fields. A row tap stores
 * the model in Constance.selectedGeofenceModel, sets fromCreate and switches the shared pager
 * without animation. Receiver taps offer a phone call or an e-mail chooser.
 */
package com.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.constance.Constance;
import com.model.GeofenceModel;
import com.prinenix.onlinetracking.R;
import com.prinenix.onlinetracking.TabFourActivity;

import java.util.ArrayList;

/**
 * osmdroid twin of com.quarezo.adapter.GeofenceListAdapter: the same rows, with the delete tick
 * kept on each model. A row tap opens the fence's page in TabFourActivity's pager
 * (4 SpeedMessageFragment, 6 CircleFragment, 8 PolygonFragment).
 */
public class GeofenceAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater mLayoutInflater;
    /**
     * Kept in fields so that a button listener can dismiss the dialog it belongs to. Each tap
     * overwrites them with the newest dialog.
     */
    private AlertDialog alertCall, alertInvalidEmail;
    private AlertDialog.Builder builder;
    /**
     * Held by reference; getCount, getItem and getCheckedItem all read it live.
     */
    private ArrayList<GeofenceModel> geofenceList;

    public GeofenceAdapter(Activity activity, ArrayList<GeofenceModel> geofenceList) {
        this.activity = activity;
        this.geofenceList = geofenceList;
        mLayoutInflater = LayoutInflater.from(activity);
        // GeofenceFragment builds a new adapter when its list has been (re)loaded, so the reload
        // asked for by fromCreate is done from here on.
        TabFourActivity.fromCreate = false;
    }

    class ViewHolder {
        ImageView imageViewType;
        TextView textViewComment;
        TextView textViewEmailSmsReceiver;
        TextView textViewLastUpdate;
        TextView textViewOptions;
        CheckBox checkboxForDelete;
        LinearLayout LinearLayoutListItem;
    }

    @Override
    public int getCount() {
        return geofenceList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the GeofenceModel itself; callers must cast it.
        return geofenceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GeofenceModel geofenceModel = geofenceList.get(position);
        final ViewHolder holder;
        View layoutView;

        // Views are inflated and looked up once per new row. A recycled row brings its ViewHolder
        // back through the view tag.
        if (convertView == null) {
            holder = new ViewHolder();
            layoutView = mLayoutInflater.inflate(R.layout.adapter_geofence_list, null);
            holder.imageViewType = layoutView.findViewById(R.id.imageViewType);
            holder.textViewComment = layoutView.findViewById(R.id.textViewComment);
            holder.textViewEmailSmsReceiver = layoutView.findViewById(R.id.textViewEmailSmsReceiver);
            holder.textViewLastUpdate = layoutView.findViewById(R.id.textViewLastUpdate);
            holder.textViewOptions = layoutView.findViewById(R.id.textViewOptions);
            holder.checkboxForDelete = layoutView.findViewById(R.id.checkboxForDelete);
            holder.LinearLayoutListItem = layoutView.findViewById(R.id.LinearLayoutListItem);
            layoutView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            layoutView = convertView;
        }

        // The type match ignores case. A type outside these four leaves the icon untouched.
        if (geofenceModel.getType().equalsIgnoreCase("Circle")) {
            holder.imageViewType.setImageResource(R.drawable.icn_fence_circle);
        } else if (geofenceModel.getType().equalsIgnoreCase("Message")) {
            holder.imageViewType.setImageResource(R.drawable.icn_fence_message);
        } else if (geofenceModel.getType().equalsIgnoreCase("Speed")) {
            holder.imageViewType.setImageResource(R.drawable.icn_fence_speed);
        } else if (geofenceModel.getType().equalsIgnoreCase("Polygon")) {
            holder.imageViewType.setImageResource(R.drawable.icn_fence_polygon);
        }
        // Every text is set on every bind, so a recycled row never shows the previous fence.
        holder.textViewComment.setText(geofenceModel.getCommentName());
        holder.textViewEmailSmsReceiver.setText(geofenceModel.getEmailOrNumber());
        holder.textViewEmailSmsReceiver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All digits: call dialog; "no@email.com": no recipient; else an e-mail chooser.
                if (geofenceModel.getEmailOrNumber().matches("[0-9]+")) {
                    OpenCallDialog(geofenceModel.getEmailOrNumber());
                } else if (geofenceModel.getEmailOrNumber().equalsIgnoreCase("no@email.com")) {
                    // A new builder and dialog are made on each tap, so alertInvalidEmail is the
                    // dialog that this OK button dismisses.
                    builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.invalid_email)).setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    alertInvalidEmail.dismiss();
                                }
                            });
                    alertInvalidEmail = builder.create();
                    alertInvalidEmail.show();
                } else {
                    // Cleared before leaving for the mail app, so the reload that fromCreate asks
                    // for is not requested on return.
                    TabFourActivity.fromCreate = false;
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{geofenceModel.getEmailOrNumber()});
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    activity.startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
                }
            }
        });
        // The parts are joined by string concatenation, so a null part prints as "null". For
        // example 47.37, 8.54 and a time give "47.37, 8.54, <time>".
        holder.textViewLastUpdate.setText(geofenceModel.getLastLatitude() + ", " + geofenceModel.getLastLongitude() + ", " + geofenceModel.getLastUpdateDateTime());

        // Only circle and polygon fences append the param, after a bare comma. For example,
        // options "Enter" with param "500" show "Enter,500".
        if (geofenceModel.getType().equalsIgnoreCase("Circle") || geofenceModel.getType().equalsIgnoreCase("Polygon")) {
            holder.textViewOptions.setText(geofenceModel.getOptions() + "," + geofenceModel.getParam());
        } else {
            holder.textViewOptions.setText(geofenceModel.getOptions());
        }
        // The tick is restored from the model on every bind, because a recycled row still carries
        // the previous row's checkbox state.
        holder.checkboxForDelete.setChecked(geofenceModel.isChecked());
        holder.checkboxForDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The model is toggled instead of reading the box, which keeps model and view in
                // step. notifyDataSetChanged then rebinds the visible rows from the models.
                geofenceModel.setChecked(!geofenceModel.isChecked());
                notifyDataSetChanged();
            }
        });
        holder.LinearLayoutListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit pages read Constance.selectedGeofenceModel when they become visible.
                if (geofenceModel.getType().equalsIgnoreCase("Speed") || geofenceModel.getType().equalsIgnoreCase("Message")) {
                    openFencePage(geofenceModel, 4);
                } else if (geofenceModel.getType().equalsIgnoreCase("Circle")) {
                    openFencePage(geofenceModel, 6);
                } else if (geofenceModel.getType().equalsIgnoreCase("Polygon")) {
                    openFencePage(geofenceModel, 8);
                }
            }
        });
        return layoutView;
    }

    private void openFencePage(GeofenceModel geofenceModel, int page) {
        // Order matters: fromCreate and the selected model are set before the page switch, so the
        // target page sees them when it becomes visible.
        TabFourActivity.fromCreate = true;
        Constance.selectedGeofenceModel = geofenceModel;
        // With smoothScroll false, the pager jumps straight to the page without passing through
        // the pages between.
        TabFourActivity.viewPager.setCurrentItem(page, false);
    }

    /**
     * Shows the number with Call and Cancel; without the CALL_PHONE permission the call is
     * silently skipped.
     */
    public void OpenCallDialog(final String number) {
        builder = new AlertDialog.Builder(activity);
        builder.setMessage(number).setCancelable(false)
                .setPositiveButton(activity.getString(R.string.call), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cleared before the dialer may take over, as in the e-mail branch.
                        TabFourActivity.fromCreate = false;
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        // The tel: URI carries the digits-only number from the row, for example
                        // "tel:12345".
                        callIntent.setData(Uri.parse("tel:" + number));
                        if (ActivityCompat.checkSelfPermission(activity,
                                android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        activity.startActivity(callIntent);
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alertCall = builder.create();
        alertCall.show();
    }

    /**
     * The ticked models in list order; empty when nothing is ticked.
     */
    public ArrayList<GeofenceModel> getCheckedItem() {
        // A linear scan keeps list order. The models themselves are returned, so changes made to
        // them also show in geofenceList.
        ArrayList<GeofenceModel> selectedDeleteItem = new ArrayList<>();
        for (int i = 0; i < geofenceList.size(); i++) {
            if (geofenceList.get(i).isChecked()) {
                selectedDeleteItem.add(geofenceList.get(i));
            }
        }
        return selectedDeleteItem;
    }
}
