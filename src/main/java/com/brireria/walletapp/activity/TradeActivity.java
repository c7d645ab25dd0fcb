/*
 * Shows the trade records as a pull-to-refresh list, fetched 50 at a time from the TradeRecords
 * endpoint with the application's access token. The list starts from the copy cached under
 * "trade_list", and the first page is requested at once. Pulling down refetches offset 0 and
 * replaces the list; pulling up requests the next offset and appends to it. Both response handlers
 * rebuild a TradeAdapter over the new data, which drops repeated ids, and write the data back to
 * the same cache key. Tapping a row opens TradeDetailActivity with that record as JSON text.
 */
package com.brireria.walletapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class TradeActivity extends BaseActivity {
    private ListView actualListView;
    private PullToRefreshListView pull_refresh_list;
    private TradeAdapter adapter;
    /**
     * Offset of the most recent page request: reset to 0 on pull-down and raised by 50 on each
     * pull-up.
     */
    private int offset = 0;
    /**
     * Full record list behind the screen, which may hold repeated ids; the adapter keeps its own
     * deduplicated copy.
     */
    private JSONArray data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade);
        // A list cached on an earlier visit is shown immediately. A missing entry becomes an empty
        // array, so the adapter can be built before any response arrives.
        data=ACache.get(getApplicationContext()).getAsJSONArray("trade_list");
        if(data==null){
            data=new JSONArray();
        }
        initView();
    }

    private void initView() {
        pull_refresh_list = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // 设置下拉或上拉刷新
        pull_refresh_list.setMode(PullToRefreshBase.Mode.BOTH);

        // 设置刷新时显示的提示标签
        ILoadingLayout startLabels = pull_refresh_list.getLoadingLayoutProxy(
                true, false);
        startLabels.setPullLabel("下拉刷新...");
        startLabels.setRefreshingLabel("正在载入...");
        startLabels.setReleaseLabel("放开刷新...");

        ILoadingLayout endLabels = pull_refresh_list.getLoadingLayoutProxy(
                false, true);
        endLabels.setPullLabel("上拉刷新...");
        endLabels.setRefreshingLabel("正在载入...");
        endLabels.setReleaseLabel("放开刷新...");
        // 这是设置刷新事件
        pull_refresh_list
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // The offset goes up by the page size of 50 per pull-up (50, 100…).
                        offset += 50;
                        getData(offset, "50");
                        Log.e("222222222", "222222222");
                    }

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Pull-down always starts over from the first page, so the next pull-up
                        // asks for offset 50 again.
                        offset=0;
                        getData(offset,"50");
                        Log.e("1111111111", "11111111111");
                    }
                });
        actualListView = pull_refresh_list.getRefreshableView();
        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is reduced by one before indexing the adapter. The record is
                // passed on as a JSON string under the "json" extra, which TradeDetailActivity
                // parses.
                JSONObject json=adapter.getItem(position-1);
                startActivity(new Intent(TradeActivity.this, TradeDetailActivity.class).putExtra("json", json.toJSONString()));
            }
        });
        // This first adapter shows the cached data; the getData(0) call below then replaces it
        // through refreshhandler.
        adapter=new TradeAdapter(this,data);
        pull_refresh_list.setAdapter(adapter);
        getData(0,"50");
    }

    /**
     * Adapter over a deduplicated copy of a record array. Each refresh or append creates a new
     * instance rather than updating this one.
     */
    class TradeAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;
        JSONArray records = new JSONArray();
        /**
         * Ids already taken, in the same order as records. It is only consulted while the
         * constructor skips repeats.
         */
        List<String> ids = new ArrayList<>();

        //构造方法，参数有上下文对象，展示的数据集
        public TradeAdapter(Context context,JSONArray source) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            //按id去重后作为显示的数据集
            for(int i=0;i<source.size();i++){
                JSONObject record=source.getJSONObject(i);
                String id=record.getString("id");
                // The first record with a given id wins: for ids a, b, a the adapter holds two
                // records, a then b. A record without an id counts as id null, so only the first
                // such record is kept.
                if(!ids.contains(id)){
                    ids.add(id);
                    records.add(record);
                }
            }
        }

        //返回数据的条数
        @Override
        public int getCount() {
            return records.size();
        }

        //返回对应Position的数据项
        @Override
        public JSONObject getItem(int position) {
            return records.getJSONObject(position);
        }

        //返回对应Position的数据项的id
        @Override
        public long getItemId(int position) {
            // The row position itself serves as the item id.
            return position;
        }

        //View的创建，可以在此设置item的布局内容
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_trade, parent, false);
            }
            //使用ViewHolder提升效率
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // Child views are looked up once per inflated row and kept in the tag, so a recycled
            // convertView reuses them.
            if (holder == null) {
                holder = new ViewHolder();
                holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
                holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                holder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
                holder.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
                convertView.setTag(holder);
            }
            JSONObject json = getItem(position);
            String title = json.getString("title");
            String type = json.getString("type");
            String stateName=json.getString("stateName");
            String createdAt=json.getString("createdAt");
            String time="";
            // Only the part before the first T is shown: "abcTdef" becomes "abc". A value without
            // a T, or a missing value, shows an empty time.
            if(createdAt!=null&&createdAt.contains("T")){
                time=createdAt.substring(0,createdAt.indexOf("T"));
            }
            JSONArray currencyChanges=json.getJSONArray("currencyChanges");
            // Only the first currency change is shown, as the amount followed directly by the
            // currency code with no space between them.
            if(currencyChanges!=null&&!currencyChanges.isEmpty()&&currencyChanges.getJSONObject(0)!=null){
                JSONObject firstChange=currencyChanges.getJSONObject(0);
                String currencyCode = firstChange.getString("currencyCode");
                String amount=firstChange.getString("amount");
                holder.tv_money.setText(amount+currencyCode);
                // Drawing the top row also stores its amount text under "last_trade" in
                // LocalUserInfo. The stored value follows whichever record is first in the list
                // when that row is rendered.
                if(position==0){
                    LocalUserInfo.getInstance(getApplicationContext()).setUserInfo("last_trade",amount+currencyCode);
                }
            }else{
                // A record without currency changes shows no amount.
                holder.tv_money.setText("");
            }
            holder.tv_state.setText(stateName);
            holder.tv_content.setText(title);
            holder.tv_time.setText(time);
            // Called after the amount text is set, so the colour chosen for receive or send
            // applies to the text just written.
            setImage(holder.iv_image,holder.tv_money, type);
            return convertView;
        }

        //辅助类
        final class ViewHolder {
            ImageView iv_image;
            TextView tv_content;
            TextView tv_money;
            TextView tv_time;
            TextView tv_state;
        }
    }

    /**
     * Picks the row icon from the record type. Only receive and send also change the amount's text
     * colour, using opaque ARGB values. The other listed types keep whatever colour the view
     * already has, and an unlisted type changes nothing.
     */
    private void setImage(ImageView imageView,TextView tv_money, String type) {
        if(type.equals("receive")){
            imageView.setImageResource(R.drawable.trade_receive);
            tv_money.setTextColor(0xff278eb5);
        }else if(type.equals("send")){
            imageView.setImageResource(R.drawable.trade_pay);
            tv_money.setTextColor(0xfff56873);
        }else if(type.equals("product")){
            imageView.setImageResource(R.drawable.trade_reward);
        }else if(type.equals("exchange")){
            imageView.setImageResource(R.drawable.trade_exchange);
        }else if(type.equals("recharge")){
            imageView.setImageResource(R.drawable.trade_recharge);
        }
    }
    /**
     * Offset 0 goes to refreshhandler, which replaces the list; any other offset goes to
     * morehandler, which appends. The page size is passed through as text.
     */
    public void getData(int offset, String pagesize) {
        if (offset == 0) {
            new HttpConnectionUtils(refreshhandler, GEMApplication
                    .getInstance().getAccessToken())
                    .get("https://api.wallet.example/api/TradeRecords?offset=" + offset + "&&pagesize=" + pagesize);
        } else {
            new HttpConnectionUtils(morehandler, GEMApplication.getInstance()
                    .getAccessToken())
                    .get("https://api.wallet.example/api/TradeRecords?offset=" + offset + "&&pagesize=" + pagesize);
        }
    }

    /**
     * Created together with the activity object before onCreate runs, so it already exists when
     * initView makes the first request. It stops the refresh indicator on every success callback.
     * Only a 200 reply with a non-null array replaces data and the cache; otherwise the current
     * list stays.
     */
    private Handler refreshhandler = new HttpHandler(true, this, false) {
        @Override
        protected void succeed(JSONArray jArray, int code) {
            super.succeed(jArray, code);
            pull_refresh_list.onRefreshComplete();
            if (code == 200) {
                if (jArray != null) {
                    data = jArray;
                    adapter=new TradeAdapter(TradeActivity.this,jArray);
                    pull_refresh_list.setAdapter(adapter);
                    ACache.get(getApplicationContext()).put("trade_list", data);
                }
            }
        }
    };
    /**
     * Appends the page to data and rebuilds the adapter over the whole list, which drops ids
     * already seen. The combined list, repeats included, is what gets cached.
     */
    private Handler morehandler=new HttpHandler(true, this, false) {
        @Override
        protected void succeed(JSONArray jArray, int code) {
            super.succeed(jArray, code);
            pull_refresh_list.onRefreshComplete();
            if (code == 200 && jArray != null) {
                data.addAll(jArray);
                adapter=new TradeAdapter(TradeActivity.this,data);
                pull_refresh_list.setAdapter(adapter);
                ACache.get(getApplicationContext()).put("trade_list", data);
            }
        }
    };
}
