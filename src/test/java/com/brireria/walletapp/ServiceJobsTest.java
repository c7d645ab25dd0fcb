/*
 * Runs whole user jobs through the app's screens against the wallet service returned by
 * TestSupport.service(). The jobs are registration, home balances and currency totals, trade
 * records, addresses, sending coins, contacts, account passwords, phone binding and avatar upload.
 * Each test seeds the service directly with call and signs in. It then opens screens with
 * Robolectric and checks both what the screens show and the service's own records. Answers arrive
 * asynchronously, so tests poll with TestSupport.waitUntil. Started activities are popped from
 * Robolectric's queues and built from those intents, with results returned through receiveResult.
 * One test routes the app through a local relay that holds back a reply, to expose how the app
 * orders its address requests.
 */
package com.brireria.walletapp;

import static com.brireria.walletapp.TestSupport.call;
import static com.brireria.walletapp.TestSupport.newAccount;
import static com.brireria.walletapp.TestSupport.newPhone;
import static com.brireria.walletapp.TestSupport.rates;
import static com.brireria.walletapp.TestSupport.signIn;
import static com.brireria.walletapp.TestSupport.text;
import static com.brireria.walletapp.TestSupport.token;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brireria.walletapp.activity.AddContactManulActivity;
import com.brireria.walletapp.activity.AddressActivity;
import com.brireria.walletapp.activity.CNYActivity;
import com.brireria.walletapp.activity.CapitalPasswordChangeActivity;
import com.brireria.walletapp.activity.CapitalPasswordSettingActivity;
import com.brireria.walletapp.activity.ContactDetailActivity;
import com.brireria.walletapp.activity.FragmentHome;
import com.brireria.walletapp.activity.MainActivity;
import com.brireria.walletapp.activity.PayActivity;
import com.brireria.walletapp.activity.PswChangeActivity;
import com.brireria.walletapp.activity.PswSettingActivity;
import com.brireria.walletapp.activity.ReceiveActivity;
import com.brireria.walletapp.activity.RegisterActivity;
import com.brireria.walletapp.activity.RegisterPreActivity;
import com.brireria.walletapp.activity.TelSettingActivity;
import com.brireria.walletapp.activity.TradeActivity;
import com.brireria.walletapp.activity.TradeDetailActivity;
import com.brireria.walletapp.activity.UserNameSetttingActivity;
import com.brireria.walletapp.task.LocalUserInfo;
import com.brireria.walletapp.utils.ACache;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import walletservice.WalletService;

/** The jobs that rest on the wallet service, driven through the app's screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    /**
     * A single source of random suffixes for grant codes and user names.
     */
    private static final Random RND = new Random();
    private WalletService ws;

    @Before
    public void setUp() {
        // A handle to the service is taken before each test; lastSmsCode reads the code texted to
        // a phone.
        ws = TestSupport.service();
    }

    // region ~helpers

    /** Signs in a new WeChat account: no password, phone or capital password yet. */
    private static String wechatSignIn() throws IOException {
        // The wechatmobile grant with a random code returns a token for a new account. Only its
        // access_token is passed on to signIn.
        JSONObject t = (JSONObject) call("POST", "/connect/token", null, "grant_type=wechatmobile&code=c" + RND.nextInt());
        return signIn(t.getString("access_token"));
    }

    /** The coin's balance, from the full account list the home screen reads. */
    private static String balance(String token, String coin) throws IOException {
        // Filters the coin accounts by currencyId and returns the first match's balance as a
        // string. orElseThrow raises NoSuchElementException if the coin is missing.
        return ((JSONArray) call("GET", "/api/CapitalAccounts/CoinAccounts", token, null)).stream()
                .map(JSONObject.class::cast).filter(a -> coin.equals(a.getString("currencyId")))
                .findFirst().orElseThrow().getString("balance");
    }

    private static void setCapitalPassword(String token, String login, String capital) throws IOException {
        // The login password authorises the change, and the capital password is sent twice, once
        // as new and once as confirmation.
        call("POST", "/api/Account/SetCapitalPassword", token, "{\"loginPassword\":\"" + login
                + "\",\"newPassword\":\"" + capital + "\",\"confirmPassword\":\"" + capital + "\"}");
    }

    /** Pops started activities until one of cls; null when none. */
    private static Intent started(Class<?> cls) {
        Intent i;
        // Drains the application's started-activity queue. Every intent popped before a match is
        // lost to later calls, and if none matches the whole queue is emptied.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Intents without a component, such as implicit ones, never match.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Pops activities started for a result until one with this action. */
    private static Intent startedFor(Activity a, String action) {
        // Pops the screen's for-result starts and discards them until the action matches. An
        // intent with that action must already be queued.
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        while (!action.equals(i.getAction())) {
            i = shadowOf(a).getNextStartedActivityForResult().intent;
        }
        return i;
    }

    private static Intent awaitStarted(Class<?> cls) {
        // A one-element array carries the match out of the lambda, because captured locals must be
        // effectively final.
        Intent[] found = new Intent[1];
        TestSupport.waitUntil(() -> (found[0] = started(cls)) != null);
        return found[0];
    }

    private static void awaitToast(int stringId) {
        // The string resource is resolved once, so each poll only compares it with the latest
        // toast.
        String text = RuntimeEnvironment.getApplication().getString(stringId);
        TestSupport.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static View inDialog(int id) {
        // Looks only in the most recent dialog. A test must act on a dialog before another one
        // opens.
        return ShadowDialog.getLatestDialog().getWindow().findViewById(id);
    }

    private static View inPopup(int id) {
        // Like inDialog, but for the latest popup window's content view.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    private static ListView list(Activity a, int id) {
        // The pull-to-refresh widget wraps a ListView, and adapter positions come from that inner
        // view.
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /** Data rows of a list (its header and footer rows left out). */
    private static int rows(ListView lv) {
        // Header and footer rows are counted by the adapter, so they are subtracted. For example,
        // 52 items with one header and one footer give 50 data rows. A list with no adapter yet
        // counts as 0, so a wait can start before loading ends.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    private static JSONObject row(ListView lv, int index) {
        // Offsets by the header rows, so index 0 is the first data row.
        return (JSONObject) lv.getAdapter().getItem(lv.getHeaderViewsCount() + index);
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * A relay on loopback that hands every request on to the stand-in, as a slow network would:
     * the first fetch of the VAP addresses is answered only once three addresses have been
     * created, and 300 ms later. The app uses it once it is the wallet.server setting.
     */
    private static HttpServer slowFirstVapFetch(String origin) throws IOException {
        // Port 0 asks for any free port; the caller reads the chosen one back from getAddress().
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Set by the first VAP address fetch, so only that one request is held back.
        AtomicBoolean delayed = new AtomicBoolean();
        // Counts down once per forwarded PUT to /Addresses; three such creations release the held
        // fetch.
        CountDownLatch created = new CountDownLatch(3);
        // A cached pool lets the held request wait while other requests, including the PUTs it is
        // waiting for, are served on other threads.
        relay.setExecutor(Executors.newCachedThreadPool());
        relay.createContext("/", exchange -> {
            String target = exchange.getRequestURI().toString();
            if (target.endsWith("/Addresses?coin=VAP") && delayed.compareAndSet(false, true)) {
                try {
                    // Waits at most 10 s for the three creations, then 300 ms more.
                    created.await(10, TimeUnit.SECONDS);
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            HttpURLConnection c = (HttpURLConnection) new URL(origin + target).openConnection();
            c.setRequestMethod(exchange.getRequestMethod());
            // Only the first value of each request header is copied.
            exchange.getRequestHeaders().forEach((name, values) -> c.setRequestProperty(name, values.get(0)));
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Output is opened only when there is a body, so bodiless requests go out without one.
            if (body.length > 0) {
                c.setDoOutput(true);
                c.getOutputStream().write(body);
            }
            int code = c.getResponseCode();
            // Status 400 and above is read from the error stream, so failing answers reach the app
            // with their code and body.
            try (InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? c.getInputStream() : c.getErrorStream()) {
                byte[] answer = in.readAllBytes();
                exchange.sendResponseHeaders(code, answer.length);
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
            // The countdown comes after the answer has been sent and closed, so the released fetch
            // cannot overtake a creation's reply.
            if (exchange.getRequestMethod().equals("PUT") && target.endsWith("/Addresses")) {
                created.countDown();
            }
        });
        relay.start();
        return relay;
    }

    // endregion

    /** Enters the phone (without its +86) on the registration screen, asks for a code and confirms the number. */
    private static void askRegistrationCode(String phone) {
        RegisterPreActivity pre = open(RegisterPreActivity.class, null);
        type(pre.findViewById(R.id.et_tel), phone.substring(3));
        pre.findViewById(R.id.btn_register).performClick();
        // The confirm dialog has to be accepted before the code is requested.
        inDialog(R.id.tv_ok).performClick();
    }

    @Test
    public void registrationOfATakenNumberToastsTheServiceMessage() {
        String phone = newAccount();
        askRegistrationCode(phone);
        TestSupport.waitUntil(() -> "该手机号码已被注册".equals(ShadowToast.getTextOfLatestToast()));
        // A taken number produces the toast and never starts the registration screen.
        assertNull(started(RegisterActivity.class));
    }

    @Test
    public void registrationWithTheTextedCodeLogsInOnMainActivity() {
        String phone = newPhone();
        askRegistrationCode(phone);
        Intent next = awaitStarted(RegisterActivity.class);
        // The registration screen gets the full number, prefix included, as tel.
        assertEquals(phone, next.getStringExtra("tel"));

        RegisterActivity reg = open(RegisterActivity.class, next);
        // The code is read back from the service's record of sent texts.
        type(reg.findViewById(R.id.et_code), ws.lastSmsCode(phone));
        type(reg.findViewById(R.id.et_psw), "secret1");
        type(reg.findViewById(R.id.et_confirm_psw), "secret1");
        reg.findViewById(R.id.btn_submit).performClick();
        awaitStarted(MainActivity.class);
        assertTrue(GEMApplication.getInstance().is_login());
        assertTrue(GEMApplication.getInstance().getMyJSON().getBoolean("hasPhoneNumber"));
        // The new password works for a fresh token request.
        assertNotNull(token(phone, "secret1"));
    }

    @Test
    public void homeCreatesMissingAddressesShowsBalancesAndTotalsInTheChosenCurrency() throws Exception {
        String token = signIn(token(newAccount(), "pass1"));
        // Once wallet.server points at the relay, all app traffic passes through it, and the held
        // VAP fetch is answered only after three addresses exist.
        HttpServer relay = slowFirstVapFetch(ws.getOrigin());
        System.setProperty("wallet.server", "http://127.0.0.1:" + relay.getAddress().getPort());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] coins = {"BTC", "YBC", "LTC", "VAP"};
        ACache cache = ACache.get(main);
        // Waits until an address is cached for each coin under its lowercase name plus
        // "_address_last", and until rate_3 is filled.
        TestSupport.waitUntil(() -> cache.getAsJSONObject("vap_address_last") != null && cache.getAsJSONObject("btc_address_last") != null
                && cache.getAsJSONObject("ltc_address_last") != null && cache.getAsJSONObject("ybc_address_last") != null
                && !LocalUserInfo.getInstance(main).getUserInfo("rate_3").isEmpty());
        for (String coin : coins) {
            // Each cached address must be among those the service holds for that coin.
            JSONArray held = (JSONArray) call("GET", "/api/Addresses?coin=" + coin, token, null);
            assertTrue(held.contains(cache.getAsJSONObject(coin.toLowerCase() + "_address_last")));
        }

        ViewPager pager = main.findViewById(R.id.viewpager);
        // The pager's page views; the loop below pairs page i with coins[i], so the order is BTC,
        // YBC, LTC, VAP.
        List<View> pages = ((FragmentHome.MyPagerAdapter) pager.getAdapter()).mListViews;
        TestSupport.waitUntil(() -> !text(pages.get(3).findViewById(R.id.tv_num_footer)).isEmpty());
        for (int i = 0; i < 4; i++) {
            String balance = balance(token, coins[i]);
            // The balance is split at the decimal point: the header shows the whole part and the
            // footer starts at the dot. Joined, they equal the service's string.
            assertEquals(balance, text(pages.get(i).findViewById(R.id.tv_num_header)) + text(pages.get(i).findViewById(R.id.tv_num_footer)));
            assertTrue(text(pages.get(i).findViewById(R.id.tv_num_footer)).startsWith("."));
        }
        View currency = main.findViewById(R.id.re_currency);
        // the BTC page shows its total without a swipe: 0.5 BTC at 4200 CNY / 6.4 = 656.25 USD
        TestSupport.waitUntil(() -> "328.125".equals(text(currency.findViewById(R.id.tv_num_header))));
        // VAP's late list made no coin ask for a second address
        for (String coin : coins) {
            assertEquals(coin, 1, ((JSONArray) call("GET", "/api/Addresses?coin=" + coin, token, null)).size());
        }

        // Item 2 is the LTC page.
        pager.setCurrentItem(2);
        // Running the main looper applies the page change to the total shown.
        shadowOf(Looper.getMainLooper()).idle();
        // 3.25 LTC at 28 CNY / 6.4 = 4.375 USD: 14.21875, cut to three decimals
        assertEquals("14.218", text(currency.findViewById(R.id.tv_num_header)));

        currency.performClick();
        Intent choose = awaitStarted(CNYActivity.class);
        // The currency chooser is started with type 2.
        assertEquals(2, choose.getIntExtra("type", -1));
        CNYActivity cny = open(CNYActivity.class, choose);
        ListView rates = cny.findViewById(R.id.listview);
        int at = 0;
        // Rows are searched by code rather than assumed to be at a fixed position.
        while (!((JSONObject) rates.getAdapter().getItem(at)).getString("code").equals("CNY")) {
            at++;
        }
        rates.performItemClick(null, at, at);
        // The chooser's result intent is returned to the home screen with RESULT_OK.
        shadowOf(main).receiveResult(choose, Activity.RESULT_OK, shadowOf(cny).getResultIntent());
        assertEquals("CNY", text(currency.findViewById(R.id.tv_currency)));
        // In CNY, the LTC total is 3.25 × 28 = 91.0.
        assertEquals("91.0", text(currency.findViewById(R.id.tv_num_header)));
        // cross rates from the BTC table: 4200 CNY per BTC / 5250 VAP per BTC = 0.8 CNY per VAP
        assertEquals("0.8", LocalUserInfo.getInstance(main).getUserInfo("rate_3"));
        relay.stop(0);
    }

    @Test
    public void mainTabsSwitchCenterOffersPayAndReceiveAndBackGoesToBackground() throws Exception {
        signIn(token(newAccount(), "pass1"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting the event tab selects its icon, shows the container's second child and hides
        // the first.
        main.findViewById(R.id.re_event).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.iv_event).isSelected());
        assertFalse(main.findViewById(R.id.iv_home).isSelected());
        android.view.ViewGroup tabs = main.findViewById(R.id.fragment_container);
        assertEquals(View.VISIBLE, tabs.getChildAt(1).getVisibility());
        assertEquals(View.GONE, tabs.getChildAt(0).getVisibility());
        main.findViewById(R.id.re_home).performClick();
        // From the home tab, iv_temp1 starts RewardsActivity.
        main.findViewById(R.id.iv_temp1).performClick();
        assertNotNull(started(com.brireria.walletapp.activity.RewardsActivity.class));

        main.findViewById(R.id.re_center).performClick();
        // The center button opens a dialog that offers receive and pay. It is clicked again before
        // the pay choice, because inDialog reads the latest dialog.
        inDialog(R.id.iv_recieve).performClick();
        assertNotNull(started(com.brireria.walletapp.activity.ReceiveActivity.class));
        main.findViewById(R.id.re_center).performClick();
        inDialog(R.id.iv_pay).performClick();
        assertNotNull(started(PayActivity.class));

        // Back is consumed: the task moves to the background instead of the screen finishing, and
        // the app is marked inactive.
        assertTrue(main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK)));
        assertFalse(main.isFinishing());
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(GEMApplication.getInstance().isActiveState());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void tradeRecordsShowAPageAppendTheNextOnPullUpAndOpenADetail() throws Exception {
        String token = signIn(token(newAccount(), "pass1"));
        // Sending needs a capital password.
        setCapitalPassword(token, "pass1", "cap1");
        // A 34-character address, starting with V, that this account does not own.
        String outside = "V" + "z".repeat(33);
        // 52 sends are two more than a first page of 50, so the second page holds exactly 2.
        for (int i = 0; i < 52; i++) {
            JSONObject send = (JSONObject) call("PUT", "/Send", token, "{\"capitalPassword\":\"cap1\",\"fromCurrency\":\"VAP\","
                    + "\"toCurrency\":\"VAP\",\"fromAmount\":\"0.01\",\"toAddress\":\"" + outside + "\"}");
            // Each send is confirmed by its id before the next one is made.
            call("POST", "/Confirm?id=" + send.getString("id"), token, "{}");
        }
        TradeActivity trade = open(TradeActivity.class, null);
        PullToRefreshListView pull = trade.findViewById(R.id.pull_refresh_list);
        ListView lv = pull.getRefreshableView();
        // The first load shows one page of 50 rows.
        TestSupport.waitUntil(() -> rows(lv) == 50);

        // The pull-up listener lives in a private field of PullToRefreshBase. Reflection fetches
        // it so the next page loads without a touch gesture.
        Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        listener.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<ListView>) listener.get(pull)).onPullUpToRefresh(pull);
        // The next page is appended rather than replacing the first: 50 + 2 = 52.
        TestSupport.waitUntil(() -> rows(lv) == 52);

        lv.performItemClick(null, 1, 1);
        TradeDetailActivity detail = open(TradeDetailActivity.class, started(TradeDetailActivity.class));
        // The detail shows the amount as negative with its coin, and tv_from shows the outside
        // address.
        assertEquals("-0.01 VAP", text(detail.findViewById(R.id.tv_money)));
        assertEquals(outside, text(detail.findViewById(R.id.tv_from)));
    }

    @Test
    public void addressesListTheCoinAndANewLabelledAddressAppears() throws Exception {
        String token = signIn(token(newAccount(), "pass1"));
        // Two addresses on different coins; the screen lists only the BTC one.
        call("PUT", "/api/Addresses", token, "{\"coin\":\"BTC\",\"label\":\"old\"}");
        call("PUT", "/api/Addresses", token, "{\"coin\":\"LTC\",\"label\":\"other coin\"}");
        AddressActivity addresses = open(AddressActivity.class, null);
        ListView lv = list(addresses, R.id.contact_list);
        TestSupport.waitUntil(() -> rows(lv) == 1);
        assertEquals("old", row(lv, 0).getString("label"));

        addresses.findViewById(R.id.iv_more).performClick();
        // The menu's first item opens a label dialog, and confirming it creates an address that
        // becomes the second row.
        inPopup(R.id.re_one).performClick();
        type(inDialog(R.id.et_label), "savings");
        inDialog(R.id.tv_ok).performClick();
        TestSupport.waitUntil(() -> rows(lv) == 2);
        JSONObject added = row(lv, 1);
        assertEquals("savings", added.getString("label"));
        // The new row equals one of the service's BTC addresses, label included.
        assertTrue(((JSONArray) call("GET", "/api/Addresses?coin=BTC", token, null)).contains(added));
    }

    @Test
    public void sendWithTheCapitalPasswordMovesCoinsAfterTheFeeIsConfirmed() throws Exception {
        String token = signIn(token(newAccount(), "pass1"));
        setCapitalPassword(token, "pass1", "cap1");
        // The app's copy of the user is reloaded after the capital password is set.
        GEMApplication.getInstance().setMyJSON((JSONObject) call("GET", "/api/Account/UserInfo", token, null));
        String payee = token(newAccount(), "pass1");
        // A second account owns the receiving LTC address. Its token is kept to read its balance
        // and later to sign in as it.
        String to = ((JSONObject) call("PUT", "/api/Addresses", payee, "{\"coin\":\"LTC\",\"label\":\"\"}")).getString("address");
        BigDecimal before = new BigDecimal(balance(token, "LTC"));
        BigDecimal payeeBefore = new BigDecimal(balance(payee, "LTC"));
        rates();
        // Caching viewpager_coin as "2" selects LTC, index 2 of BTC, YBC, LTC, VAP.
        ACache.get(RuntimeEnvironment.getApplication()).put("viewpager_coin", "2");

        PayActivity pay = open(PayActivity.class, new Intent(RuntimeEnvironment.getApplication(), PayActivity.class).putExtra("address", to));
        type(pay.findViewById(R.id.et_money_type), "1.2");
        // OK asks for the capital password in a dialog; confirming it shows re_dialog with the fee
        // of 0.001.
        pay.findViewById(R.id.btn_ok).performClick();
        type(inDialog(R.id.et_label), "cap1");
        inDialog(R.id.tv_ok).performClick();
        TestSupport.waitUntil(() -> pay.findViewById(R.id.re_dialog).getVisibility() == View.VISIBLE);
        assertEquals(pay.getString(R.string.trade_fee) + "0.001", text(pay.findViewById(R.id.tv_extrafee)));
        // Confirming the fee sends the coins, then toasts and closes the screen.
        pay.findViewById(R.id.tv_ok).performClick();
        awaitToast(R.string.send_success);
        assertTrue(pay.isFinishing());

        // 1.2 sent and a fee of 0.001 taken; the payee's address receives the 1.2
        assertEquals(0, before.subtract(new BigDecimal("1.201")).compareTo(new BigDecimal(balance(token, "LTC"))));
        assertEquals(0, payeeBefore.add(new BigDecimal("1.2")).compareTo(new BigDecimal(balance(payee, "LTC"))));
        // The first record returned carries the debit of -1.2 as its first currency change.
        JSONObject sent = ((JSONArray) call("GET", "/api/TradeRecords?offset=0&&pagesize=20", token, null)).getJSONObject(0);
        assertEquals("-1.2", sent.getJSONArray("currencyChanges").getJSONObject(0).getString("amount"));

        // the payee's receive screen for that address lists the deposit
        signIn(payee);
        ReceiveActivity receive = open(ReceiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReceiveActivity.class).putExtra("coin", "LTC").putExtra("address", to));
        ListView lv = list(receive, R.id.pull_refresh_list);
        TestSupport.waitUntil(() -> rows(lv) == 1);
        assertEquals("1.2", row(lv, 0).getJSONObject("deposit").getString("amount"));
        // The row shows the amount and coin joined with no space.
        assertEquals("1.2LTC", text(lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv).findViewById(R.id.tv_money)));
    }

    @Test
    public void sendWithoutACapitalPasswordLeadsToItsSetting() throws Exception {
        signIn(token(newAccount(), "pass1"));
        rates();
        PayActivity pay = open(PayActivity.class, null);
        // Without a capital password, the confirm dialog hides its password field. OK then leads
        // to the capital password setting and closes the pay screen.
        pay.findViewById(R.id.btn_ok).performClick();
        assertEquals(View.GONE, inDialog(R.id.et_label).getVisibility());
        inDialog(R.id.tv_ok).performClick();
        assertNotNull(started(CapitalPasswordSettingActivity.class));
        assertTrue(pay.isFinishing());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void contactsTabListsContactsAndLongPressDeletes() throws Exception {
        String token = signIn(token(newAccount(), "pass1"));
        // One contact is a phone number and one is an email.
        call("PUT", "/api/Contacts", token, "{\"tag\":\"Alice\",\"contactValue\":\"+8613711112222\"}");
        call("PUT", "/api/Contacts", token, "{\"tag\":\"Bob\",\"contactValue\":\"bob@example.com\"}");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.onTabClicked(main.findViewById(R.id.re_contact));
        ListView lv = list(main, R.id.contact_list);
        TestSupport.waitUntil(() -> rows(lv) == 2);
        // a pull-down refresh that the service refuses (the sign-in has expired) still ends
        PullToRefreshListView pull = main.findViewById(R.id.contact_list);
        // An unusable token makes the service refuse the refresh.
        GEMApplication.getInstance().setToken(new org.sdf.danielsz.Token(3600, "Bearer", null, "expired"));
        // setRefreshing enters the refreshing state. The private listener is then called directly
        // so the refresh request actually runs.
        pull.setRefreshing();
        Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        listener.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener<ListView>) listener.get(pull)).onRefresh(pull);
        // A refused refresh still ends the refreshing state and keeps both rows.
        TestSupport.waitUntil(() -> !pull.isRefreshing());
        assertEquals(2, rows(lv));
        // The valid token is restored for the rest of the test.
        GEMApplication.getInstance().setToken(new org.sdf.danielsz.Token(3600, "Bearer", null, token));

        View first = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
        assertEquals("Alice", text(first.findViewById(R.id.tv_name)));
        assertEquals("+8613711112222", text(first.findViewById(R.id.tv_tel)));

        // Long-pressing position 1 with its row view, then confirming, deletes Alice.
        lv.getOnItemLongClickListener().onItemLongClick(lv, first, 1, 1);
        inDialog(R.id.tv_ok).performClick();
        TestSupport.waitUntil(() -> rows(lv) == 1);
        assertEquals("Bob", row(lv, 0).getString("tag"));
        // The service keeps deleted contacts and marks them "deleted"; index 0 is Alice, the first
        // one added.
        JSONObject alice = ((JSONArray) call("GET", "/api/Contacts?timeStamp=0", token, null)).getJSONObject(0);
        assertEquals("deleted", alice.getString("contactState"));

        // the answer to a delete arrives after the screen has closed
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
        inDialog(R.id.tv_ok).performClick();
        // The screen is destroyed before the delete's answer is handled.
        controller.pause().stop().destroy();
        // With the screen gone, the wait checks the service: Bob, at index 1, must become deleted.
        TestSupport.waitUntil(() -> {
            try {
                return "deleted".equals(((JSONArray) call("GET", "/api/Contacts?timeStamp=0", token, null)).getJSONObject(1).getString("contactState"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // The pause and the looper idle let the late answer's callback run against the destroyed
        // screen. The test passes only if that does not throw.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addingAContactManuallyShowsItInTheList() throws Exception {
        signIn(token(newAccount(), "pass1"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.onTabClicked(main.findViewById(R.id.re_contact));
        main.findViewById(R.id.iv_add).performClick();
        // The first item of iv_add's popup opens the manual add screen.
        inPopup(R.id.re_one).performClick();
        AddContactManulActivity add = open(AddContactManulActivity.class, started(AddContactManulActivity.class));
        type(add.findViewById(R.id.et_account), "carol@example.com");
        type(add.findViewById(R.id.et_tag), "Carol");
        add.findViewById(R.id.btn_save).performClick();
        TestSupport.waitUntil(add::isFinishing);
        // An account entered as an email is saved with contactValueType "email".
        assertEquals("email", JSON.parseObject(shadowOf(add).getResultIntent().getStringExtra("json")).getString("contactValueType"));

        // The pause and resume are followed by a wait for the list to show the new contact.
        controller.pause().resume();
        ListView lv = list(main, R.id.contact_list);
        TestSupport.waitUntil(() -> rows(lv) == 1);
        assertEquals("Carol", row(lv, 0).getString("tag"));
    }

    @Test
    public void contactDetailEditsTheContactAndTransfersToItsAddress() throws Exception {
        String token = signIn(token(newAccount(), "pass1"));
        // A 34-character value starting with L, saved as the contact's address.
        String address = "L" + "k".repeat(33);
        JSONObject contact = (JSONObject) call("PUT", "/api/Contacts", token, "{\"tag\":\"Dave\",\"contactValue\":\"" + address + "\"}");
        ContactDetailActivity detail = open(ContactDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContactDetailActivity.class).putExtra("json", contact.toJSONString()));
        // The detail labels the value as an address.
        assertEquals(detail.getString(R.string.address), text(detail.findViewById(R.id.tv_type)));

        detail.findViewById(R.id.tv_edit).performClick();
        Intent editIntent = started(AddContactManulActivity.class);
        AddContactManulActivity edit = open(AddContactManulActivity.class, editIntent);
        type(edit.findViewById(R.id.et_tag), "Dave L");
        edit.findViewById(R.id.btn_save).performClick();
        TestSupport.waitUntil(edit::isFinishing);
        // The edit result is passed back so the detail screen shows the new tag.
        shadowOf(detail).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals("Dave L", text(detail.findViewById(R.id.et_tag)));
        assertEquals("Dave L", ((JSONArray) call("GET", "/api/Contacts?timeStamp=0", token, null)).getJSONObject(0).getString("tag"));

        rates();
        // On the detail screen, btn_save starts the pay screen with the contact's address filled
        // in.
        detail.findViewById(R.id.btn_save).performClick();
        PayActivity pay = open(PayActivity.class, started(PayActivity.class));
        assertEquals(address, text(pay.findViewById(R.id.et_contact)));
    }

    @Test
    public void userNameCanBeSetOnceAndSignsIn() throws Exception {
        signIn(token(newAccount(), "pass1"));
        // A random suffix from 0 to 999999 keeps the name free across runs.
        String name = "user" + RND.nextInt(1000000);
        UserNameSetttingActivity screen = open(UserNameSetttingActivity.class, null);
        type(screen.findViewById(R.id.et_nick), name);
        screen.findViewById(R.id.btn_submit).performClick();
        awaitToast(R.string.set_success);
        assertTrue(screen.isFinishing());
        assertTrue(GEMApplication.getInstance().getMyJSON().getBoolean("isUserNameChanged"));
        // Setting the name marks isUserNameChanged, and the name then signs in with the same
        // password.
        assertNotNull(token(name, "pass1"));
    }

    @Test
    public void loginPasswordChangeNeedsTheOldPassword() throws Exception {
        String phone = newAccount();
        signIn(token(phone, "pass1"));
        PswChangeActivity screen = open(PswChangeActivity.class, null);
        type(screen.findViewById(R.id.et_old_psw), "wrong");
        type(screen.findViewById(R.id.et_new_psw), "pass2");
        type(screen.findViewById(R.id.et_new_psw_confirm), "pass2");
        screen.findViewById(R.id.btn_submit).performClick();
        // A wrong old password leaves the screen open once the latest dialog closes.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());

        type(screen.findViewById(R.id.et_old_psw), "pass1");
        screen.findViewById(R.id.btn_submit).performClick();
        awaitToast(R.string.change_success);
        assertTrue(screen.isFinishing());
        // After the change, only the new password signs in.
        assertNull(token(phone, "pass1"));
        assertNotNull(token(phone, "pass2"));
    }

    @Test
    public void capitalRowWithoutLoginPasswordSetsItThenTheCapitalPassword() throws Exception {
        // The account from this grant has no login password.
        wechatSignIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onTabClicked(main.findViewById(R.id.re_profile));
        // The capital row first leads to setting a login password, flagged with IS_FROM_CAPITAL.
        main.findViewById(R.id.re_capital).performClick();
        Intent setIntent = started(PswSettingActivity.class);
        assertTrue(setIntent.getBooleanExtra("IS_FROM_CAPITAL", false));

        PswSettingActivity set = open(PswSettingActivity.class, setIntent);
        type(set.findViewById(R.id.et_new_psw), "login1");
        type(set.findViewById(R.id.et_new_psw_confirm), "login1");
        set.findViewById(R.id.btn_submit).performClick();
        // Saving the login password opens the capital password screen and finishes the setting
        // screen.
        CapitalPasswordSettingActivity capital = open(CapitalPasswordSettingActivity.class, awaitStarted(CapitalPasswordSettingActivity.class));
        assertTrue(set.isFinishing());
        type(capital.findViewById(R.id.et_login_psw), "login1");
        type(capital.findViewById(R.id.et_new_psw), "cap1");
        type(capital.findViewById(R.id.et_new_psw_confirm), "cap1");
        capital.findViewById(R.id.btn_submit).performClick();
        awaitToast(R.string.change_success);
        // The app's copy of the user now has hasCapitalPassword set.
        assertTrue(GEMApplication.getInstance().getMyJSON().getBoolean("hasCapitalPassword"));
    }

    @Test
    public void capitalPasswordChangeIsWhatSendingThenNeeds() throws Exception {
        String token = signIn(token(newAccount(), "pass1"));
        setCapitalPassword(token, "pass1", "cap1");
        CapitalPasswordChangeActivity screen = open(CapitalPasswordChangeActivity.class, null);
        type(screen.findViewById(R.id.et_old_psw), "cap1");
        type(screen.findViewById(R.id.et_new_psw), "cap2");
        type(screen.findViewById(R.id.et_new_psw_confirm), "cap2");
        screen.findViewById(R.id.btn_submit).performClick();
        TestSupport.waitUntil(screen::isFinishing);
        // The send uses cap2, the new capital password.
        call("PUT", "/Send", token, "{\"capitalPassword\":\"cap2\",\"fromCurrency\":\"BTC\",\"toCurrency\":\"BTC\","
                + "\"fromAmount\":\"0.1\",\"toAddress\":\"1" + "A".repeat(33) + "\"}");
    }

    @Test
    public void phoneBindingTakesTheTextedCode() throws Exception {
        // An account from this grant starts without a phone number.
        String token = wechatSignIn();
        String phone = newPhone();
        TelSettingActivity screen = open(TelSettingActivity.class, null);
        type(screen.findViewById(R.id.et_tel), phone.substring(3));
        screen.findViewById(R.id.btn_time).performClick();
        awaitToast(R.string.send_code_success);
        View resend = screen.findViewById(R.id.btn_time);
        // Once the code is sent, the resend button stays disabled for a countdown.
        TestSupport.waitUntil(() -> !resend.isEnabled());
        // Advancing the main looper by 182 seconds runs the countdown out and re-enables the
        // button.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(182));
        assertTrue(resend.isEnabled());
        type(screen.findViewById(R.id.et_code), ws.lastSmsCode(phone));
        screen.findViewById(R.id.btn_submit).performClick();
        awaitToast(R.string.bind_success);
        assertTrue(screen.isFinishing());
        assertTrue(((JSONObject) call("GET", "/api/Account/UserInfo", token, null)).getBoolean("hasPhoneNumber"));
    }

    @Test
    public void avatarPickedAndCroppedIsUploadedAndShownOnProfile() throws Exception {
        String token = signIn(token(newAccount(), "pass1"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.onTabClicked(main.findViewById(R.id.re_profile));
        ImageView avatar = main.findViewById(R.id.ly_main).findViewById(R.id.iv_avatar);
        // The avatar opens a popup; picking a photo starts ACTION_PICK for a result.
        avatar.performClick();
        inPopup(R.id.btn_pick_photo).performClick();
        Intent pick = startedFor(main, Intent.ACTION_PICK);
        // The gallery answers with a content URI, after which the app starts a crop intent.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = startedFor(main, "com.android.camera.action.CROP");
        // The crop's output file comes from EXTRA_OUTPUT. The test writes an 8×8 PNG there, as the
        // crop would.
        File picture = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());

        // The profile shows the cropped bitmap, 8 pixels wide.
        assertEquals(8, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        // After the upload, the app's copy of the user holds the avatar URL. The service reports
        // the same URL and serves the same bytes.
        TestSupport.waitUntil(() -> GEMApplication.getInstance().getMyJSON().getString("avatar") != null);
        String url = GEMApplication.getInstance().getMyJSON().getString("avatar");
        assertEquals(url, ((JSONObject) call("GET", "/api/Account/UserInfo", token, null)).getString("avatar"));
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
        }

        // the gallery answers after the screen was recreated (its process killed meanwhile): the
        // crop still writes to the picture's own name
        avatar.performClick();
        inPopup(R.id.btn_pick_photo).performClick();
        Intent pickAgain = startedFor(main, Intent.ACTION_PICK);
        // recreate replaces the instance; the pending pick result is delivered to the new one.
        MainActivity recreated = controller.recreate().get();
        shadowOf(recreated).receiveResult(pickAgain, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        Uri output = startedFor(recreated, "com.android.camera.action.CROP").getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output file's name is digits followed by .png.
        assertTrue(output.getPath(), output.getLastPathSegment().matches("\\d+\\.png"));
    }
}
