/*
 * Shows exchange rates for one coin picked by the int extra "type" and returns the tapped row's
 * "code" and "rate" as the activity result. Data is cache-first: onCreate shows the JSON array
 * cached under a per-coin key and requests the network only when that lookup gives null. The
 * handler then shows the fetched array and stores it under the same key. The mapping is 0 BTC, 1
 * YBC, 3 VAP and any other value LTC. onCreate and the handler must use the same mapping so keys
 * and URLs agree.
 */
package com.brireria.walletapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brireria.walletapp.R;
import com.brireria.walletapp.task.HttpConnectionUtils;
import com.brireria.walletapp.task.HttpHandler;
import com.brireria.walletapp.utils.ACache;

/**
 * @des 人民币兑换比例
 */
public class CNYActivity extends BaseActivity {

	private ListView listview;
	private JSONArray data = new JSONArray();
	private MyAdapter adapter;
	private String data_url;
	/**
	 * Set in onCreate before any request and read again by the handler to choose the cache key.
	 */
	int type = 0;
	/**
	 * Only a 200 response with a non-null array replaces the adapter; anything else leaves the
	 * current list.
	 */
	private Handler handler = new HttpHandler(true, this,true) {
		@Override
		protected void succeed(JSONArray jArray, int code) {
			super.succeed(jArray, code);
			if (code == 200) {
				if (jArray == null) {
					return;
				}
				adapter = new MyAdapter(CNYActivity.this, jArray);
				listview.setAdapter(adapter);
				if (type == 0) {
					// Must mirror the branches in onCreate; for example type 2 falls to the else
					// and writes LTCJSON, matching the LTC URL chosen there.
					ACache.get(getApplicationContext()).put("BTCJSON", jArray);
				} else if (type == 1) {
					ACache.get(getApplicationContext()).put("YBCJSON", jArray);
				}else if (type == 3) {
					ACache.get(getApplicationContext()).put("VAPJSON", jArray);
				}  else {
					ACache.get(getApplicationContext()).put("LTCJSON", jArray);
				}

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cny);
		listview = (ListView) findViewById(R.id.listview);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the adapter field, which the handler may have swapped, so the result
				// always comes from the rows currently shown.
				JSONObject json = adapter.getItem(position);

				String code = json.getString("code");
				Double rate = json.getDouble("rate");
				Intent intent = new Intent();
				intent.putExtra("code", code);
				intent.putExtra("rate", rate);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// Without the extra, type is 0 and the BTC key and URL are used.
		type = getIntent().getIntExtra("type", 0);
		if (type == 0) {
			data = ACache.get(getApplicationContext()).getAsJSONArray("BTCJSON");
			data_url = "https://www.coinsite.example/api/extrates/BTC/CNY";
		} else if (type == 1) {
			data = ACache.get(getApplicationContext()).getAsJSONArray("YBCJSON");
			data_url = "https://www.coinsite.example/api/extrates/YBC/CNY";
		} else if (type == 3) {
			data = ACache.get(getApplicationContext()).getAsJSONArray("VAPJSON");
			data_url = "https://www.coinsite.example/api/extrates/VAP/CNY";
		} else {
			data = ACache.get(getApplicationContext()).getAsJSONArray("LTCJSON");
			data_url = "https://www.coinsite.example/api/extrates/LTC/CNY";
		}

		// Set even when data is null; getCount then returns 0, so the list stays empty until the
		// response arrives.
		adapter = new MyAdapter(CNYActivity.this, data);
		listview.setAdapter(adapter);
		// 没有缓存时从网络获取
		if (data == null) {
			// When a cached array exists, no request is made and the cached rates are what the
			// list shows.
			new HttpConnectionUtils(handler).get(data_url);
		}
	}

	class MyAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private JSONArray jsons;

		public MyAdapter(Context context, JSONArray jsons) {
			this.context = context;
			this.jsons = jsons;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null array counts as empty, so the list can be bound before any data exists.
			return jsons == null ? 0 : jsons.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return jsons.getJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_rate, parent, false);
			}

			// The holder is kept in the row's tag so recycled rows skip the findViewById lookups.
			ViewHolder holder = (ViewHolder) convertView.getTag();

			if (holder == null) {
				holder = new ViewHolder();
				holder.tv_code = (TextView) convertView.findViewById(R.id.tv_code);
				holder.tv_rate = (TextView) convertView.findViewById(R.id.tv_rate);
				convertView.setTag(holder);
			}

			JSONObject json = getItem(position);
			String code = json.getString("code");
			Double rate = json.getDouble("rate");

			holder.tv_code.setText(code);
			holder.tv_rate.setText(String.valueOf(rate));

			return convertView;
		}

		public class ViewHolder {
			TextView tv_code;
			TextView tv_rate;
		}

	}

}
