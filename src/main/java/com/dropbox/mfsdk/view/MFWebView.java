/*
 * Hosts web pages in a WebView that is set up at construction for script, zoom, DOM storage and
 * pop-up windows. WrapWebClient keeps http and https loads inside the view and hands every other
 * scheme to an outside activity. The inner WebChromeClient opens pop-ups as child MFWebView
 * instances and removes them on close. When a page asks for a file, its callback is parked in the
 * static mUMA, media permission is requested, and PickMediaActivity is started with request code
 * FCR. The host activity must pass its onActivityResult to onFileChooserResult, which answers the
 * parked callback and clears it, so only one chooser can be pending across all instances.
 */
package com.dropbox.mfsdk.view;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dropbox.mfsdk.base.MF;
import com.dropbox.mfsdk.utils.AndroidUtil;
import com.dropbox.mfsdk.utils.SDKLogger;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MFWebView extends WebView {

    /**
     * Built from WebView rather than this class, so log entries are tagged WebView.
     */
    private static final String TAG = WebView.class.getSimpleName();

    /**
     * Both constructors cast the context to Activity, so building this view from any other context
     * throws ClassCastException; this activity launches the choosers and the permission dialogs.
     */
    private Activity activity;
    /**
     * Request code for every chooser this view starts, and the only code onFileChooserResult acts
     * on.
     */
    public static final int FCR = 9001;
    /**
     * Set by the openFileChooser overloads; it is static like mUMA, so the latest call from any
     * instance wins.
     */
    public static ValueCallback<Uri> mUM;
    public static Uri mCM;
    /**
     * Callback from onShowFileChooser that is still waiting for an answer, or null when none is
     * pending; it is static, so all instances share it.
     */
    public static ValueCallback<Uri[]> mUMA;


    public MFWebView(Context context) {
        super(context);
        activity = (Activity)context;
        init();

    }

    public MFWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity)context;
        init();
    }

    /**
     * Hands the file picked for the page's chooser to its callback, null when nothing was picked.
     * The host activities call this from onActivityResult.
     */
    public static void onFileChooserResult(int requestCode, int resultCode, Intent data) {
        // Other request codes belong to the host activity, and once mUMA is cleared a repeated FCR
        // result is ignored.
        if (requestCode != FCR || mUMA == null) {
            return;
        }
        // Example: RESULT_OK with a content Uri becomes a one-element array; RESULT_CANCELED, or
        // an intent with no data, becomes null, which WebView takes as a cancelled choice.
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        mUMA.onReceiveValue(uri == null ? null : new Uri[]{uri});
        // Cleared so the callback is answered only once, since WebView expects exactly one answer
        // per request.
        mUMA = null;
    }

    private void init(){
        // A scale of 100 shows the page at 100 percent before the wide viewport and overview mode
        // settings adjust it.
        setInitialScale(100);
        setWebChromeClient(new WebChromeClient());
        setWebViewClient(new WrapWebClient());
        getSettings().setJavaScriptEnabled(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setSupportZoom(true);
        getSettings().setUseWideViewPort(true);
        // Together with the next setting, this routes window.open from page script to
        // WebChromeClient.onCreateWindow.
        getSettings().setSupportMultipleWindows(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setLoadsImagesAutomatically(true);
        getSettings().setLightTouchEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(true);//设置可以访问文件
        getSettings().setLoadWithOverviewMode(true);

    }


    /// <summary>
    /// 原生权限授权，调用相机、文件需申请权限
    /// </summary>
    private void requestMediaPermission(){

        // From API level 33, READ_MEDIA_IMAGES replaces the two storage permissions; below that
        // level only the storage pair is requested.
        String[] permissions = Build.VERSION.SDK_INT < 33
                ? new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}
                : new String[]{Manifest.permission.READ_MEDIA_IMAGES};

        // Only a grant leads to PickMediaActivity; its result comes back to the host activity
        // under FCR and is passed from there to onFileChooserResult.
        MF.requestPermissionsWithDialog(activity, new MF.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                Intent intent = new Intent(activity, PickMediaActivity.class);
                activity.startActivityForResult(intent, FCR);
            }

            @Override
            public void onPermissionDenied() {
                // Posted with runOnUiThread so the toast is shown on the UI thread whichever
                // thread calls the listener. After a denial, mUMA stays pending until the next
                // onShowFileChooser answers it with null.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, AndroidUtil.getStringResource(activity, "permission_denied_toast"), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onAlwaysDeniedAndCancel() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, AndroidUtil.getStringResource(activity, "permission_denied_toast"), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        },"mf_media_permission_explain","mf_media_permission_explain",permissions);
    }

    /// <summary>
    /// 选择相册中的媒体文件
    /// </summary>
    private void showChooser(boolean isCamera) {
        Intent mainIntent = null;
        if (isCamera) {
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (captureIntent.resolveActivity(activity.getPackageManager()) != null) {
                File imageFile = null;
                try {
                    imageFile = createImageFile();
                    captureIntent.putExtra("PhotoPath", mCM);
                } catch (IOException ex) {
                    SDKLogger.e("Image file creation failed", ex.getMessage());
                }
                if (imageFile != null) {
                    mCM = Uri.fromFile(imageFile);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                    mainIntent = captureIntent;
                }
            } else {
                mainIntent = captureIntent;
            }
        }
        Intent pickImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent pickVideo = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        List<Intent> intentArrayList = new ArrayList<>();
        if (null != mainIntent) {
            intentArrayList.add(mainIntent);
        }
        intentArrayList.add(pickImage);
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INTENT, pickVideo);
        chooser.putExtra(Intent.EXTRA_TITLE, "Chooser");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArrayList.toArray(new Intent[0]));
        activity.startActivityForResult(chooser, FCR);
    }

    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    private boolean equalList(List<String> list1,List<String> list2){
        if(list1.containsAll(list2)){
            return true;
        }else {
            return false;
        }
    }

    public class WrapWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Network images are allowed again at the end of every page load.
            getSettings().setBlockNetworkImage(false);
            super.onPageFinished(view, url);
            if (url.contains("notice/detail")) {
                url.split("noticeID=");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // Returning false lets the WebView load web URLs itself; every branch below returns
            // true, so no other scheme is ever loaded in the view.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                return false;
            }
            // Matches both sms: and smsto:; the URL goes to a messaging activity in a new task,
            // and a missing handler is only logged.
            if (url.startsWith("sms")) {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setDataAndType(Uri.parse(url), "vnd.android-dir/mms-sms");
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    view.getContext().startActivity(sendIntent);
                } catch (ActivityNotFoundException e) {
                    SDKLogger.i(TAG, e.getMessage());
                }
                return true;
            }
            if (url.startsWith("https://web-pay.line.me")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
                return true;
            }
            if (url.startsWith("intent://")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    getContext().startActivity(intent);
                } catch (URISyntaxException | ActivityNotFoundException e) {
                    SDKLogger.i(TAG, e.getMessage());
                }
                return true;
            }
            // Any remaining scheme, such as tel: or mailto:, is offered to whatever activity can
            // view it; with no handler the error is logged and the link does nothing.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                SDKLogger.i(TAG, e.getMessage());
            }
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default WebViewClient handling cancels the load, so pages with certificate
            // errors do not open.
            super.onReceivedSslError(view, handler, error);
        }
    }
    public class WebChromeClient extends android.webkit.WebChromeClient {
        /**
         * Only the latest pop-up is kept; a second onCreateWindow replaces this reference, so
         * onCloseWindow then removes only the newer one.
         */
        public WebView newWebView = null;
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Built with the opener's context, which must be an Activity for the constructor cast
            // to succeed.
            newWebView = new MFWebView(getContext());
            // The page in the new window closes it through its own client, so it gets this one.
            newWebView.setWebChromeClient(this);
            // Sized to match its parent and added as a child of the opener, so the pop-up covers
            // the opener's content.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            view.addView(newWebView, layoutParams);
            // Handing the new view to the transport and sending the message lets WebView load the
            // pop-up's content into it; returning true reports that a window was made.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // The window argument is not used: the tracked pop-up is hidden and removed from the
            // outer MFWebView.
            if (null != newWebView) {
                newWebView.setVisibility(GONE);
                removeView(newWebView);
            }
        }


        /**
         * Each overload stores the callback in mUM and opens the system chooser for openable image
         * content under FCR; acceptType and capture are ignored.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUM = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FCR);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            mUM = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(i, "File Browser"), FCR);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUM = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FCR);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // A callback that is still waiting is answered with null before being replaced, since
            // the shared field holds only one and each must be answered.
            if (mUMA != null) {
                mUMA.onReceiveValue(null);
            }
            mUMA = filePathCallback;
            //权限申请，图片、文件等
            requestMediaPermission();
            // Returning true tells WebView that filePathCallback will be answered later, through
            // onFileChooserResult.
            return true;
        }
    }
}
