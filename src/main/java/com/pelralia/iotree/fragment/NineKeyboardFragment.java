/*
 * Screen page with a single button that opens NineKeyboardGuideActivity. onCreateView inflates the
 * layout, finds the button and registers the fragment as its click listener. onClick launches the
 * guide only while the host activity captured at view creation is still alive.
 */
package com.pelralia.iotree.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelralia.iotree.R;
import com.pelralia.iotree.activity.NineKeyboardGuideActivity;

/**
 * A simple {@link Fragment} subclass.
 */
public class NineKeyboardFragment extends Fragment implements View.OnClickListener{

    private View view;
    private Button nineFirstNextBt;

    private static final String TAG = "NineKeyboardFragment";

    /**
     * Host activity captured in onCreateView and used as the Intent's context; it stays null until
     * a view has been created.
     */
    private Activity activity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = getActivity();
        view = inflater.inflate(R.layout.nine_keyboard_fragment, container, false);
        initView();
        setOnClickListener();
        return view;
    }

    private void setOnClickListener() {
        nineFirstNextBt.setOnClickListener(this);
    }

    private void initView() {
        nineFirstNextBt = (Button) view.findViewById(R.id.nine_first_next_bt);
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
            case R.id.nine_first_next_bt:
                // Each check returns without launching: no host captured, host destroyed, or host
                // finishing, so only a live host starts the guide.
                if(activity == null){
                    return;
                }
                if(activity.isDestroyed()){
                    return;
                }
                if(activity.isFinishing()){
                    return;
                }
                startActivity(new Intent(activity,NineKeyboardGuideActivity.class));
                break;
        }
    }
}
