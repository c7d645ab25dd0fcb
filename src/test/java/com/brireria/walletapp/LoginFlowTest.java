/*
 * Drives the login screens against the wallet service from TestSupport. Each test registers its
 * own phone-number account with a known password, fills forms and clicks through Robolectric, and
 * reads results from the queue of started activities, toasts, dialogs and GEMApplication's state.
 * The helpers that read started intents consume them, so each started activity can be checked only
 * once. setForeground rewrites the process list ActivityManager reports, which is how the lock
 * tests make the app look sent to the background and brought back.
 */
package com.brireria.walletapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.brireria.walletapp.activity.FirstLoadActivity;
import com.brireria.walletapp.activity.LocusActivity;
import com.brireria.walletapp.activity.LoginActivity;
import com.brireria.walletapp.activity.MainActivity;
import com.brireria.walletapp.activity.RegisterPreActivity;
import com.brireria.walletapp.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Password and WeChat login, the welcome screen and BaseActivity's lock rule. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    private static final String PASSWORD = "abc12345";
    private String user;

    @Before
    public void setUp() {
        // "139" plus the last eight digits of nanoTime, zero-padded: nanoTime 123456789012 gives
        // 13956789012, so tests run at different times use different accounts.
        user = String.format("139%08d", System.nanoTime() % 100000000L);
        TestSupport.service().addAccount(user, PASSWORD);
    }

    /** Fills the login form and presses Login; returns the login screen once it has reacted. */
    private LoginActivity login(String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button btn = login.findViewById(R.id.btn_login);
        ((EditText) login.findViewById(R.id.et_account)).setText(user);
        // The button stays disabled until both fields hold text, which these two checks prove in
        // that order.
        assertFalse(btn.isEnabled());
        ((EditText) login.findViewById(R.id.et_pwd)).setText(password);
        assertTrue(btn.isEnabled());
        btn.performClick();
        // Peeking leaves the intent in the queue for callers to read with getNextStartedActivity.
        // The wait ends on either outcome: success starts an activity and failure shows a toast.
        TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null
                || ShadowToast.getTextOfLatestToast() != null);
        return login;
    }

    /**
     * Takes the next started intent off the queue and gives its class name, or null when nothing
     * was started.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** How many times the activity has opened the lock screen since last asked. */
    private static int locusStarts(Activity activity) {
        // Empties the whole queue and counts only lock-screen intents, so other started activities
        // are discarded and the next call sees only what happened after this one.
        int n = 0;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(LocusActivity.class.getName())) {
                n++;
            }
        }
        return n;
    }

    /**
     * Replaces the process list with a single entry for this package, marked FOREGROUND or CACHED;
     * ActivityManager then returns this list for running processes.
     */
    private static void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = RuntimeEnvironment.getApplication().getPackageName();
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        list.add(info);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(list);
    }

    /**
     * Uses the intent LoginActivity started, so MainActivity is created with the same extras as
     * after a real login; that intent is consumed here.
     */
    private ActivityController<MainActivity> loggedInMain() {
        LoginActivity login = login(PASSWORD);
        Intent main = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    @Test
    public void rightPasswordOpensMainWithUser() {
        LoginActivity login = login(PASSWORD);
        assertEquals(MainActivity.class.getName(), started(login));
        assertTrue(login.isFinishing());
        // After login the application must hold the logged-in flag and the user JSON, with
        // hasPassword true for an account that signed in by password.
        assertTrue(GEMApplication.getInstance().is_login());
        assertTrue(GEMApplication.getInstance().getMyJSON().getBooleanValue("hasPassword"));
    }

    @Test
    public void wrongPasswordToastsAndStays() {
        LoginActivity login = login("wrong-password");
        assertEquals("账号或密码错误.", ShadowToast.getTextOfLatestToast());
        assertNull(started(login));
        assertFalse(login.isFinishing());
        assertFalse(GEMApplication.getInstance().is_login());
    }

    @Test
    public void wechatCodeIsExchangedBackOnLogin() {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        // The WeChat entry screen must finish itself after taking the answer. The login screen
        // then exchanges the code after resuming, which is why the wait follows answerWechat.
        assertTrue(answerWechat(c, "wx" + user).isFinishing());
        TestSupport.waitUntil(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), started(c.get()));
        assertTrue(GEMApplication.getInstance().getMyJSON().getString("nickName").startsWith("微信用户"));
        assertNull(GEMApplication.getInstance().getCode());
    }

    @Test
    public void refusedWechatCodeOnRegistrationClosesTheProgressAndStays() {
        ActivityController<RegisterPreActivity> c = Robolectric.buildActivity(RegisterPreActivity.class).setup();
        // an answer whose code the service refuses
        answerWechat(c, "");
        // The latest dialog is the progress shown for the exchange; the test waits for it to close
        // rather than for a toast or a new activity.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TestSupport.waitUntil(() -> !progress.isShowing());
        assertFalse(GEMApplication.getInstance().is_login());
        assertFalse(c.get().isFinishing());
    }

    /** Taps the screen's WeChat control, plays WeChat's answer with this code and returns to the screen. */
    private static WXEntryActivity answerWechat(ActivityController<? extends Activity> c, String code) {
        c.get().findViewById(R.id.iv_weixin).performClick();
        // Pausing and stopping the screen mimics WeChat coming to the front. The answer arrives as
        // WXEntryActivity with errCode ERR_OK and the code. The screen is then restarted and
        // resumed, as when the user comes back from WeChat.
        c.pause().stop();
        Intent answer = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("errCode", BaseResp.ErrCode.ERR_OK).putExtra("code", code);
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        c.restart().start().resume();
        return wx;
    }

    @Test
    public void welcomeLayoutFollowsLanguage() {
        // Each case is a language tag and the expected button text. The tag zh-TW, which has a
        // region but no script, gets the English text, while zh-Hant-TW gets the traditional one.
        // The tag is passed as the assertion message, so a failure names its case.
        String[][] cases = {{"zh-CN", "登录"}, {"zh-Hant-TW", "登錄"}, {"zh-TW", "Log in"}};
        for (String[] c : cases) {
            Locale.setDefault(Locale.forLanguageTag(c[0]));
            FirstLoadActivity welcome = Robolectric.buildActivity(FirstLoadActivity.class).setup().get();
            assertEquals(c[0], c[1], ((Button) welcome.findViewById(R.id.btn_login)).getText().toString());
            // In none of these languages may the welcome screen start another activity by itself.
            assertNull(started(welcome));
        }
    }

    @Test
    public void loggedInUserSkipsWelcome() {
        login(PASSWORD);
        // After a login in the same test, the welcome screen forwards straight to MainActivity and
        // finishes.
        FirstLoadActivity welcome = Robolectric.buildActivity(FirstLoadActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), started(welcome));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void lockOpensOnceAfterLoginAndAgainAfterBackground() {
        ActivityController<MainActivity> main = loggedInMain();
        // Exactly one lock screen opens on the first resume after login.
        assertEquals(1, locusStarts(main.get()));
        // A plain stop and restart, with no background state reported, opens no lock.
        main.pause().stop().restart().start().resume();
        assertEquals(0, locusStarts(main.get()));
        // The background state is set before stop and the foreground state before restart, so each
        // lifecycle step sees the process state a real trip out of the app would show; that round
        // trip opens the lock once.
        setForeground(false);
        main.pause().stop();
        setForeground(true);
        main.restart().start().resume();
        assertEquals(1, locusStarts(main.get()));
    }

    @Test
    public void noLockWhenBackFromCamera() {
        ActivityController<MainActivity> main = loggedInMain();
        locusStarts(main.get());
        // With the camera flag set, the same background round trip opens no lock; the earlier
        // locusStarts call only clears the lock opened after login.
        GEMApplication.getInstance().setFromCamera(true);
        setForeground(false);
        main.pause().stop();
        setForeground(true);
        main.restart().start().resume();
        assertEquals(0, locusStarts(main.get()));
    }
}
