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
    String message;



    public InfoWindowForAddress(String address) {
        message = address;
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
        textViewAddress.setText(message);
    }
}
