/*
 * Shows a draggable floating logo in its own application-level window over the host screen, with a
 * pop-out menu for a user page, a linked page, feedback, account switching and binding. Touch
 * events move the window through shared WindowManager.LayoutParams, snap it to the nearest side
 * edge on release and arm a Timer. The timer thread posts to mTimerHandler, which half-hides the
 * logo and dims it to 0.7 alpha on the handler's thread. show(), hide() and destroy() drive the
 * window's lifecycle, and mCanHide, mTimerTask and mIsRight are shared between the touch path and
 * the handler.
 */
package com.dropbox.mfsdk.floatwindow;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.mfsdk.base.MF;
import com.dropbox.mfsdk.base.MFContext;
import com.dropbox.mfsdk.entry.UpdateInfo;
import com.dropbox.mfsdk.floatview.LogoImageView;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.utils.AppUtils;
import com.dropbox.mfsdk.utils.ECache;
import com.dropbox.mfsdk.utils.ResourceUtils;
import com.dropbox.mfsdk.utils.Utils;
import com.dropbox.mfsdk.view.MFActivity;

import java.util.Timer;
import java.util.TimerTask;

public class FloatView extends FrameLayout implements View.OnTouchListener {

    /**
     * Finger offset inside the view at ACTION_DOWN; a drag subtracts it from raw screen
     * coordinates so the finger keeps its place on the logo, and release resets it to 0.
     */
    private float mTouchStartX;
    private float mTouchStartY;

    private WindowManager mWindowManager;

    // WindowManager.LayoutParams
    private WindowManager.LayoutParams mWmParams;

    private ImageView feedback_red_message;
    private int mScreenWidth;
    private int mScreenHeight;
    private FrameLayout mTvFeedback;
    private TextView mTvFs;
    private LinearLayout mLlFloatMenu;
    private TextView mTvAccount;
    private LogoImageView mIvFloatLogo;
    private FrameLayout mFlFloatLogo;
    private TextView mTvChange;
    private FrameLayout flBind;
    /**
     * Set once a move passes the threshold and cleared on each ACTION_DOWN; the inflated view's
     * click listener checks it so that ending a drag does not toggle the menu.
     */
    private boolean mDraging;
    /**
     * Armed by timerForHide and consumed by the first HIDE_LOGO message, so later 3-second ticks
     * do nothing until the timer is armed again.
     */
    private boolean mCanHide;
    private Timer mTimer;
    private Context mContext;
    private TimerTask mTimerTask;
    private final int HANDLER_TYPE_HIDE_LOGO = 100;
    private final int HANDLER_TYPE_CANCEL_ANIM = 101;
    /**
     * Side the logo last snapped to; it picks the scroll direction in showHalf, the menu gravity
     * and margins, and the x used after rotation.
     */
    private boolean mIsRight = false;
    /**
     * Starts true and is cleared by the first show() that makes the view visible, so show()'s
     * alpha, timer and 3-second block runs once.
     */
    private boolean mShowLoader = true;
    /**
     * 48dp in pixels; at density 3 this is 144, so showHalf scrolls the image by 72.
     */
    private int mLogoSize = 0;
    private String mDevNotice = "";

    // 定义浮动窗口布局
    public FloatView(Context context) {
        super(context);
        init(context);
        // Text of the toast shown when a menu target's URL is empty.
        mDevNotice = ResourceUtils.getStringText(context, "warn_notice");
        mLogoSize = Utils.dip2px(context, 48);
    }

    /**
     * scrollBy is relative: on the left edge a positive x pushes half the image out of the left
     * side, and on the right edge a negative x pushes it out of the right. A second call without
     * showWhole would shift it a full logo width, which mCanHide prevents.
     */
    private void showHalf() { // 隐藏悬浮球一半
        if (mIsRight) {
            mIvFloatLogo.scrollBy(-mLogoSize / 2, 0);
        } else {
            mIvFloatLogo.scrollBy(mLogoSize / 2, 0);
        }
    }

    private void showWhole() {
        mIvFloatLogo.scrollTo(0, 0);
    }

    private void init(Context context) {
        mContext = context;
        // Screen width is kept for the half-width snap test in onTouch and as the right-edge x.
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        // 设置LayoutParams(全局变量）相关参数
        mWmParams = new WindowManager.LayoutParams();
        mWmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION; // 设置window type

        mWmParams.format = PixelFormat.RGBA_8888; // 设置图片格式，效果为背景透明

        // 设置Window flag
        if (MFContext.IsNeedHideNav) {
            // FLAG_NOT_FOCUSABLE lets key input reach the app window behind; translucent
            // navigation is added only when MFContext.IsNeedHideNav is set.
            mWmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        } else {
            mWmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }

     // 调整悬浮窗显示的停靠位置为左侧置顶
        mWmParams.gravity = Gravity.LEFT | Gravity.TOP;
        // 以屏幕左上角为原点，设置x、y初始值，相对于gravity
        //这里表示距上方是整个屏幕高度的1/2
        mScreenHeight = mWindowManager.getDefaultDisplay().getHeight();
        mWmParams.x = 0;
        mWmParams.y = mScreenHeight /2;

        // 设置悬浮窗口长宽数据
        mWmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mWmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        View view = createView(context);
        this.addView(view);
        // The window is attached here, so every later updateViewLayout call has an attached view
        // to update.
        mWindowManager.addView(this, mWmParams);
        mTimer = new Timer();
        // The view starts GONE and appears only after show().
        hide();
        // Nothing is armed yet: drop hide()'s message so it can't fade a show() made in the same pass.
        mTimerHandler.removeMessages(HANDLER_TYPE_HIDE_LOGO);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Re-reads the display size and pushes the params again. A right-docked window is pinned
        // to the new width so it stays on the right, a left one keeps its x, and y is kept
        // unchanged in both orientations.
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        int lastX = mWmParams.x;
        int lastY = mWmParams.y;
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT: // 竖屏
                if (mIsRight) {
                    mWmParams.x = mScreenWidth;
                    mWmParams.y = lastY;
                } else {
                    mWmParams.x = lastX;
                    mWmParams.y = lastY;
                }
                break;

            case Configuration.ORIENTATION_LANDSCAPE: // 横屏
                if (mIsRight) {
                    mWmParams.x = mScreenWidth;
                    mWmParams.y = lastY;
                } else {
                    mWmParams.x = lastX;
                    mWmParams.y = lastY;
                }
        }

        mWindowManager.updateViewLayout(this, mWmParams);
    }

    private View createView(Context context) {
        // Layouts, ids and drawables are looked up by name through ResourceUtils. Every menu item
        // hides the menu after acting, and the bind item hides the whole float window instead.
        View v = LayoutInflater.from(context).inflate(
                ResourceUtils.getLayoutId(context, "mf_widget_float_view"), null);
        mFlFloatLogo = v.findViewById(ResourceUtils.getId(context, "mf_float_view"));
        mIvFloatLogo = v.findViewById(ResourceUtils.getId(context, "mf_float_view_icon_imageView"));
        if (RemoteRequestUrl.IsChessClass){
            mIvFloatLogo.setImageResource(ResourceUtils.getDrawableId(context, "bz_logo"));
        }
        mLlFloatMenu = v.findViewById(ResourceUtils.getId(context, "ll_menu"));
        mTvAccount = v.findViewById(ResourceUtils.getId(context, "tv_account"));
            mTvAccount.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLlFloatMenu.setVisibility(View.GONE);
                    openUserCenter();
                }
            });

        mTvFs = v.findViewById(ResourceUtils.getId(context, "tv_fs"));

            mTvFs.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFs();
                    mLlFloatMenu.setVisibility(View.GONE);
                }
            });
        feedback_red_message = v.findViewById(ResourceUtils.getId(context, "feedback_red_message"));

        mTvFeedback = v.findViewById(ResourceUtils.getId(context, "tv_feedback"));
            mTvFeedback.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFeedback();
                    mLlFloatMenu.setVisibility(View.GONE);
                    showRedDot(false);
                }
            });
        mTvChange = v.findViewById(ResourceUtils.getId(context, "tv_change"));
        mTvChange.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openChangeAccount();
                mLlFloatMenu.setVisibility(View.GONE);
            }
        });

        flBind = v.findViewById(ResourceUtils.getId(context, "fl_bind_account"));
        flBind.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bindAccount();
                hide();
            }
        });
        // Switch and bind items are shown only when MFContext.showChangeAccount is set; otherwise
        // they keep the layout's own visibility.
        if(MFContext.showChangeAccount){
            mTvChange.setVisibility(VISIBLE);
            flBind.setVisibility(VISIBLE);
        }
        // onTouch always returns false, so the click listener still receives the gesture, and
        // mDraging decides whether the click toggles the menu.
        v.setOnTouchListener(this);
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mDraging) {
                    if (mLlFloatMenu.getVisibility() == View.VISIBLE) {
                        mLlFloatMenu.setVisibility(View.GONE);
                    } else {
                        mLlFloatMenu.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Measures with UNSPECIFIED bounds so the view has its natural size before it is attached.
        v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        showRedDot(false);
        return v;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 获取相对屏幕的坐标，即以屏幕左上角为原点
        removeTimerTask();
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                showWhole();
                // Restores full opacity, since the hide handler leaves it at 0.7.
                mWmParams.alpha = 1.0f;
                mWindowManager.updateViewLayout(this, mWmParams);
                mDraging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                float moveX = event.getX();
                float moveY = event.getY();
                // Both axes must move more than 3 pixels, so a mostly horizontal move such as dx
                // 50, dy 2 does not move the window.
                if (Math.abs(mTouchStartX - moveX) > 3
                        && Math.abs(mTouchStartY - moveY) > 3) {
                    mDraging = true;
                    // Window corner equals raw position minus the finger offset, e.g. raw x 500
                    // with offset 20 gives x 480.
                    mWmParams.x = (int) (rawX - mTouchStartX);
                    mWmParams.y = (int) (rawY - mTouchStartY);
                    // 刷新
                    mWindowManager.updateViewLayout(this, mWmParams);
                    mLlFloatMenu.setVisibility(View.GONE);
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps to an edge: with width 1080 an x of 600 is at least 540, so x becomes 1080
                // and mIsRight is set, while 300 becomes 0. The two tests are complements, so
                // exactly one branch runs.
                if (mWmParams.x >= mScreenWidth / 2) {
                    mWmParams.x = mScreenWidth;
                    mIsRight = true;
                    mIvFloatLogo.setLogoRightDot();
                } else if (mWmParams.x < mScreenWidth / 2) {
                    mIsRight = false;
                    mWmParams.x = 0;
                    mIvFloatLogo.setLogoLeftDot();
                }
                refreshFloatMenu(mIsRight);
                timerForHide();
                mWindowManager.updateViewLayout(this, mWmParams);
                mTouchStartX = mTouchStartY = 0;

                break;

            default:
                break;
        }
        return false;
    }

    /**
     * 结束定时器
     */
    private void removeTimerTask() {
        // Cancels only the task; mTimer stays usable for the next schedule.
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * 删除悬浮窗口
     */
    private void removeFloatView() {
        try{
            mWindowManager.removeView(this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Built with no looper argument, so it is bound to the thread that constructed the view; the
     * Timer thread posts here so that view and window changes happen on that thread.
     */
    private Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_TYPE_HIDE_LOGO) {
                // Acts once per arming and clears the flag, so the repeating ticks after the first
                // change nothing.
                if (mCanHide) {
                    mCanHide = false;
                    showHalf();
                    mWmParams.alpha = 0.7f;
                    mWindowManager.updateViewLayout(FloatView.this, mWmParams);
                    refreshFloatMenu(mIsRight);
                    mLlFloatMenu.setVisibility(View.GONE);
                }
            }  else if (msg.what == HANDLER_TYPE_CANCEL_ANIM) {
                // Only clears mShowLoader, which show() has already cleared.
                mShowLoader = false;
            }
            super.handleMessage(msg);
        }
    };

    // 隐藏悬浮窗
    public void hide() {
        // The HIDE_LOGO message is delivered later, so the half-hide and dimming happen after this
        // call returns and only if mCanHide is set. The pending task is then cancelled.
        FloatView.this.setVisibility(View.GONE);
        Message message = mTimerHandler.obtainMessage();
        message.what = HANDLER_TYPE_HIDE_LOGO;
        mTimerHandler.sendMessage(message);
        removeTimerTask();
    }

    // 显示悬浮窗
    public void show() {
        // Does nothing if already visible. Only the first call restores alpha, arms the hide timer
        // and queues CANCEL_ANIM for 3000 ms; later calls only set VISIBLE, leaving the logo
        // half-hidden until it is touched.
        if (FloatView.this.getVisibility() != View.VISIBLE) {
            FloatView.this.setVisibility(View.VISIBLE);
            if (mShowLoader) {
                mWmParams.alpha = 1.0f;
                mWindowManager.updateViewLayout(this, mWmParams);
                timerForHide();
                mShowLoader = false;
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mTimerHandler.sendEmptyMessage(HANDLER_TYPE_CANCEL_ANIM);
                    }
                }, 3000);
            }
        }
    }

    public boolean isShow() {
        return getVisibility() == View.VISIBLE;

    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden bind item takes no space in the menu.
     */
    public void setBindVisible(boolean visible){
        if (flBind == null)return;
        if (visible){
            flBind.setVisibility(VISIBLE);
        }else {
            flBind.setVisibility(GONE);
        }
    }

    private void refreshFloatMenu(boolean isRight) {
        // Right side: the logo and its container align right, the account item gets 4dp margins
        // and the switch item a 52dp right margin; the left branch mirrors this with a 52dp left
        // margin on the account item. The int cast truncates, e.g. 52dp at density 1.5 gives 78.
        if (isRight) {
            FrameLayout.LayoutParams params = (LayoutParams) mIvFloatLogo.getLayoutParams();
            params.gravity = Gravity.RIGHT;
            mIvFloatLogo.setLayoutParams(params);
            FrameLayout.LayoutParams params1 = (LayoutParams) mFlFloatLogo.getLayoutParams();
            params1.gravity = Gravity.RIGHT;
            mFlFloatLogo.setLayoutParams(params1);

            int dp4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                    mContext.getResources().getDisplayMetrics());
            int dp52 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52,
                    mContext.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) mTvAccount.getLayoutParams();
            params2.rightMargin = dp4;
            params2.leftMargin = dp4;
            mTvAccount.setLayoutParams(params2);
            LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) mTvChange.getLayoutParams();
            params3.rightMargin = dp52;
            params3.leftMargin = dp4;
            mTvChange.setLayoutParams(params3);
        } else {
            FrameLayout.LayoutParams params = (LayoutParams) mIvFloatLogo.getLayoutParams();
            // Only the left branch clears the logo's margins; the right branch leaves them as they
            // are.
            params.setMargins(0, 0, 0, 0);
            params.gravity = Gravity.LEFT;
            mIvFloatLogo.setLayoutParams(params);
            FrameLayout.LayoutParams params1 = (LayoutParams) mFlFloatLogo.getLayoutParams();
            params1.gravity = Gravity.LEFT;
            mFlFloatLogo.setLayoutParams(params1);

            int dp4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                    mContext.getResources().getDisplayMetrics());
            int dp52 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52,
                    mContext.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) mTvAccount.getLayoutParams();
            params2.rightMargin = dp4;
            params2.leftMargin = dp52;
            mTvAccount.setLayoutParams(params2);
            LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) mTvChange.getLayoutParams();
            params3.rightMargin = dp4;
            params3.leftMargin = dp4;
            mTvChange.setLayoutParams(params3);
        }
    }

    /**
     * 启动定时器
     * 6秒后起每3秒发送一次隐藏悬浮球的消息。
     */
    private void timerForHide() {
        // Sets the flag before the task is replaced so the next HIDE_LOGO message acts. The old
        // task is cancelled first, so at most one task repeats: first after 6000 ms, then every
        // 3000 ms.
        mCanHide = true;
        if (mTimerTask != null) {
            try {
                mTimerTask.cancel();
                mTimerTask = null;
            } catch (Exception e) {

            }
        }

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                Message message = mTimerHandler.obtainMessage();
                message.what = HANDLER_TYPE_HIDE_LOGO;
                mTimerHandler.sendMessage(message);
            }
        };
        if (mCanHide) {
            mTimer.schedule(mTimerTask, 6000, 3000);
        }
    }

    protected void openUserCenter() {
        // An empty URL shows the notice toast instead. Otherwise the page opens in MFActivity with
        // V 102 and a URL carrying the cached token, device_type=0 and the app id, and the float
        // window is then hidden.
        if(!RemoteRequestUrl.User_Center.equals("")){
            String token = ECache.get(getContext()).getAsString("token");
            Intent intent = new Intent(getContext(), MFActivity.class);
            intent.putExtra("V", 102);
            intent.putExtra("R", RemoteRequestUrl.User_Center+"?token=" + token +"&device_type=0&app_id="+MFContext.appid);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().startActivity(intent);
            hide();
        }else{
            Toast.makeText(getContext(), mDevNotice, Toast.LENGTH_SHORT).show();
        }
    }

    protected void openFs() {
        // Same empty-URL test and V 102 as the user page, but the URL is passed as is with no
        // query added.
        if(!RemoteRequestUrl.FB_Page.equals("")){
            Intent intent = new Intent(getContext(), MFActivity.class);
            intent.putExtra("V", 102);
            intent.putExtra("R", RemoteRequestUrl.FB_Page);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().startActivity(intent);
            hide();
        }else{
            Toast.makeText(getContext(), mDevNotice, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Delegates to MF and, unlike the bind item, leaves the float window visible.
     */
    private void openChangeAccount() {
        MF.switchMFAccount(getContext());
    }

    protected void bindAccount() {
        MF.bindMFAccount(getContext());
    }


    protected void openFeedback() {
        // When cs_ctrl is "0" the URL carries the cached token and V is 102. Any other value, null
        // included, uses V 1021 and sends app name, server name, role, uid and username, each
        // Uri-encoded.
        if (!RemoteRequestUrl.customerUrl().equals("")) {
            String token = ECache.get(mContext).getAsString("token");
            Intent intent = new Intent(getContext(), MFActivity.class);
            if ("0".equals(UpdateInfo.cs_ctrl)) {
                intent.putExtra("V", 102);
                intent.putExtra("R", RemoteRequestUrl.customerUrl()+"?app_id="+MFContext.appid+"&token=" + token+"&device_type=0");
            }else{
                intent.putExtra("V", 1021);
                intent.putExtra("R", RemoteRequestUrl.customerUrl()+"?app_id="+MFContext.appid+"&app_name="+ Uri.encode(AppUtils.getAppName(getContext()))+"&sname="+Uri.encode(MFContext.SNAME)+"&role="+Uri.encode(MFContext.ROLE)+"&uid="+Uri.encode(MFContext.UID)+"&username="+Uri.encode(MFContext.username));
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().startActivity(intent);
            hide();
        }else{
            Toast.makeText(getContext(), mDevNotice, Toast.LENGTH_SHORT).show();
        }
    }

    public void destroy() {

        // hide() posts HIDE_LOGO, the window is removed, and the task and timer are cancelled.
        // Pending HIDE_LOGO messages are then dropped so the handler does not call
        // updateViewLayout on a window that is no longer attached.
        hide();
        removeFloatView();
        removeTimerTask();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        try{
            mTimerHandler.removeMessages(HANDLER_TYPE_HIDE_LOGO);
        }catch (Exception e){

        }

    }

    public void showRedDot(boolean showred) {
        // Sets the dot on the logo and on the feedback item; INVISIBLE keeps the badge's space in
        // the layout, and the feedback click clears both.
        mIvFloatLogo.setIsShowDot(showred);

        if (showred) {
            feedback_red_message.setVisibility(View.VISIBLE);
        } else {
            feedback_red_message.setVisibility(View.INVISIBLE);
        }

        this.invalidate();
    }
}
