/*
 * Fragment that shows one address string in a small text view. The address travels in the
 * fragment's argument bundle under "address" rather than in a field, so it is still there when the
 * fragment manager rebuilds the fragment with the empty constructor.
 */
package com.quarezo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prinenix.onlinetracking.R;

public class InfoWindowForAddress extends Fragment {

    View customView;
    TextView textViewAddress;
    String address;



    /** For the fragment manager, which makes the window again with its arguments. */
    public InfoWindowForAddress() {
    }

    /**
     * Stores the address in the argument bundle that onViewCreated later reads.
     */
    public InfoWindowForAddress(String address) {
        Bundle arguments = new Bundle();
        arguments.putString("address", address);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        customView = inflater.inflate(R.layout.layout_info_window_address, container, false);

        return customView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        textViewAddress = view.findViewById(R.id.textViewAddress);
        // Needs arguments holding "address"; the string constructor always sets them.
        address = getArguments().getString("address");
        textViewAddress.setText(address);
    }
}
