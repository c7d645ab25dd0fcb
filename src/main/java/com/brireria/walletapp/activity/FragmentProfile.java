/*
 * Shows the signed-in user's profile, read from the application-wide user JSON, and links each row
 * to the screen that sets or changes that item. Changing the avatar is a chain of steps. Tapping
 * the avatar opens a picker popup, and the camera or gallery image then goes to the system crop
 * screen. The cropped file is shown and uploaded, and the HTTP handler writes the server's reply
 * back into the user JSON. The field imageName carries the file name through every step and is
 * kept in the saved state, and initView rebuilds the rows on each resume.
 */
package com.brireria.walletapp.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.brireria.walletapp.Constant;
import com.brireria.walletapp.GEMApplication;
import com.brireria.walletapp.R;
import com.brireria.walletapp.task.HttpConnectionUtils;
import com.brireria.walletapp.task.HttpHandler;
import com.brireria.walletapp.task.LocalUserInfo;
import com.brireria.walletapp.widget.PicPopupWindow;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SdCardPath")
public class FragmentProfile extends Fragment {

	/**
	 * Request codes that onActivityResult uses to tell the camera, gallery and crop results apart;
	 * the crop code is reached only after one of the other two.
	 */
	private static final int PHOTO_REQUEST_TAKEPHOTO = 1;
	private static final int PHOTO_REQUEST_GALLERY = 2;
	private static final int PHOTO_REQUEST_CUT = 3;

	/**
	 * Receives the avatar upload response; it is created in onActivityCreated, so an upload needs
	 * that to have run first.
	 */
	private Handler handler;
	
	/**
	 * File name inside the brireria folder, shared by capture, crop and upload; null means no
	 * local avatar is pending, which lets initView load the remote avatar.
	 */
	private String imageName;

	private PicPopupWindow popupWindow;

	private ImageView iv_avatar;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile, container,false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A capture or crop in progress keeps its file name when the process is recreated.
		if (savedInstanceState != null) {
			imageName = savedInstanceState.getString("imageName");
		}
		
		// Camera and crop output are written into this folder by path, so it must exist before
		// either is started.
		File dir = new File("/sdcard/brireria");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
	
		handler = new HttpHandler(getActivity(), false, true) {

			// On code 200 with a body, the avatar value in the shared user JSON is replaced; the
			// two flags are reset whatever the code, as onDestroy also does.
			@Override
			protected void succeed(String result, int code) {
				super.succeed(result, code);
				if(code == 200){
					if(result != null){
						// Removes every double quote from the body, so a JSON string reply such as
						// "a1.png" with its quotes becomes the bare a1.png.
						String s = result.replace("\"", "");
						JSONObject json = GEMApplication.getInstance().getMyJSON();
						json.put("avatar", s);
						GEMApplication.getInstance().setMyJSON(json);
					}
					
				}
				
				GEMApplication.getInstance().setFromCamera(false);
				GEMApplication.getInstance().setActiveState(true);
			}
		};
		
		
		initView();
	
	}
	
	
	/**
	 * 初始化布局
	 */
	private void initView() {
		TextView tv_nickname = (TextView) getView().findViewById(R.id.tv_nickname);
		
		RelativeLayout re_locus = (RelativeLayout) getView().findViewById(R.id.re_locus);
		
		re_locus.setOnClickListener(viewOnClick);

		if(getActivity() != null){
			// The gesture row picks its label by whether a non-empty gesture value is stored
			// locally under the current user's id.
			if(TextUtils.isEmpty(LocalUserInfo.getInstance(getActivity()).getUserInfo(GEMApplication.getInstance().getMyJSON().getString("id")))){
				((TextView)re_locus.findViewById(R.id.tv_locus)).setText(GEMApplication.getInstance().getResources().getString(R.string.locus_setting));
			}else{
				((TextView)re_locus.findViewById(R.id.tv_locus)).setText(GEMApplication.getInstance().getResources().getString(R.string.str_profile_gestures));
			}
		}
		
		Button btn_exit_grp = (Button) getView().findViewById(R.id.btn_exit_grp);
		btn_exit_grp.setOnClickListener(viewOnClick);
		
		RelativeLayout re_username = (RelativeLayout) getView().findViewById(R.id.re_username);
		RelativeLayout re_cl_psw = (RelativeLayout) getView().findViewById(R.id.re_cl_psw);		
		RelativeLayout re_email = (RelativeLayout) getView().findViewById(R.id.re_email);
		RelativeLayout re_tel = (RelativeLayout) getView().findViewById(R.id.re_tel);
		RelativeLayout re_capital = (RelativeLayout) getView().findViewById(R.id.re_capital);
		
		
		
		iv_avatar = (ImageView) getView().findViewById(R.id.iv_avatar);	
		iv_avatar.setOnClickListener(viewOnClick);
		
		JSONObject user = GEMApplication.getInstance().getMyJSON();
		
		if (user != null) {
			
			String nickName = user.getString("nickName");
			boolean hasCapitalPassword = user.getBoolean("hasCapitalPassword");
			boolean hasEmail = user.getBoolean("hasEmail");
			boolean hasPhoneNumber = user.getBoolean("hasPhoneNumber");
			String avatar = user.getString("avatar");
			boolean hasPassword = user.getBoolean("hasPassword");
			boolean isUserNameChanged = user.getBoolean("isUserNameChanged");
			
			// While a local capture is pending the remote avatar is not loaded, so the cropped
			// bitmap set in onActivityResult is not replaced when initView runs again on resume.
			if (imageName == null){
				// 创建默认的ImageLoader配置参数
				if(getActivity()!=null){
					ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(getActivity())
							.build();
					ImageLoader.getInstance().init(configuration);
					// Loading, empty-URI and failure cases all show the default avatar; each load
					// waits one second first, and results are cached in memory and on disk.
					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.showImageOnLoading(R.drawable.default_avatar) // 设置图片下载期间显示的图片
							.showImageForEmptyUri(R.drawable.default_avatar) // 设置图片Uri为空或是错误的时候显示的图片
							.showImageOnFail(R.drawable.default_avatar) // 设置图片加载或解码过程中发生错误显示的图片
							.resetViewBeforeLoading(false) // 设置图片在下载前是否重置，复位
							.delayBeforeLoading(1000).cacheInMemory(true)
							.cacheOnDisc(true)
							.considerExifParams(false)
							.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
							.bitmapConfig(Bitmap.Config.ARGB_8888)
							.displayer(new CircleBitmapDisplayer(20))
							.handler(new Handler()) // 设置Handler
							.build();
		
					ImageLoader.getInstance().displayImage(avatar, iv_avatar, options);
				}
				
			}		
			
			tv_nickname.setText(nickName);

			// The username row appears only while the name has not yet been changed.
			if (isUserNameChanged == false) {
				re_username.setVisibility(View.VISIBLE);
				re_username.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(getActivity()!=null){
							startActivity(new Intent(getActivity(),UserNameSetttingActivity.class));
						}
					}
				});
			} else {
				re_username.setVisibility(View.GONE);
			}

			// Both branches relabel the same row; only the label and the target screen differ.
			if (hasPassword) { // 更改登录密码
							
				((TextView) re_cl_psw.findViewById(R.id.tv_tel)).setText(GEMApplication.getInstance().getResources().getString(R.string.str_profile_pwd));
				
				re_cl_psw.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(getActivity()!=null){
							startActivity(new Intent(getActivity(),PswChangeActivity.class));
						}
					}
				});
			} else { // 设置登录密码
				((TextView) re_cl_psw.findViewById(R.id.tv_tel)).setText(GEMApplication.getInstance().getResources().getString(R.string.setloginpsw));
				re_cl_psw.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(getActivity()!=null){
							startActivity(new Intent(getActivity(),PswSettingActivity.class));
						}
					}
				});
			}

			// Once an email is set, the row has no click action and shows a check icon instead;
			// the phone row below follows the same rule.
			if (!hasEmail) {
				re_email.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(getActivity()!=null){
							startActivity(new Intent(getActivity(),EmailSettingActivity.class));
						}
					}
				});

			} else {
				re_email.setOnClickListener(null);
				((ImageView)re_email.findViewById(R.id.iv_email)).setImageResource(R.drawable.icon_ok);
			}
			
			// 设置电话
			if (!hasPhoneNumber) {

				re_tel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(getActivity()!=null){
							startActivity(new Intent(getActivity(),TelSettingActivity.class));
						}
					}
				});
			}else{
				re_tel.setOnClickListener(null);
				((ImageView)re_tel.findViewById(R.id.iv_tel)).setImageResource(R.drawable.icon_ok);
			}
			

			// 设置交易密码
			if (hasCapitalPassword) { // 更改交易密码
				((TextView) re_capital.findViewById(R.id.tv_capital)).setText(GEMApplication.getInstance().getResources().getString(R.string.str_profile_trade));
				re_capital.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(getActivity()!=null){
							startActivity(new Intent(getActivity(),CapitalPasswordChangeActivity.class));
						}
					}
				});

			} else { // 设置交易密码
				((TextView) re_capital.findViewById(R.id.tv_capital)).setText(GEMApplication.getInstance().getResources().getString(R.string.set_capital_psw));
				// Without a login password, the trade-password row opens the login password setup
				// instead, with the IS_FROM_CAPITAL extra set to true.
				if (hasPassword) { // 设置交易密码
					re_capital.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if(getActivity()!=null){
								startActivity(new Intent(getActivity(), CapitalPasswordSettingActivity.class));
							}
						}
					});
				} else { // 先设置登录密码
					re_capital.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if(getActivity()!=null){
								startActivity(new Intent(getActivity(), PswSettingActivity.class).putExtra("IS_FROM_CAPITAL", true));
							}
						}
					});
				}
			}
		}
		
		TextView tv_version = (TextView) getView().findViewById(R.id.tv_version);
		tv_version.setText(GEMApplication.getInstance().getVersion());
	}
	
	
	/**
	 * Shared by the avatar, the gesture row and the exit button, dispatched by view id; it does
	 * nothing once the fragment is detached.
	 */
	private View.OnClickListener viewOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if(getActivity()!=null){
				switch (v.getId()) {
				case R.id.iv_avatar:
					showPopupWindow();
					break;
				case R.id.re_locus:	
					startActivity(new Intent(getActivity(),LocusSettingActivity.class));
					break;
				case R.id.btn_exit_grp://退出当前账号
					showMyDialog();
					break;
				default:
					break;
				}
			}
		}
	};
	
	
	 /**
	  * Handles the two popup buttons; the popup is dismissed before either choice starts.
	  */
	 private OnClickListener itemsOnClick = new OnClickListener(){

         @Override
         @SuppressLint("SdCardPath")
         public void onClick(View v) {
        	 popupWindow.dismiss();
                 switch (v.getId()) {
                 case R.id.btn_take_photo:
                         // A fresh time-based name for each attempt; the camera writes its full
                         // image straight into that file through EXTRA_OUTPUT.
                         imageName = getNowTime() + ".png";
                         Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
                         cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
                        		 "/sdcard/brireria/", imageName)));
                         startActivityForResult(cameraintent, PHOTO_REQUEST_TAKEPHOTO);
                         // Set after leaving for the camera or gallery; cleared again by the
                         // upload handler or by onDestroy.
                         GEMApplication.getInstance().setFromCamera(true);
                     
                     break;
                 case R.id.btn_pick_photo:
                	 // The gallery returns its own content URI, but the name is still needed as
                	 // the crop's output file.
                	 imageName = getNowTime() + ".png";
                     Intent intent = new Intent(Intent.ACTION_PICK, null);
                     intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                     "image/*");
                     startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
                     GEMApplication.getInstance().setFromCamera(true);
                     break;
                 default:
                         break;
                 }
         }

 };
	
	
	/**
	 * 显示选择界面
	 */
	private void showPopupWindow() {
		if(getActivity()!=null){
			// A new popup is built on every tap, with itemsOnClick as its button listener.
			popupWindow = new PicPopupWindow(getActivity(), itemsOnClick);
			popupWindow.showAtLocation((View) getView().findViewById(R.id.ly_main),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    // Any cancelled or failed step clears imageName, so the next resume shows the remote
	    // avatar again.
	    if (resultCode == getActivity().RESULT_OK) { 
	            switch (requestCode) {
	    case PHOTO_REQUEST_TAKEPHOTO:
	    	// Camera result: the captured file is cropped in place, since the crop's input and
	    	// output name the same file.
	    	startPhotoZoom(Uri.fromFile(new File("/sdcard/brireria/", imageName)), 240);
	    	break;
	    case PHOTO_REQUEST_GALLERY:
	    	if (data != null){
	    		// Gallery result: the picked URI is cropped into the imageName file; a result with
	    		// no intent is ignored.
	    		startPhotoZoom(data.getData(), 240);
	    	}	
	    	break;
	    case PHOTO_REQUEST_CUT:
	    	// The crop was asked not to return data, so the image is read back from the file path
	    	// and not from the intent.
	    	Bitmap bitmap = BitmapFactory.decodeFile("/sdcard/brireria/" + imageName);
	    	iv_avatar.setImageBitmap(Constant.toRoundCorner(bitmap, 1.00f));
			
			// 上传服务器代码  
			uploadAvatar(imageName);
			
			break;
	    default:
	        break;
	    }
	        } else {
	        	imageName = null;
	        }
	    super.onActivityResult(requestCode, resultCode, data);
	}

	/** 
	 * 截图 
	 * 
	 * @param uri 
	 * @param size 
	 */ 
	@SuppressLint("SdCardPath")
	private void startPhotoZoom(Uri uri, int size) 
	{ 
	// Asks the system crop screen for a square of size by size pixels, 240 by 240 as called here,
	// saved as PNG into the imageName file.
	Intent intent = new Intent("com.android.camera.action.CROP"); 
	intent.setDataAndType(uri, "image/*"); 
	intent.putExtra("crop", "true"); 
	// aspectX aspectY 是宽高的比例 
	intent.putExtra("aspectX", 1); 
	intent.putExtra("aspectY", 1); 
	// outputX outputY 是宽高的分辨率 
	intent.putExtra("outputX", size); 
	intent.putExtra("outputY", size); 
	// With return-data false, the bitmap is not put into the result intent; only the output file
	// is written.
	intent.putExtra("return-data", false); 
	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File("/sdcard/brireria/", imageName))); 
	intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString()); 
	intent.putExtra("noFaceDetection", true); // no face detection 
	startActivityForResult(intent, PHOTO_REQUEST_CUT); 
	}
	
	/** 
	 * 使用系统当前日期加以调整作为照片的名称 
	 */ 
	@SuppressLint("SimpleDateFormat")
	private String getNowTime() { 
		Date date = new Date(System.currentTimeMillis()); // 获取当前系统时间
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmssSS"); // 月日时分秒毫秒
		// For 14:07:09 on March 5 with 123 ms this gives 0305140709123; milliseconds below 10 are
		// padded to two digits, as in 05.
		return dateFormat.format(date); 
	}

	/**
	 * Image-loader displayer used for the avatar; display accepts only an ImageViewAware and gives
	 * the view the bitmap returned by Constant.toRoundCorner with a factor of 1.00f.
	 */
	public class CircleBitmapDisplayer implements BitmapDisplayer {
		
		protected final int margin;

		public CircleBitmapDisplayer() {
			this(0);
		}

		public CircleBitmapDisplayer( int margin) {
			this.margin = margin;
		}

		@Override
		public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
			if (!(imageAware instanceof ImageViewAware)) {
				throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
			}
			imageAware.setImageBitmap(Constant.toRoundCorner(bitmap, 1.00f));
		}
	}

	/**
	 * 退出登录
	 */
	private void logout(){
		if(getActivity()!=null){
			// Starts the login screen, then finishes the hosting activity so the back key does not
			// return to this profile.
			GEMApplication.getInstance().logout();
			startActivity(new Intent(getActivity(), LoginActivity.class));
			getActivity().finish();
		}
	}
	
	/**
	 * 上传头像
	 * @param imageName
	 */
	private void uploadAvatar(String imageName){
		// Only the file name is posted, with the access token; the reply arrives in
		// handler.succeed.
		JSONObject data = new JSONObject();
		data.put("imageName", imageName);
		new HttpConnectionUtils(handler, GEMApplication.getInstance().getAccessToken()).post("https://api.wallet.example/api/Avatars", data, true);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the camera flag and restores the active state even when no upload reply has come
		// back.
		GEMApplication.getInstance().setFromCamera(false);
		GEMApplication.getInstance().setActiveState(true);
	}

	@Override
	public void onResume() {
		// initView runs before super.onResume, and it also runs in onActivityCreated, so on first
		// display the rows are built twice.
		initView();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("imageName", imageName);
	}



	private void showMyDialog() {
		if(getActivity() != null){
			// The dialog is shown before its window content is replaced by the custom layout;
			// clearing the two flags lets the window take focus and keyboard input.
			final AlertDialog  dlg = new AlertDialog.Builder(getActivity()).create();
			dlg.show();
			Window window = dlg.getWindow();
			window.setContentView(R.layout.dialog_exit);
			window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);  
			TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
			TextView tv_ok = (TextView) window.findViewById(R.id.tv_ok);
			
			
			tv_cancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.cancel();
				}
			});
			tv_ok.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// logout finishes the activity first; the dialog is cancelled afterwards.
					logout();
					dlg.cancel();
				}
			});
		}
		
	}
}
