/*
 * MainActivity is the wallet's home screen. It hosts four fragments behind a bottom bar and opens
 * a pay/receive dialog from the centre button. On creation it registers a Home/Recents receiver,
 * builds the fragments, fetches this user's BTC, YBC, LTC and VAP address lists plus the user
 * profile, and starts LinesService. Each coin's list is cached in ACache; an empty or null list
 * triggers an address-creation PUT whose callback fetches that coin's list again. onDestroy stops
 * the service and unregisters the receiver that onCreate set up.
 */
package com.brireria.walletapp.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brireria.walletapp.GEMApplication;
import com.brireria.walletapp.LinesService;
import com.brireria.walletapp.R;
import com.brireria.walletapp.task.HttpConnectionUtils;
import com.brireria.walletapp.task.HttpHandler;
import com.brireria.walletapp.utils.ACache;
import com.umeng.analytics.MobclickAgent;

/**
 * @category 主界面，底部有四个按钮，控制碎片的切换。
 */

public class MainActivity extends BaseActivity {

    /**
     * 四个碎片
     */
    private FragmentHome fregment_home;
    private FragmentEvent fregment_event;
    private FragmentContact fregment_contact;
    private FragmentProfile fregment_profile;

    /**
     * 初始化按钮显示的图像
     */
    private ImageView[] imageViews;

    /**
     * 上一个显示的碎片
     */
    private int currentTabIndex;

    /**
     * 碎片存放的数组
     */
    private Fragment[] fragments;

    /**
     * 点击按钮的碎片编号
     */
    private int index = 0;

    /**
     * 保存地址的接口回调
     */
    private Handler createAddressHandler = new HttpHandler(false,this,false) {
        @Override
        protected void succeed(JSONObject jObject, int code) {
            super.succeed(jObject, code);
            if(code==200&&jObject!=null){
                // After an address is created, only its coin's list is fetched again so the caches
                // include it. Coins whose creation is still pending are not fetched, so they do not
                // request creation once more.
                String coin = jObject.getString("coin");
                // The nested ternary picks the list callback by the coin the server echoes back:
                // "BTC" goes to handlerBTC, "YBC" to handlerYBC, "LTC" to handlerLTC, and any
                // other value, not only "VAP", goes to handlerVAP.
                new HttpConnectionUtils(coin.equals("BTC") ? handlerBTC : coin.equals("YBC") ? handlerYBC
                        : coin.equals("LTC") ? handlerLTC : handlerVAP, GEMApplication.getInstance().getAccessToken())
                        .get("https://api.wallet.example/api/Addresses?coin=" + coin);
            }
        }
    };

    /**
     * 获取BTC地址转回调
     */
    private Handler handlerBTC = new HttpHandler(true,this,false) {
        @Override
        protected void succeed(JSONArray jArray, int code) {
            super.succeed(jArray, code);
            // Only a 200 response touches the cache; other codes leave earlier cached lists as
            // they are. With 200, the whole array is stored under "btc_address". A null or empty
            // array instead asks the server to create a BTC address with an empty label.
            if (code == 200) {
                if(jArray!=null){
                    ACache.get(getApplicationContext()).put("btc_address", jArray);
                    //跟新最近账户
                    if (jArray.size() != 0) {
                        // The first element is stored as the latest account, so this relies on the
                        // order in which the server returns addresses.
                        ACache.get(getApplicationContext()).put("btc_address_last", jArray.getJSONObject(0));
                    }else{
                        putAddress("BTC","");
                    }
                }else{
                    putAddress("BTC","");
                }
            }
        }
    };

    /**
     * 获取YBC地址转回调
     */
    private Handler handlerYBC = new HttpHandler(true, this, false) {
        @Override
        protected void succeed(JSONArray jArray, int code) {
            super.succeed(jArray, code);
            // Same flow as handlerBTC, with the "ybc_address" and "ybc_address_last" keys and
            // "YBC" as the coin to create.
            if (code == 200) {
                if(jArray!=null){
                    ACache.get(getApplicationContext()).put("ybc_address", jArray);
                    //跟新最近账户
                    if (jArray.size() != 0) {
                        ACache.get(getApplicationContext()).put("ybc_address_last", jArray.getJSONObject(0));
                    }else{
                        putAddress("YBC","");
                    }
                }else{
                    putAddress("YBC","");
                }
            }
        }
    };

    /**
     * 获取LTC地址转回调
     */
    private Handler handlerLTC = new HttpHandler(true, this, false) {
        @Override
        protected void succeed(JSONArray jArray, int code) {
            super.succeed(jArray, code);
            // Same flow as handlerBTC, with the "ltc_address" keys and "LTC" as the coin to
            // create.
            if (code == 200) {
                if(jArray!=null){
                    ACache.get(getApplicationContext()).put("ltc_address", jArray);
                    //跟新最近账户
                    if (jArray.size() != 0) {
                        ACache.get(getApplicationContext()).put("ltc_address_last", jArray.getJSONObject(0));
                    } else {
                        putAddress("LTC","");
                    }
                }else{
                    putAddress("LTC","");
                }
            }
        }
    };

    /**
     * 获取VAP地址转回调
     */
    private Handler handlerVAP = new HttpHandler(true,this,false) {
        @Override
        protected void succeed(JSONArray jArray, int code) {
            super.succeed(jArray, code);
            // Same flow as handlerBTC, with the "vap_address" keys and "VAP" as the coin to
            // create.
            if (code == 200) {
                if(jArray!=null){
                    ACache.get(getApplicationContext()).put("vap_address", jArray);
                    //跟新最近账户
                    if (jArray.size() != 0) {
                        ACache.get(getApplicationContext()).put("vap_address_last", jArray.getJSONObject(0));
                    }else{
                        putAddress("VAP","");
                    }
                }else{
                    putAddress("VAP","");
                }
            }
        }
    };

    /**
     * 获取服务器上的用户信息并存入全局变量
     */
    private Handler userinfo_handler = new HttpHandler(this, false) {
        @Override
        protected void succeed(JSONObject jObject, int code) {
            super.succeed(jObject, code);
            // The whole profile object replaces the global one; a non-200 code or null body keeps
            // whatever profile was set before.
            if(code==200&&jObject!=null){
                GEMApplication.getInstance().setMyJSON(jObject);
            }
        }
    };

    /**
     * The system sends ACTION_CLOSE_SYSTEM_DIALOGS with a "reason" extra when the user presses
     * Home ("homekey") or opens Recents ("recentapps"). Both reasons clear the same two
     * application flags that the Back key handler clears.
     */
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";

        String SYSTEM_HOME_KEY_LONG = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)){
                    GEMApplication.getInstance().setFromCamera(false);
                    GEMApplication.getInstance().setActiveState(false);
                    Log.e("44444444","4444444");
                }else if(TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)){
                    GEMApplication.getInstance().setFromCamera(false);
                    GEMApplication.getInstance().setActiveState(false);
                    Log.e("444444445555","44444445555555");
                }
            }
        }
    };

    // region ~OnCreate

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //更新友盟在线参数
        MobclickAgent.updateOnlineConfig(this);
        // Registered here and unregistered in onDestroy; the two calls must stay paired or the
        // receiver leaks or the unregister throws.
        registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        initView();
        // Four independent requests start here, one per coin, and each completes in its own
        // handler in no fixed order.
        getAddress();
        new HttpConnectionUtils(userinfo_handler,GEMApplication.getInstance().getAccessToken()).get("https://api.wallet.example/api/Account/UserInfo");
        //启动LinesService
        Intent intent=new Intent();
        intent.putExtra("type",0);
        intent.setClass(MainActivity.this, LinesService.class);
        // The service started here is stopped in onDestroy, so it runs for as long as this
        // activity exists.
        startService(intent);
    }

    /**
     * 初始化四个碎片界面
     */
    private void initView() {
        fregment_home = new FragmentHome();
        fregment_event = new FragmentEvent();
        fregment_contact = new FragmentContact();
        fregment_profile = new FragmentProfile();
        // The array order fixes the tab indices that onTabClicked uses: 0 home, 1 event, 2
        // contact, 3 profile, matching imageViews.
        fragments = new Fragment[]{fregment_home, fregment_event, fregment_contact, fregment_profile};
        imageViews = new ImageView[4];
        imageViews[0] = (ImageView) findViewById(R.id.iv_home);
        imageViews[1] = (ImageView) findViewById(R.id.iv_event);
        imageViews[2] = (ImageView) findViewById(R.id.iv_contact);
        imageViews[3] = (ImageView) findViewById(R.id.iv_profile);
        // All four fragments are added once and three are hidden, so later tab switches only
        // toggle visibility and each fragment keeps its state. Showing home matches the default
        // currentTabIndex of 0.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fregment_home)
                .add(R.id.fragment_container, fregment_event)
                .add(R.id.fragment_container, fregment_contact)
                .add(R.id.fragment_container, fregment_profile)
                .hide(fregment_event)
                .hide(fregment_contact)
                .hide(fregment_profile)
                .show(fregment_home).commit();
    }
    // endregion



    // region ~底部导航点击事件处理

    /**
     * 底部按钮点击实现碎片的切换
     *
     * @param view 点击的视图特征
     */
    public void onTabClicked(View view) {
        // index is a field, so a view id outside the switch keeps the previous index and acts like
        // a click on the last chosen tab.
        boolean isCenter = false;
        switch (view.getId()) {
            case R.id.re_home:
                index = 0;
                break;
            case R.id.re_event:
                index = 1;
                break;
            case R.id.re_center:
                isCenter = true;
                break;
            case R.id.re_contact:
                index = 2;
                break;
            case R.id.re_profile:
                index = 3;
                break;
        }

        if(!isCenter) {
            // Example: on home (currentTabIndex 0), tapping contact sets index 2. This hides
            // fragments[0], shows fragments[2], moves the selected state from imageViews[0] to
            // imageViews[2], and sets currentTabIndex to 2. Tapping the current tab again skips
            // the transaction.
            if (currentTabIndex != index) {
                FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
                trx.hide(fragments[currentTabIndex]);
                // Every fragment is already added by initView, so this add only runs if a fragment
                // is no longer attached.
                if (!fragments[index].isAdded()) {
                    trx.add(R.id.fragment_container, fragments[index]);
                }
                trx.show(fragments[index]).commit();
            }
            imageViews[currentTabIndex].setSelected(false);
            imageViews[index].setSelected(true);
            currentTabIndex = index;
        }else{

            // The centre button never changes index or currentTabIndex, so the visible tab stays
            // the same behind the dialog.
            showPayReceiveDialog();

        }
    }

    /**
     * 底部导航中间的按钮点击效果
     */
    private void showPayReceiveDialog(){
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口里的内容,这也是个自定义的布局
        window.setContentView(R.layout.dialog_center);

        ImageView iv_pay= (ImageView) window.findViewById(R.id.iv_pay);
        ImageView iv_recieve= (ImageView) window.findViewById(R.id.iv_recieve);
        iv_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this,PayActivity.class));
                // The dialog is cancelled after launching the target screen so it is gone when the
                // user returns here.
                dlg.cancel();
            }
        });

        iv_recieve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this,ReceiveActivity.class));
                dlg.cancel();
            }
        });
    }

    /**
     * 获取服务器上的本人钱包地址
     */
    private void getAddress(){
        //获取当前币种服务器地址
        new HttpConnectionUtils(handlerBTC,GEMApplication.getInstance().getAccessToken()).get("https://api.wallet.example/api/Addresses?coin=BTC");
        new HttpConnectionUtils(handlerYBC,GEMApplication.getInstance().getAccessToken()).get("https://api.wallet.example/api/Addresses?coin=YBC");
        new HttpConnectionUtils(handlerLTC,GEMApplication.getInstance().getAccessToken()).get("https://api.wallet.example/api/Addresses?coin=LTC");
        new HttpConnectionUtils(handlerVAP,GEMApplication.getInstance().getAccessToken()).get("https://api.wallet.example/api/Addresses?coin=VAP");
    }

    /**
     * 请求服务器生成相应的钱包地址
     */
    private void putAddress(String type,String label){
        // The body is {"coin": type, "label": label} and is sent by PUT; createAddressHandler then
        // fetches that coin's list again. Every caller here passes an empty label.
        JSONObject json = new JSONObject();
        json.put("coin", type);
        json.put("label", label);
        //创建地址
        new HttpConnectionUtils(createAddressHandler,GEMApplication.getInstance().getAccessToken()).put("https://api.wallet.example/api/Addresses",json);
    }
    // endregion
    @Override
    protected void onDestroy() {
        //页面关闭时，停止服务
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, LinesService.class);
        // Stops the LinesService that onCreate started; the receiver is unregistered before
        // super.onDestroy for the same lifecycle pairing.
        stopService(intent);
        unregisterReceiver(mHomeKeyEventReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back sends the task to the background instead of finishing this activity. With
            // false, the move happens only if this activity is the task's root.
            moveTaskToBack(false);
            GEMApplication.getInstance().setFromCamera(false);
            GEMApplication.getInstance().setActiveState(false);
            // Returning true consumes Back so the default handling, which would finish the
            // activity, never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
