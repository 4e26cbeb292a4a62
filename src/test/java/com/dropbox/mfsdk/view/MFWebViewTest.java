/*
 * Exercises MFWebView inside an MFActivity opened with V 102. The tests cover which links it loads
 * itself and which it hands to other apps, and child windows the page opens and closes. They also
 * cover the file chooser, which goes through the media permission (an explain dialog, then
 * MF.PermissionActivity) and PickMediaActivity. It ends with the page's callback getting the
 * picked Uri, or null.
 */
package com.dropbox.mfsdk.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dropbox.mfsdk.SdkTestCase;
import com.dropbox.mfsdk.base.MF;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MFWebViewTest extends SdkTestCase {

    private static final String PERMISSION = Manifest.permission.READ_MEDIA_IMAGES;
    /**
     * The array and flag let the lambda in chooseFile record its answer; answered tells a null
     * answer apart from no answer at all.
     */
    private final Uri[][] picked = new Uri[1][];
    private boolean answered;

    private MFActivity openPage() {
        Intent intent = new Intent().putExtra("V", 102).putExtra("R", "https://sdk.example/page");
        return Robolectric.buildActivity(MFActivity.class, intent).setup().get();
    }

    @Test
    public void linksStayInTheViewOrOpenOutside() {
        MFActivity page = openPage();
        WebView web = webViewOf(page);
        assertEquals("https://sdk.example/page", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An ordinary https link stays in the view, so the client returns false.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://sdk.example/next"));

        assertTrue(client.shouldOverrideUrlLoading(web, "sms:12345"));
        // An sms: link opens the messaging app by MIME type.
        assertEquals("vnd.android-dir/mms-sms", shadowOf(page).getNextStartedActivity().getType());
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
        Intent app = shadowOf(page).getNextStartedActivity();
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
        // An intent: link is parsed and marked browsable, and the started intent carries no
        // component.
        assertNull(app.getComponent());
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertEquals(Uri.parse("market://details?id=x"), shadowOf(page).getNextStartedActivity().getData());

        // From here on, startActivity fails when nothing resolves the intent. The client must
        // still claim each link instead of throwing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:12345"));
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
    }

    @Test
    public void newWindowOpensInAChildAndClosesAgain() {
        WebView web = webViewOf(openPage());
        WebView.WebViewTransport transport = web.new WebViewTransport();
        // The message carries the transport, which onCreateWindow fills with the child view.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message));
        WebView child = transport.getWebView();
        // The child becomes the parent's first child, and closing it removes it again.
        assertSame(child, web.getChildAt(0));

        shadowOf(child).getWebChromeClient().onCloseWindow(child);
        assertEquals(0, web.getChildCount());
    }

    private Activity chooseFile(MFActivity page) {
        WebView web = webViewOf(page);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> {
            answered = true;
            picked[0] = uris;
        }, null);
        return page;
    }

    /** Runs PickMediaActivity as the system would and hands its result back to the page's host. */
    private void pick(Activity host, int resultCode, Intent data) {
        // The page's host started PickMediaActivity for a result. The picker is run and answered
        // as the system would answer it. Its result is then passed back under the original
        // request.
        Intent pickMedia = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(PickMediaActivity.class.getName(), pickMedia.getComponent().getClassName());
        PickMediaActivity picker = Robolectric.buildActivity(PickMediaActivity.class, pickMedia).setup().get();
        // Delivers the system pick result to the picker, which must finish right away.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), resultCode, data);
        assertTrue(picker.isFinishing());
        shadowOf(host).receiveResult(pickMedia, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void pickedPictureReachesThePage() {
        // The permission is already granted, so no dialog appears and the picker starts at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        pick(chooseFile(openPage()), Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, picked[0]);
        // The pending chooser callback is cleared once it has been used.
        assertNull(MFWebView.mUMA);
    }

    /** The explain dialog, then the system's answer as PermissionActivity receives it. */
    private Activity answerPermission(MFActivity page, int grant) {
        chooseFile(page);
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        // The explain text is read by name from the string resource mf_media_permission_explain.
        assertEquals(page.getString(page.getResources().getIdentifier("mf_media_permission_explain", "string",
                page.getPackageName())), shadowOf(explain).getMessage().toString());
        // Agreeing starts MF.PermissionActivity, which receives the system's answer under request
        // code 1 and finishes.
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = shadowOf(page).getNextStartedActivity();
        MF.PermissionActivity asker = Robolectric.buildActivity(MF.PermissionActivity.class, ask).setup().get();
        asker.onRequestPermissionsResult(1, new String[]{PERMISSION}, new int[]{grant});
        assertTrue(asker.isFinishing());
        return page;
    }

    @Test
    public void permissionBranches() {
        String deniedToast = "Permission denied: pictures can't be uploaded.";
        // The permission is granted but the pick is cancelled, so the page's callback still runs,
        // with null.
        pick(answerPermission(openPage(), PackageManager.PERMISSION_GRANTED), Activity.RESULT_CANCELED, null);
        assertTrue(answered);
        assertNull(picked[0]);

        // When the permission is denied while a rationale may still be shown, only a toast
        // appears.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, true);
        answerPermission(openPage(), PackageManager.PERMISSION_DENIED);
        assertEquals(deniedToast, ShadowToast.getTextOfLatestToast());

        // Clears earlier toasts so that the null check below sees only new ones.
        ShadowToast.reset();
        // When it is denied with no rationale, a dialog comes instead of the toast, and its
        // negative button then shows the same toast.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, false);
        answerPermission(openPage(), PackageManager.PERMISSION_DENIED);
        AlertDialog always = ShadowAlertDialog.getLatestAlertDialog();
        assertNull(ShadowToast.getTextOfLatestToast());
        always.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(deniedToast, ShadowToast.getTextOfLatestToast());
    }
}
