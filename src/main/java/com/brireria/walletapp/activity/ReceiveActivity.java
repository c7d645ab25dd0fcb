/*
 * Shows a receive screen for one coin: a QR code built from a coin URI with the current address
 * and an amount, an address that can be copied, paired coin and fiat amount fields, and a
 * pull-to-refresh list of incoming transactions for that address. onCreate reads four stored rates
 * and the fiat code, builds the views, takes the coin and address from the launching Intent or
 * from the cached last address, then calls getData. setData sets coin_now, address_now, coinScheme
 * and rate, redraws the QR code and shows cached transactions, and getData must come after it
 * because the request reads coin_now and address_now. Editing either amount field converts through
 * rate and rebuilds the QR content. Choosing another coin returns through onActivityResult into
 * setData and getData, and tapping a row opens ReceiveTradeDetailActivity with that row's JSON.
 */
package com.brireria.walletapp.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brireria.walletapp.GEMApplication;
import com.brireria.walletapp.R;
import com.brireria.walletapp.task.HttpConnectionUtils;
import com.brireria.walletapp.task.HttpHandler;
import com.brireria.walletapp.task.LocalUserInfo;
import com.brireria.walletapp.utils.ACache;
import com.brireria.walletapp.utils.DensityUtil;
import com.brireria.walletapp.widget.CopyPopWindow;
import com.google.zxing.WriterException;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zxing.encoding.EncodingHandler;

import java.text.DecimalFormat;

public class ReceiveActivity extends BaseActivity {
    /**
     * Request code for CoinChooseActivity; onActivityResult handles the chosen coin only under
     * this code.
     */
    public static final int COIN_CHOOSE = 100;
    private TextView tv_usd_type;
    private TextView tv_money_type;
    private ImageView iv_money_type;
    private EditText et_usd_type;
    private EditText et_money_type;
    private ImageView iv_erweima;
    private TextView tv_address;
    private ImageView iv_choose;
    /**
     * Multiplier from coin amount to fiat amount for the current coin. The fiat watcher converts
     * back with its reciprocal.
     */
    private double rate = 0;
    /**
     * Replaced in onCreate by the stored "coin" value before initView writes it to tv_usd_type.
     */
    private String fiatCurrency = "USD";
    /**
     * URI scheme placed before the address in the QR content, for example "bitcoin" for BTC.
     */
    String coinScheme = "";
    private PullToRefreshListView pull_refresh_list;
    private ListView actualListView;
    private TextWatcher coinAmountWatcher;
    private TextWatcher fiatAmountWatcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive);
        // Rates come from stored user info. Each must parse as a double or onCreate throws.
        // setData uses rate_0 for BTC, rate_1 for YBC, rate_3 for VAP and rate_2 for LTC and any
        // unrecognized code.
        rate_2 = Double.parseDouble(LocalUserInfo.getInstance(getApplicationContext()).getUserInfo("rate_2"));
        rate_1 = Double.parseDouble(LocalUserInfo.getInstance(getApplicationContext()).getUserInfo("rate_1"));
        rate_0 = Double.parseDouble(LocalUserInfo.getInstance(getApplicationContext()).getUserInfo("rate_0"));
        rate_3 = Double.parseDouble(LocalUserInfo.getInstance(getApplicationContext()).getUserInfo("rate_3"));
        // Must be read before initView, which shows this code in tv_usd_type.
        fiatCurrency = LocalUserInfo.getInstance(getApplicationContext()).getUserInfo("coin");
        initView();
        // The extras are used only when both are present. Otherwise getLastAddress loads the
        // cached address and finishes the activity if none exists.
        String coin = getIntent().getStringExtra("coin");
        String address = getIntent().getStringExtra("address");
        if (coin != null && address != null) {
            setData(coin, address);
        } else {
            getLastAddress();
        }
        // getData reads coin_now and address_now, so it must run after setData has set them.
        getData();
    }

    private double rate_3;
    private double rate_2 = 0;
    private double rate_1 = 0;
    private double rate_0 = 0;

    /**
     * Finds the views, wires the paired amount watchers, sets up the refresh list and opens the
     * detail screen when a row is tapped.
     */
    private void initView() {
        iv_erweima = (ImageView) findViewById(R.id.iv_erweima);
        tv_address = (TextView) findViewById(R.id.tv_address);
        iv_choose = (ImageView) findViewById(R.id.iv_choose);
        tv_usd_type = (TextView) findViewById(R.id.tv_usd_type);
        iv_money_type = (ImageView) findViewById(R.id.iv_money_type);
        tv_usd_type.setText(fiatCurrency);
        et_money_type = (EditText) findViewById(R.id.et_money_type);
        et_usd_type = (EditText) findViewById(R.id.et_usd_type);
        // Each watcher detaches the other while it rewrites the paired field, so the two don't trigger each other
        coinAmountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                et_usd_type.removeTextChangedListener(fiatAmountWatcher);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With rate 0.5 and coin text "2", jisuan gives "1.00" for the fiat field, and the
                // QR content becomes coinScheme:address_now?amount=2.
                if (isDouble(et_money_type.getText().toString()
                        .trim())) {
                    et_usd_type.setText(jisuan(et_money_type.getText()
                            .toString().trim(), rate));
                    String weima = coinScheme
                            + ":"
                            + address_now + "?" + "amount="
                            + et_money_type.getText().toString().trim();
                    setWeiMa(weima);
                }
                // Empty text fails isDouble, so clearing the coin field clears the fiat field but
                // leaves the QR code with its last amount.
                if (TextUtils.isEmpty(et_money_type.getText().toString().trim())) {
                    et_usd_type.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Restored only after onTextChanged has written et_usd_type, so later edits typed
                // into the fiat field still convert.
                et_usd_type.addTextChangedListener(fiatAmountWatcher);
            }
        };

        fiatAmountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                et_money_type.removeTextChangedListener(coinAmountWatcher);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Converts with 1 / rate. For example, fiat "10" at rate 4 gives 10 × 0.25 = 2.5,
                // shown as "2.50".
                if (isDouble(et_usd_type.getText().toString().trim())) {
                    et_money_type.setText(jisuan(
                            et_usd_type.getText().toString().trim(),
                            1 / rate));
                    // The amount is read back from et_money_type after its setText, so the QR
                    // carries the converted coin amount, such as amount=2.50.
                    String weima = coinScheme
                            + ":"
                            + address_now + "?" + "amount="
                            + et_money_type.getText().toString().trim();
                    setWeiMa(weima);
                }
                if (TextUtils.isEmpty(et_usd_type.getText().toString().trim())) {
                    et_money_type.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                et_money_type.addTextChangedListener(coinAmountWatcher);
            }
        };

        et_money_type.addTextChangedListener(coinAmountWatcher);
        et_usd_type.addTextChangedListener(fiatAmountWatcher);

        pull_refresh_list = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // Refreshing only starts from a pull at the bottom. Each refresh reloads the same first
        // page through getData and does not append to the list.
        pull_refresh_list.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        ILoadingLayout startLabels = pull_refresh_list.getLoadingLayoutProxy(
                true, false);
        startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在载入...");// 刷新时
        startLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示

        ILoadingLayout endLabels = pull_refresh_list.getLoadingLayoutProxy(
                false, true);
        endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在载入...");// 刷新时
        endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示
        pull_refresh_list
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        getData();
                    }
                });

        actualListView = pull_refresh_list
                .getRefreshableView();
        actualListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // the list's header takes position 0
                        JSONObject json = adapter.getItem(position - 1);
                        // The whole record travels as a JSON string under "json", and
                        // ReceiveTradeDetailActivity parses it back.
                        startActivity(new Intent(ReceiveActivity.this,
                                ReceiveTradeDetailActivity.class).putExtra(
                                "json", json.toJSONString()));
                    }

                });

    }

    /**
     * Returns true only when the text parses as a double. Empty text, a lone "." or a lone "-"
     * give false, so the other field is left alone while the user is still typing.
     */
    private boolean isDouble(String string) {
        boolean isD = false;
        try {
            Double.parseDouble(string);
            isD = true;
        } catch (Exception e) {
        }
        return isD;
    }

    /**
     * Picks the cached entry by "viewpager_coin": "2" gives LTC, "1" YBC and "3" VAP, while a
     * missing or any other value gives BTC. The entry must hold "coin" and "address".
     */
    private void getLastAddress() {
        JSONObject json = null;
        String viewpager_coin = ACache
                .get(getApplicationContext()).getAsString(
                        "viewpager_coin");
        if (!TextUtils.isEmpty(viewpager_coin) && viewpager_coin.equals("2")) {
            json = ACache.get(getApplicationContext())
                    .getAsJSONObject("ltc_address_last");
        } else if (!TextUtils.isEmpty(viewpager_coin)
                && viewpager_coin.equals("1")) {
            json = ACache.get(getApplicationContext())
                    .getAsJSONObject("ybc_address_last");
        } else if (!TextUtils.isEmpty(viewpager_coin)
                && viewpager_coin.equals("3")) {
            json = ACache.get(getApplicationContext())
                    .getAsJSONObject("vap_address_last");
        } else {
            json = ACache.get(getApplicationContext())
                    .getAsJSONObject("btc_address_last");
        }
        if (json == null) {
            finish();
        } else {
            setData(json.getString("coin"), json.getString("address"));
        }
    }

    /**
     * Multiplies amount by rate, formats the product through formatFloatNumber and keeps at most
     * three digits after the point. For example, "1.5" at rate 3 gives 4.5, returned as "4.50".
     * Any parse failure returns "0.00".
     */
    private String jisuan(String amount, double rate) {
        String jisuan_result = "0.00";
        try {
            String total = formatFloatNumber(Double.parseDouble(amount) * rate);
            if (total != null && total.contains(".")
                    && total.length() > total.indexOf(".") + 4) {
                total = total.substring(0, total.indexOf(".") + 4);
            }
            jisuan_result = total;
        } catch (Exception e) {

        }
        return jisuan_result;

    }

    /**
     * Zero returns "0.00" directly. Other values are rounded to two decimals with DecimalFormat's
     * default half-even rounding. The pattern sets no minimum integer digits, so 0.5 becomes
     * ".50", and the separator follows the default locale.
     */
    public static String formatFloatNumber(double value) {
        String s = "0.00";
        if (value != 0.0) {
            @SuppressWarnings("static-access")
            DecimalFormat df = new DecimalFormat("########.00");
            s = df.format(value);
        }
        return s;
    }

    /**
     * Current receiving address. setData writes it, and the QR content, getData and the
     * transaction cache key all read it.
     */
    private String address_now;
    private String coin_now;

    /**
     * Switches the whole screen to one coin. BTC, YBC and VAP map to the schemes bitcoin, ybcoin
     * and vapcoin, and any other code falls back to litecoin. The click listeners are set again on
     * each call, which replaces the earlier ones.
     */
    private void setData(String code_type, String address) {
        coin_now = code_type;
        address_now = address;
        if (code_type.equals("BTC")) {
            coinScheme = "bitcoin";
            iv_choose.setImageResource(R.drawable.sele_btc);
            iv_money_type.setImageResource(R.drawable.pay_btc);
            rate = rate_0;
        } else if (code_type.equals("YBC")) {
            iv_choose.setImageResource(R.drawable.sele_ybc);
            iv_money_type.setImageResource(R.drawable.pay_ybc);
            rate = rate_1;
            coinScheme = "ybcoin";
        } else if (code_type.equals("VAP")) {
            iv_choose.setImageResource(R.drawable.sele_vap);
            iv_money_type.setImageResource(R.drawable.pay_vap);
            rate = rate_3;
            coinScheme = "vapcoin";
        } else {
            coinScheme = "litecoin";
            iv_choose.setImageResource(R.drawable.sele_ltc);
            iv_money_type.setImageResource(R.drawable.pay_ltc);
            rate = rate_2;
        }
        // BTC at address A gives "bitcoin:A?amount=0". The amount fields keep whatever text they
        // already hold.
        String weima = coinScheme + ":" + address + "?" + "amount=0";
        setWeiMa(weima);
        tv_address.setText(address);
        tv_address.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CopyPopWindow copyPopWindow = new CopyPopWindow(
                        ReceiveActivity.this, new CopyPopWindow.ClickCallBack() {

                    @Override
                    public void clicked(int type) {
                        // Only callback type 1 copies the shown address to the clipboard; every
                        // other type does nothing.
                        switch (type) {
                            case 1:
                                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                cmb.setText(tv_address.getText()
                                        .toString());
                                break;

                            default:
                                break;
                        }
                    }
                });
                copyPopWindow.showPopupWindow(tv_address);
            }
        });

        iv_choose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The chosen coin comes back in onActivityResult under COIN_CHOOSE.
                startActivityForResult(new Intent(ReceiveActivity.this,
                        CoinChooseActivity.class), COIN_CHOOSE);
            }
        });

        // Looked up here rather than in initView, so tv_money_type is null until setData has run
        // once.
        tv_money_type = (TextView) findViewById(R.id.tv_money_type);
        tv_money_type.setText(code_type);
        // Same key that transactionsHandler writes after a successful load, so cached transactions show
        // before the network answers. With no cache entry the previous adapter stays.
        JSONArray jArray = ACache.get(getApplicationContext()).getAsJSONArray(address_now);
        Log.e("address_now22----->>>>", address_now);
        if (jArray != null) {
            adapter = new TradeAdapter(ReceiveActivity.this, jArray);
            pull_refresh_list.setAdapter(adapter);
        } else {
            Log.e("77777", "77777");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, and super is called only in that case too.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case COIN_CHOOSE:

                    // A "type" extra is required here. Picking the coin already shown changes
                    // nothing.
                    String chosenCoin = data.getStringExtra("type");
                    if (!chosenCoin.equals(coin_now)) {
                        if (chosenCoin.equals("BTC")) {
                            iv_choose.setImageResource(R.drawable.sele_btc);
                            iv_money_type.setImageResource(R.drawable.pay_btc);
                            rate = rate_0;
                        } else if (chosenCoin.equals("YBC")) {
                            iv_choose.setImageResource(R.drawable.sele_ybc);
                            iv_money_type.setImageResource(R.drawable.pay_ybc);
                            rate = rate_1;
                        } else if (chosenCoin.equals("VAP")) {
                            iv_choose.setImageResource(R.drawable.sele_vap);
                            iv_money_type.setImageResource(R.drawable.pay_vap);
                            rate = rate_3;
                        } else {
                            iv_choose.setImageResource(R.drawable.sele_ltc);
                            iv_money_type.setImageResource(R.drawable.pay_ltc);
                            rate = rate_2;
                        }
                        tv_money_type.setText(chosenCoin);
                        // The chosen coin's last address is loaded through setData, as
                        // getLastAddress does for the home page's coin, and its transactions are
                        // fetched again.
                        JSONObject json = ACache.get(getApplicationContext()).getAsJSONObject(chosenCoin.toLowerCase() + "_address_last");
                        if (json == null) {
                            // Without a cached address for the chosen coin, the screen closes.
                            finish();
                            break;
                        }
                        setData(chosenCoin, json.getString("address"));
                        coin_now = chosenCoin;
                        // Reloads transactions for the new address after setData has shown any
                        // cached ones.
                        getData();
                    }

                    break;

                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Encodes the content as a QR bitmap with a side of 170 dp converted to pixels. Empty content
     * finishes the activity. An encoding failure only prints the stack trace and leaves the
     * previous image in place.
     */
    public void setWeiMa(String content) {
        try {
            if (!content.equals("")) {
                Bitmap qrCodeBitmap = EncodingHandler
                        .createQRCode(
                                content,
                                DensityUtil.dip2px(getApplicationContext(),
                                        170));
                Log.e("DensityUtil.dip2px(getApplicationContext(), 150)", String.valueOf(DensityUtil.dip2px(getApplicationContext(),
                        170)));
                iv_erweima.setImageBitmap(qrCodeBitmap);
            } else {
                finish();
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    private TradeAdapter adapter;
    /**
     * Receives the transaction list requested by getData. The refresh indicator stops on every
     * call to succeed, but the list changes only on success.
     */
    private Handler transactionsHandler = new HttpHandler(true, this, false) {

        @Override
        protected void succeed(JSONArray jArray, int code) {
            super.succeed(jArray, code);
            pull_refresh_list.onRefreshComplete();
            // Only code 200 with a non-null array replaces the adapter. The array is then cached
            // under address_now, so it can be shown at once next time.
            if (code == 200 && jArray != null) {
                adapter = new TradeAdapter(ReceiveActivity.this, jArray);
                pull_refresh_list.setAdapter(adapter);
                ACache.get(getApplicationContext()).put(address_now,
                        jArray);
                Log.e("address_now----->>>", address_now);
                Log.e("jArray----->>>", jArray.toJSONString());
            }
        }

    };

    /**
     * Fetches the first page (offset 0, up to 50) for coin_now and address_now. The result arrives
     * in transactionsHandler.
     */
    public void getData() {
        // Returns at once. The access token comes from the application instance, and coin_now and
        // address_now go into the query without encoding.
        new HttpConnectionUtils(transactionsHandler, GEMApplication.getInstance()
                .getAccessToken()).get("https://api.wallet.example/api"
                + "/Transactions?offset=0&&pagesize=50&&currency="
                + coin_now + "&&address=" + address_now);
    }

    /**
     * Backs the list with a JSON array of transaction records. Each row shows deposit.txId, the
     * date part of createdAt, and deposit.amount followed by currencyCode.
     */
    class TradeAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;
        JSONArray records;

        public TradeAdapter(Context context, JSONArray records) {
            this.context = context;
            this.records = records;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return records.getJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_address_trade,
                        parent, false);
            }
            // The holder is kept in the view's tag, so a recycled row skips the findViewById
            // lookups.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.tv_content = (TextView) convertView
                        .findViewById(R.id.tv_content);
                holder.tv_time = (TextView) convertView
                        .findViewById(R.id.tv_time);
                holder.tv_money = (TextView) convertView
                        .findViewById(R.id.tv_money);
                convertView.setTag(holder);
            }
            JSONObject json = getItem(position);
            // Each record must contain a "deposit" object holding "txId" and "amount".
            JSONObject deposit = json.getJSONObject("deposit");
            String txId = deposit.getString("txId");
            holder.tv_content.setText(txId);
            String time = "";
            String createdAt = json.getString("createdAt");
            // A value shaped like "YYYY-MM-DDThh:mm:ss" keeps only the part before T. Without a T,
            // the time cell stays blank.
            if (createdAt != null && createdAt.contains("T")) {
                time = createdAt.substring(0, createdAt.indexOf("T"));
            }
            holder.tv_time.setText(time);
            String currencyCode = json.getString("currencyCode");
            String amount = deposit.getString("amount");
            // Amount and code are joined without a space, unlike on the detail screen.
            holder.tv_money.setText(amount + currencyCode);
            return convertView;
        }

        final class ViewHolder {
            TextView tv_content, tv_time, tv_money;
        }

    }
}
