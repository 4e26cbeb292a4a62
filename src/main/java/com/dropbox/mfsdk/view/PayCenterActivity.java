/*
 * Shows a payment page full screen in an MFWebView and turns the page's script calls into SDK
 * results or native purchase flows. init reads the page URL from extra R and the product data from
 * P, extInfo and price, then loads the page with a script bridge named Morefun. Each bridge method
 * either reports to the SDK listener or starts Google Play or OneStorePay with the saved product
 * data, and then finishes. File chooser results are passed on to MFWebView, which launches its
 * pickers from this activity.
 */
package com.dropbox.mfsdk.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.onestore.OneStorePay;

public class PayCenterActivity extends FragmentActivity {

    private FrameLayout rootView;
    private String request;
    private String productId;
    private String extInfo;
    private String price;
    private CProgressDialog mProgressDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = window.getDecorView();
        // Whenever system UI visibility changes, such as the navigation bar appearing after a
        // swipe, MFSdk.hideNav is called again for this activity.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                MFSdk.hideNav(PayCenterActivity.this);
            }
        });
        mProgressDialog = CProgressDialog.createDialog(this);
        // The layout is found by name at runtime, and its root must be a FrameLayout for the cast
        // to succeed.
        rootView = (FrameLayout) LayoutInflater.from(this).inflate(getResources().getIdentifier("mf_view_web","layout",getPackageName()),null);
        setContentView(rootView);
        init();
    }

    private void init(){
        // Extras are read as strings, so a missing one is null, and a null R is passed straight to
        // loadUrl.
        request = getIntent().getStringExtra("R");
        productId = getIntent().getStringExtra("P");
        extInfo = getIntent().getStringExtra("extInfo");
        price = getIntent().getStringExtra("price");
        MFWebView webView = new MFWebView(this);
        // Index 0 puts the web view below the layout's own children, so the back control is drawn
        // on top of the page.
        rootView.addView(webView,0);
        findViewById(getResources().getIdentifier("back","id",getPackageName())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                if(mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }
            }
        });
        // Page script calls window.Morefun methods, and WebView runs them on a background thread
        // rather than the UI thread.
        webView.addJavascriptInterface(new JsObject(), "Morefun");

        webView.loadUrl(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MFWebView starts its pickers with this activity's startActivityForResult, so the result
        // arrives here and must be forwarded for the page's callback to be answered.
        MFWebView.onFileChooserResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        // The dialog is dismissed before the window goes, whichever path calls finish.
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        super.finish();
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            try {
                if (request.getUrl().toString().startsWith("weixin://wap/pay?")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(request.getUrl());
                    startActivity(intent);
                    return true;
                }
            } catch (Exception e) {
                return super.shouldOverrideUrlLoading(view, request);
            }
            return super.shouldOverrideUrlLoading(view, request);
        }
    };

    private class JsObject {
        @JavascriptInterface
        public void onClose(String msg) {
            // Reports success to the SDK listener and closes the page; the numeric arguments are
            // passed as they stand.
            MFSdk.mfContext.imfListener.onSuccess(3, "success");
            finish();
        }

        @JavascriptInterface
        public void onPayError(String msg) {
            MFSdk.mfContext.imfListener.onFailed(3, 356, "failed");
            finish();
        }

        @JavascriptInterface
        public void onCallGooglePay(String msg) {
            // The product values come from the launching intent, not from msg.
            MFSdk.getInstance().GooglePay(PayCenterActivity.this, productId, price, extInfo);
            finish();
        }

        @JavascriptInterface
        public void onCallOneStore(String msg) {
            Intent intent = new Intent(PayCenterActivity.this, OneStorePay.class);
            // SINGLE_TOP reuses a OneStorePay that is already on top; msg from the page is passed
            // as extraData alongside the intent's product values.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("sku", productId);
            intent.putExtra("extraData", msg);
            intent.putExtra("price", price);
            intent.putExtra("extInfo", extInfo);
            startActivity(intent);
            finish();
        }

        @JavascriptInterface
        public void onActivateBrowser(String msg) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // msg is taken as a URL and opened by whatever activity can view it, and then the page
            // closes.
            intent.setData(Uri.parse(msg));
            startActivity(intent);
            finish();
        }
    }
}
