/*
 * Collects a star rating and an optional text for the service whose id arrives in the intent, and
 * submits them from the top-right button. Submission runs EvaluateServiceTask on a new thread,
 * shows a progress HUD and waits for one of three result codes on mHandler: success closes the
 * page, while a network error or failure dismisses the HUD and shows a toast.
 */
package com.pelralia.iotree.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.engine.EvaluateServiceTask;
import com.pelralia.iotree.utils.T;
import com.pelralia.iotree.widget.LimitTextLayout;

public class AddEvaluateActivity extends BaseActivity {

    private static final String TAG = "AddEvaluateActivity";

    /**顶部部分*/
    private TextView topRightTv;
    private RatingBar rbScore;
    private LimitTextLayout evaluateEt;
    private String serviceId;
    private String content;

    /**
     * Result codes handled by mHandler; public, so code outside this class, such as the task given
     * mHandler, can refer to them.
     */
    public static final int EVALUATE_SERVICE_FAILED = 0x1123;
    public static final int EVALUATE_SERVICE_NET_ERROR = 0x1124;
    public static final int EVALUATE_SERVICE_SUCCESS = 0x1122;
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case EVALUATE_SERVICE_SUCCESS:
                    dismissKProgressHUD();
                    AddEvaluateActivity.this.finish();
                    break;

                case EVALUATE_SERVICE_NET_ERROR:
                    dismissKProgressHUD();
                    T.showShort(AddEvaluateActivity.this, getResources().getString(R.string.net_error));
                    break;

                case EVALUATE_SERVICE_FAILED:
                    dismissKProgressHUD();
                    // The failure toast appears only when obj carries non-empty text; otherwise
                    // the HUD just closes.
                    if(!TextUtils.isEmpty((String)msg.obj)) {
                        T.showShort(AddEvaluateActivity.this, (String)msg.obj);
                    }
                    break;

                default:
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so views exist for base-class setup; setDefault
        // runs after it and uses topRightTv, which initView looks up.
        setContentView(R.layout.activity_add_evaluate);
        super.onCreate(savedInstanceState);
        setDefault();
    }

    @Override
    protected void initView() {
        super.initView();
        topRightTv = (TextView)findViewById(R.id.top_right_tv);
        rbScore= (RatingBar)findViewById(R.id.rb_score);
        evaluateEt= (LimitTextLayout)findViewById(R.id.evaluate_et);

    }

    private void setDefault(){
        topRightTv.setVisibility(View.VISIBLE);
        topTitle.setText(getResources().getString(R.string.evaluate));
        topRightTv.setText(getResources().getString(R.string.submit));

        // serviceId stays null without the extra; onClick sends an empty string in that case.
        Intent intent = getIntent();
        if(intent != null) {
            serviceId = intent.getStringExtra("serviceId");
        }
    }

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
        topRightTv.setOnClickListener(this);

    }

    public void goBack(View view) {
        finish();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.top_right_tv:
                // Text that is blank after trimming is sent as an empty comment; only the rating
                // is required.
                content = evaluateEt.getText().toString().trim();
                if(TextUtils.isEmpty(content)) {
                    content = "";
                }

                // The rating is truncated to int, so 0.5 stars counts as 0 and is rejected, while
                // 3.7 would be sent as 3.
                if((int) rbScore.getRating() == 0) {
                    T.showShort(AddEvaluateActivity.this, getResources().getString(R.string.please_add_evaluate));
                    return;
                }

                EvaluateServiceTask task = new EvaluateServiceTask(AddEvaluateActivity.this, mHandler, (!TextUtils.isEmpty(serviceId))?serviceId: "", content, (int) rbScore.getRating());
                // The task runs off the main thread and reports through mHandler; the HUD is shown
                // right after the task starts and is dismissed by whichever result arrives.
                new Thread(task).start();
                showKProgressHUDDialog();
                break;
        }
    }

}
