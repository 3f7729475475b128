/*
 * Shows the progress timeline of one service request. The id and creation time come from the
 * launching Intent, and a GetServiceProgressTask is then run on a background thread. Its result
 * comes back as a Message to mHandler on the main thread. A success message carries JSON that Gson
 * parses into ServiceProgressArray, and the number of progress records picks one of the state
 * methods. Each state method shows or hides the step rows, grays the icon and text of steps
 * already passed, and writes each record's time into its row using the shared formatter.
 */
package com.pelralia.iotree.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.domain.ServiceProgress;
import com.pelralia.iotree.domain.ServiceProgressArray;
import com.pelralia.iotree.engine.GetServiceProgressTask;
import com.pelralia.iotree.utils.T;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class QueryProgressActivity extends BaseActivity{
    private static final String TAG = "QueryProgressActivity";
    /**
     * These are the what codes that mHandler acts on; a message with any other code falls to the
     * default branch and is ignored, so the progress HUD stays up.
     */
    public final static int MSG_GET_SERVICE_PROGRESS_SUCCESS = 1;
    public final static int MSG_GET_SERVICE_PROGRESS_FAILED = 2;
    public final static int MSG_GET_SERVICE_PROGRESS_NET_ERROR = 3;

    /**
     * Header fields showing the service id and creation time exactly as passed in the Intent
     * extras, with no reformatting.
     */
    private TextView serviceIdTv;
    private TextView applicationTimeTv;
    //申请评价并结单
    private RelativeLayout hadEvaluateRel;
    //等待评价并结单
    private RelativeLayout beforeEvaluateRel;
    //正在维修
    private RelativeLayout repairRel;
    //维修完成 待客户评价
    private RelativeLayout repairFinishRel;
    //已接单
    private RelativeLayout hadAcceptedRel;
    //已提交订单
    private RelativeLayout hadSubmitRel;
    /**
     * Row for the revoked step, which matches records with state 7; it is only made visible by
     * revokedState.
     */
    private RelativeLayout revokedRel;
    //申请评价并结单
    private ImageView hadEvaluateIv;
    //等待评价并结单
    private ImageView beforeEvaluateIv;
    //正在维修
    private ImageView repairIv;
    //维修完成 待客户评价
    private ImageView repairFinishIv;
    //已接单
    private ImageView hadAcceptedIv;
    //已提交订单
    private ImageView hadSubmitIv;
    /**
     * The step icons are only ever changed to the gray line_circle drawable, which marks a step
     * already passed; the current step keeps its layout default.
     */
    private ImageView revokedIv;

    /**
     * The step title texts are grayed together with the icon and time of the same row when that
     * step is past.
     */
    private TextView haveEvaluateAfterSaleFinish;
    private TextView beforeEvaluateAfterSaleFinish;
    private TextView repairAfterSale;
    private TextView repairFinishAfterSale;
    private TextView acceptAfterSale;
    private TextView submitingAfterSale;
    private TextView revokedAfterSale;

    /**
     * Each time view receives the formatted time of the record whose state matches its row; rows
     * without such a record keep their layout text.
     */
    private TextView hadEvaluateTimeTv;
    private TextView beforeEvaluateTimeTv;
    private TextView repairAfterSaleTimeTv;
    private TextView repairFinishAfterSaleTimeTv;
    private TextView hadAcceptedTimeTv;
    private TextView hadSubmitTimeTv;
    private TextView revokedTimeTv;

    private String serviceId;
    private String createTime;
    /**
     * Parsed response and its record list, kept as fields because updateUI and every state method
     * read data directly instead of taking it as a parameter.
     */
    private ServiceProgressArray mServiceProgressArray;
    private List<ServiceProgress> data;
    /**
     * Created in updateUI before any state method runs; the state methods call format on it, so
     * calling one of them any other way would fail on a null formatter.
     */
    private SimpleDateFormat formatter;

    /**
     * The Handler is created while the activity is constructed on the main thread, so
     * handleMessage runs there and can touch views even though the task posts from a worker
     * thread. Every result branch dismisses the HUD first, so the dialog closes whether the
     * request succeeds, fails or hits a network error.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case MSG_GET_SERVICE_PROGRESS_SUCCESS: {
                    dismissKProgressHUD();
                    // On success, obj is the raw JSON response; an empty or null string is
                    // skipped, which leaves all rows hidden as setDefault left them.
                    String result = (String) msg.obj;
                    if (!TextUtils.isEmpty(result)) {
                        updateData(result);
                    }
                    break;
                }
                case MSG_GET_SERVICE_PROGRESS_FAILED: {
                    dismissKProgressHUD();
                    // On failure, obj is a message text for the user, shown as a short toast only
                    // when it is not empty.
                    String result = (String) msg.obj;
                    if (!TextUtils.isEmpty(result)) {
                        T.showShort(QueryProgressActivity.this, result);
                    }
                    break;
                }
                case MSG_GET_SERVICE_PROGRESS_NET_ERROR: {
                    dismissKProgressHUD();
                    T.showShort(QueryProgressActivity.this, getResources().getString(R.string.net_error));
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, and setDefault comes last because it
        // dereferences topTitle, serviceIdTv and the row fields, which have to be bound by then.
        setContentView(R.layout.activity_query_progress);
        super.onCreate(savedInstanceState);
        setDefault();
    }

    @Override
    protected void initView() {
        super.initView();
        // Binds every row, icon, title and time view by id; the state methods assume none of these
        // lookups returned null.
        serviceIdTv = (TextView) findViewById(R.id.service_id_tv);
        applicationTimeTv = (TextView) findViewById(R.id.application_time_tv);
        hadEvaluateRel = (RelativeLayout) findViewById(R.id.had_evaluate_rel);
        beforeEvaluateRel = (RelativeLayout) findViewById(R.id.before_evaluate_rel);
        repairRel = (RelativeLayout) findViewById(R.id.repair_rel);
        repairFinishRel = (RelativeLayout) findViewById(R.id.repair_finish_rel);
        hadAcceptedRel = (RelativeLayout) findViewById(R.id.had_accepted_rel);
        hadSubmitRel = (RelativeLayout) findViewById(R.id.had_submit_rel);
        revokedRel = (RelativeLayout) findViewById(R.id.revoked_rel);
        hadEvaluateIv = (ImageView) findViewById(R.id.had_evaluate_iv);
        beforeEvaluateIv = (ImageView) findViewById(R.id.before_evaluate_iv);
        repairIv = (ImageView) findViewById(R.id.repair_iv);
        repairFinishIv = (ImageView) findViewById(R.id.repair_finish_iv);
        hadAcceptedIv = (ImageView) findViewById(R.id.had_accepted_iv);
        hadSubmitIv = (ImageView) findViewById(R.id.had_submit_iv);
        revokedIv = (ImageView) findViewById(R.id.revoked_iv);
        haveEvaluateAfterSaleFinish = (TextView) findViewById(R.id.have_evaluate_after_sale_finish);
        beforeEvaluateAfterSaleFinish = (TextView) findViewById(R.id.before_evaluate_after_sale_finish);
        repairAfterSale = (TextView) findViewById(R.id.repair_after_sale);
        repairFinishAfterSale = (TextView) findViewById(R.id.repair_finish_after_sale);
        acceptAfterSale = (TextView) findViewById(R.id.accept_after_sale);
        submitingAfterSale = (TextView) findViewById(R.id.submiting_after_sale);
        revokedAfterSale = (TextView) findViewById(R.id.revoked_after_sale);
        hadEvaluateTimeTv = (TextView) findViewById(R.id.had_evaluate_time_tv);
        beforeEvaluateTimeTv = (TextView) findViewById(R.id.before_evaluate_time_tv);
        repairAfterSaleTimeTv = (TextView) findViewById(R.id.repair_after_sale_time_tv);
        repairFinishAfterSaleTimeTv = (TextView) findViewById(R.id.repair_finish_after_sale_time_tv);
        hadAcceptedTimeTv = (TextView) findViewById(R.id.had_accepted_time_tv);
        hadSubmitTimeTv = (TextView) findViewById(R.id.had_submit_time_tv);
        revokedTimeTv = (TextView) findViewById(R.id.revoked_time_tv);
    }

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
    }

    private void setDefault() {
        // Reads the extras, starts the request and hides every step row. If serviceId is missing
        // or empty, no request is made and the screen keeps only the title and the creation time.
        topTitle.setText(getResources().getString(R.string.query_progress));

        Intent intent = getIntent();
        if (intent != null) {
            serviceId = intent.getStringExtra("serviceId");
            createTime = intent.getStringExtra("createTime");
            if (!TextUtils.isEmpty(serviceId)) {
                serviceIdTv.setText(serviceId);
                // The request is started before the rows are hidden below, but the result can only
                // be handled after this method returns, because it arrives through the main-thread
                // message queue.
                getServiceProgress(serviceId);
            }
            if (!TextUtils.isEmpty(createTime)) {
                applicationTimeTv.setText(createTime);
            }
        }
        // All seven rows start hidden; the state method chosen later decides which ones appear.
        hadEvaluateRel.setVisibility(View.GONE);
        beforeEvaluateRel.setVisibility(View.GONE);
        repairRel.setVisibility(View.GONE);
        repairFinishRel.setVisibility(View.GONE);
        hadAcceptedRel.setVisibility(View.GONE);
        hadSubmitRel.setVisibility(View.GONE);
        revokedRel.setVisibility(View.GONE);
    }

    /**
     * Closes the screen by finishing the activity; the View parameter is not used.
     */
    public void goBack(View view) {
        finish();
    }

    private void getServiceProgress(String serviceId) {
        // The task gets mHandler and reports back only through it. The HUD is shown after the
        // thread starts, yet a dismiss can never be handled first, since the handler runs on this
        // same main thread after the current call returns.
        GetServiceProgressTask getServiceProgressTask = new GetServiceProgressTask(mHandler, this, serviceId);
        new Thread(getServiceProgressTask).start();
        showKProgressHUDDialog();
    }

    private void updateData(String result) {
        try {
            // Any exception, such as malformed JSON from Gson or an error thrown while updating
            // the views, is caught and printed, and the screen stays as it was. A null parse
            // result, a null list or an empty list also leaves the rows untouched.
            Gson gson = new Gson();
            mServiceProgressArray = gson.fromJson(result, ServiceProgressArray.class);
            if (mServiceProgressArray != null) {
                data = mServiceProgressArray.data;
                if (data != null && data.size() > 0) {
                    updateUI();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateUI() {
        // Times are formatted as yyyy-MM-dd HH:mm:ss in the device's default time zone.
        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The step is chosen by how many progress records exist, and then, where a count is
        // ambiguous, by the states present. A count of 0 or above 6 matches no case and nothing is
        // shown.
        switch (data.size()) {
            case 1:
                submitState();
                break;
            //已接单或已撤销
            case 2:
                // With two records, the first record in list order that has state 2 selects
                // acceptState, and one with state 7 selects revokedState. For example [1, 2] gives
                // acceptState and [1, 7] gives revokedState. If neither state appears, nothing is
                // drawn, and the break only leaves the for loop.
                for (ServiceProgress serviceProgress : data) {
                    //已接单
                    if (serviceProgress.state == 2) {
                        acceptState();
                        break;
                    }
                    //已撤销
                    else if (serviceProgress.state == 7) {
                        revokedState();
                        break;
                    }
                }
                break;
            case 3:
                // Three records are always treated as the repairing step, without checking their
                // states.
                repairState();
                break;
            case 4:
                // Four records can be [1, 2, 3, 4], which reaches state 4 first and gives
                // repairFinishState, or [1, 2, 3, 5], which skips the repair-finished step and
                // gives beforeEvaluateState(0).
                for (ServiceProgress serviceProgress : data) {
                    //维修完成待客户评价
                    if (serviceProgress.state == 4) {
                        repairFinishState();
                        break;
                    }
                    //等待结单
                    else if (serviceProgress.state == 5) {
                        beforeEvaluateState(0);
                        break;
                    }
                }
                break;
            case 5:
                // Five records can be [1, 2, 3, 4, 5], where state 4 is met first and gives
                // beforeEvaluateState(1), or [1, 2, 3, 5, 6], where there is no state 4, so state
                // 6 gives afterEvaluateState(0). Which list element matches first decides the
                // branch.
                for (ServiceProgress serviceProgress : data) {
                    //维修完成待客户评价
                    if (serviceProgress.state == 4) {
                        beforeEvaluateState(1);
                        break;
                    }
                    //已评价待结单状态
                    else if (serviceProgress.state == 6) {
                        afterEvaluateState(0);
                        break;
                    }
                }
                break;
            case 6:
                // Six records mean every step from submit through evaluation happened, so the
                // repair-finished row is shown as well.
                afterEvaluateState(1);
                break;
            default:
                break;
        }
    }

    //已提交订单状态
    private void submitState() {
        // Only the submitted row is visible here; its icon and texts keep their default styling
        // because it is the current step.
        revokedRel.setVisibility(View.GONE);
        hadEvaluateRel.setVisibility(View.GONE);
        beforeEvaluateRel.setVisibility(View.GONE);
        repairRel.setVisibility(View.GONE);
        repairFinishRel.setVisibility(View.GONE);
        hadAcceptedRel.setVisibility(View.GONE);
        hadSubmitRel.setVisibility(View.VISIBLE);
        // If several records have state 1, the last one in the list sets the time, since each
        // match overwrites the text.
        for (ServiceProgress serviceProgress : data) {
            if (serviceProgress.state == 1) {
                Date date = new Date(serviceProgress.time);
                hadSubmitTimeTv.setText(formatter.format(date));
            }
        }
    }

    //已接单待维修状态
    private void acceptState() {
        // Shows submitted and accepted; the submitted row is grayed as a past step and accepted
        // stays in its default style as the current one.
        revokedRel.setVisibility(View.GONE);
        hadEvaluateRel.setVisibility(View.GONE);
        beforeEvaluateRel.setVisibility(View.GONE);
        repairRel.setVisibility(View.GONE);
        repairFinishRel.setVisibility(View.GONE);
        hadAcceptedRel.setVisibility(View.VISIBLE);
        hadSubmitRel.setVisibility(View.VISIBLE);

        Glide.with(QueryProgressActivity.this).load(R.drawable.line_circle_gray).into(hadSubmitIv);
        submitingAfterSale.setTextColor(getResources().getColor(R.color.gray));
        hadSubmitTimeTv.setTextColor(getResources().getColor(R.color.gray));

        // A record is matched to a row by its state; any state other than 1 or 2 is ignored here,
        // and a later duplicate overwrites an earlier time.
        for (ServiceProgress serviceProgress : data) {
            //已提交订单时间
            if (serviceProgress.state == 1) {
                Date date = new Date(serviceProgress.time);
                hadSubmitTimeTv.setText(formatter.format(date));
            }
            //已接单时间
            else if (serviceProgress.state == 2) {
                Date date = new Date(serviceProgress.time);
                hadAcceptedTimeTv.setText(formatter.format(date));
            }
        }
    }

    //撤销状态
    private void revokedState() {
        // Revoked replaces the accepted row: only submitted (grayed) and revoked are visible.
        revokedRel.setVisibility(View.VISIBLE);
        hadEvaluateRel.setVisibility(View.GONE);
        beforeEvaluateRel.setVisibility(View.GONE);
        repairRel.setVisibility(View.GONE);
        repairFinishRel.setVisibility(View.GONE);
        hadAcceptedRel.setVisibility(View.GONE);
        hadSubmitRel.setVisibility(View.VISIBLE);

        Glide.with(QueryProgressActivity.this).load(R.drawable.line_circle_gray).into(hadSubmitIv);
        submitingAfterSale.setTextColor(getResources().getColor(R.color.gray));
        hadSubmitTimeTv.setTextColor(getResources().getColor(R.color.gray));

        // Only states 1 and 7 are written; other records in the list are ignored.
        for (ServiceProgress serviceProgress : data) {
            //已提交订单时间
            if (serviceProgress.state == 1) {
                Date date = new Date(serviceProgress.time);
                hadSubmitTimeTv.setText(formatter.format(date));
            }
            //撤销时间
            else if (serviceProgress.state == 7) {
                Date date = new Date(serviceProgress.time);
                revokedTimeTv.setText(formatter.format(date));
            }
        }
    }

    //正在维修状态
    private void repairState() {
        // Submitted and accepted are grayed as past steps; the repairing row is visible in its
        // default style as the current step.
        revokedRel.setVisibility(View.GONE);
        hadEvaluateRel.setVisibility(View.GONE);
        beforeEvaluateRel.setVisibility(View.GONE);
        repairFinishRel.setVisibility(View.GONE);
        repairRel.setVisibility(View.VISIBLE);
        hadAcceptedRel.setVisibility(View.VISIBLE);
        hadSubmitRel.setVisibility(View.VISIBLE);

        Glide.with(QueryProgressActivity.this).load(R.drawable.line_circle_gray).into(hadSubmitIv);
        submitingAfterSale.setTextColor(getResources().getColor(R.color.gray));
        hadSubmitTimeTv.setTextColor(getResources().getColor(R.color.gray));

        Glide.with(QueryProgressActivity.this).load(R.drawable.line_circle_gray).into(hadAcceptedIv);
        acceptAfterSale.setTextColor(getResources().getColor(R.color.gray));
        hadAcceptedTimeTv.setTextColor(getResources().getColor(R.color.gray));

        // Fills the times for states 1 to 3; records with any other state are skipped.
        for (ServiceProgress serviceProgress : data) {
            //已提交订单时间
            if (serviceProgress.state == 1) {
                Date date = new Date(serviceProgress.time);
                hadSubmitTimeTv.setText(formatter.format(date));
            }
            //已接单时间
            else if (serviceProgress.state == 2) {
                Date date = new Date(serviceProgress.time);
                hadAcceptedTimeTv.setText(formatter.format(date));
            }
            //正在维修时间
            else if (serviceProgress.state == 3) {
                Date date = new Date(serviceProgress.time);
                repairAfterSaleTimeTv.setText(formatter.format(date));
            }
        }
    }

    //维修完成待客户评价状态
    private void repairFinishState() {
        // Four rows are visible; the first three are grayed and repair-finished is the current
        // step.
        revokedRel.setVisibility(View.GONE);
        hadEvaluateRel.setVisibility(View.GONE);
        beforeEvaluateRel.setVisibility(View.GONE);
        repairFinishRel.setVisibility(View.VISIBLE);
        repairRel.setVisibility(View.VISIBLE);
        hadAcceptedRel.setVisibility(View.VISIBLE);
        hadSubmitRel.setVisibility(View.VISIBLE);

        Glide.with(QueryProgressActivity.this).load(R.drawable.line_circle_gray).into(hadSubmitIv);
        submitingAfterSale.setTextColor(getResources().getColor(R.color.gray));
        hadSubmitTimeTv.setTextColor(getResources().getColor(R.color.gray));

        Glide.with(QueryProgressActivity.this).load(R.drawable.line_circle_gray).into(hadAcceptedIv);
        acceptAfterSale.setTextColor(getResources().getColor(R.color.gray));
        hadAcceptedTimeTv.setTextColor(getResources().getColor(R.color.gray));

        Glide.with(QueryProgressActivity.this).load(R.drawable.line_circle_gray).into(repairIv);
        repairAfterSale.setTextColor(getResources().getColor(R.color.gray));
        repairAfterSaleTimeTv.setTextColor(getResources().getColor(R.color.gray));

        // Fills the times for states 1 to 4, one row per state.
        for (ServiceProgress serviceProgress : data) {
            //已提交订单时间
            if (serviceProgress.state == 1) {
                Date date = new Date(serviceProgress.time);
                hadSubmitTimeTv.setText(formatter.format(date));
            }
            //已接单时间
            else if (serviceProgress.state == 2) {
                Date date = new Date(serviceProgress.time);
                hadAcceptedTimeTv.setText(formatter.format(date));
            }
            //正在维修时间
            else if (serviceProgress.state == 3) {
                Date date = new Date(serviceProgress.time);
                repairAfterSaleTimeTv.setText(formatter.format(date));
            }
            //维修完成待客户评价时间
            else if (serviceProgress.state == 4) {
                Date date = new Date(serviceProgress.time);
                repairFinishAfterSaleTimeTv.setText(formatter.format(date));
            }
        }
    }

        /* finishStep == 1，
        * 维修完成待客户评价
        * 再到 等待结单，没有已评价待结单状态。
        * */

    /* finishStep == 0,
    * 维修没有完成待客户评价状态
    * */
    //等待评价状态
    private void beforeEvaluateState(int finishStep) {
        // finishStep 1 shows the repair-finished row and grays it as passed; 0 hides it because
        // that step was skipped. Any other value leaves the row's visibility as it was, which
        // after setDefault is hidden.
        revokedRel.setVisibility(View.GONE);
        hadEvaluateRel.setVisibility(View.GONE);
        beforeEvaluateRel.setVisibility(View.VISIBLE);
        repairRel.setVisibility(View.VISIBLE);
        if (finishStep == 1) {
            repairFinishRel.setVisibility(View.VISIBLE);
        } else if (finishStep == 0) {
            repairFinishRel.setVisibility(View.GONE);
        }
        hadAcceptedRel.setVisibility(View.VISIBLE);
        hadSubmitRel.setVisibility(View.VISIBLE);

        Glide.with(QueryProgressActivity.this).load(R.drawable.line_circle_gray).into(hadSubmitIv);
        submitingAfterSale.setTextColor(getResources().getColor(R.color.gray));
        hadSubmitTimeTv.setTextColor(getResources().getColor(R.color.gray));

        Glide.with(QueryProgressActivity.this).load(R.drawable.line_circle_gray).into(hadAcceptedIv);
        acceptAfterSale.setTextColor(getResources().getColor(R.color.gray));
        hadAcceptedTimeTv.setTextColor(getResources().getColor(R.color.gray));

        Glide.with(QueryProgressActivity.this).load(R.drawable.line_circle_gray).into(repairIv);
        repairAfterSale.setTextColor(getResources().getColor(R.color.gray));
        repairAfterSaleTimeTv.setTextColor(getResources().getColor(R.color.gray));

        // The repair-finished row is grayed only when it is shown, so the hidden case leaves its
        // styling alone.
        if (finishStep == 1) {
            Glide.with(QueryProgressActivity.this).load(R.drawable.line_circle_gray).into(repairFinishIv);
            repairFinishAfterSale.setTextColor(getResources().getColor(R.color.gray));
            repairFinishAfterSaleTimeTv.setTextColor(getResources().getColor(R.color.gray));
        }

        // States 1 to 5 are written to their rows; state 4 is still written when finishStep is 0,
        // but that row is hidden, so the time is not seen.
        for (ServiceProgress serviceProgress : data) {
            //已提交订单时间
            if (serviceProgress.state == 1) {
                Date date = new Date(serviceProgress.time);
                hadSubmitTimeTv.setText(formatter.format(date));
            }
            //已接单时间
            else if (serviceProgress.state == 2) {
                Date date = new Date(serviceProgress.time);
                hadAcceptedTimeTv.setText(formatter.format(date));
            }
            //正在维修时间
            else if (serviceProgress.state == 3) {
                Date date = new Date(serviceProgress.time);
                repairAfterSaleTimeTv.setText(formatter.format(date));
            }
            //维修完成待客户评价时间
            else if (serviceProgress.state == 4) {
                Date date = new Date(serviceProgress.time);
                repairFinishAfterSaleTimeTv.setText(formatter.format(date));
            }
            //等待评价时间
            else if(serviceProgress.state == 5) {
                Date date = new Date(serviceProgress.time);
                beforeEvaluateTimeTv.setText(formatter.format(date));
            }
        }
    }

    /* finishStep == 1，
    * 维修完成待客户评价
    * 再到 等待结单，再到 已评价待结单状态。
    * */
    //已评价待结单状态（保留状态）
    private void afterEvaluateState(int finishStep) {
        // Every row but revoked is shown; finishStep controls the repair-finished row the same way
        // as in beforeEvaluateState, and the evaluated row is the current step.
        revokedRel.setVisibility(View.GONE);
        hadEvaluateRel.setVisibility(View.VISIBLE);
        beforeEvaluateRel.setVisibility(View.VISIBLE);
        if (finishStep == 1) {
            repairFinishRel.setVisibility(View.VISIBLE);
        } else if (finishStep == 0) {
            repairFinishRel.setVisibility(View.GONE);
        }
        repairRel.setVisibility(View.VISIBLE);
        hadAcceptedRel.setVisibility(View.VISIBLE);
        hadSubmitRel.setVisibility(View.VISIBLE);

        Glide.with(QueryProgressActivity.this).load(R.drawable.line_circle_gray).into(hadSubmitIv);
        submitingAfterSale.setTextColor(getResources().getColor(R.color.gray));
        hadSubmitTimeTv.setTextColor(getResources().getColor(R.color.gray));

        Glide.with(QueryProgressActivity.this).load(R.drawable.line_circle_gray).into(hadAcceptedIv);
        acceptAfterSale.setTextColor(getResources().getColor(R.color.gray));
        hadAcceptedTimeTv.setTextColor(getResources().getColor(R.color.gray));

        Glide.with(QueryProgressActivity.this).load(R.drawable.line_circle_gray).into(repairIv);
        repairAfterSale.setTextColor(getResources().getColor(R.color.gray));
        repairAfterSaleTimeTv.setTextColor(getResources().getColor(R.color.gray));

        if (finishStep == 1) {
            Glide.with(QueryProgressActivity.this).load(R.drawable.line_circle_gray).into(repairFinishIv);
            repairFinishAfterSale.setTextColor(getResources().getColor(R.color.gray));
            repairFinishAfterSaleTimeTv.setTextColor(getResources().getColor(R.color.gray));
        }

        // The waiting-for-evaluation row is grayed here too, because in this state it is also a
        // passed step.
        Glide.with(QueryProgressActivity.this).load(R.drawable.line_circle_gray).into(beforeEvaluateIv);
        beforeEvaluateAfterSaleFinish.setTextColor(getResources().getColor(R.color.gray));
        beforeEvaluateTimeTv.setTextColor(getResources().getColor(R.color.gray));

        // Writes times for states 1 to 6; a state 7 record, if present, is ignored since the
        // revoked row is hidden.
        for (ServiceProgress serviceProgress : data) {
            //已提交订单时间
            if (serviceProgress.state == 1) {
                Date date = new Date(serviceProgress.time);
                hadSubmitTimeTv.setText(formatter.format(date));
            }
            //已接单时间
            else if (serviceProgress.state == 2) {
                Date date = new Date(serviceProgress.time);
                hadAcceptedTimeTv.setText(formatter.format(date));
            }
            //正在维修时间
            else if (serviceProgress.state == 3) {
                Date date = new Date(serviceProgress.time);
                repairAfterSaleTimeTv.setText(formatter.format(date));
            }
            //维修完成待客户评价时间
            else if (serviceProgress.state == 4) {
                Date date = new Date(serviceProgress.time);
                repairFinishAfterSaleTimeTv.setText(formatter.format(date));
            }
            //等待评价时间
            else if (serviceProgress.state == 5) {
                Date date = new Date(serviceProgress.time);
                beforeEvaluateTimeTv.setText(formatter.format(date));
            }
            //已评价带结单时间
            else if(serviceProgress.state == 6) {
                Date date = new Date(serviceProgress.time);
                hadEvaluateTimeTv.setText(formatter.format(date));
            }
        }
    }
}
