/*
 * First step of password recovery inside MFActivity. It inflates its layout by resource name and
 * uses one click handler for both buttons. "Send code" posts the trimmed e-mail through
 * ApiService.SendCode and shows either the server's message or the failure message in the error
 * text. "Next" needs a non-empty e-mail and code, then switches the activity to ResetPasswordView
 * with both values; the code is passed untrimmed.
 */
package com.dropbox.mfsdk.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dropbox.mfsdk.base.ApiService;
import com.dropbox.mfsdk.response.BaseResponse;
import com.dropbox.mfsdk.response.IResponse;
import com.dropbox.mfsdk.utils.ResourceUtils;

/**
 * E-mail and "send code" have the server mail a code; the code and "next" open ResetPasswordView.
 */
public class ForgetPasswordView extends LinearLayout implements View.OnClickListener {

    private final MFActivity activity;
    private final EditText email, code;
    private final TextView error;
    /**
     * The button ids are looked up at runtime, so onClick compares them against these fields
     * rather than constants.
     */
    private final int sendCodeId, nextId;

    public ForgetPasswordView(MFActivity activity) {
        super(activity);
        this.activity = activity;
        View layout = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(activity, "mf_forget_password_layout"), this);
        email = layout.findViewById(ResourceUtils.getId(activity, "mf_email"));
        code = layout.findViewById(ResourceUtils.getId(activity, "mf_code"));
        error = layout.findViewById(ResourceUtils.getId(activity, "mf_error"));
        sendCodeId = ResourceUtils.getId(activity, "mf_send_code");
        nextId = ResourceUtils.getId(activity, "mf_next");
        layout.findViewById(sendCodeId).setOnClickListener(this);
        layout.findViewById(nextId).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clears the last message on every click, including a "next" click that then does nothing.
        error.setText("");
        String mail = email.getText().toString().trim();
        // An empty address is still sent; the server's reply decides what the player sees.
        if (v.getId() == sendCodeId) {
            ApiService.SendCode(mail, new IResponse() {
                @Override
                public void onSuccess(Object result) {

                }

                @Override
                public void onSuccess(String result) {
                    // Shows the reply's message field whether it reports success or failure.
                    error.setText(JSONObject.parseObject(result, BaseResponse.class).message);
                }

                @Override
                public void onFailed(int code, String message) {
                    error.setText(message);
                }
            });
        } else if (v.getId() == nextId && !mail.isEmpty() && code.length() > 0) {
            // Only reached with both fields filled; the new view gets the trimmed e-mail.
            activity.showView(new ResetPasswordView(activity, mail, code.getText().toString()));
        }
    }
}
