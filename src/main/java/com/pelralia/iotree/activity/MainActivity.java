/*
 * Hosts the three tabs as fragments in one container. Tapping a tab label shows its fragment,
 * hides the other two, recolours the labels and sets the top title. On creation it also registers
 * a receiver that toasts upload errors, and it reads the launch intent. That intent may open the
 * news center or start downloading a third-party avatar. The download's success message then leads
 * to uploading the file and saving it in the user's profile.
 */
package com.pelralia.iotree.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.engine.DownLoadOtherUserImageTask;
import com.pelralia.iotree.engine.SaveUserInfoTask;
import com.pelralia.iotree.engine.UploadingTask;
import com.pelralia.iotree.fragment.AfterSaleFragment;
import com.pelralia.iotree.fragment.DevicesFragment;
import com.pelralia.iotree.fragment.MyFragment;
import com.pelralia.iotree.storage.FileStorage;
import com.pelralia.iotree.utils.T;

import java.io.File;

import org.json.JSONObject;

/**
 * Main screen: the device list, after-sale and My tabs. One instance of each fragment is kept and
 * only shown or hidden, so all three resume together and the shown tab's title is set again in
 * onPostResume.
 */
public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";
    public static final int MSG_DOWN_LOAD_OTHER_IMAGE_FAILED = 4385;
    public static final int MSG_DOWN_LOAD_OTHER_IMAGE_SUCCESS = 4386;
    private static final int TAB_DEVICES = 0;
    private static final int TAB_AFTER_SALE = 1;
    private static final int TAB_MY = 2;
    /**
     * Tags under which the fragments are added, indexed by the TAB_ constants. initFragments finds
     * restored fragments by these tags, so their order must match the constants.
     */
    private static final String[] FRAGMENT_TAGS = {"devices", "after_sale", "my"};

    private TextView[] tabTvs;
    /**
     * Indexed like tabTvs. showTab walks both arrays with the same index, so entry i of each must
     * belong to the same tab.
     */
    private Fragment[] fragments;
    /**
     * Kept with its own type so reLink can reach it. Null until initFragments has run.
     */
    private DevicesFragment devicesFragment;
    private int currentTab = TAB_DEVICES;
    // Sex from the third-party login, saved with its avatar.
    private int otherUserSex;

    /**
     * Only a successful download is acted on. MSG_DOWN_LOAD_OTHER_IMAGE_FAILED and any other code
     * fall to default and are ignored.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DOWN_LOAD_OTHER_IMAGE_SUCCESS:
                    saveOtherUserImage((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    // Errors of the device upload (SynchUpDeviceTask); the extra is the raw reply.
    private final BroadcastReceiver mErrorMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing extra, or a reply that is not JSON, throws here and is only logged. A
                // reply without errorMsg yields an empty string and no toast.
                String errorMsg = new JSONObject(intent.getStringExtra("errorMessage")).optString("errorMsg");
                if (!TextUtils.isEmpty(errorMsg)) {
                    T.showShort(MainActivity.this, errorMsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);
        initFragments();
        // Unregistered in onDestroy; the two calls must stay paired, or the receiver outlives the
        // activity.
        registerReceiver(mErrorMessageReceiver, new IntentFilter("com.pelralia.iotree.ACTION_NOTICE_UI_ERROR_MESSAGE"));
        getMsgFromIntent();
    }

    @Override
    protected void initView() {
        super.initView();
        tabTvs = new TextView[]{(TextView) findViewById(R.id.tab_devices_tv),
                (TextView) findViewById(R.id.tab_after_sale_tv), (TextView) findViewById(R.id.tab_my_tv)};
    }

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
        for (TextView tv : tabTvs) {
            tv.setOnClickListener(this);
        }
    }

    /**
     * Reuses the fragments the system restored, if any; otherwise adds one of each.
     */
    private void initFragments() {
        FragmentManager fm = getFragmentManager();
        fragments = new Fragment[3];
        for (int i = 0; i < 3; i++) {
            fragments[i] = fm.findFragmentByTag(FRAGMENT_TAGS[i]);
        }
        // Only the devices fragment is checked. All three are added in one transaction, so after a
        // restore either all are found or none are.
        if (fragments[TAB_DEVICES] == null) {
            fragments[TAB_DEVICES] = new DevicesFragment();
            fragments[TAB_AFTER_SALE] = new AfterSaleFragment();
            fragments[TAB_MY] = new MyFragment();
            fm.beginTransaction()
                    .add(R.id.main_content_frame, fragments[TAB_DEVICES], FRAGMENT_TAGS[TAB_DEVICES])
                    .add(R.id.main_content_frame, fragments[TAB_AFTER_SALE], FRAGMENT_TAGS[TAB_AFTER_SALE])
                    .add(R.id.main_content_frame, fragments[TAB_MY], FRAGMENT_TAGS[TAB_MY])
                    .commit();
        }
        devicesFragment = (DevicesFragment) fragments[TAB_DEVICES];
        // Always starts on the devices tab, also after a restore, whatever tab was shown before.
        showTab(TAB_DEVICES);
    }

    /**
     * A push opened the app: go on to the news center. A third-party login: fetch its avatar.
     */
    private void getMsgFromIntent() {
        Intent intent = getIntent();
        if (intent == null) return;
        // The news center opens on top of this screen, which stays beneath it. msgId is forwarded
        // as it is and may be null.
        if (intent.getBooleanExtra("pushTag", false)) {
            Intent newsIntent = new Intent(this, NewsCenterActivity.class);
            newsIntent.putExtra("pushTag", true);
            newsIntent.putExtra("msgId", intent.getStringExtra("msgId"));
            startActivity(newsIntent);
        }
        String otherUserIcon = intent.getStringExtra("otherUserIcon");
        // Defaults to 1 when the login gave no sex. The value is kept until the download reports
        // back and saveOtherUserImage reads it.
        otherUserSex = intent.getIntExtra("otherUserSex", 1);
        if (!TextUtils.isEmpty(otherUserIcon)) {
            // No icon means no download, and so no profile save either.
            new Thread(new DownLoadOtherUserImageTask(this, otherUserIcon, mHandler)).start();
        }
    }

    /**
     * Uploads the downloaded file and saves its name with the sex as the user's profile. The name
     * comes with the message: a profile refresh may overwrite the stored one meanwhile.
     */
    private void saveOtherUserImage(String imageName) {
        checkPsNull();
        // The file is taken from FileStorage's temp dir under the name the message carried. The
        // upload and the profile save run on separate threads, with no order between them.
        new Thread(new UploadingTask(new File(new FileStorage().getTempDir(), imageName), this)).start();
        new Thread(new SaveUserInfoTask(this, mHandler, otherUserSex, ps.getUserAddress(), imageName,
                ps.getProvincecity(), ps.getBirthday(), 1)).start();
    }

    private void showTab(int tab) {
        // Set first, because setCurrentTitle at the end reads it.
        currentTab = tab;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        for (int i = 0; i < 3; i++) {
            if (i == tab) {
                ft.show(fragments[i]);
                tabTvs[i].setTextColor(getResources().getColor(R.color.deep_blue));
            } else {
                ft.hide(fragments[i]);
                tabTvs[i].setTextColor(getResources().getColor(R.color.gray_text));
            }
        }
        // Allowing state loss lets showMyFragment switch tabs even after the state was saved. A
        // lost switch matters little, since the next creation shows the devices tab anyway.
        ft.commitAllowingStateLoss();
        setCurrentTitle();
    }

    private void setCurrentTitle() {
        // Any value other than the two named tabs gets the device list title.
        switch (currentTab) {
            case TAB_AFTER_SALE:
                setTopTitle(getResources().getString(R.string.after_sale_service));
                break;
            case TAB_MY:
                setTopTitle(getResources().getString(R.string.my));
                break;
            default:
                setTopTitle(getResources().getString(R.string.device_list));
                break;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Every fragment sets its own title in onResume; the shown one must win.
        setCurrentTitle();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_devices_tv:
                showTab(TAB_DEVICES);
                break;
            case R.id.tab_after_sale_tv:
                showTab(TAB_AFTER_SALE);
                break;
            case R.id.tab_my_tv:
                showTab(TAB_MY);
                break;
            default:
                break;
        }
    }

    public void setTopTitle(String title) {
        topTitle.setText(title);
    }

    /**
     * Called by MyFragment when a screen it opened returns RESULT_OK; its onResume reloads it.
     */
    public void showMyFragment() {
        showTab(TAB_MY);
    }

    @Override
    public void reLink() {
        // Null before initFragments has run; a reLink then does nothing.
        if (devicesFragment != null) {
            devicesFragment.reLink();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mErrorMessageReceiver);
    }
}
