/*
 * Binds a list of geofence models to rows that show a type icon, comment, receiver, last position
 * and options, and wires each row's taps. Tapping the receiver opens a call dialog, an
 * invalid-email dialog or an email chooser, depending on its text. Tapping the row stores the
 * model in the static Constance.selectedGeofenceModel, sets TrackerActivity.fromCreate, and has
 * the activity load the map fragment for that type. The checkbox toggles a flag kept on the model
 * itself, and getCheckedItem later gathers every flagged model.
 */
package com.quarezo.adapter;

import android.app.AlertDialog;
import android.content.Context;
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
import com.quarezo.activity.TrackerActivity;
import com.quarezo.fragment.CircleGoogleMapFragment;
import com.quarezo.fragment.PolygonFenceGoogleMapFragment;
import com.quarezo.fragment.SpeedMessageFenceGoogleMapFragment;
import com.model.GeofenceModel;
import com.prinenix.onlinetracking.R;

import java.util.ArrayList;

public class GeofenceListAdapter extends BaseAdapter 
{
	private Context context;
	private TrackerActivity activity;
	private LayoutInflater mLayoutInflater;

	/**
	 * Kept as fields so the OK listener can dismiss the invalid-email dialog; builder is shared
	 * and replaced each time a dialog is built.
	 */
	private AlertDialog alertCall,alertInvalidEmail;
	private android.app.AlertDialog.Builder builder;

	
	/**
	 * The constructor replaces this empty list with the caller's list reference, so the adapter
	 * reads and flags the caller's own models.
	 */
	private ArrayList<GeofenceModel> geofenceList = new ArrayList<GeofenceModel>();

	public GeofenceListAdapter(TrackerActivity activity, Context context, ArrayList<GeofenceModel> geofenceList) 
	{
		this.activity = activity;
		this.context = context;
		this.geofenceList = geofenceList;
		
		// With a null context the inflater stays null, and getView then fails on the first row it
		// must inflate, so a non-null context is a precondition.
		if (context != null)
		{
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}
	
	class ViewHolder 
	{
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
		return geofenceList.get(position);
	}


	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a different model once the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{

		final GeofenceModel geofenceModel = geofenceList.get(position);

		final ViewHolder holder;
		View layoutView;

		// Recycled rows reuse the holder stored in their tag; the listeners below are attached
		// again on every call so they capture this position's model rather than the one the row
		// last showed.
		if (convertView == null)
		{
			holder = new ViewHolder();
			layoutView = mLayoutInflater.inflate(R.layout.adapter_geofence_list, null);

			holder.imageViewType= layoutView.findViewById(R.id.imageViewType);
			holder.textViewComment= layoutView.findViewById(R.id.textViewComment);
			holder.textViewEmailSmsReceiver= layoutView.findViewById(R.id.textViewEmailSmsReceiver);
			holder.textViewLastUpdate= layoutView.findViewById(R.id.textViewLastUpdate);
			holder.textViewOptions= layoutView.findViewById(R.id.textViewOptions);
			holder.checkboxForDelete = layoutView.findViewById(R.id.checkboxForDelete);
			holder.LinearLayoutListItem = layoutView.findViewById(R.id.LinearLayoutListItem);

			layoutView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
			layoutView = convertView;
		}
		// Type matching ignores case, so "circle" and "CIRCLE" both get the circle icon; getType
		// must not return null.
		if (geofenceModel.getType().equalsIgnoreCase("Circle")) 
		{
			holder.imageViewType.setImageResource(R.drawable.icn_fence_circle);
		}
		else if (geofenceModel.getType().equalsIgnoreCase("Message")) 
		{
			holder.imageViewType.setImageResource(R.drawable.icn_fence_message);
		}
		
		else if (geofenceModel.getType().equalsIgnoreCase("Speed")) 
		{
			holder.imageViewType.setImageResource(R.drawable.icn_fence_speed);
		}

		else if (geofenceModel.getType().equalsIgnoreCase("Polygon")) 
		{
			holder.imageViewType.setImageResource(R.drawable.icn_fence_polygon);
		}
		holder.textViewComment.setText(geofenceModel.getCommentName());
		holder.textViewEmailSmsReceiver.setText(geofenceModel.getEmailOrNumber());
		holder.textViewEmailSmsReceiver.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Only an all-digit value goes to the call dialog, e.g. "0123456789"; a value with
				// any other character, such as a leading +, is checked against the literal address
				// next and otherwise handled as an email.
				if(geofenceModel.getEmailOrNumber().matches("[0-9]+"))
				{
					OpenCallDialog(geofenceModel.getEmailOrNumber());
				}
				else if(geofenceModel.getEmailOrNumber().equalsIgnoreCase("no@email.com"))
				{
					builder = new AlertDialog.Builder(context);
					builder.setMessage(context.getString(R.string.invalid_email)).setCancelable(false)
					.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							alertInvalidEmail.dismiss();
						}
					});

					alertInvalidEmail = builder.create();
					alertInvalidEmail.show();
				}
				else
				{
					// Cleared before leaving for the email client, the opposite of the row tap,
					// which sets it to true.
					TrackerActivity.fromCreate = false;
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {geofenceModel.getEmailOrNumber()});
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,"");
					context. startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
				}

			}

		});
		// Joined with ", ", so 12.5 and 77.6 show as "12.5, 77.6, " followed by the update time
		// text.
		holder.textViewLastUpdate.setText(geofenceModel.getLastLatitude()+", "+geofenceModel.getLastLongitude()+", "+geofenceModel.getLastUpdateDateTime());

		// Only circle and polygon fences append their param, after a comma with no space.
		if(geofenceModel.getType().equalsIgnoreCase("Circle")||geofenceModel.getType().equalsIgnoreCase("Polygon"))
		{
			holder.textViewOptions.setText(geofenceModel.getOptions()+","+geofenceModel.getParam());
		}
		else
		{
			holder.textViewOptions.setText(geofenceModel.getOptions());
		}
		holder.checkboxForDelete.setChecked(geofenceModel.isChecked());
		holder.checkboxForDelete.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{

				// The flag lives on the model, and notifyDataSetChanged redraws the rows so
				// recycled checkboxes show it; getCheckedItem reads the same flag.
				if(geofenceModel.isChecked())
				{
					geofenceModel.setChecked(false);
					notifyDataSetChanged();
				}
				else
				{
					geofenceModel.setChecked(true);
					notifyDataSetChanged();
				}

			}
		});
		holder.LinearLayoutListItem.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{

				// Speed and message fences share one fragment. Each fragment is built with no
				// arguments, so the model reaches it only through the static field set first; any
				// other type does nothing.
				if(geofenceModel.getType().equalsIgnoreCase("Speed")||geofenceModel.getType().equalsIgnoreCase("Message"))
				{
					TrackerActivity.fromCreate=true;
					Constance.selectedGeofenceModel = geofenceModel;
					activity.loadFragment(new SpeedMessageFenceGoogleMapFragment());
				}
				else if(geofenceModel.getType().equalsIgnoreCase("Circle"))
				{
					TrackerActivity.fromCreate=true;
					Constance.selectedGeofenceModel = geofenceModel;
					activity.loadFragment(new CircleGoogleMapFragment());
				}
				else if(geofenceModel.getType().equalsIgnoreCase("Polygon"))
				{
					TrackerActivity.fromCreate=true;
					Constance.selectedGeofenceModel = geofenceModel;
					activity.loadFragment(new PolygonFenceGoogleMapFragment());
				}
				
			}
		});
		return layoutView;
	}
	public void OpenCallDialog(final String number) 
	{
		// Shows the number with Call and Cancel buttons; Call builds an ACTION_CALL intent with a
		// tel: URI.
		builder = new AlertDialog.Builder(context);
		builder.setMessage(number).setCancelable(false)
		.setPositiveButton(context.getString(R.string.call), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				TrackerActivity.fromCreate=false;
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + number));

				if (ActivityCompat.checkSelfPermission(context,
						android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) 
				{
					// Without the call permission the call is silently skipped
					return;
				}
				context.startActivity(callIntent);
			}
		})
		.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.dismiss();
			}
		});
		alertCall = builder.create();
		alertCall.show();
	}
	/**
	 * Scans the whole list in order and returns a new list of the flagged models, empty when none
	 * is checked; the entries are the same objects the adapter holds.
	 */
	public ArrayList<GeofenceModel> getCheckedItem(){
		ArrayList<GeofenceModel> selectedDeleteItem = new ArrayList<GeofenceModel>();
		for(int i=0;i<geofenceList.size();i++){
			if(geofenceList.get(i).isChecked()){
				selectedDeleteItem.add(geofenceList.get(i));
			}
		}
		return selectedDeleteItem;
	}
}
