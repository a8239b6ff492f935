/*
 * Builds the trackers list screen inside TabTwoActivity. On creation it puts the RecyclerView and
 * an adapter over Constance.mDriverList into the activity's own fields, then calls the activity's
 * setTrackersListener. Whenever it becomes visible, it hides the edit and save menu items of the
 * activity.
 */
package com.Quarevex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.adapter.TrackersListAdapter;
import com.constance.Constance;
import com.prinenix.onlinetracking.R;
import com.prinenix.onlinetracking.TabTwoActivity;

public class TrackFragment extends Fragment {

    private TabTwoActivity activity;

    public TrackFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host must be a TabTwoActivity; the list view and adapter are kept on the activity,
        // not in this fragment.
        activity = (TabTwoActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_tracks, container, false);
        activity.recycleViewTracks = view.findViewById(R.id.recycleViewTracks);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        activity.recycleViewTracks.setLayoutManager(layoutManager);
        RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(activity.recycleViewTracks.getContext(), layoutManager.getOrientation());
        activity.recycleViewTracks.addItemDecoration(dividerItemDecoration);

        activity.trackersListAdapter = new TrackersListAdapter(getActivity(), Constance.mDriverList);

        activity.recycleViewTracks.setAdapter(activity.trackersListAdapter);

        // This runs only after the list view and adapter are assigned to the activity.
        activity.setTrackersListener();

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // activity is null before onCreateView, and menu is null until the activity sets it, so
        // early hints change nothing.
        if (isVisibleToUser) { // fragment is visible
            if (activity != null && activity.menu != null) {
                activity.menu.findItem(R.id.action_edit).setVisible(false);
                activity.menu.findItem(R.id.action_save).setVisible(false);
            }
        }
    }

    /**
     * The empty body adds nothing to outState and does not call super.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }
}
