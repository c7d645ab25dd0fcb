/*
 * Keeps process-wide session state in the single Application instance, which other code reaches
 * through getInstance. The WeChat API handle is created once in onCreate. Activities register
 * themselves with addActivity so that logout can finish them all after it clears the login flag,
 * the token and the user JSON. The flag getters and setters only store values; their meaning comes
 * from the callers.
 */
package com.brireria.walletapp;

import android.app.Activity;
import android.app.Application;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.sdf.danielsz.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The application object: holds the login state, the token, the user JSON and the flags that
 * BaseActivity reads to decide when the gesture lock opens.
 */
public class GEMApplication extends Application {

    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    private static GEMApplication instance;
    public static IWXAPI api;

    /**
     * Filled by addActivity and emptied only by logout; an activity that finishes on its own stays
     * in the list until then.
     */
    private final List<Activity> activities = new ArrayList<Activity>();
    private boolean activeState = true;
    /**
     * Starts true; isFirstInit reports it only while login is also true.
     */
    private boolean firstInit = true;
    private boolean fromCamera = false;
    private boolean login = false;
    private Token token;
    private JSONObject myJSON;
    private String code;
    private String version;

    public static GEMApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        api = WXAPIFactory.createWXAPI(this, WX_APP_ID);
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public boolean isActiveState() {
        return activeState;
    }

    public void setActiveState(boolean activeState) {
        this.activeState = activeState;
    }

    /** True until the first resume of a logged-in user has opened the lock screen. */
    public boolean isFirstInit() {
        return firstInit && login;
    }

    public void setFirstInit(boolean firstInit) {
        this.firstInit = firstInit;
    }

    public boolean isFromCamera() {
        return fromCamera;
    }

    public void setFromCamera(boolean fromCamera) {
        this.fromCamera = fromCamera;
    }

    public boolean is_login() {
        return login;
    }

    public void setLoginState(boolean login) {
        this.login = login;
    }

    public void setToken(Token token) {
        this.token = token;
    }

    public String getAccessToken() {
        // Returns null while no token has been set, and again after logout.
        return token == null ? null : token.getAccessToken();
    }

    public JSONObject getMyJSON() {
        return myJSON;
    }

    public void setMyJSON(JSONObject myJSON) {
        this.myJSON = myJSON;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** "zh-Hant" for a traditional-script locale, else language-country in lower case, e.g. "zh-cn". */
    public String getSysLang() {
        Locale locale = Locale.getDefault();
        if ("Hant".equals(locale.getScript())) {
            return "zh-Hant";
        }
        // Worked example: English in the United States gives "en-us". A locale with an empty
        // country gives "en-", with a trailing dash.
        return locale.getLanguage() + "-" + locale.getCountry().toLowerCase(Locale.ROOT);
    }

    /** Forgets the user and closes every registered screen. */
    public void logout() {
        login = false;
        token = null;
        myJSON = null;
        // Each registered screen is finished before the list is cleared, so a second logout finds
        // nothing left to close.
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
    }
}
