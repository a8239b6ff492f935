package com.quarezo.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prinenix.onlinetracking.R;

/**
 * Info window of a circle or polygon fence: the speed/message window (name, e-mail, options,
 * edit 216, delete 214) with the options row titled "sent on", as CircleFragment and
 * PolygonFragment do.
 */
public class CustomInfoWindowForCircleFragment extends CustomInfoWindowFragment {

    public CustomInfoWindowForCircleFragment() {
    }

    public CustomInfoWindowForCircleFragment(int position) {
        super(position);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView textViewParamTitle = view.findViewById(R.id.textViewParamTitle);
        textViewParamTitle.setText(getString(R.string.sent_on_title));
    }
}
