package com.brireria.walletapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brireria.walletapp.task.LocalUserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.sdf.danielsz.OAuth2Client;
import org.sdf.danielsz.Token;

import walletservice.WalletService;

/**
 * Starts the wallet stand-in once for the test JVM and lets background HTTP answers reach the main looper;
 * also the set-up the screen tests share: accounts, sign-in, raw calls to the stand-in, stored rates.
 */
public final class TestSupport {
    /**
     * Unseeded, so each test run draws different phone numbers.
     */
    private static final Random RND = new Random();
    /**
     * Shared by every test in the JVM; set by the first successful service() call and never reset.
     */
    private static WalletService service;

    private TestSupport() {
    }

    public static synchronized WalletService service() {
        try {
            if (service == null) {
                service = WalletService.start(0);
            }
        } catch (java.io.IOException e) {
            // The IOException is wrapped so callers need no throws clause; service stays null, so
            // the next call tries to start it again.
            throw new IllegalStateException(e);
        }
        System.setProperty("wallet.server", service.getOrigin());
        return service;
    }

    public static void waitUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the tasks queued on the main looper, where background answers are delivered,
            // before each check of the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("condition not met in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and returns without failing, so the caller carries
                // on as if the condition held.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static String newPhone() {
        // 10000000 + nextInt(90000000) lies in 10000000..99999999, so there are always 8 digits: a
        // draw of 5 gives +8613910000005.
        return "+86139" + (10000000 + RND.nextInt(90000000));
    }

    /** A new account on the stand-in (password pass1) named by a new phone number. */
    public static String newAccount() {
        String phone = newPhone();
        service().addAccount(phone, "pass1");
        return phone;
    }

    /** The access token the login screen's password grant gets; null when refused. */
    public static String token(String user, String password) {
        Token t = new OAuth2Client(user, password, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "https://id.wallet.example").getAccessToken();
        return t == null ? null : t.getAccessToken();
    }

    /** What the login screen leaves behind: token, user JSON and login state. Returns the access token. */
    public static String signIn(String accessToken) throws IOException {
        GEMApplication app = GEMApplication.getInstance();
        // The token is built in the app directly; the login screen's own request is not made.
        app.setToken(new Token(3600, "Bearer", null, accessToken));
        // call asserts a 200 answer, so a refused token fails the test here, before the login
        // state is set.
        app.setMyJSON((JSONObject) call("GET", "/api/Account/UserInfo", accessToken, null));
        app.setLoginState(true);
        return accessToken;
    }

    /** A request straight to the stand-in (token may be null), for set-up and checks; it must answer 200. */
    public static Object call(String method, String path, String token, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(service().getOrigin() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            // Output must be enabled before the body can be written.
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // For codes of 400 and above getInputStream throws, so the error stream is read instead
        // and its body reaches the assertion message.
        try (InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? c.getInputStream() : c.getErrorStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(method + " " + path + " " + text, HttpURLConnection.HTTP_OK, code);
            // fastjson gives a JSONObject or a JSONArray depending on the text, so callers cast
            // the result.
            return JSON.parse(text);
        }
    }

    public static String text(View view) {
        // Throws ClassCastException when the view is not a TextView.
        return ((TextView) view).getText().toString();
    }

    /** The rates and currency FragmentHome leaves for the pay and receive screens: 2 for BTC, YBC and LTC, 3 for VAP, in USD. */
    public static void rates() {
        LocalUserInfo info = LocalUserInfo.getInstance(RuntimeEnvironment.getApplication());
        // Writes rate_0 to rate_2; rate_3 is written separately because its value differs.
        for (int i = 0; i < 3; i++) {
            info.setUserInfo("rate_" + i, "2");
        }
        info.setUserInfo("rate_3", "3");
        info.setUserInfo("coin", "USD");
    }
}
