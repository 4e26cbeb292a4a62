/*
 * Lets a user set a new password after email verification, within the screen flow of MFActivity.
 * initView inflates the layout and looks up every view id by name at runtime. It wires the back
 * button, the two eye icons and the confirm button to a single onClick, and swaps in a header
 * image for three themes. Confirm checks the two fields locally, then calls
 * ApiService.ResetPassword with the email and verifyCode given to the constructor. A messageCode
 * of 10000 shows the server message and finishes the activity; any other code, or a failure, shows
 * the message in the error view.
 */
package com.dropbox.mfsdk.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.dropbox.mfsdk.base.ApiService;
import com.dropbox.mfsdk.entry.UpdateInfo;
import com.dropbox.mfsdk.enums.MFTheme;
import com.dropbox.mfsdk.response.BaseResponse;
import com.dropbox.mfsdk.response.IResponse;
import com.dropbox.mfsdk.utils.ResourceUtils;

public class ResetPasswordView extends LinearLayout implements View.OnClickListener {

    private TextView error;
    private EditText password, re_password;
    /**
     * Ids are held as fields because they come from getIdentifier at runtime, so onClick compares
     * them with if chains instead of switch cases.
     */
    private int backId, showPasswordId, showConfirmPasswordId, confirmId;
    /**
     * Field initializers run after super(ctx), so getContext returns the constructor's context,
     * which must be an MFActivity for the cast to succeed.
     */
    private MFActivity activity = (MFActivity) getContext();
    private ImageView showPassword, showConfirmPassword;
    private String email, verifyCode;

    public ResetPasswordView(Context ctx, String email, String verifyCode) {
        super(ctx);
        this.email = email;
        this.verifyCode = verifyCode;
        initView();
    }

    private void initView() {
        Resources resources = getContext().getResources();
        String packageName = getContext().getPackageName();
        // getIdentifier returns 0 for an unknown name; findViewById then finds nothing, and the
        // setOnClickListener calls below throw NullPointerException.
        backId = resources.getIdentifier("mf_back", "id", packageName);
        showPasswordId = resources.getIdentifier("show_password", "id", packageName);
        showConfirmPasswordId = resources.getIdentifier("show_confirm_password", "id", packageName);
        confirmId = resources.getIdentifier("mf_confirm", "id", packageName);
        int topImageId = resources.getIdentifier("mf_top", "id", packageName);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this as root attaches the layout's views as children of this LinearLayout
        // and returns this, so layout.findViewById and findViewById search the same tree.
        View layout = inflater.inflate(resources.getIdentifier("mf_reset_password_layout", "layout", packageName), this);
        password = layout.findViewById(resources.getIdentifier("password", "id", packageName));
        re_password = layout.findViewById(resources.getIdentifier("re_password", "id", packageName));
        showPassword = findViewById(showPasswordId);
        showConfirmPassword = findViewById(showConfirmPasswordId);
        error = layout.findViewById(resources.getIdentifier("mf_error", "id", packageName));
        layout.findViewById(backId).setOnClickListener(this);
        layout.findViewById(showPasswordId).setOnClickListener(this);
        layout.findViewById(showConfirmPasswordId).setOnClickListener(this);
        layout.findViewById(confirmId).setOnClickListener(this);
        // Each theme branch picks a landscape or portrait header from the current orientation; for
        // example, theme lky in portrait loads drawable login_top_billion_vertical. Other themes
        // keep the layout's own image.
        if (UpdateInfo.theme.equals(MFTheme.lky.string())) {
            String topImageName = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? "login_top_billion" : "login_top_billion_vertical";
            int top = resources.getIdentifier(topImageName, "drawable", packageName);
            ImageView imageTop = layout.findViewById(topImageId);
            imageTop.setImageDrawable(resources.getDrawable(top));
        }
        if (UpdateInfo.theme.equals(MFTheme.hms.string())) {
            String topImageName = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? "login_top_hmz" : "login_top_vertical_hmz";
            int top = resources.getIdentifier(topImageName, "drawable", packageName);
            ImageView imageTop = layout.findViewById(topImageId);
            imageTop.setImageDrawable(resources.getDrawable(top));
        }
        if (UpdateInfo.theme.equals(MFTheme.emt.string())) {
            String topImageName = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? "login_top_emt" : "login_top_vertical_emt";
            int top = resources.getIdentifier(topImageName, "drawable", packageName);
            ImageView imageTop = layout.findViewById(topImageId);
            imageTop.setImageDrawable(resources.getDrawable(top));
        }
    }

    @Override
    public void onClick(View v) {
        // Any click clears the previous error first.
        if (null != error) {
            error.setText("");
        }
        if (v.getId() == backId) {
            activity.showView(activity.getForgetView());
        } else if (v.getId() == showPasswordId || v.getId() == showConfirmPasswordId) {
            // One toggle drives both fields from the first field's current type. If it is exactly
            // text plus password, both fields switch to visible and the eye icons to ic_show_pwd;
            // any other type switches both back to hidden.
            if (password.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                re_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                showPassword.setImageDrawable(ResourceUtils.getDrawable(getContext(), "ic_show_pwd"));
                showConfirmPassword.setImageDrawable(ResourceUtils.getDrawable(getContext(), "ic_show_pwd"));
            } else {
                password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                re_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                showPassword.setImageDrawable(ResourceUtils.getDrawable(getContext(), "ic_hide_pwd"));
                showConfirmPassword.setImageDrawable(ResourceUtils.getDrawable(getContext(), "ic_hide_pwd"));
            }
            // After the type change, the cursor is put at the end of whichever field has focus.
            if (password.isFocused()) {
                password.setSelection(password.getText().length());
            }
            if (re_password.isFocused()) {
                re_password.setSelection(re_password.getText().length());
            }
        } else if (v.getId() == confirmId) {
            // Accepted only when the password is 6 to 18 characters long and the confirmation
            // matches exactly; otherwise the click returns with nothing sent and the error view
            // left empty. Example: abc12 fails at 5 characters, while abc123 typed twice is sent.
            if (password.length() < 6 || password.length() > 18
                    || !password.getText().toString().equals(re_password.getText().toString())) {
                return;
            }
            ApiService.ResetPassword(email, verifyCode, password.getText().toString(), new IResponse() {
                @Override
                public void onSuccess(Object result) {

                }

                @Override
                public void onSuccess(String result) {
                    // The raw response is parsed as BaseResponse; messageCode 10000 counts as
                    // success, and anything else shows message as the error.
                    BaseResponse<?> response = JSONObject.parseObject(result, BaseResponse.class);
                    if (response.messageCode != 10000) {
                        showError(response.message);
                        return;
                    }
                    Toast.makeText(activity, response.message, Toast.LENGTH_SHORT).show();
                    // Success ends the whole activity, not just this view.
                    activity.finish();
                }

                @Override
                public void onFailed(int code, String message) {
                    showError(message);
                }
            });
        }
    }

    private void showError(final String message) {
        // Nothing is shown when the error view or the message is null; the update is posted to the
        // UI thread whichever thread runs the callback.
        if (null != error && null != message) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    error.setText(message);
                }
            });
        }
    }
}
