package com.taldania.wastelibrary.view;

import android.os.Bundle;

import com.taldania.wastelibrary.R;

/**
 * First-run address screen. ControlAddressFragment comes from the layout and stores the checked
 * address through this activity's ControlAddressInterface (from BaseActivity).
 */
public class ControlAddressActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_address);
    }

    @Override
    public int getFragmentContainerId() {
        return R.id.fl_control_address;
    }
}
