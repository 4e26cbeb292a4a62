/*
 * Walks through the password reset that MFActivity shows for V 103. An email gets a code from the
 * test server, the code moves the activity to ResetPasswordView, and confirming a new password
 * stores it on the server. The same mf_error text shows both the sent-code notice and the server's
 * refusal. Tests wait on that text to know a reply has arrived.
 */
package com.dropbox.mfsdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.mfsdk.SdkTestCase;
import com.dropbox.mfsdk.entry.UpdateInfo;
import com.dropbox.mfsdk.utils.ResourceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PasswordTest extends SdkTestCase {

    private static final String EMAIL = "player@example.com";
    private MFActivity activity;

    private View shown() {
        // Whatever showView last set is the first child of the content frame.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private View view(String id) {
        return shown().findViewById(ResourceUtils.getId(activity, id));
    }

    private void type(String id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private String error() {
        return ((TextView) view("mf_error")).getText().toString();
    }

    /** The forget view, a mailed code, and "next" to the reset view. */
    private ResetPasswordView openResetView() throws Exception {
        activity = Robolectric.buildActivity(MFActivity.class,
                new Intent().putExtra("V", MFActivity.VIEW_FORGET_PASSWORD)).setup().get();
        type("mf_email", EMAIL);
        view("mf_send_code").performClick();
        waitUntil(() -> !error().isEmpty());
        assertEquals("A code was sent to " + EMAIL, error());
        // The real code is read back from the server.
        type("mf_code", server.codeFor(EMAIL));
        view("mf_next").performClick();
        return (ResetPasswordView) shown();
    }

    @Test
    public void mailedCodeResetsThePassword() throws Exception {
        openResetView();
        type("password", "secret12");
        type("re_password", "secret12");
        view("mf_confirm").performClick();
        // A good reset finishes the activity, so waiting on that is enough before checking the
        // server.
        waitUntil(activity::isFinishing);
        assertEquals("secret12", server.passwords.get(EMAIL));
        assertEquals("Password reset", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetViewChecksSendsNothingBadAndShowsTheServersRefusal() throws Exception {
        openResetView();

        view("show_password").performClick();
        assertEquals(144, ((TextView) view("re_password")).getInputType());
        assertEquals(ResourceUtils.getDrawableId(activity, "ic_show_pwd"),
                shadowOf(((ImageView) view("show_confirm_password")).getDrawable()).getCreatedFromResId());
        view("show_confirm_password").performClick();
        assertEquals(129, ((TextView) view("password")).getInputType());

        // A five-character password and then two different passwords are both stopped before any
        // request, so after 200 ms mf_error is still empty.
        type("password", "short");
        type("re_password", "short");
        view("mf_confirm").performClick();
        type("password", "secret12");
        type("re_password", "secret13");
        view("mf_confirm").performClick();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", error());

        view("mf_back").performClick();
        // Back returns the cached forget view, so the email typed earlier is still there.
        assertSame(activity.getForgetView(), shown());
        // Picks a code that is sure to differ from the mailed one.
        type("mf_code", server.codeFor(EMAIL).equals("000000") ? "000001" : "000000");
        view("mf_next").performClick();
        type("password", "secret12");
        type("re_password", "secret12");
        view("mf_confirm").performClick();
        waitUntil(() -> !error().isEmpty());
        assertEquals("wrong code", error());
        assertTrue(server.passwords.isEmpty());
    }

    @Test
    public void themeShowsItsTopImage() throws Exception {
        String[][] themes = {{"lky", "login_top_billion_vertical"}, {"hms", "login_top_vertical_hmz"}, {"emt", "login_top_vertical_emt"}};
        for (String[] theme : themes) {
            UpdateInfo.theme = theme[0];
            // With no extras the activity takes its web branch; here it only serves as a context.
            activity = Robolectric.buildActivity(MFActivity.class).setup().get();
            // Each theme key selects its own mf_top image.
            ImageView top = (ImageView) new ResetPasswordView(activity, EMAIL, "1").findViewById(ResourceUtils.getId(activity, "mf_top"));
            assertEquals(ResourceUtils.getDrawableId(activity, theme[1]), shadowOf(top.getDrawable()).getCreatedFromResId());
        }
        // The theme is static, so it is reset for later tests.
        UpdateInfo.theme = "";
    }
}
