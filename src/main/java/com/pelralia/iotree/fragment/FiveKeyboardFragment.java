/*
 * Shows a single screen whose one button opens FiveKeyboardGuideActivity. onCreateView caches the
 * host activity, inflates the layout, finds the button and then registers the fragment as its
 * click listener. The listener can only be set after initView has found the button. onClick starts
 * the guide activity only while the cached host is neither destroyed nor finishing.
 */
package com.pelralia.iotree.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelralia.iotree.R;
import com.pelralia.iotree.activity.FiveKeyboardGuideActivity;

public class FiveKeyboardFragment extends Fragment implements View.OnClickListener{

    private final static String TAG = "FiveKeyboardFragment";
    /**
     * Set in onCreateView and checked in onClick before starting the guide; it stays null until
     * the view has been created.
     */
    private Activity activity;
    private View view;
    private Button fiveFirstNextBt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = getActivity();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.five_keyboard_fragment,container,false);
        initView();
        setOnClickListener();
        return view;
    }

    private void setOnClickListener() {
        fiveFirstNextBt.setOnClickListener(this);
    }

    private void initView() {
        fiveFirstNextBt = (Button)view.findViewById(R.id.five_first_next_bt);
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.five_first_next_bt:
                if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                    startActivity(new Intent(activity, FiveKeyboardGuideActivity.class));
                }
                break;
        }
    }
}
