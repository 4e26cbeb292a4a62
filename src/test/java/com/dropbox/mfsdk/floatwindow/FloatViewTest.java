/*
 * Drives a FloatView shown over a plain Activity. The tests check where it starts and how its menu
 * opens and closes. They also check how dragging moves its window, how release snaps it to a side,
 * and how it slides half out and fades when idle. Finally they check which menu entries open
 * MFActivity pages, warn, or switch the account. Each test starts with token T1 in ECache and
 * appid 1001 from the base class, the values expected inside the built page addresses.
 */
package com.dropbox.mfsdk.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dropbox.mfsdk.SdkTestCase;
import com.dropbox.mfsdk.base.MFContext;
import com.dropbox.mfsdk.entry.UpdateInfo;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.utils.ECache;
import com.dropbox.mfsdk.utils.ResourceUtils;
import com.dropbox.mfsdk.utils.Utils;
import com.dropbox.mfsdk.view.MFActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class FloatViewTest extends SdkTestCase {

    private static final String WARN = "This page is not available yet.";
    private Activity game;
    private FloatView ball;
    private View content;

    @Before
    public void showBall() {
        // These flags are static and shared with other tests, so each run sets them again before
        // the ball is built.
        MFContext.showChangeAccount = true;
        UpdateInfo.cs_ctrl = "0";
        game = Robolectric.buildActivity(Activity.class).setup().get();
        ECache.get(game).put("token", "T1");
        ball = new FloatView(game);
        ball.show();
        content = ball.getChildAt(0);
    }

    private View view(String id) {
        return content.findViewById(ResourceUtils.getId(game, id));
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) ball.getLayoutParams();
    }

    private void touch(int action, float x, float y) {
        // Down time and meta state are 0. The event goes to the ball's touch handler directly
        // rather than through view dispatch.
        ball.onTouch(content, MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void ballShowsTogglesItsMenuAndGoesAway() {
        int height = game.getResources().getDisplayMetrics().heightPixels;
        assertTrue(ball.isShow());
        assertEquals(0, params().x);
        assertEquals(height / 2, params().y);
        content.performClick();
        assertEquals(View.VISIBLE, view("ll_menu").getVisibility());
        content.performClick();
        assertEquals(View.GONE, view("ll_menu").getVisibility());

        ball.showRedDot(true);
        assertEquals(View.VISIBLE, view("feedback_red_message").getVisibility());
        ball.setBindVisible(false);
        assertEquals(View.GONE, view("fl_bind_account").getVisibility());

        // Idling after destroy lets any delayed hide step run. The icon's scroll must still be 0
        // because a removed ball is no longer moved.
        ball.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ball.isAttachedToWindow());
        assertEquals("the removed window was updated", 0, view("mf_float_view_icon_imageView").getScrollX());
    }

    @Test
    public void dragMovesTheBallAndReleaseSnapsToTheNearerEdge() {
        int width = game.getResources().getDisplayMetrics().widthPixels;
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // A 2-pixel sideways shift leaves x at 0.
        touch(MotionEvent.ACTION_MOVE, 12, 200);
        assertEquals(0, params().x);
        touch(MotionEvent.ACTION_MOVE, width - 40, 200);
        // The window follows the finger minus the down point: x = (width - 40) - 10 and y = 200 -
        // 10 = 190.
        assertEquals(width - 50, params().x);
        assertEquals(190, params().y);
        touch(MotionEvent.ACTION_UP, width - 40, 200);
        // Released on the right half, so x snaps to the full screen width.
        assertEquals(width, params().x);
        RuntimeEnvironment.setQualifiers("+land");
        ball.dispatchConfigurationChanged(game.getResources().getConfiguration());
        width = game.getResources().getDisplayMetrics().widthPixels;
        // After turning to landscape the ball stays on the right edge, now at the new width.
        assertEquals(width, params().x);

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, width / 2 - 20, 100);
        touch(MotionEvent.ACTION_UP, width / 2 - 20, 100);
        // Released left of the middle, where x would be width / 2 - 30, so it snaps to 0.
        assertEquals(0, params().x);
    }

    @Test
    public void afterSixSecondsTheBallSlidesHalfOffAndFades() throws Exception {
        View logo = view("mf_float_view_icon_imageView");
        // These are real sleeps: nothing has moved after 5 s, but by 7 s the idle step has run.
        Thread.sleep(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, logo.getScrollX());
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        // Half of the 48 dp icon slides out, e.g. 24 px at density 1, and the window alpha drops
        // to 0.7.
        assertEquals(Utils.dip2px(game, 48) / 2, logo.getScrollX());
        assertEquals(0.7f, params().alpha, 0.001f);
    }

    @Test
    public void menuPagesOpenInMFActivityOrWarn() {
        view("tv_fs").performClick();
        // With FB_Page still empty from the base class, the entry only warns and starts nothing.
        assertEquals(WARN, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivity());

        RemoteRequestUrl.User_Center = "https://sdk.example/user";
        view("tv_account").performClick();
        Intent account = shadowOf(game).getNextStartedActivity();
        assertEquals(102, account.getIntExtra("V", 0));
        // Built from User_Center plus the ECache token, a device_type of 0 and MFContext.appid.
        assertEquals("https://sdk.example/user?token=T1&device_type=0&app_id=1001", account.getStringExtra("R"));
        MFActivity page = Robolectric.buildActivity(MFActivity.class, account).setup().get();
        assertEquals(account.getStringExtra("R"), shadowOf(webViewOf(page)).getLastLoadedUrl());
        // By the time the page is up, the ball is no longer shown.
        assertFalse(ball.isShow());

        RemoteRequestUrl.Customer_Url = "https://sdk.example/cs";
        view("tv_feedback").performClick();
        assertEquals("https://sdk.example/cs?app_id=1001&token=T1&device_type=0",
                shadowOf(game).getNextStartedActivity().getStringExtra("R"));
        // With cs_ctrl "1" the same entry opens view 1021 and adds the uid to the address.
        UpdateInfo.cs_ctrl = "1";
        view("tv_feedback").performClick();
        Intent player = shadowOf(game).getNextStartedActivity();
        assertEquals(1021, player.getIntExtra("V", 0));
        assertTrue(player.getStringExtra("R").contains("&uid=u1&"));
    }

    @Test
    public void switchClearsTheAccountAndBindOpensItsPage() {
        // Switching removes the token, empties MFContext.UID and reports type 4 to the game's
        // listener.
        view("tv_change").performClick();
        assertNull(ECache.get(game).getAsString("token"));
        assertEquals("", MFContext.UID);
        assertEquals(List.of("success 4 switch account"), events);

        view("fl_bind_account").performClick();
        // There is no token and no bind address yet, so only the warning appears.
        assertEquals(WARN, ShadowToast.getTextOfLatestToast());
        ECache.get(game).put("token", "T2");
        RemoteRequestUrl.Bind_Account = "https://sdk.example/bind";
        view("fl_bind_account").performClick();
        assertEquals("https://sdk.example/bind?token=T2&app_id=1001", shadowOf(game).getNextStartedActivity().getStringExtra("R"));
    }
}
