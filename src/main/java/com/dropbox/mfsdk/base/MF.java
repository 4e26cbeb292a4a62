/*
 * Runs permission requests with explanation dialogs, plus account switch and account binding.
 * requestPermissionsWithDialog stores the asking activity, the listener and the denied text in
 * static fields, then starts PermissionActivity. That activity's result comes back into
 * onPermissionsResult, which reads those fields. Only one request can therefore be pending, and a
 * new one overwrites the last. The account calls read or clear the token in ECache and report
 * through MFSdk.mfContext's listener.
 */
package com.dropbox.mfsdk.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.utils.AndroidUtil;
import com.dropbox.mfsdk.utils.ECache;
import com.dropbox.mfsdk.view.MFActivity;

public class MF {

    /** The listener's type for an account switch. */
    public static final int TYPE_SWITCH_ACCOUNT = 4;

    /**
     * Set just before the explain dialog shows and read when the answer returns; they are never
     * cleared.
     */
    private static Activity pendingActivity;
    private static OnPermissionListener pendingListener;
    private static String pendingDeniedRes;

    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied();

        void onAlwaysDeniedAndCancel();
    }

    /**
     * Granted at once when all are held. Otherwise the explain text is shown first, then the system
     * asks; the answer comes back to PermissionActivity, not to the host activity.
     */
    public static void requestPermissionsWithDialog(final Activity activity, final OnPermissionListener listener,
                                                    String explainRes, String deniedRes, final String[] permissions) {
        // &= stays false once any permission is missing; an empty array counts as all granted.
        boolean granted = true;
        for (String permission : permissions) {
            granted &= activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            listener.onPermissionGranted();
            return;
        }
        pendingActivity = activity;
        pendingListener = listener;
        pendingDeniedRes = deniedRes;
        // Cancel reports denial without asking the system at all.
        new AlertDialog.Builder(activity)
                .setMessage(AndroidUtil.getStringResource(activity, explainRes))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.startActivity(
                        new Intent(activity, PermissionActivity.class).putExtra("permissions", permissions)))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onPermissionDenied())
                .show();
    }

    /**
     * A refusal the system will no longer ask about gets a second dialog that leads to the app's
     * settings; cancelling it is reported as onAlwaysDeniedAndCancel.
     */
    private static void onPermissionsResult(Activity asker, String[] permissions, int[] grantResults) {
        // An empty result array counts as not granted. With always still false, it ends in
        // onPermissionDenied.
        boolean granted = grantResults.length > 0;
        boolean always = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // A refused permission whose rationale should not be shown means the system will
                // not ask again. One such permission is enough to take the settings path. asker is
                // used because it is the activity that made the request.
                always |= !asker.shouldShowRequestPermissionRationale(permissions[i]);
            }
        }
        // The dialog host and the listener come from the stored request, not from asker, which has
        // already finished.
        final Activity activity = pendingActivity;
        final OnPermissionListener listener = pendingListener;
        if (granted) {
            listener.onPermissionGranted();
        } else if (always) {
            // OK opens this app's system settings page; on that path the listener is not called.
            new AlertDialog.Builder(activity)
                    .setMessage(AndroidUtil.getStringResource(activity, pendingDeniedRes))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.startActivity(
                            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", activity.getPackageName(), null))))
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onAlwaysDeniedAndCancel())
                    .show();
        } else {
            listener.onPermissionDenied();
        }
    }

    /**
     * Asks the system for the permissions in its extra and hands the answer to MF.
     */
    public static class PermissionActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Request code 1 is fixed, and the answer arrives in onRequestPermissionsResult below.
            requestPermissions(getIntent().getStringArrayExtra("permissions"), 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // This activity finishes before handing on; any dialog that follows is built on
            // pendingActivity.
            finish();
            onPermissionsResult(this, permissions, grantResults);
        }
    }

    /**
     * Logs the player out: the cached token and UID are cleared and the game is told.
     */
    public static void switchMFAccount(Context context) {
        // SharedPreferences.apply makes the removal visible at once and writes it to disk in the
        // background.
        ECache.get(context).remove("token");
        MFContext.UID = "";
        // Type 4 tells the game the player was logged out.
        MFSdk.mfContext.imfListener.onSuccess(TYPE_SWITCH_ACCOUNT, "switch account");
    }

    public static void bindMFAccount(Context context) {
        // An empty bind address means binding is not set up, so the player only sees the
        // warn_notice toast.
        if (RemoteRequestUrl.Bind_Account.equals("")) {
            Toast.makeText(context, AndroidUtil.getStringResource(context, "warn_notice"), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(context, MFActivity.class);
        intent.putExtra("V", 102);
        // The cached login token goes into the query string. With no token cached, getAsString
        // returns null, which concatenates as "null".
        intent.putExtra("R", RemoteRequestUrl.Bind_Account + "?token=" + ECache.get(context).getAsString("token")
                + "&app_id=" + MFContext.appid);
        // SINGLE_TOP reuses an MFActivity already on top rather than stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
}
