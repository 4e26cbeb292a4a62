/*
 * Hosts one SDK screen per launch. Extra V 103 shows the cached forget-password view. Any other V,
 * including a missing one read as 0, wraps an MFWebView in the mf_view_web layout and loads extra
 * R. Activity results are passed on to MFWebView so that a file chooser opened from the page can
 * receive them.
 */
package com.dropbox.mfsdk.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.dropbox.mfsdk.utils.ResourceUtils;

/**
 * Shows an SDK page: extra V picks the view, R is a web page's address.
 * V 102 and 1021 show R in an MFWebView; V 103 shows the forget-password view.
 */
public class MFActivity extends Activity {

    public static final int VIEW_FORGET_PASSWORD = 103;

    private View forgetView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before any setContentView call, which is why it precedes both branches.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getIntent().getIntExtra("V", 0) == VIEW_FORGET_PASSWORD) {
            showView(getForgetView());
            return;
        }
        FrameLayout rootView = (FrameLayout) LayoutInflater.from(this).inflate(ResourceUtils.getLayoutId(this, "mf_view_web"), null);
        MFWebView webView = new MFWebView(this);
        // Index 0 keeps the web view beneath the layout's own children, such as the back control.
        // It is also where webViewOf in the tests looks for it.
        rootView.addView(webView, 0);
        rootView.findViewById(ResourceUtils.getId(this, "back")).setOnClickListener(v -> finish());
        setContentView(rootView);
        webView.loadUrl(getIntent().getStringExtra("R"));
    }

    public void showView(View view) {
        setContentView(view);
    }

    /**
     * The same forget view each time, so going back keeps what was typed.
     */
    public View getForgetView() {
        if (forgetView == null) {
            forgetView = new ForgetPasswordView(this);
        }
        return forgetView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MFWebView.onFileChooserResult(requestCode, resultCode, data);
    }
}
