/*
 * Builds the group list page of TabTwoActivity and stores its button, RecyclerView and adapter in
 * the host activity's fields, so the activity's own code works on them directly. The fragment only
 * lays out the list with dividers, opens AddGroupActivity from the add button, and, when it
 * becomes visible, shows either the edit or the save menu item depending on Constance.isGrpEdit.
 */
package com.Quarevex;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.adapter.GroupListAdapter;
import com.constance.Constance;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prinenix.onlinetracking.AddGroupActivity;
import com.prinenix.onlinetracking.R;
import com.prinenix.onlinetracking.TabTwoActivity;

public class GroupFragment extends Fragment {

    /**
     * Set only in onCreateView, so it stays null until then; setUserVisibleHint checks it for that
     * reason.
     */
    private TabTwoActivity activity;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast needs the host to be TabTwoActivity, or it throws ClassCastException.
        activity = ((TabTwoActivity) getActivity());

        View view = inflater.inflate(R.layout.fragment_tracks, container, false);

        activity.buttonAddGroup = view.findViewById(R.id.buttonAddGroup);
        activity.recycleViewGroups = view.findViewById(R.id.recycleViewTracks);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        activity.recycleViewGroups.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity.recycleViewGroups.getContext(),
                layoutManager.getOrientation());
        activity.recycleViewGroups.addItemDecoration(dividerItemDecoration);
        // The adapter reads the activity's mGroupList, so changes the activity makes to that list
        // appear through this adapter.
        activity.groupListAdapter = new GroupListAdapter(activity, activity.mGroupList);
        activity.recycleViewGroups.setAdapter(activity.groupListAdapter);

        // Called only after the button, RecyclerView and adapter fields above have been set on the
        // activity.
        activity.setGroupListener();

        activity.buttonAddGroup.setVisibility(View.VISIBLE);
        activity.buttonAddGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddGroupActivity.class);
                startActivity(intent);
            }});

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (activity != null && activity.menu != null) {
                // Exactly one of the two items is left visible: save while in group edit mode,
                // edit otherwise. Nothing changes when the menu is not built yet.
                if (Constance.isGrpEdit) {
                    activity.menu.findItem(R.id.action_edit).setVisible(false);
                    activity.menu.findItem(R.id.action_save).setVisible(true);
                } else {
                    activity.menu.findItem(R.id.action_edit).setVisible(true);
                    activity.menu.findItem(R.id.action_save).setVisible(false);
                }
            }
        }
    }
}
