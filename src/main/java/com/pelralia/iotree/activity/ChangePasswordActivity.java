/*
 * Lets the user change their login password through three inputs: the old password, the new one
 * and its repeat. Each input has a clear control, and there is a submit button. Text watchers and
 * focus listeners keep the clear controls and the submit button's look and clickability in step
 * with what is typed. On submit, onClick checks the trimmed inputs, then runs SetPassWordTask on a
 * new thread with mHandler. A progress dialog is shown and stays up until mHandler handles a
 * result and dismisses it.
 */
package com.pelralia.iotree.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.pelralia.iotree.R;
import com.pelralia.iotree.engine.SetPassWordTask;
import com.pelralia.iotree.utils.ErrorCodeUtil;
import com.pelralia.iotree.utils.T;

/**
 * 修改登录密码界面
 */
public class ChangePasswordActivity extends BaseActivity {
    private static final String TAG = ChangePasswordActivity.class.getSimpleName();

    /**
     * Each input pairs with the clear control at the same place in the next declaration. A control
     * is visible only while its input has focus and holds non-blank text.
     */
    private EditText oldPassEt, newPassEt, newPassAgainEt;
    private RelativeLayout oldPassShanchuRel, newPassShanchuRel, newPassAgainShanchuRel;
    private Button submitBt;

    /**
     * Trimmed copies of the three inputs, filled on every submit tap; only the old and new ones
     * are handed to the task.
     */
    private String oldPassString, newPassString, newPassAgainString;

    // 网络请求统一处理
    public static final int MSG_CHANGE_SUCCESS = 4369;
    public static final int MSG_CHANGE_FAILED = 4370;
    public static final int MSG_CHANGE_NET_ERROR = 4371;
    public static final int FINISH = 4372;
    /**
     * The handler is built in a field initializer, so it is bound to the thread that creates the
     * activity and can touch views. Every result case first dismisses the progress dialog that
     * submit showed.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CHANGE_SUCCESS:
                    dismissKProgressHUD();
                    T.showShort(ChangePasswordActivity.this, getResources().getString(R.string.change_success));
                    // Closing goes through a FINISH message 500 ms later rather than a direct
                    // finish(), so the success toast is posted first.
                    mHandler.sendEmptyMessageDelayed(FINISH, 500);
                    break;
                case MSG_CHANGE_FAILED:
                    dismissKProgressHUD();
                    // A failure expects msg.obj to be a String holding a decimal error code,
                    // because it is parsed with Integer.valueOf and mapped by ErrorCodeUtil. A
                    // null or empty obj shows nothing.
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        T.showShort(ChangePasswordActivity.this, ErrorCodeUtil.ErrorString(ChangePasswordActivity.this, Integer.valueOf((String) msg.obj)));
                    }
                    break;
                case MSG_CHANGE_NET_ERROR:
                    dismissKProgressHUD();
                    T.showShort(ChangePasswordActivity.this, getResources().getString(R.string.net_error));
                    break;
                case FINISH:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setDefault uses topTitle, which this class never assigns, so it must run after
        // super.onCreate. The layout is set before that so the views can be found.
        setContentView(R.layout.activity_change_password);
        super.onCreate(savedInstanceState);
        setDefault();
    }

    @Override
    protected void initView() {
        super.initView();
        oldPassEt = (EditText) findViewById(R.id.old_pass_et);
        newPassEt = (EditText) findViewById(R.id.new_pass_et);
        newPassAgainEt = (EditText) findViewById(R.id.new_pass_again_et);
        oldPassShanchuRel = (RelativeLayout) findViewById(R.id.old_pass_shanchu_rel);
        newPassShanchuRel = (RelativeLayout) findViewById(R.id.new_pass_shanchu_rel);
        newPassAgainShanchuRel = (RelativeLayout) findViewById(R.id.new_pass_again_shanchu_rel);
        submitBt = (Button) findViewById(R.id.submit_bt);
    }

    // 将需要默认的设置
    private void setDefault() {
        topTitle.setText(getResources().getString(R.string.change_password));
    }

    public void goBack(View view) {
        finish();
    }

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
        submitBt.setOnClickListener(this);
        oldPassShanchuRel.setOnClickListener(this);
        newPassShanchuRel.setOnClickListener(this);
        newPassAgainShanchuRel.setOnClickListener(this);

        oldPassEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Submit turns on only when this field has non-blank text and all three fields are
                // non-empty as typed, so spaces alone count in the other two. Blank text here
                // hides the clear control and turns submit off. Example: old "abc", new "", repeat
                // "x" keeps submit off until new gets text.
                if (!TextUtils.isEmpty(oldPassEt.getText().toString().trim())) {
                    oldPassShanchuRel.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(oldPassEt.getText().toString()) && !TextUtils.isEmpty(newPassEt.getText().toString()) && !TextUtils.isEmpty(newPassAgainEt.getText().toString())) {
                        submitBt.setTextColor(getResources().getColor(R.color.white));
                        submitBt.setClickable(true);
                    } else {
                        submitBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                        submitBt.setClickable(false);
                    }
                } else {
                    oldPassShanchuRel.setVisibility(View.INVISIBLE);
                    submitBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                    submitBt.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // On focus, the field shows its own clear control only if it has non-blank text and hides
        // the other two. Losing focus hides all three, so at most one clear control is visible at
        // a time.
        oldPassEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!TextUtils.isEmpty(oldPassEt.getText().toString().trim())) {
                        oldPassShanchuRel.setVisibility(View.VISIBLE);
                    } else {
                        oldPassShanchuRel.setVisibility(View.INVISIBLE);
                    }
                    newPassShanchuRel.setVisibility(View.INVISIBLE);
                    newPassAgainShanchuRel.setVisibility(View.INVISIBLE);
                } else {
                    oldPassShanchuRel.setVisibility(View.INVISIBLE);
                    newPassShanchuRel.setVisibility(View.INVISIBLE);
                    newPassAgainShanchuRel.setVisibility(View.INVISIBLE);
                }
            }
        });

        newPassEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the old-password watcher, keyed on this field's own text.
                if (!TextUtils.isEmpty(newPassEt.getText().toString().trim())) {
                    newPassShanchuRel.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(oldPassEt.getText().toString()) && !TextUtils.isEmpty(newPassEt.getText().toString()) && !TextUtils.isEmpty(newPassAgainEt.getText().toString())) {
                        submitBt.setTextColor(getResources().getColor(R.color.white));
                        submitBt.setClickable(true);
                    } else {
                        submitBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                        submitBt.setClickable(false);
                    }
                } else {
                    newPassShanchuRel.setVisibility(View.INVISIBLE);
                    submitBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                    submitBt.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        newPassEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same focus rule as the old-password field, with this field's clear control as
                // the one that may show.
                if (hasFocus) {
                    if (!TextUtils.isEmpty(newPassEt.getText().toString().trim())) {
                        newPassShanchuRel.setVisibility(View.VISIBLE);
                    } else {
                        newPassShanchuRel.setVisibility(View.INVISIBLE);
                    }
                    oldPassShanchuRel.setVisibility(View.INVISIBLE);
                    newPassAgainShanchuRel.setVisibility(View.INVISIBLE);
                } else {
                    oldPassShanchuRel.setVisibility(View.INVISIBLE);
                    newPassShanchuRel.setVisibility(View.INVISIBLE);
                    newPassAgainShanchuRel.setVisibility(View.INVISIBLE);
                }
            }
        });

        newPassAgainEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the other two watchers, keyed on the repeat field.
                if (!TextUtils.isEmpty(newPassAgainEt.getText().toString().trim())) {
                    newPassAgainShanchuRel.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(oldPassEt.getText().toString()) && !TextUtils.isEmpty(newPassEt.getText().toString()) && !TextUtils.isEmpty(newPassAgainEt.getText().toString())) {
                        submitBt.setTextColor(getResources().getColor(R.color.white));
                        submitBt.setClickable(true);
                    } else {
                        submitBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                        submitBt.setClickable(false);
                    }
                } else {
                    newPassAgainShanchuRel.setVisibility(View.INVISIBLE);
                    submitBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                    submitBt.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        newPassAgainEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same focus rule, with the repeat field's clear control as the one that may show.
                if (hasFocus) {
                    if (!TextUtils.isEmpty(newPassAgainEt.getText().toString().trim())) {
                        newPassAgainShanchuRel.setVisibility(View.VISIBLE);
                    } else {
                        newPassAgainShanchuRel.setVisibility(View.INVISIBLE);
                    }
                    oldPassShanchuRel.setVisibility(View.INVISIBLE);
                    newPassShanchuRel.setVisibility(View.INVISIBLE);
                } else {
                    oldPassShanchuRel.setVisibility(View.INVISIBLE);
                    newPassShanchuRel.setVisibility(View.INVISIBLE);
                    newPassAgainShanchuRel.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.old_pass_shanchu_rel:
                if (!TextUtils.isEmpty(oldPassEt.getText().toString())) {
                    // setText("") fires this field's watcher, which also hides the control and
                    // turns submit off. Tapping when the field is already empty does nothing.
                    oldPassEt.setText("");
                    oldPassShanchuRel.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.new_pass_shanchu_rel:
                if (!TextUtils.isEmpty(newPassEt.getText().toString())) {
                    // Clearing fires the new-password watcher, which turns submit off as well.
                    newPassEt.setText("");
                    newPassShanchuRel.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.new_pass_again_shanchu_rel:
                if (!TextUtils.isEmpty(newPassAgainEt.getText().toString())) {
                    // Clearing fires the repeat watcher, which turns submit off as well.
                    newPassAgainEt.setText("");
                    newPassAgainShanchuRel.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.submit_bt:
                // The old and new passwords and the repeat are all trimmed, so "abcdef " and
                // "abcdef" count as the same password.
                oldPassString = oldPassEt.getText().toString().trim();
                newPassString = newPassEt.getText().toString().trim();
                newPassAgainString = newPassAgainEt.getText().toString().trim();
                // setOnClickListener makes the button clickable before any watcher runs, so a tap
                // with empty fields can reach here. Such a tap returns without any message.
                if (TextUtils.isEmpty(oldPassString) || TextUtils.isEmpty(newPassString) || TextUtils.isEmpty(newPassAgainString)) {
                    return;
                }
                // 判断新旧密码是不是6-20位
                if (oldPassString.length() < 6 || oldPassString.length() > 20 || newPassString.length() < 6 || newPassString.length() > 20 || newPassAgainString.length() < 6 || newPassAgainString.length() > 20) {
                    // Lengths are taken after trimming and the range is inclusive: 6 and 20 pass,
                    // 5 or 21 fail. The old password must meet the same range, so old "abc" (3
                    // characters) gets this toast.
                    T.showShort(ChangePasswordActivity.this, getResources().getString(R.string.please_entry_six_to_twenty_password));
                    return;
                }
                // 判断新密码与重复新密码是否一致
                if (!newPassString.equals(newPassAgainString)) {
                    // The comparison is exact and case sensitive, so "Abcdef" and "abcdef" are
                    // rejected here.
                    T.showShort(ChangePasswordActivity.this, getResources().getString(R.string.please_make_the_same_with_two_pass));
                    return;
                }
                // mHandler is passed so the task can post its result. The dialog shown next is
                // dismissed only in mHandler's result cases.
                SetPassWordTask task = new SetPassWordTask(ChangePasswordActivity.this, mHandler, oldPassString, newPassString);
                new Thread(task).start();
                showKProgressHUDDialog();
                break;
            default:
                break;
        }
    }

}
