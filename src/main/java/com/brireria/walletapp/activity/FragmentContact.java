/*
 * Shows the user's contacts in a pull-to-refresh list. It first fills the list from a local ACache
 * copy stored under "contact_jArray", then asks the server with a GET on first display, on every
 * resume and on every pull. Each successful list response replaces myArray, rebuilds MyAdapter and
 * rewrites the cache. A long press stores the row's id in deleteId, asks for confirmation and
 * sends a DELETE. On success the matching entry is marked "deleted" in place rather than removed,
 * and MyAdapter skips such entries. MyAdapter also collects the shown contact values into
 * hadFriends, which the add menu passes to the address-book screen.
 */
package com.brireria.walletapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brireria.walletapp.Constant;
import com.brireria.walletapp.GEMApplication;
import com.brireria.walletapp.R;
import com.brireria.walletapp.task.HttpConnectionUtils;
import com.brireria.walletapp.task.HttpHandler;
import com.brireria.walletapp.utils.ACache;
import com.brireria.walletapp.widget.AddPopWindow;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class FragmentContact extends Fragment{
	private ListView listview;
	private MyAdapter adapter;
	/**
	 * Set by a long press. deleteContact sends it, and delete_handler matches entries against it.
	 */
	private String  deleteId;

	private Handler handler;
	private Handler delete_handler;
	/**
	 * Full contact list, including entries flagged "deleted". It is replaced by the cache read and
	 * by list responses, and edited in place by delete_handler.
	 */
	private JSONArray myArray=new JSONArray();
	private PullToRefreshListView pull_refresh_list;
	/**
	 * Contact values of every non-deleted contact any adapter has shown. Duplicates are skipped,
	 * and the list only grows.
	 */
	private List<String> hadFriends=new ArrayList<String>();
	/**
	 * Fallback avatar used whenever a row's image is loading, fails, is cancelled or comes back
	 * null.
	 */
	private Bitmap default_bm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contact, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The add icon opens a two-option popup. Type 1 opens manual entry, and type 2 opens the
		// address-book screen with hadFriends so it can tell which entries are already contacts.
		final ImageView iv_add=(ImageView) getView().findViewById(R.id.iv_add);
		iv_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(getActivity()!=null){
					AddPopWindow addPopWindow=new AddPopWindow(getActivity(), GEMApplication.getInstance().getResources().getString(R.string.add_manually), GEMApplication.getInstance().getResources().getString(R.string.add_contacts),new AddPopWindow.ClickCallBack() {
						
						@Override
						public void clicked(int type) {
							switch (type) {
							case 1:
								startActivity(new Intent(getActivity(), AddContactManulActivity.class));
								// 添加手动
								break;
							case 2:
								// The cast holds because the field is created as an ArrayList and
								// never reassigned.
								startActivity(new Intent(getActivity(),AddContactAddressActivity.class).putStringArrayListExtra("hadFriends", (ArrayList<String>) hadFriends));
								// 从地址簿中添加
								break;
							default:
								break;
							}
						}
					});
					addPopWindow.showPopupWindow(iv_add);
				}
			}
		});
		handler=new HttpHandler(true, getActivity(),false) {
			
			@Override
			protected void succeed(JSONArray jArray, int code) {
				super.succeed(jArray, code);
				// Stopped before the code check, so the pull indicator also ends on a non-200
				// response.
				pull_refresh_list.onRefreshComplete();
				if(code==200){
					if(jArray!=null){
						// The response can arrive after the fragment has left its activity, and
						// the adapter and cache both need a live Context.
						if(getActivity()!=null){
							myArray=jArray;
							adapter=new MyAdapter(getActivity(), jArray);
							listview.setAdapter(adapter);
							ACache.get(getActivity()).put("contact_jArray", jArray);
						}
					}
				}
			}
		};
		
		delete_handler=new HttpHandler(false, getActivity(), true) {
			
			@Override
			protected void succeed(JSONObject jObject, int code) {
				super.succeed(jObject, code);
				if(code==200&&getActivity()!=null){
					// Every entry is scanned. The match is flagged rather than removed, so the
					// cached copy keeps it while the rebuilt adapter drops it. For example,
					// deleting id "7" from three contacts leaves myArray at three entries and the
					// list at two.
					for(int i=0;i<myArray.size();i++){
						if(myArray.getJSONObject(i).getString("id").equals(deleteId)){
							myArray.getJSONObject(i).put("contactState", "deleted");
							adapter=new MyAdapter(getActivity(), myArray);
							listview.setAdapter(adapter);
							ACache.get(getActivity()).put("contact_jArray", myArray);
						}
					}
				}
			}
		};
		initView();
	}

	private void initView() {
		// Decoded once here and rounded through Constant.toRoundCorner with the same 1.0F factor
		// that CircleBitmapDisplayer applies to loaded avatars.
		default_bm=BitmapFactory.decodeResource(this.getResources(), R.drawable.contact_photo);
		default_bm=Constant.toRoundCorner(default_bm, 1.0F);
		pull_refresh_list=(PullToRefreshListView) getView().findViewById(R.id.contact_list);
		// Only a pull down from the top triggers a refresh.
		pull_refresh_list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pull_refresh_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if(getActivity()!=null){
					// The header's "last updated" text shows the pull time as an abbreviated date
					// and time.
					String label = DateUtils.formatDateTime(getActivity(),
							System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				}
				getData();
			}
		});
		listview=pull_refresh_list.getRefreshableView();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(getActivity()!=null){
					// The adapter index is position-1 because the refreshable list counts one row
					// ahead of the adapter's data. For example, the first contact arrives as
					// position 1 and maps to getItem(0).
					JSONObject contact = adapter.getItem(position-1);
					startActivity(new Intent(getActivity(), ContactDetailActivity.class).putExtra("json", contact.toJSONString()));
				}
			}
		});
		
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				JSONObject json = adapter.getItem(position-1);
				// Stored before the dialog opens so that tv_ok's deleteContact knows which contact
				// to send.
				deleteId=json.getString("id");
				if(getActivity()!=null){
					showMyDialog();
				}
				// Returning true consumes the long press, so the item click that opens the detail
				// screen does not also fire.
				return true;
			}
		});
		if(getActivity()!=null){
			// The cached list is shown at once, before the network response arrives.
			myArray=ACache.get(getActivity()).getAsJSONArray("contact_jArray");
			if(myArray!=null){
				adapter=new MyAdapter(getActivity(), myArray);
				listview.setAdapter(adapter);

				ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity()).build();
				ImageLoader.getInstance().init(config);
			}
		}
		pull_refresh_list.setRefreshing(false);
		getData();
	}

	private void getData() {
		// The GET carries the access token and timeStamp=0. Its result is delivered to handler,
		// which updates the list only on code 200.
		new HttpConnectionUtils(handler, GEMApplication.getInstance().getAccessToken()).get("https://p.wallet-service.example/api/Contacts?timeStamp=0");
	}
	
	@Override
	public void onResume() {
		// This refetch runs on every resume, so together with the call in initView the first
		// display sends more than one request.
		getData();
		super.onResume();
	}
	
	private void showMyDialog() {

		final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
		// The dialog is shown first so that its window is set up before its content is replaced
		// with dialog_exit.
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_exit);
		// Clearing these flags lets the custom layout take focus and input like a normal window.
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		TextView tv_title=(TextView) window.findViewById(R.id.tv_title);
		
		tv_title.setText("您确定要删除该联系人？");

		TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
		TextView tv_ok = (TextView) window.findViewById(R.id.tv_ok);
		tv_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dlg.cancel();
			}
		});
		
		tv_ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The DELETE is only sent here, and the list changes later in delete_handler once
				// the server returns 200.
				deleteContact();
				dlg.cancel();
			}
		});
	}
	
	private void deleteContact(){
		if(deleteId!=null){
			new HttpConnectionUtils(delete_handler, GEMApplication.getInstance().getAccessToken()).delete("https://p.wallet-service.example/api/Contacts?id="+deleteId);
		}
	}

	/**
	 * Holds its own array of only the non-deleted contacts, so positions index that filtered list
	 * rather than myArray.
	 */
	public class MyAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private JSONArray jsons=new JSONArray();
		ImageLoader imageLoad;
		DisplayImageOptions options;

		public MyAdapter(Context context, JSONArray jsons) {
			this.context = context;
			for(int i=0;i<jsons.size();i++){
				JSONObject contact=jsons.getJSONObject(i);
				if(!contact.getString("contactState").equals("deleted")){
					this.jsons.add(contact);
				}
			}
			inflater = LayoutInflater.from(context);
			// Avatars wait 1000 ms before loading, are cached in memory and on disk, and are drawn
			// round by CircleBitmapDisplayer.
			options=new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(false) 
					.delayBeforeLoading(1000) 
					.cacheInMemory(true) // 缓存到内存
					.cacheOnDisc(true) // 缓存sd卡
					.considerExifParams(false) 
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.bitmapConfig(Bitmap.Config.ARGB_8888) 
					.displayer(new CircleBitmapDisplayer(20)) 
					.handler(new Handler()) 
					.build();
			imageLoad = ImageLoader.getInstance();
			// Fills the outer hadFriends, so each adapter rebuild adds any new contact values.
			for(int i=0;i<this.jsons.size();i++){
				String contactValue=this.jsons.getJSONObject(i).getString("contactValue");
				if(!hadFriends.contains(contactValue)){
					hadFriends.add(contactValue);
				}
			}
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
			// Rows are recycled. The ViewHolder in the view's tag saves repeated findViewById
			// calls.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_contacts, parent,false);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_tel = (TextView) convertView.findViewById(R.id.tv_tel);
				convertView.setTag(holder);
			}
			
			JSONObject json=getItem(position);
			String avatarUrl=json.getString("avatar");
			String tag=json.getString("tag");
			String contactValue=json.getString("contactValue");
			// Because resetViewBeforeLoading is false, a recycled row would keep its previous
			// avatar during the delay, so onLoadingStarted swaps in default_bm. Successful bitmaps
			// are drawn by the displayer, and the listener only restores the default on failure,
			// cancel or a null result.
			imageLoad.displayImage(avatarUrl, holder.iv_avatar, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    ImageView imageView=(ImageView) view;	
                    imageView.setImageBitmap(default_bm);
                }
 
                @Override
                public void onLoadingFailed(String imageUri, View view,
                        FailReason failReason) {
                    ImageView imageView=(ImageView) view;	
                    imageView.setImageBitmap(default_bm);
                }
 
                @Override
                public void onLoadingComplete(String imageUri, View view,
                        Bitmap loadedImage) {
                	if(loadedImage==null){
                        ImageView imageView=(ImageView) view;	
                        imageView.setImageBitmap(default_bm);
                	}
                }
 
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    ImageView imageView=(ImageView) view;	
                    imageView.setImageBitmap(default_bm);
                }
            });
			// The name line shows the contact's "tag" field, and the second line shows its
			// "contactValue".
			holder.tv_name.setText(tag);
			holder.tv_tel.setText(contactValue);
			return convertView;
		}

		public class ViewHolder {
			ImageView iv_avatar;
			TextView tv_name;
			TextView tv_tel;
		}
		
		/**
		 * Draws each loaded avatar through Constant.toRoundCorner with factor 1.0F, matching
		 * default_bm.
		 */
		public class CircleBitmapDisplayer implements BitmapDisplayer {
		    protected final int margin;

		    public CircleBitmapDisplayer() {
		    	this(0);
		    }

		    public CircleBitmapDisplayer(int margin) {
		    	this.margin = margin;
		    }

			@Override
			public void display(Bitmap bitmap, ImageAware imageAware,
					LoadedFrom loadedFrom) {
				// Only ImageViewAware targets are accepted. Any other ImageAware throws
				// IllegalArgumentException before drawing.
				if (!(imageAware instanceof ImageViewAware)) {
		    		throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
		    	}
				imageAware.setImageBitmap(Constant.toRoundCorner(bitmap, 1.0F));
			}

		}
		
	}
}
