/*
 * Home screen that shows four coin balances in a swipeable pager and a fiat total for the page in
 * view, plus the last trade. onActivityCreated builds the views, creates one HTTP reply handler
 * per request type, asks for balances and the trade list, and starts a repeating poll for exchange
 * rates. Balance and rate replies write into the shared arrays balances and rate, indexed by page
 * slot (0 BTC, 1 YBC, 2 LTC, 3 VAP), then call pageListener to redraw the total for the current
 * slot. The currency picker's result recomputes the rates from the cached BTC rate list, and
 * onResume restores the last page and last trade from storage.
 */
package com.brireria.walletapp.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brireria.walletapp.GEMApplication;
import com.brireria.walletapp.R;
import com.brireria.walletapp.task.HttpConnectionUtils;
import com.brireria.walletapp.task.HttpHandler;
import com.brireria.walletapp.task.LocalUserInfo;
import com.brireria.walletapp.utils.ACache;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class FragmentHome extends Fragment{

	/**
	 * Request code for the currency picker; onActivityResult handles only this code.
	 */
	static final  int TO_CNY = 100;
	
	/**
	 * Request code for the trade screen; onActivityResult has no case for it, so its result does
	 * nothing here.
	 */
	static final  int TO_TRADE = 200;

	private ViewPager viewpager;

	/**
	 * Refresh icon per page slot; it spins while a balance request is pending and balanceHandler
	 * clears the spin when the reply arrives.
	 */
	ImageView[] images = new ImageView[4];

	TextView[] coins = new TextView[4];

	/**
	 * Integer part of each slot's balance; tv_num_footers holds the fraction part with its dot.
	 */
	TextView[] tv_num_headers = new TextView[4];

	TextView[] tv_num_footers = new TextView[4];

	/**
	 * Fiat total above the pager, written by onPageSelected and onActivityResult.
	 */
	private TextView tv_num_header;

	private ImageView iv_dot;

	/**
	 * Spin animation for the refresh icons; it stays null when no activity is attached, which is
	 * why every click handler checks it.
	 */
	private Animation operatingAnim;

	MYOnClickListener myListener = null;

	private TextView tv_last_trade;

	private RelativeLayout re_currency;

	/**
	 * Page slot currently shown, from 0 to 3. It indexes rate and balances.
	 */
	private int index = 0;

	/**
	 * Shows the total of the page in view; also run when a balance or rate reply arrives.
	 */
	private ViewPager.OnPageChangeListener pageListener;

	/**
	 * Fiat rate per slot, filled by the four rate handlers and by onActivityResult; it stays 0
	 * until a reply arrives, so the total shows 0.0 at first.
	 */
	private double[] rate = {0, 0, 0, 0};

	/**
	 * Balance per slot, filled by balanceHandler; onPageSelected multiplies it by rate[index].
	 */
	private double[] balances = {0, 0, 0, 0};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getActivity()!=null){
			operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.tip);
			operatingAnim.setInterpolator(new LinearInterpolator());
		}
		// initView must run before any reply arrives, because every handler writes into the views
		// it looks up and calls the pageListener it creates.
		initView();
		// Balance reply handler: reads the first four entries, puts each balance's integer and
		// fraction text into the page chosen by currencyId, stores the parsed value, and stops
		// that page's spinner.
		balanceHandler = new HttpHandler(true, getActivity(), false) {
			@SuppressLint("NewApi") @TargetApi(14) 
			@Override
			protected void succeed(JSONArray jArray, int code) {
				super.succeed(jArray, code);
				if(code==200&&null!=jArray){
					for(int i=0; i<4; i++){
						JSONObject json = jArray.getJSONObject(i);
						String currencyId = json.getString("currencyId");
						String number = json.getString("balance");
						String fractionPart = "";
						String integerPart = "";
						if(number.contains(".")){
							integerPart = number.substring(0, number.indexOf("."));
							fractionPart =  number.substring(number.indexOf("."), number.length());
						}
						else {
							integerPart = number;
							
						}
						System.out.println(integerPart);
						System.out.println(fractionPart);
						
						// Slot mapping: BTC goes to 0, YBC to 1, VAP to 3, and any other id to 2,
						// the page labelled LTC.
						if(currencyId.equals("BTC")){
							tv_num_headers[0].setText(integerPart);
							tv_num_footers[0].setText(fractionPart);
							// Balances are split at the first dot, so "12.345" shows "12" in the
							// header and ".345" in the footer (the footer keeps the dot). A value
							// without a dot leaves the footer empty. The full string still goes to
							// balances for the page total.
							balances[0] = Double.parseDouble(number);
							images[0].clearAnimation();
						}else if(currencyId.equals("YBC")){
							tv_num_headers[1].setText(integerPart);
							tv_num_footers[1].setText(fractionPart);
							balances[1] = Double.parseDouble(number);
							images[1].clearAnimation();
						}else if(currencyId.equals("VAP")){
							tv_num_headers[3].setText(integerPart);
							tv_num_footers[3].setText(fractionPart);
							balances[3] = Double.parseDouble(number);
							images[3].clearAnimation();
						}else {
							tv_num_headers[2].setText(integerPart);
							tv_num_footers[2].setText(fractionPart);
							balances[2] = Double.parseDouble(number);
							images[2].clearAnimation();
						}
					}
					// Redraws the header total once all four balances are stored.
					pageListener.onPageSelected(index);
				}else{
					// On a non-200 code or an empty reply, all four spinners stop so a failed
					// refresh leaves none turning.
					images[0].clearAnimation();
					images[1].clearAnimation();
					images[2].clearAnimation();
					images[3].clearAnimation();
				}
			}
		};
		// Single-currency reply handler; it passes the reply only to the base class, and this
		// class reads nothing from it.
		singleHandler = new HttpHandler(true, getActivity(), false) {
			@Override
			protected void succeed(JSONArray jArray, int code) {
				super.succeed(jArray, code);
			}
		};
		// BTC rate handler: finds the entry whose code equals the chosen fiat code, defaulting to
		// USD and saving it when none is stored. It sets rate[0], saves it as rate_0, and caches
		// the whole array as BTCJSON, which onActivityResult reads later.
		handlerBTC = new HttpHandler(true, getActivity(), false) {

			@Override
			protected void succeed(JSONArray jArray, int code) {
				super.succeed(jArray, code);
				if(code==200&&null!=jArray&&getActivity()!=null){
					String chosenCurrency = LocalUserInfo.getInstance(getActivity()).getUserInfo("coin");
					if(TextUtils.isEmpty(chosenCurrency)){
						chosenCurrency = "USD";
						LocalUserInfo.getInstance(getActivity()).setUserInfo("coin", chosenCurrency);
					}
					// If no entry matches the chosen code, rate[0] keeps its previous value.
					for(int i=0; i<jArray.size(); i++){
						JSONObject rateEntry = jArray.getJSONObject(i);
						String rateCode = rateEntry.getString("code");
						if(rateCode.equals(chosenCurrency)){
							rate[0] = rateEntry.getDouble("rate");
							LocalUserInfo.getInstance(getActivity()).setUserInfo("rate_0", String.valueOf(rate[0]));
						}
					}
					
					pageListener.onPageSelected(index);
					ACache.get(getActivity()).put("BTCJSON", jArray);
				}
			}
		};

		// Same steps as handlerBTC, but for slot 2, stored as rate_2 and cached as LTCJSON.
		handlerLTC = new HttpHandler(true, getActivity(), false) {

			@Override
			protected void succeed(JSONArray jArray, int code) {
				super.succeed(jArray, code);
				if(code==200&&null!=jArray&&getActivity()!=null){
					String chosenCurrency = LocalUserInfo.getInstance(getActivity()).getUserInfo("coin");
					if(TextUtils.isEmpty(chosenCurrency)){
						chosenCurrency = "USD";
						LocalUserInfo.getInstance(getActivity()).setUserInfo("coin", chosenCurrency);
					}
					for(int i=0; i<jArray.size(); i++){
						JSONObject rateEntry = jArray.getJSONObject(i);
						String rateCode = rateEntry.getString("code");
						if(rateCode.equals(chosenCurrency)){
							rate[2] = rateEntry.getDouble("rate");
							LocalUserInfo.getInstance(getActivity()).setUserInfo("rate_2", String.valueOf(rate[2]));
						}
					}

					pageListener.onPageSelected(index);
					ACache.get(getActivity()).put("LTCJSON", jArray);
				}
			}
		};
		// Same steps as handlerBTC, but for slot 3, stored as rate_3 and cached as VAPJSON.
		handlerVAP = new HttpHandler(true, getActivity(), false) {

			@Override
			protected void succeed(JSONArray jArray, int code) {
				super.succeed(jArray, code);
				if(code==200&&null!=jArray&&getActivity()!=null){
					String chosenCurrency = LocalUserInfo.getInstance(getActivity()).getUserInfo("coin");
					if(TextUtils.isEmpty(chosenCurrency)){
						chosenCurrency = "USD";
						LocalUserInfo.getInstance(getActivity()).setUserInfo("coin", chosenCurrency);
					}
					for(int i=0; i<jArray.size(); i++){
						JSONObject rateEntry = jArray.getJSONObject(i);
						String rateCode = rateEntry.getString("code");
						if(rateCode.equals(chosenCurrency)){
							rate[3] = rateEntry.getDouble("rate");
							LocalUserInfo.getInstance(getActivity()).setUserInfo("rate_3", String.valueOf(rate[3]));
						}
					}
					pageListener.onPageSelected(index);
					ACache.get(getActivity()).put("VAPJSON", jArray);
				}
			}
		};
		// Same steps as handlerBTC, but for slot 1, stored as rate_1 and cached as YBCJSON.
		handlerYBC = new HttpHandler(true, getActivity(), false) {

			@Override
			protected void succeed(JSONArray jArray, int code) {
				super.succeed(jArray, code);
				if(code==200&&null!=jArray&&getActivity()!=null){
					String chosenCurrency = LocalUserInfo.getInstance(getActivity()).getUserInfo("coin");
					if(TextUtils.isEmpty(chosenCurrency)){
						chosenCurrency = "USD";
						LocalUserInfo.getInstance(getActivity()).setUserInfo("coin", chosenCurrency);
					}
					for(int i=0; i<jArray.size(); i++){
						JSONObject rateEntry = jArray.getJSONObject(i);
						String rateCode = rateEntry.getString("code");
						if(rateCode.equals(chosenCurrency)){
							rate[1] = rateEntry.getDouble("rate");
							LocalUserInfo.getInstance(getActivity()).setUserInfo("rate_1", String.valueOf(rate[1]));
						}
					}
					pageListener.onPageSelected(index);
					ACache.get(getActivity()).put("YBCJSON", jArray);
				}
			}
		};
		// Trade list handler: takes the first change of the first record and shows amount followed
		// by currency code, such as "-0.5BTC". Text with a minus sign is shown in red and other
		// text in blue. The text is saved as last_trade so onResume can show it again.
		tradehandler = new HttpHandler(true, getActivity(), false) {

			@Override
			protected void succeed(JSONArray jArray, int code) {
				super.succeed(jArray, code);
				if(getActivity()==null)
					return;
				if(code==200&&null!=jArray&&jArray.size()>0){
					JSONArray currencyChanges = jArray.getJSONObject(0).getJSONArray("currencyChanges");
					// Guards against a record that has no currency changes.
					if(currencyChanges!=null&&!currencyChanges.isEmpty()&&currencyChanges.getJSONObject(0)!=null){
						JSONObject firstChange = currencyChanges.getJSONObject(0);
						String currencyCode = firstChange.getString("currencyCode");
						String amount = firstChange.getString("amount");
						LocalUserInfo.getInstance(getActivity()).setUserInfo("last_trade", amount+currencyCode);
						String last_trade = amount+currencyCode;
						tv_last_trade.setText(last_trade);
						if(last_trade.contains("-")){
							tv_last_trade.setTextColor(0xFFF56873);
						}else{
							tv_last_trade.setTextColor(0xFF278EB5);
						}
					}
					// The full list is cached as trade_list.
					ACache.get(getActivity()).put("trade_list", jArray);
				}
			}
		};

		// First loads; post runs the rate poll on the main thread, and the runnable then schedules
		// itself again.
		getCoinAccounts();
		getTradeRecord();
		coinHandler.post(runnable);
	}

	@SuppressLint("InflateParams")
	private void initView() {
		// getView() is set here because onCreateView has already returned the inflated layout.
		iv_dot = (ImageView) getView().findViewById(R.id.iv_dot);
		tv_num_header = (TextView) getView().findViewById(R.id.tv_num_header);
		tv_last_trade = (TextView) getView().findViewById(R.id.tv_last_trade);
		myListener = new MYOnClickListener();
		re_currency = (RelativeLayout) getView().findViewById(R.id.re_currency);
		re_currency.setOnClickListener(myListener);
		// The rest of the setup needs an attached activity; if it is skipped, viewpager and
		// pageListener stay null.
		if(getActivity()!=null){
			String chosenCurrency = LocalUserInfo.getInstance(getActivity()).getUserInfo("coin");
			if(TextUtils.isEmpty(chosenCurrency)){
				chosenCurrency = "USD";
			}
			((TextView) re_currency.findViewById(R.id.tv_currency)).setText(chosenCurrency);
			RelativeLayout re_record = (RelativeLayout) getView().findViewById(R.id.re_record);
			re_record.setOnClickListener(myListener);
			viewpager = (ViewPager) getView().findViewById(R.id.viewpager);
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// Four pages come from the same layout, so each slot's views are looked up inside its
			// own inflated page.
			View view0 = inflater.inflate(R.layout.viewpager_currency, null);
			View view1 = inflater.inflate(R.layout.viewpager_currency, null);
			View view2 = inflater.inflate(R.layout.viewpager_currency, null);
			View view3 = inflater.inflate(R.layout.viewpager_currency, null);
			coins[0] = (TextView) view0.findViewById(R.id.tv_currency);
			coins[1] = (TextView) view1.findViewById(R.id.tv_currency);
			coins[2] = (TextView) view2.findViewById(R.id.tv_currency);
			coins[3] = (TextView) view3.findViewById(R.id.tv_currency);
			// Slot order BTC, YBC, LTC, VAP, which the balance mapping and the four rate handlers
			// rely on.
			coins[0].setText("BTC");
			coins[1].setText("YBC");
			coins[2].setText("LTC");
			coins[3].setText("VAP");
			tv_num_headers[0] = (TextView) view0.findViewById(R.id.tv_num_header);
			tv_num_headers[1] = (TextView) view1.findViewById(R.id.tv_num_header);
			tv_num_headers[2] = (TextView) view2.findViewById(R.id.tv_num_header);
			tv_num_headers[3] = (TextView) view3.findViewById(R.id.tv_num_header);
			tv_num_footers[0] = (TextView) view0.findViewById(R.id.tv_num_footer);
			tv_num_footers[1] = (TextView) view1.findViewById(R.id.tv_num_footer);
			tv_num_footers[2] = (TextView) view2.findViewById(R.id.tv_num_footer);
			tv_num_footers[3] = (TextView) view3.findViewById(R.id.tv_num_footer);
			images[0] = (ImageView) view0.findViewById(R.id.btn_load);
			images[1] = (ImageView) view1.findViewById(R.id.btn_load);
			images[2] = (ImageView) view2.findViewById(R.id.btn_load);
			images[3] = (ImageView) view3.findViewById(R.id.btn_load);

			tv_num_headers[0].setText("0");
			tv_num_headers[1].setText("0");
			tv_num_headers[2].setText("0");
			tv_num_headers[3].setText("0");
			
			// Each refresh icon starts its spin and asks again for all balances; balanceHandler
			// stops the spin.
			images[0].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(operatingAnim!=null)
						images[0].startAnimation(operatingAnim);
					getCoinAccounts();
				}
			});
			images[1].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(operatingAnim!=null)
						images[1].startAnimation(operatingAnim);
					getCoinAccounts();
				}
			});

			images[2].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Slot 2 also sends a single-currency request for ltc, whose reply goes to
					// singleHandler.
					getSingleCoinAccount("ltc");
					if(operatingAnim!=null)
						images[2].startAnimation(operatingAnim);
					getCoinAccounts();

				}
			});
			images[3].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(operatingAnim!=null)
						images[3].startAnimation(operatingAnim);
					getCoinAccounts();
				}
			});

			final List<View> views = new ArrayList<View>();
			views.add(view0);
			views.add(view1);
			views.add(view2);
			views.add(view3);
			viewpager.setAdapter(new MyPagerAdapter(views));
			getView().findViewById(R.id.iv_temp1).setOnClickListener(myListener);
			getView().findViewById(R.id.tv_temp1).setOnClickListener(myListener);
			getView().findViewById(R.id.tv_temp2).setOnClickListener(myListener);
			getView().findViewById(R.id.iv_temp2).setOnClickListener(myListener);
			// pageListener is assigned inside the call so the reply handlers can call
			// onPageSelected directly to redraw.
			viewpager.setOnPageChangeListener(pageListener = new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					index = position;
					if(getActivity()!=null){
						// Saves the page so onResume can return to it.
						ACache.get(getActivity()).put("viewpager_coin", String.valueOf(position));
						// Total is balance times rate, cut (not rounded) to three decimals: 2.5 ×
						// 4000.123 gives 10000.3075, shown as "10000.307".
						String total = String.valueOf(balances[index]*rate[index]);
						if (total != null && total.contains(".")
								&&total.length() > total.indexOf(".")+4)
							total = total.substring(0, total.indexOf(".") + 4);
						tv_num_header.setText(total);
						// Dot image marks which of the four pages is shown.
						if(position==0){
							iv_dot.setImageResource(R.drawable.dot_1);
						}else if(position==1){
							iv_dot.setImageResource(R.drawable.dot_2);
						}else if(position==2){
							iv_dot.setImageResource(R.drawable.dot_3);
						}else if(position==3){
							iv_dot.setImageResource(R.drawable.dot_4);
						}
					}
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});

			ImageView iv_pay = (ImageView) getView().findViewById(R.id.iv_pay);
			ImageView iv_receive = (ImageView) getView().findViewById(R.id.iv_receive);
			iv_pay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(getActivity()!=null)
						startActivity(new Intent(getActivity(), PayActivity.class));
				}
			});
			iv_receive.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(getActivity()!=null)
						startActivity(new Intent(getActivity(), ReceiveActivity.class));
				}
			});
		}
	}

	private Handler balanceHandler;//余额

	private Handler singleHandler;//单币余额

	private Handler tradehandler;//交易列表

	private Handler handlerBTC;
	
	private Handler handlerLTC;
	
	private Handler handlerVAP;
	
	private Handler handlerYBC;
	
	private void getCoinAccounts(){
		// Asks for all coin balances with the user's access token; the reply goes to
		// balanceHandler.
		new HttpConnectionUtils(balanceHandler, GEMApplication.getInstance().getAccessToken()).get("https://p.wallet-host.example/api/CapitalAccounts/CoinAccounts");
	}
	
	private void getSingleCoinAccount(String currency){
		// Asks for one currency's balance; the reply goes to singleHandler.
		new HttpConnectionUtils(singleHandler, GEMApplication.getInstance().getAccessToken()).get("https://p.wallet-host.example/api/CapitalAccounts/CoinAccounts?currency="+currency);
	}

	private void getTradeRecord(){
		// Asks for the first 20 trade records; the reply goes to tradehandler.
		new HttpConnectionUtils(tradehandler, GEMApplication.getInstance().getAccessToken()).get("https://p.wallet-host.example/api/TradeRecords?offset=0&&pagesize=20");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the picker's result: it stores the chosen code, then rebuilds every slot's rate
		// from the cached BTC rate list.
		if(resultCode==Activity.RESULT_OK){
			if(getActivity()==null)
				return;
			switch (requestCode) {
			case TO_CNY:
				String chosenCurrency = data.getStringExtra("code");
				
				// The picker's rate goes to the current slot first; it is the value left in place
				// when no BTCJSON cache exists.
				rate[index] = data.getDoubleExtra("rate", 0);
				
				LocalUserInfo.getInstance(getActivity()).setUserInfo("coin", chosenCurrency);
				
				JSONArray jArray = ACache.get(getActivity()).getAsJSONArray("BTCJSON");
				
				
				// rate[0] is the BTC rate in the chosen code; other coins are rate[0] divided by
				// BTC's rate to that coin. For example, 60000 per BTC and a YBC entry of 1000 give
				// rate[1] = 60.
				for(int i=0; jArray!=null && i<jArray.size(); i++){
					JSONObject rateEntry = jArray.getJSONObject(i);
					String rateCode = rateEntry.getString("code");
					if(rateCode.equals(chosenCurrency)){
						rate[0] = rateEntry.getDouble("rate");
					}
					LocalUserInfo.getInstance(getActivity()).setUserInfo("rate_0", String.valueOf(rate[0]));
					
					if(rateCode.equals("YBC")){
						//rate = rate0/ybc
						rate[1] = rate[0]/rateEntry.getDouble("rate");
						LocalUserInfo.getInstance(getActivity()).setUserInfo("rate_1", String.valueOf(rate[1]));
					}else if(rateCode.equals("LTC")){
						//rate = rate0/ltc
						rate[2] = rate[0]/rateEntry.getDouble("rate");
						LocalUserInfo.getInstance(getActivity()).setUserInfo("rate_2", String.valueOf(rate[2]));
					}else if(rateCode.equals("VAP")){
						rate[3] = rate[0]/rateEntry.getDouble("rate");
						LocalUserInfo.getInstance(getActivity()).setUserInfo("rate_3", String.valueOf(rate[3]));
					}
				}
				
				((TextView) re_currency.findViewById(R.id.tv_currency)).setText(chosenCurrency);
				// Same three-decimal truncation as onPageSelected, for the current slot with its
				// new rate.
				String total = String.valueOf(balances[index]*rate[index]);
				if (total != null && total.contains(".")
						&&total.length() > total.indexOf(".")+4)
					total = total.substring(0, total.indexOf(".") + 4);
				tv_num_header.setText(total);
				break;

			default:
				break;
			}
		}
		// The base class is called for every result, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
	};

	public void go_rewards(View v){
		if(getActivity()!=null)
			startActivity(new Intent(getActivity(), RewardsActivity.class));
	}
	
	
	/**
	 * Routes clicks by view id: both temp1 views open rewards, both temp2 views open addresses,
	 * the currency row opens the picker with the current slot as "type", and the record row opens
	 * trades.
	 */
	class MYOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_temp2:
				startActivity(new Intent(getActivity(), AddressActivity.class));
				break;
			case R.id.tv_temp1:
				startActivity(new Intent(getActivity(), RewardsActivity.class));
				break;
			case R.id.iv_temp2:
				startActivity(new Intent(getActivity(), AddressActivity.class));
				break;
			case R.id.iv_temp1:
				startActivity(new Intent(getActivity(), RewardsActivity.class));
				break;
			case R.id.re_currency:
				startActivityForResult(new Intent(getActivity(), CNYActivity.class).putExtra("type", index), TO_CNY);
				break;
			case R.id.re_record:
				startActivityForResult(new Intent(getActivity(), TradeActivity.class), TO_TRADE);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Pager adapter over a fixed list of prebuilt pages; each page view is also its key, so
	 * isViewFromObject compares identity.
	 */
	public class MyPagerAdapter extends PagerAdapter {  
		public List<View> mListViews;  
		
		public MyPagerAdapter(List<View> mListViews) {  
			this.mListViews = mListViews;  
		}  

		@Override  
		public void destroyItem(View container, int position, Object object) {  
			((ViewPager) container).removeView(mListViews.get(position));  
		}  

		@Override  
		public void finishUpdate(View container) {  
		}  

		@Override  
		public int getCount() {  
			return mListViews.size();  
		}  

		@Override  
		public Object instantiateItem(View container, int position) {  

			((ViewPager) container).addView(mListViews.get(position), 0);  
			return mListViews.get(position);  
		}  

		@Override  
		public boolean isViewFromObject(View view, Object object) {  
			return view == (object);   
		}  

		@Override  
		public void restoreState(Parcelable state, ClassLoader loader) {  
		}  

		@Override  
		public Parcelable saveState() {  
			// No pager state is saved; onResume restores the page from the cache instead.
			return null;  
		}  

		@Override  
		public void startUpdate(View container) {  
		}  

	}
	
	/**
	 * Rate poll: it first schedules itself again after 1,000,000 ms (16 min 40 s), then sends the
	 * four rate requests without an access token.
	 */
	Runnable runnable = new Runnable() {
        @Override
        public void run() {
            coinHandler.postDelayed(this, 1000000);
            new HttpConnectionUtils(handlerBTC).get("https://www.wallet-host.example/api/extrates/BTC/CNY");
            new HttpConnectionUtils(handlerLTC).get("https://www.wallet-host.example/api/extrates/LTC/CNY");
            new HttpConnectionUtils(handlerYBC).get("https://www.wallet-host.example/api/extrates/YBC/CNY");
            new HttpConnectionUtils(handlerVAP).get("https://www.wallet-host.example/api/extrates/VAP/CNY");
        }
    };

    /**
     * Created when the fragment is constructed, so it posts to that thread's looper.
     */
    Handler coinHandler = new Handler();
    
    @Override
    public void onDestroy() {
    	// Stops the rate poll; replies already in flight still arrive, and the rate handlers check
    	// getActivity() before using it.
    	coinHandler.removeCallbacks(runnable);
    	super.onDestroy();
    }
    
    @Override
    public void onResume() {
    
    	super.onResume();
    	if(getActivity()!=null){
    		// Returns to the saved page; a value that fails to parse is ignored, and a page change
    		// runs onPageSelected.
    		String viewpager_coin = ACache.get(getActivity()).getAsString("viewpager_coin");
    		if(!TextUtils.isEmpty(viewpager_coin)){
    			try {
					viewpager.setCurrentItem(Integer.parseInt(viewpager_coin));
				} catch (Exception e) {

				}
    			
    		}
    		
    		// Shows the saved last trade with the same red or blue rule as tradehandler.
    		String last_trade = LocalUserInfo.getInstance(getActivity()).getUserInfo("last_trade");
    		if(!TextUtils.isEmpty(last_trade)){
    			tv_last_trade.setText(last_trade);
    			if(last_trade.contains("-")){
					tv_last_trade.setTextColor(0xFFF56873);
				}else{
					tv_last_trade.setTextColor(0xFF278EB5);
				}
    		}
    		
    	}
    }
    
}
