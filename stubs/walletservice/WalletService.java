/*
 * Stand-in for the wallet's HTTP service (accounts and tokens, addresses, balances, trades,
 * deposits, rates, contacts and pictures), which the app reaches under several host names.
 * One small in-memory server on loopback: every answer is worked out from what it holds and what
 * it was sent. Codes that the real service would send by SMS are printed on stdout.
 */
package walletservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WalletService {

    static final String[] COINS = {"BTC", "YBC", "LTC", "VAP"};
    /** Price of one coin in CNY: the one table every rate is computed from. */
    static final Map<String, Double> PRICE_CNY = Map.of("BTC", 4200.0, "YBC", 12.5, "LTC", 28.0, "VAP", 0.8);
    /** The fiat currencies the rate tables list, and CNY per unit of each. */
    static final String[] FIATS = {"CNY", "USD", "EUR"};
    static final Map<String, Double> FIAT_CNY = Map.of("CNY", 1.0, "USD", 6.4, "EUR", 7.0);
    /** Balance a new account starts with, so that sending can be tried. */
    static final Map<String, BigDecimal> START_BALANCE = Map.of("BTC", new BigDecimal("0.5"),
            "YBC", new BigDecimal("25.5"), "LTC", new BigDecimal("3.25"), "VAP", new BigDecimal("120.75"));
    /** Network fee of one send, per coin. */
    static final Map<String, BigDecimal> FEE = Map.of("BTC", new BigDecimal("0.0001"),
            "YBC", new BigDecimal("0.01"), "LTC", new BigDecimal("0.001"), "VAP", new BigDecimal("0.1"));
    /** First letter of the addresses of each coin (the app guesses the coin from it). */
    static final Map<String, String> ADDRESS_PREFIX = Map.of("BTC", "1", "YBC", "Y", "LTC", "L", "VAP", "V");

    static final String BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final long TOKEN_LIFE_SECONDS = 3600;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 10001;

    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Long> tokenExpiry = new HashMap<>();
    private final Map<String, Account> wechatCodes = new HashMap<>();
    private final Map<String, String> registerCodes = new HashMap<>();
    private final Map<String, String> lastSms = new HashMap<>();
    /** Every address this service issued, to its owner. */
    private final Map<String, Account> addressOwners = new HashMap<>();
    private final Map<String, Pending> pendingSends = new HashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();

    private WalletService(HttpServer server) {
        this.server = server;
    }

    public static WalletService start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        WalletService service = new WalletService(server);
        server.createContext("/", service::handle);
        server.start();
        return service;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        System.out.println(start(port).getOrigin());
    }

    public String getOrigin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A new account as registration makes one: the name is its phone number. */
    public synchronized void addAccount(String userName, String password) {
        if (findByName(userName) != null) {
            throw new IllegalArgumentException("account exists: " + userName);
        }
        Account a = newAccount(userName);
        a.phoneNumber = userName;
        a.password = password;
    }

    public synchronized String lastSmsCode(String phoneNumber) {
        return lastSms.get(phoneNumber);
    }

    // region ~HTTP

    /** An answer that is not JSON: a page or a picture. */
    static final class Raw {
        final String type;
        final byte[] bytes;

        Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** Ends a request with a status other than 200. */
    static final class Refused extends RuntimeException {
        final int code;
        final Object body;

        Refused(int code, Object body) {
            super(String.valueOf(body));
            this.code = code;
            this.body = body;
        }
    }

    /** 400 in the shape the app reads: {"modelState":{"error":["…"]}}. */
    static Refused bad(String message) {
        JSONArray errors = new JSONArray();
        errors.add(message);
        JSONObject modelState = new JSONObject();
        modelState.put("error", errors);
        JSONObject body = new JSONObject();
        body.put("message", "The request is invalid.");
        body.put("modelState", modelState);
        return new Refused(400, body);
    }

    static void check(boolean ok, String message) {
        if (!ok) {
            throw bad(message);
        }
    }

    static JSONObject message(String text) {
        JSONObject body = new JSONObject();
        body.put("message", text);
        return body;
    }

    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final String contentType;
        final String authorization;
        final byte[] body;

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String p = ex.getRequestURI().getRawPath();
            path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            query = parsePairs(ex.getRequestURI().getRawQuery());
            contentType = ex.getRequestHeaders().getFirst("Content-Type");
            authorization = ex.getRequestHeaders().getFirst("Authorization");
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        JSONObject json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                return new JSONObject();
            }
            try {
                return JSON.parseObject(text);
            } catch (RuntimeException e) {
                throw bad("请求内容不是 JSON");
            }
        }

        Map<String, String> form() {
            return parsePairs(new String(body, StandardCharsets.UTF_8));
        }

        String query(String name, String fallback) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? fallback : v;
        }

        long number(String name, String fallback) {
            try {
                return Long.parseLong(query(name, fallback));
            } catch (NumberFormatException e) {
                throw bad(name + " 须为整数");
            }
        }
    }

    /** Parses a=1&b=2, also with the app's a=1&&b=2. */
    static Map<String, String> parsePairs(String text) {
        Map<String, String> pairs = new LinkedHashMap<>();
        if (text == null) {
            return pairs;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            pairs.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return pairs;
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object answer;
        try {
            Request r = new Request(ex);
            synchronized (this) {
                answer = route(r);
            }
        } catch (Refused e) {
            code = e.code;
            answer = e.body;
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            answer = message(e.toString());
        }
        String type = "application/json; charset=utf-8";
        byte[] bytes;
        if (answer instanceof Raw) {
            type = ((Raw) answer).type;
            bytes = ((Raw) answer).bytes;
        } else {
            bytes = JSON.toJSONString(answer, SerializerFeature.WriteBigDecimalAsPlain).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(Request r) {
        String call = r.method + " " + r.path;
        // Handlers are picked from method and path alone. The Host header is never read, so each
        // host name the app uses for the service lands on this one server and gets the same
        // answers.
        switch (call) {
            case "POST /connect/token":
                return token(r.form());
            case "POST /api/Account/RequestRegisterTokenByPhoneNumber":
                return requestRegisterCode(r.json());
            case "POST /api/Account/RegisterByPhoneNumber":
                return register(r.json());
            case "GET /Account/ForgotPassword":
                return forgotPasswordPage();
            default:
                break;
        }
        if (r.method.equals("GET") && r.path.startsWith("/api/extrates/")) {
            return rates(r.path);
        }
        if (r.method.equals("GET") && r.path.startsWith("/api/Avatars/")) {
            byte[] picture = pictures.get(r.path.substring("/api/Avatars/".length()));
            if (picture == null) {
                throw new Refused(404, message("No picture at " + r.path));
            }
            return new Raw(picture[0] == (byte) 0x89 ? "image/png" : "image/jpeg", picture);
        }
        Account a = caller(r);
        switch (call) {
            case "GET /api/Account/UserInfo":
                return userInfo(a);
            case "POST /api/Account/SetUsername":
                return setUsername(a, r.json());
            case "POST /api/Account/SetEmail":
                return setEmail(a, r.json());
            case "POST /api/Account/SetPhoneNumber":
                return setPhoneNumber(a, r.json());
            case "POST /api/Account/ConfirmPhoneNumber":
                return confirmPhoneNumber(a, r.json());
            case "POST /api/Account/ChangePassword":
                return changePassword(a, r.json());
            case "POST /api/Account/SetPassword":
                return setPassword(a, r.json());
            case "POST /api/Account/SetCapitalPassword":
                return setCapitalPassword(a, r.json());
            case "POST /api/Account/ChangeCapitalPassword":
                return changeCapitalPassword(a, r.json());
            case "GET /api/Addresses":
                return addresses(a, r.query.get("coin"));
            case "PUT /api/Addresses":
                return newAddress(a, r.json());
            case "GET /api/CapitalAccounts/CoinAccounts":
                return coinAccounts(a);
            case "GET /api/TradeRecords":
                return page(a.trades, r);
            case "GET /api/Transactions":
                return transactions(a, r);
            case "GET /api/Contacts":
                return contacts(a, r.number("timeStamp", "0"));
            case "PUT /api/Contacts":
                return addContact(a, r.json());
            case "POST /api/Contacts":
                return editContact(a, r.json());
            case "DELETE /api/Contacts":
                return deleteContact(a, r.query.get("id"));
            case "POST /api/Avatars":
                a.avatar = storePicture(r);
                return a.avatar;
            case "PUT /Send":
                return send(a, r.json());
            case "POST /Confirm":
                return confirm(a, r.query.get("id"));
            default:
                break;
        }
        if (r.method.equals("POST") && r.path.startsWith("/api/ContactAvatars/")) {
            JSONObject contact = contact(a, r.path.substring("/api/ContactAvatars/".length()));
            String url = storePicture(r);
            contact.put("avatar", url);
            contact.put("timeStamp", System.currentTimeMillis());
            return url;
        }
        throw new Refused(404, message("No HTTP resource was found that matches " + call));
    }

    /** The account of the Bearer token, or 401. */
    private Account caller(Request r) {
        String auth = r.authorization;
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        Account a = token == null ? null : tokens.get(token);
        if (a == null || tokenExpiry.get(token) < System.currentTimeMillis()) {
            throw new Refused(401, message("Authorization has been denied for this request."));
        }
        return a;
    }

    // endregion

    // region ~Accounts

    private Account newAccount(String userName) {
        Account a = new Account();
        a.id = String.valueOf(nextId++);
        a.userName = userName;
        a.nickName = userName;
        a.balances.putAll(START_BALANCE);
        accounts.add(a);
        return a;
    }

    /** The account whose user name or phone number this is. */
    private Account findByName(String name) {
        for (Account a : accounts) {
            if (name.equals(a.userName) || name.equals(a.phoneNumber)) {
                return a;
            }
        }
        return null;
    }

    private Account findByPhoneOrEmail(String value) {
        for (Account a : accounts) {
            if (value.equals(a.phoneNumber) || value.equalsIgnoreCase(String.valueOf(a.email))) {
                return a;
            }
        }
        return null;
    }

    static boolean isPhoneNumber(String s) {
        return s != null && s.matches("\\+?\\d{5,20}");
    }

    static boolean isEmail(String s) {
        return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private String sendSms(String phoneNumber) {
        // Nothing goes out by SMS. The code is zero-padded to six digits, from 000000 to 999999,
        // and is kept in lastSms so that lastSmsCode can give it back.
        String code = String.format("%06d", random.nextInt(1000000));
        lastSms.put(phoneNumber, code);
        System.out.println("SMS to " + phoneNumber + ": 您的验证码是 " + code);
        return code;
    }

    private Object token(Map<String, String> form) {
        String grant = form.getOrDefault("grant_type", "");
        Account a;
        if (grant.equals("password")) {
            Account found = findByName(form.getOrDefault("username", ""));
            String password = form.getOrDefault("password", "");
            a = found != null && found.password != null && found.password.equals(password) ? found : null;
        } else if (grant.equals("wechatmobile")) {
            String code = form.getOrDefault("code", "");
            // The code is never exchanged with WeChat. Any non-empty code is accepted, and a code
            // not seen before makes a new account named wx plus the next id, with a nickname built
            // from the same number. Only that same code signs into it again, whereas a WeChat code
            // is single-use and stands for the same user on every sign-in.
            a = wechatCodes.get(code);
            if (a == null && !code.isEmpty()) {
                a = newAccount("wx" + nextId);
                a.nickName = "微信用户" + a.id;
                wechatCodes.put(code, a);
            }
        } else {
            JSONObject body = new JSONObject();
            body.put("error", "unsupported_grant_type");
            throw new Refused(400, body);
        }
        if (a == null) {
            JSONObject body = new JSONObject();
            body.put("error", "invalid_grant");
            body.put("error_description", "The user name or password is incorrect.");
            throw new Refused(400, body);
        }
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        tokens.put(accessToken, a);
        tokenExpiry.put(accessToken, System.currentTimeMillis() + TOKEN_LIFE_SECONDS * 1000);
        JSONObject body = new JSONObject();
        body.put("access_token", accessToken);
        body.put("token_type", "Bearer");
        // The refresh token is random and stored nowhere, and a refresh_token grant ends in
        // unsupported_grant_type. So after TOKEN_LIFE_SECONDS (3600 s) the app must sign in again,
        // though OAuth 2.0 lets a client trade a refresh token for a new access token.
        body.put("refresh_token", UUID.randomUUID().toString().replace("-", ""));
        body.put("expires_in", TOKEN_LIFE_SECONDS);
        return body;
    }

    private JSONObject userInfo(Account a) {
        JSONObject body = new JSONObject();
        body.put("id", a.id);
        body.put("nickName", a.nickName);
        body.put("avatar", a.avatar);
        body.put("hasPassword", a.password != null);
        body.put("hasCapitalPassword", a.capitalPassword != null);
        body.put("hasEmail", a.email != null);
        body.put("hasPhoneNumber", a.phoneNumber != null);
        body.put("isUserNameChanged", a.userNameChanged);
        return body;
    }

    private Object requestRegisterCode(JSONObject in) {
        String phone = in.getString("phoneNumber");
        check(isPhoneNumber(phone), "手机号码格式不正确");
        check(findByName(phone) == null, "该手机号码已被注册");
        registerCodes.put(phone, sendSms(phone));
        return new JSONObject();
    }

    private Object register(JSONObject in) {
        String phone = in.getString("phoneNumber");
        String password = in.getString("password");
        check(isPhoneNumber(phone), "手机号码格式不正确");
        check(findByName(phone) == null, "该手机号码已被注册");
        check(registerCodes.containsKey(phone) && registerCodes.get(phone).equals(in.getString("token")), "验证码错误");
        checkNewPassword(password, in.getString("confirmPassword"));
        registerCodes.remove(phone);
        Account a = newAccount(phone);
        a.phoneNumber = phone;
        a.password = password;
        return new JSONObject();
    }

    static void checkNewPassword(String password, String confirm) {
        check(password != null && !password.isEmpty(), "密码不能为空");
        check(password.equals(confirm), "两次输入的密码不一致");
    }

    private Object setUsername(Account a, JSONObject in) {
        String name = in.getString("username");
        check(!a.userNameChanged, "用户名只能修改一次");
        check(name != null && !name.isEmpty(), "用户名不能为空");
        Account other = findByName(name);
        check(other == null || other == a, "该用户名已被使用");
        a.userName = name;
        a.nickName = name;
        a.userNameChanged = true;
        return userInfo(a);
    }

    private Object setEmail(Account a, JSONObject in) {
        String email = in.getString("email");
        check(isEmail(email), "邮箱格式不正确");
        Account other = findByPhoneOrEmail(email);
        check(other == null || other == a, "该邮箱已被使用");
        a.email = email;
        return userInfo(a);
    }

    private Object setPhoneNumber(Account a, JSONObject in) {
        String phone = in.getString("phoneNumber");
        check(isPhoneNumber(phone), "手机号码格式不正确");
        Account other = findByName(phone);
        check(other == null || other == a, "该手机号码已被使用");
        a.pendingPhone = phone;
        a.pendingCode = sendSms(phone);
        return new JSONObject();
    }

    private Object confirmPhoneNumber(Account a, JSONObject in) {
        check(a.pendingCode != null && a.pendingCode.equals(in.getString("code")), "验证码错误");
        Account other = findByName(a.pendingPhone);
        check(other == null || other == a, "该手机号码已被使用");
        a.phoneNumber = a.pendingPhone;
        a.pendingPhone = null;
        a.pendingCode = null;
        return userInfo(a);
    }

    private Object changePassword(Account a, JSONObject in) {
        check(a.password != null, "尚未设置登录密码");
        check(a.password.equals(in.getString("oldPassword")), "原密码错误");
        checkNewPassword(in.getString("newPassword"), in.getString("confirmPassword"));
        a.password = in.getString("newPassword");
        return new JSONObject();
    }

    private Object setPassword(Account a, JSONObject in) {
        check(a.password == null, "已设置登录密码");
        checkNewPassword(in.getString("newPassword"), in.getString("confirmPassword"));
        a.password = in.getString("newPassword");
        return new JSONObject();
    }

    private Object setCapitalPassword(Account a, JSONObject in) {
        check(a.capitalPassword == null, "已设置资金密码");
        check(a.password != null, "请先设置登录密码");
        check(a.password.equals(in.getString("loginPassword")), "登录密码错误");
        checkNewPassword(in.getString("newPassword"), in.getString("confirmPassword"));
        a.capitalPassword = in.getString("newPassword");
        return new JSONObject();
    }

    private Object changeCapitalPassword(Account a, JSONObject in) {
        check(a.capitalPassword != null, "尚未设置资金密码");
        check(a.capitalPassword.equals(in.getString("oldPassword")), "原资金密码错误");
        checkNewPassword(in.getString("newPassword"), in.getString("confirmPassword"));
        a.capitalPassword = in.getString("newPassword");
        return new JSONObject();
    }

    private Raw forgotPasswordPage() {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>找回密码</title></head>"
                + "<body><h3>找回密码</h3><p>请用注册的手机号码重新注册验证，或联系客服。</p></body></html>";
        return new Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // endregion

    // region ~Coins, addresses, trades

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    /** Without trailing zeros; answers are written with plain (not exponent) decimals. */
    static BigDecimal plain(BigDecimal v) {
        return v.stripTrailingZeros();
    }

    static String coin(String code) {
        for (String c : COINS) {
            if (c.equalsIgnoreCase(code)) {
                return c;
            }
        }
        throw bad("不支持的币种");
    }

    private JSONArray addresses(Account a, String coinCode) {
        String coin = coin(coinCode);
        JSONArray list = new JSONArray();
        for (JSONObject address : a.addresses) {
            if (address.getString("coin").equals(coin)) {
                list.add(address);
            }
        }
        return list;
    }

    private JSONObject newAddress(Account a, JSONObject in) {
        String coin = coin(in.getString("coin"));
        StringBuilder text = new StringBuilder(ADDRESS_PREFIX.get(coin));
        // The address is the coin's prefix plus random Base58 characters up to 34 in all, for
        // example Y followed by 33 more. It has no Base58Check checksum, so a real coin wallet
        // would reject it; only this service knows it, through addressOwners.
        while (text.length() < 34) {
            text.append(BASE58.charAt(random.nextInt(BASE58.length())));
        }
        JSONObject address = new JSONObject(true);
        address.put("coin", coin);
        address.put("address", text.toString());
        address.put("label", in.getString("label") == null ? "" : in.getString("label"));
        address.put("createdAt", now());
        a.addresses.add(0, address);
        addressOwners.put(text.toString(), a);
        return address;
    }

    private JSONArray coinAccounts(Account a) {
        JSONArray list = new JSONArray();
        for (String coin : COINS) {
            JSONObject account = new JSONObject(true);
            account.put("currencyId", coin);
            account.put("balance", plain(a.balances.get(coin)));
            list.add(account);
        }
        return list;
    }

    /** offset records skipped, then at most pagesize records. */
    static JSONArray page(List<JSONObject> records, Request r) {
        long offset = r.number("offset", "0");
        long size = r.number("pagesize", "20");
        check(offset >= 0 && size > 0, "offset 与 pagesize 超出范围");
        JSONArray list = new JSONArray();
        for (long i = offset; i < records.size() && i < offset + size; i++) {
            list.add(records.get((int) i));
        }
        return list;
    }

    private JSONArray transactions(Account a, Request r) {
        String coin = coin(r.query.get("currency"));
        String address = r.query("address", "");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject t : a.transactions) {
            if (t.getString("currencyCode").equals(coin) && t.getString("address").equals(address)) {
                found.add(t);
            }
        }
        return page(found, r);
    }

    /** Each coin's price in CNY, USD and EUR, then in each other coin. */
    private JSONArray rates(String path) {
        // Rates never move, as all come from the fixed PRICE_CNY and FIAT_CNY tables. The path
        // /api/extrates/btc splits into "", api, extrates and btc, so parts[3] names the coin. One
        // BTC gives 656.25 USD (4200 / 6.4) and 336 YBC (4200 / 12.5), and one VAP gives
        // 0.11428571 EUR (0.8 / 7 rounded to 8 places).
        String[] parts = path.split("/");
        String coin = coin(parts[3]);
        double price = PRICE_CNY.get(coin);
        JSONArray list = new JSONArray();
        for (String fiat : FIATS) {
            list.add(rate(fiat, price / FIAT_CNY.get(fiat)));
        }
        for (String other : COINS) {
            if (!other.equals(coin)) {
                list.add(rate(other, price / PRICE_CNY.get(other)));
            }
        }
        return list;
    }

    static JSONObject rate(String code, double value) {
        JSONObject entry = new JSONObject(true);
        entry.put("code", code);
        entry.put("rate", BigDecimal.valueOf(value).setScale(8, RoundingMode.HALF_UP).stripTrailingZeros());
        return entry;
    }

    static final class Pending {
        String id;
        Account from;
        String coin;
        BigDecimal amount;
        BigDecimal fee;
        String toAddress;
    }

    private Object send(Account a, JSONObject in) {
        check(a.capitalPassword != null, "请先设置资金密码");
        check(a.capitalPassword.equals(in.getString("capitalPassword")), "资金密码错误");
        String coin = coin(in.getString("fromCurrency"));
        check(coin.equalsIgnoreCase(String.valueOf(in.getString("toCurrency"))), "暂不支持兑换");
        BigDecimal amount;
        try {
            amount = new BigDecimal(in.getString("fromAmount"));
        } catch (RuntimeException e) {
            throw bad("金额格式不正确");
        }
        check(amount.signum() > 0 && amount.scale() <= 8, "金额须大于 0 且最多 8 位小数");
        String to = in.getString("toAddress") == null ? "" : in.getString("toAddress");
        // Outside addresses pass on prefix and alphabet alone, 26 to 35 characters in all; no
        // checksum is tested as a coin network would.
        check(addressOwners.containsKey(to) || findByPhoneOrEmail(to) != null
                || to.matches(ADDRESS_PREFIX.get(coin) + "[" + BASE58 + "]{25,34}"), "收款地址无效");
        BigDecimal fee = FEE.get(coin);
        check(a.balances.get(coin).compareTo(amount.add(fee)) >= 0, "余额不足");
        Pending p = new Pending();
        p.id = String.valueOf(nextId++);
        p.from = a;
        p.coin = coin;
        p.amount = amount;
        p.fee = fee;
        p.toAddress = to;
        pendingSends.put(p.id, p);
        JSONObject body = new JSONObject();
        body.put("id", p.id);
        body.put("extraFee", plain(fee));
        return body;
    }

    /** Moves the coins of a prepared send; a receiving account of this service gets them too. */
    private Object confirm(Account a, String id) {
        Pending p = pendingSends.get(id);
        check(p != null && p.from == a, "交易不存在或已确认");
        check(a.balances.get(p.coin).compareTo(p.amount.add(p.fee)) >= 0, "余额不足");
        pendingSends.remove(id);
        // Nothing reaches a coin network, so a send to an outside address only lowers the sender's
        // balance. An address issued here credits its owner and adds a deposit record to that
        // owner's transactions. A phone number or email of an account credits that account and
        // logs a trade, but adds no deposit record.
        Account to = addressOwners.get(p.toAddress);
        boolean deposit = to != null;
        if (to == null) {
            to = findByPhoneOrEmail(p.toAddress);
        }
        String orderNo = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + p.id;
        a.balances.put(p.coin, a.balances.get(p.coin).subtract(p.amount).subtract(p.fee));
        JSONObject sent = trade("send", "转出 " + p.coin, "转账", orderNo,
                to != null ? to.nickName : p.toAddress, p.coin, p.amount.negate(), p.fee);
        a.trades.add(0, sent);
        if (to != null) {
            to.balances.put(p.coin, to.balances.get(p.coin).add(p.amount));
            to.trades.add(0, trade("receive", "转入 " + p.coin, "转账", orderNo, a.nickName, p.coin, p.amount, BigDecimal.ZERO));
            if (deposit) {
                JSONObject money = new JSONObject(true);
                money.put("txId", txId());
                money.put("amount", plain(p.amount));
                money.put("fee", plain(p.fee));
                JSONObject t = new JSONObject(true);
                t.put("id", String.valueOf(nextId++));
                t.put("createdAt", now());
                t.put("currencyCode", p.coin);
                t.put("address", p.toAddress);
                t.put("confirms", 1);
                t.put("deposit", money);
                to.transactions.add(0, t);
            }
        }
        return sent;
    }

    private JSONObject trade(String type, String title, String typeName, String orderNo, String opponent,
            String coin, BigDecimal amount, BigDecimal fee) {
        JSONObject change = new JSONObject(true);
        change.put("currencyCode", coin);
        change.put("amount", plain(amount));
        change.put("fee", plain(fee));
        JSONObject t = new JSONObject(true);
        t.put("id", String.valueOf(nextId++));
        t.put("title", title);
        t.put("type", type);
        t.put("stateName", "已完成");
        t.put("createdAt", now());
        t.put("orderNo", orderNo);
        t.put("orderOpponentName", opponent);
        t.put("tradeTypeName", typeName);
        JSONArray changes = new JSONArray();
        changes.add(change);
        t.put("currencyChanges", changes);
        return t;
    }

    /**
     * The result is 64 random hex digits, the shape of a transaction hash, and it names no
     * transaction on any chain.
     */
    private String txId() {
        StringBuilder hex = new StringBuilder();
        while (hex.length() < 64) {
            hex.append(Integer.toHexString(random.nextInt(16)));
        }
        return hex.toString();
    }

    // endregion

    // region ~Contacts and pictures

    static String valueType(String value) {
        return isPhoneNumber(value) ? "phone" : isEmail(value) ? "email" : "address";
    }

    /** Contacts changed after timeStamp (ms), deleted ones included with their state. */
    private JSONArray contacts(Account a, long timeStamp) {
        JSONArray list = new JSONArray();
        for (JSONObject c : a.contacts) {
            if (c.getLongValue("timeStamp") > timeStamp) {
                list.add(c);
            }
        }
        return list;
    }

    private JSONObject contact(Account a, String id) {
        for (JSONObject c : a.contacts) {
            if (c.getString("id").equals(id) && !c.getString("contactState").equals("deleted")) {
                return c;
            }
        }
        throw bad("联系人不存在");
    }

    private void fillContact(Account a, JSONObject c, JSONObject in) {
        String value = in.getString("contactValue");
        check(value != null && !value.isEmpty(), "账号不能为空");
        for (JSONObject other : a.contacts) {
            check(other == c || other.getString("contactState").equals("deleted")
                    || !other.getString("contactValue").equals(value), "该联系人已存在");
        }
        String tag = in.getString("tag");
        c.put("tag", tag == null || tag.isEmpty() ? value : tag);
        c.put("contactValue", value);
        c.put("contactValueType", valueType(value));
        c.put("currency", in.getString("currency"));
        if (in.getString("avatar") != null) {
            c.put("avatar", in.getString("avatar"));
        }
        c.put("timeStamp", System.currentTimeMillis());
    }

    private JSONObject addContact(Account a, JSONObject in) {
        JSONObject c = new JSONObject(true);
        c.put("id", String.valueOf(nextId++));
        c.put("contactState", "normal");
        fillContact(a, c, in);
        a.contacts.add(c);
        return c;
    }

    private JSONObject editContact(Account a, JSONObject in) {
        JSONObject c = contact(a, in.getString("id"));
        fillContact(a, c, in);
        return c;
    }

    private JSONObject deleteContact(Account a, String id) {
        JSONObject c = contact(a, id);
        c.put("contactState", "deleted");
        c.put("timeStamp", System.currentTimeMillis());
        return c;
    }

    /** Keeps the multipart part "file" (a PNG or JPEG) and answers the URL that serves it. */
    private String storePicture(Request r) {
        byte[] file = filePart(r.contentType, r.body);
        check(file != null, "缺少图片 file");
        boolean png = file.length > 4 && file[0] == (byte) 0x89 && file[1] == 'P' && file[2] == 'N' && file[3] == 'G';
        boolean jpeg = file.length > 2 && file[0] == (byte) 0xFF && file[1] == (byte) 0xD8;
        check(png || jpeg, "图片须为 PNG 或 JPEG");
        // Pictures live only in this map and are gone when the process ends. The URL always names
        // this server's loopback origin, whatever host name the upload came in under.
        String name = (nextId++) + (png ? ".png" : ".jpg");
        pictures.put(name, file);
        return getOrigin() + "/api/Avatars/" + name;
    }

    static byte[] filePart(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int part = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (part >= 0) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), part);
            if (headEnd < 0) {
                return null;
            }
            String head = new String(body, part, headEnd - part, StandardCharsets.ISO_8859_1);
            int end = indexOf(body, delimiter, headEnd + 4);
            if (end < 0) {
                return null;
            }
            if (head.contains("name=\"file\"")) {
                return java.util.Arrays.copyOfRange(body, headEnd + 4, end);
            }
            part = end + 2;
        }
        return null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // endregion

    static final class Account {
        String id;
        String userName;
        String nickName;
        String password;
        String capitalPassword;
        String phoneNumber;
        String email;
        String avatar;
        boolean userNameChanged;
        String pendingPhone;
        String pendingCode;
        final Map<String, BigDecimal> balances = new LinkedHashMap<>();
        /** Newest first, as are trades and transactions. */
        final List<JSONObject> addresses = new ArrayList<>();
        final List<JSONObject> trades = new ArrayList<>();
        final List<JSONObject> transactions = new ArrayList<>();
        final List<JSONObject> contacts = new ArrayList<>();
    }
}
