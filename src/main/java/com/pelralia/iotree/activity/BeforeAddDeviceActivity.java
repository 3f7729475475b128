/*
 * Shows the add-device screen as a two-page swipe view. The first page holds a
 * NineKeyboardFragment and the second a FiveKeyboardFragment, and two dot images mark which page
 * is visible. The activity adds itself to the application's device-action list when created and
 * removes itself when destroyed. goBack just finishes it.
 */
package com.pelralia.iotree.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.adapter.MyFragmentPagerAdapter;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.fragment.FiveKeyboardFragment;
import com.pelralia.iotree.fragment.NineKeyboardFragment;

import java.util.ArrayList;

public class BeforeAddDeviceActivity extends FragmentActivity {

    private static final String TAG = BeforeAddDeviceActivity.class.getSimpleName();
    private ViewPager viewpager;
    public LinearLayout pointsLinout;
    private ImageView leftIv;
    private ImageView rightIv;
    private TextView topTitle;
    private ArrayList<Fragment> fragmentList;
    private NineKeyboardFragment mNineKeyboardFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_before_add_device);
        PuremateApplication.getInstance().addDeviceActionActivity(this);

        initView();


    }

    private void initView() {
        viewpager = (ViewPager) findViewById(R.id.view_pager);
        pointsLinout = (LinearLayout) findViewById(R.id.points_linout);
        leftIv = (ImageView) findViewById(R.id.left_iv);
        rightIv = (ImageView) findViewById(R.id.right_iv);
        topTitle = (TextView) findViewById(R.id.top_title);

        topTitle.setText(getResources().getString(R.string.add_device));

        // The left dot starts highlighted because the pager opens on page 0.
        leftIv.setBackgroundResource(R.drawable.blue_oval);
        rightIv.setBackgroundResource(R.drawable.gray_oval);

        mNineKeyboardFragment = new NineKeyboardFragment();


        // List order sets page order: index 0 pairs with the left dot and index 1 with the right
        // dot, which onPageSelected relies on.
        fragmentList = new ArrayList<Fragment>();
        fragmentList.add(mNineKeyboardFragment);
        fragmentList.add(new FiveKeyboardFragment());

        viewpager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList));
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only positions 0 and 1 exist with two fragments. The selected page's dot turns
                // blue and the other turns gray, so exactly one dot is highlighted.
                switch (position) {
                    case 0:
                        leftIv.setBackgroundResource(R.drawable.blue_oval);
                        rightIv.setBackgroundResource(R.drawable.gray_oval);
                        break;
                    case 1:
                        leftIv.setBackgroundResource(R.drawable.gray_oval);
                        rightIv.setBackgroundResource(R.drawable.blue_oval);
                        break;

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    public void goBack(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate, after the base class has finished its own
        // teardown.
        PuremateApplication.getInstance().removeDeviceActionActivity(this);
    }

}
