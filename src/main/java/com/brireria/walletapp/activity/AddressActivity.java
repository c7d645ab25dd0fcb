/*
 * Lists the user's receiving addresses for one coin in a pull-to-refresh list and lets the user
 * create a new address or switch coin. The starting coin comes from the cached "viewpager_coin"
 * value: "1", "2" and "3" map to YBC, LTC and VAP, and anything else, including a missing value,
 * maps to BTC. getData sends its response to handler, which replaces dataArray; putAddress sends a
 * label to createAddressHandler, which caches the new address per coin and appends it. Tapping a
 * row opens ReceiveActivity with that row's coin and address.
 */
package com.brireria.walletapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import com.brireria.walletapp.utils.ACache;
import com.brireria.walletapp.widget.AddPopWindow;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class AddressActivity extends BaseActivity {
	/**
	 * Coin code used for both fetching and creating addresses; it is set in onCreate and replaced
	 * after a coin is chosen.
	 */
	private String type = null;
	private PullToRefreshListView pull_refresh_list;
	private ListView listview;
	public static final int COIN_CHOOSE = 100;
	/**
	 * Rows behind the adapter; each fetch replaces the array and each created address is appended
	 * to it.
	 */
	public JSONArray dataArray = new JSONArray();
	private MyAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address);
		String viewpager_coin = ACache.get(getApplicationContext()).getAsString("viewpager_coin");
		if (!TextUtils.isEmpty(viewpager_coin) && viewpager_coin.equals("2")) {
			type = "LTC";
		} else if (!TextUtils.isEmpty(viewpager_coin) && viewpager_coin.equals("1")) {
			type = "YBC";
		} else if (!TextUtils.isEmpty(viewpager_coin) && viewpager_coin.equals("3")) {
			type = "VAP";
		} else {
			type = "BTC";
		}
		initView();

	}

	private void initView() {
		pull_refresh_list = (PullToRefreshListView) findViewById(R.id.contact_list);
		pull_refresh_list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);// 设置PullToRefreshListView目前的模式，禁用上拉
		pull_refresh_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(AddressActivity.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				getData(type);
			}
		});
		listview = pull_refresh_list.getRefreshableView();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracts one for the header row the refreshable ListView places before the
				// data, so the first address sits at list position 1.
				JSONObject json = adapter.getItem(position - 1);
				String coin = json.getString("coin");
				String address = json.getString("address");
				Intent intent = new Intent();
				intent.putExtra("coin", coin);
				intent.putExtra("address", address);
				intent.setClass(AddressActivity.this, ReceiveActivity.class);
				startActivity(intent);
			}
		});

		// Popup item 1 opens the new-address dialog; item 2 opens CoinChooseActivity and waits for
		// its result.
		final AddPopWindow addPopWindow = new AddPopWindow(this, GEMApplication.getInstance().getResources().getString(R.string.creat_new_address), GEMApplication.getInstance().getResources().getString(R.string.coin_choose), new AddPopWindow.ClickCallBack() {
			@Override
			public void clicked(int type) {
				switch (type) {
				case 1:
					showMyDialog();
					break;
				case 2:
					startActivityForResult(new Intent(AddressActivity.this, CoinChooseActivity.class), COIN_CHOOSE);
					break;
				default:
					break;
				}
			}
		});
		// Puts the list into its refreshing state for the initial load; handler ends that state
		// with onRefreshComplete after a successful fetch.
		pull_refresh_list.setRefreshing(false);
		getData(type);

		final ImageView iv_more = (ImageView) findViewById(R.id.iv_more);
		iv_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPopWindow.showPopupWindow(iv_more);
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful COIN_CHOOSE result replaces type and reloads the list for the new
		// coin.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case COIN_CHOOSE:
				type = data.getStringExtra("type");
				getData(type);
				break;
			default:
				break;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The dialog has to be shown before getWindow is used to set its content. Clearing
	 * FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM lets the label field accept typing.
	 */
	private void showMyDialog() {
		// 创建弹窗
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_addr_create);// 设置弹窗内容
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);// 清除不可聚焦标志，使输入框可以输入

		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);// 自动弹出输入法
		final EditText et_label = (EditText) window.findViewById(R.id.et_label);
		TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
		TextView tv_ok = (TextView) window.findViewById(R.id.tv_ok);
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
		tv_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trimmed label is sent as is, even when empty, together with the current
				// type.
				putAddress(type, et_label.getText().toString().trim());
				dlg.cancel();
			}
		});
	}

	private void getData(String type) {
		// type is appended to the query unencoded, for example coin=BTC.
		new HttpConnectionUtils(handler, GEMApplication.getInstance().getAccessToken()).get("https://api.coinapp.example/api/Addresses?coin=" + type);
	}

	private void putAddress(String type, String label) {
		JSONObject data = new JSONObject();
		data.put("coin", type);
		data.put("label", label);
		new HttpConnectionUtils(createAddressHandler, GEMApplication.getInstance().getAccessToken()).put("https://api.coinapp.example/api/Addresses", data);
	}

	/**
	 * On a 200 with a body, stores the new address under a per-coin cache key, where any type
	 * other than BTC, YBC or VAP uses the LTC key. It then appends the address and rebuilds the
	 * adapter.
	 */
	private Handler createAddressHandler = new HttpHandler(false, this, true) {
		@Override
		protected void succeed(JSONObject jObject, int code) {
			super.succeed(jObject, code);
			if (code == 200 && jObject != null) {
				pull_refresh_list.onRefreshComplete();
				if (type.equals("BTC")) {
					ACache.get(getApplicationContext()).put("btc_address_last", jObject);
				} else if (type.equals("YBC")) {
					ACache.get(getApplicationContext()).put("ybc_address_last", jObject);
				} else if (type.equals("VAP")) {
					ACache.get(getApplicationContext()).put("vap_address_last", jObject);
				} else {
					ACache.get(getApplicationContext()).put("ltc_address_last", jObject);
				}
				dataArray.add(jObject);
				adapter = new MyAdapter(AddressActivity.this, dataArray);
				listview.setAdapter(adapter);
			}
		}
	};

	/**
	 * Handles the list fetch as a JSONArray; only a 200 with a body ends the refresh and swaps the
	 * rows.
	 */
	private Handler handler = new HttpHandler(true, this, false) {
		@Override
		protected void succeed(JSONArray jArray, int code) {
			super.succeed(jArray, code);
			if (code == 200 && jArray != null) {
				pull_refresh_list.onRefreshComplete();
				// The server list replaces the old one outright, so rows added by createAddressHandler stay
				// only if the server returns them.
				dataArray = jArray;
				adapter = new MyAdapter(AddressActivity.this, dataArray);
				listview.setAdapter(adapter);
			}
		}

	};

	/**
	 * Adapter over the array it was built with; the activity shows each change to dataArray by
	 * building a new MyAdapter.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Context context;
		public static final int btcDrawable = R.drawable.pay_btc, ybcDrawable = R.drawable.pay_ybc, ltcDrawable = R.drawable.pay_ltc, vapDrawable = R.drawable.pay_vap;
		private JSONArray jsons;

		public MyAdapter(Context context, JSONArray jsons) {
			this.context = context;
			this.jsons = jsons;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return jsons.size();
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
				convertView = inflater.inflate(R.layout.item_address, parent, false);
			}
			// A recycled row already carries its ViewHolder in its tag, so findViewById runs once
			// per inflated row.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
				holder.tv_label = (TextView) convertView.findViewById(R.id.tv_label);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);

				convertView.setTag(holder);
			}

			JSONObject json = getItem(position);
			String coin = json.getString("coin");
			String createdAt = json.getString("createdAt");
			String address = json.getString("address");
			String label = json.getString("label");

			// Each of the four known coins sets its own icon; any other coin leaves iv_image as it
			// was.
			if (coin.equals("BTC")) {
				holder.iv_image.setImageResource(R.drawable.pay_btc);
			} else if (coin.equals("YBC")) {
				holder.iv_image.setImageResource(R.drawable.pay_ybc);
			} else if (coin.equals("LTC")) {
				holder.iv_image.setImageResource(R.drawable.pay_ltc);
			} else if (coin.equals("VAP")) {
				holder.iv_image.setImageResource(R.drawable.pay_vap);
			}
			String time = "";
			// Shows only the text before the first T of createdAt; a null value or one without a T
			// shows an empty time.
			if (createdAt != null && createdAt.contains("T")) {
				time = createdAt.substring(0, createdAt.indexOf("T"));
			}
			holder.tv_label.setText(label);
			holder.tv_time.setText(time);
			holder.tv_address.setText(address);

			return convertView;
		}

		public class ViewHolder {
			ImageView iv_image;
			TextView tv_label, tv_time, tv_address;
		}
	}

}
