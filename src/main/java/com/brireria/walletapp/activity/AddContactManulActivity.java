/*
 * Lets the user create or edit a contact and optionally attach a cropped avatar image, then
 * returns the saved contact to the calling screen. When a "json" extra is supplied, the form is
 * filled from it and the scan icon is hidden; otherwise the account can be typed or scanned from a
 * QR code, whose scheme sets the currency. Saving sends the form to handler. On success, if
 * imageName is set, a second request uploads the avatar, and avatarhandler adds the returned value
 * to savedContact before finishing with RESULT_OK. The picker, crop step and upload all share
 * imageName, so it must be set before the camera or gallery flow starts.
 */
package com.brireria.walletapp.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.brireria.walletapp.Constant;
import com.brireria.walletapp.GEMApplication;
import com.brireria.walletapp.R;
import com.brireria.walletapp.task.HttpConnectionUtils;
import com.brireria.walletapp.task.HttpHandler;
import com.brireria.walletapp.widget.PicPopupWindow;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AddContactManulActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request codes matched in onActivityResult; both the camera and gallery results lead on to a
	 * crop request that uses code 3.
	 */
	private static final int PHOTO_REQUEST_TAKEPHOTO = 1;
	private static final int PHOTO_REQUEST_GALLERY = 2;
	private static final int PHOTO_REQUEST_CUT = 3;
	private PicPopupWindow popupWindow;
	private ImageView iv_scanicon;
	private ImageView iv_avatar;
	private EditText et_account, et_tag;
	/**
	 * Raw JSON of the contact being edited; a non-null value switches both initView and toSave
	 * into edit mode.
	 */
	String jsonStr = null;
	/**
	 * Currency sent with the contact; it comes from the edited contact or from a scanned QR
	 * scheme, and otherwise stays null.
	 */
	String currency = null;
	private String id;
	private String avatar;
	static final int TO_ERWEIMA = 100;
	/**
	 * File name under /sdcard/brireria for the camera shot and crop output. It is non-null at save
	 * time only after a picture was chosen, and that triggers the avatar upload.
	 */
	private String imageName;
	/**
	 * Contact returned by the save request, kept so avatarhandler can add the uploaded avatar to
	 * it before returning it.
	 */
	private JSONObject savedContact;

	@SuppressLint("SdCardPath")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addcontact_manul);
		// The directory has to exist before the camera or crop activity writes imageName's file
		// into it.
		File dir = new File("/sdcard/brireria");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		initView();
	}

	private void initView() {
		et_account = (EditText) findViewById(R.id.et_account);
		et_tag = (EditText) findViewById(R.id.et_tag);
		iv_scanicon = (ImageView) findViewById(R.id.iv_scanicon);
		iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
		ImageView iv_camera = (ImageView) findViewById(R.id.iv_camera);
		iv_scanicon.setOnClickListener(this);
		iv_avatar.setOnClickListener(this);
		iv_camera.setOnClickListener(this);
		TextView tv_type = (TextView) findViewById(R.id.tv_type);
		jsonStr = getIntent().getStringExtra("json");
		if (jsonStr != null) {
			iv_scanicon.setVisibility(View.GONE);
			((TextView) findViewById(R.id.tv_title)).setText(GEMApplication.getInstance().getResources().getString(R.string.edit_contact));
			((TextView) findViewById(R.id.mini_title)).setText(GEMApplication.getInstance().getResources().getString(R.string.edit_contact));
			JSONObject json = JSONObject.parseObject(jsonStr);
			avatar = json.getString("avatar");
			id = json.getString("id");
			currency = json.getString("currency");

			et_account.setText(json.getString("contactValue"));
			et_tag.setText(json.getString("tag"));
			String contactValueType = json.getString("contactValueType");
			// Only phone, email and address change the label; any other value leaves tv_type as
			// the layout set it.
			if (contactValueType.equals("phone")) {
				tv_type.setText(GEMApplication.getInstance().getResources().getString(R.string.phone));
			} else if (contactValueType.equals("email")) {
				tv_type.setText(GEMApplication.getInstance().getResources().getString(R.string.email));
			} else if (contactValueType.equals("address")) {
				tv_type.setText(GEMApplication.getInstance().getResources().getString(R.string.address));
			}

			// The shared ImageLoader singleton is initialised here, and only in edit mode, because
			// only this branch calls displayImage.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
			ImageLoader.getInstance().init(config);

			DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_avatar) // 设置图片下载期间显示的图片
					.showImageForEmptyUri(R.drawable.default_avatar) // 设置图片Uri为空或是错误的时候显示的图片
					.showImageOnFail(R.drawable.default_avatar) // 设置图片加载或解码过程中发生错误显示的图片
					.resetViewBeforeLoading(false) // 设置图片在下载前是否重置，复位
					.delayBeforeLoading(1000).cacheInMemory(true) // 设置下载的图片是否缓存在内存中
					.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
					.considerExifParams(false) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2) // 设置图片以如何的编码方式显示
					.bitmapConfig(Bitmap.Config.ARGB_8888) // 设置图片的解码类型
					.displayer(new CircleBitmapDisplayer(20)).handler(new Handler())
					.build();
			// avatar is used as the image URI; default_avatar shows while loading, for an empty
			// URI and on failure, and CircleBitmapDisplayer rounds the loaded bitmap.
			ImageLoader.getInstance().displayImage(avatar, iv_avatar, options);
		}

		Button btn_save = (Button) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(this);
	}

	/**
	 * Builds the request body from the trimmed fields. avatar is included only when the edited
	 * contact already had one; a newly cropped image is uploaded separately once the save
	 * succeeds.
	 */
	private void toSave() {
		String account = et_account.getText().toString().trim();
		String tag = et_tag.getText().toString().trim();

		JSONObject data = new JSONObject();
		data.put("tag", tag);
		if (avatar != null) {
			data.put("avatar", avatar);
		}
		data.put("currency", currency);
		data.put("contactValue", account);

		// Edit mode POSTs with the contact's own id, while create mode PUTs with the id taken from
		// the signed-in user's JSON.
		if (jsonStr != null) {
			data.put("id", id);
			new HttpConnectionUtils(handler, GEMApplication.getInstance().getAccessToken()).post("https://api.coinapp.example/api/Contacts", data);
		} else {
			data.put("id", GEMApplication.getInstance().getMyJSON().getString("id"));
			new HttpConnectionUtils(handler, GEMApplication.getInstance().getAccessToken()).put("https://api.coinapp.example/api/Contacts", data);
		}

	}

	/**
	 * Only a 200 response with a body goes further: it either chains the avatar upload or returns
	 * the saved contact at once.
	 */
	private Handler handler = new HttpHandler(false, this, true) {
		@Override
		protected void succeed(JSONObject jObject, int code) {
			super.succeed(jObject, code);
			if (code == 200 && jObject != null) {
				savedContact = jObject;
				if (imageName != null) {
					JSONObject data = new JSONObject();
					data.put("imageName", imageName);
					// The upload path uses the id from the save response, so it works the same for
					// new and edited contacts.
					new HttpConnectionUtils(avatarhandler, GEMApplication.getInstance().getAccessToken()).post("https://api.coinapp.example/api/ContactAvatars/" + jObject.getString("id"), data, true);
				} else {
					Intent intent = new Intent();
					intent.putExtra("json", jObject.toJSONString());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	};

	/**
	 * Gets the upload result as a plain string; the two application flags are reset before the
	 * status code is checked.
	 */
	private Handler avatarhandler = new HttpHandler(this, true, true) {
		@Override
		protected void succeed(String result, int code) {
			super.succeed(result, code);
			GEMApplication.getInstance().setFromCamera(false);
			GEMApplication.getInstance().setActiveState(true);
			if (code == 200 && result != null) {
				// Removes double quotes from the raw string response, so a body of "x.png" with
				// its quotes becomes x.png before it is stored as the avatar.
				String s = result.replace("\"", "");
				savedContact.put("avatar", s);
				Intent intent = new Intent();
				intent.putExtra("json", savedContact.toJSONString());
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};

	@Override
	public void onClick(View v) {
		// The avatar and camera icons both open the same picture chooser.
		switch (v.getId()) {
		case R.id.iv_scanicon:
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, TO_ERWEIMA);
			break;
		case R.id.iv_avatar:
			showPopupWindow();
			break;
		case R.id.iv_camera:
			showPopupWindow();
			break;
		case R.id.btn_save:
			toSave();
			break;
		default:
			break;
		}
	}

	/**
	 * 处理拍照、相册选图、裁剪及扫码的返回结果
	 * 
	 */
	@SuppressLint("SdCardPath")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PHOTO_REQUEST_TAKEPHOTO: // 当选择拍照时调用
				// The camera already wrote the photo to imageName's file through EXTRA_OUTPUT, so
				// that file is cropped to 240 by 240.
				startPhotoZoom(Uri.fromFile(new File("/sdcard/brireria/", imageName)), 240);
				break;
			case PHOTO_REQUEST_GALLERY: // 当选择从本地获取图片时
				// 做非空判断，当我们觉得不满意想重新剪裁的时候便不会报异常
				if (data != null) {
					// The gallery returns only a URI; the crop step then writes its output to
					// imageName's file.
					startPhotoZoom(data.getData(), 240);
				}
				break;
			case PHOTO_REQUEST_CUT: // 返回的结果
				// 在这里获得了剪裁后的Bitmap对象，可以用作其他用途
				Bitmap bitmap = BitmapFactory.decodeFile("/sdcard/brireria/" + imageName);
				iv_avatar.setImageBitmap(Constant.toRoundCorner(bitmap, 1F));
				break;
			case TO_ERWEIMA:
				// Expects scheme:address?params. For example, bitcoin:abc?amount=1 gives scheme
				// bitcoin, currency BTC and account abc. Any other scheme falls back to LTC, and
				// input without both ':' and '?' is ignored.
				String address = data.getStringExtra("address");
				if (address != null && address.contains(":") && address.contains("?")) {
					String scheme = address.substring(0, address.indexOf(":"));
					address = address.substring(address.indexOf(":") + 1, address.indexOf("?"));
					if (scheme.equals("bitcoin")) {
						currency = "BTC";
					} else if (scheme.equals("ybcoin")) {
						currency = "YBC";
					} else if (scheme.equals("vapcoin")) {
						currency = "VAP";
					} else {
						currency = "LTC";
					}
					et_account.setText(address);
				}
				break;
			}
		} else if (requestCode != TO_ERWEIMA) {
			// A cancelled photo, gallery or crop request clears imageName, so toSave will not
			// upload that file; a cancelled scan leaves it unchanged.
			imageName = null;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 为弹出窗口实现监听类
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		@Override
		@SuppressLint("SdCardPath")
		public void onClick(View v) {
			// Dismisses the chooser first, then starts the chosen flow with a fresh time-based
			// imageName and sets the application's from-camera flag, which avatarhandler and
			// onDestroy clear again.
			popupWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				// 利用系统自带的相机应用:拍照
				imageName = getNowTime() + ".png";
				Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera is told to write directly to /sdcard/brireria/imageName.
				takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File("/sdcard/brireria/", imageName)));
				startActivityForResult(takePhotoIntent, PHOTO_REQUEST_TAKEPHOTO);
				GEMApplication.getInstance().setFromCamera(true);
				break;
			case R.id.btn_pick_photo:
				// 从相册中选择
				imageName = getNowTime() + ".png";
				Intent picIntent = new Intent(Intent.ACTION_PICK, null);
				picIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(picIntent, PHOTO_REQUEST_GALLERY);
				GEMApplication.getInstance().setFromCamera(true);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * A new PicPopupWindow is built on each click, anchored at the bottom centre of ly_main.
	 */
	private void showPopupWindow() {
		// 实例化选择图片弹窗
		popupWindow = new PicPopupWindow(this, itemsOnClick);
		popupWindow.showAtLocation((View) findViewById(R.id.ly_main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 * @param size
	 */
	@SuppressLint("SdCardPath")
	private void startPhotoZoom(Uri uri, int size) {
		// Asks an external crop activity for a square 1:1 PNG of size by size pixels, written to
		// imageName's file; imageName must already be set or the output path is wrong. The result
		// comes back with PHOTO_REQUEST_CUT.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		// 是否保留比例,数字代表剪切框,无以下属性无剪切框
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File("/sdcard/brireria/", imageName)));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	/**
	 * 使用当前系统时间作为上传图片的名称
	 * 
	 */
	@SuppressLint("SimpleDateFormat")
	private String getNowTime() {
		Date date = new Date(System.currentTimeMillis());
		// The name runs from month to milliseconds with no year; SS pads milliseconds to at least
		// two digits, so 7 becomes 07 and 123 stays 123.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmssSS");
		return dateFormat.format(date);
	}

	@Override
	protected void onDestroy() {
		// Clears the same flags as avatarhandler, so leaving without saving still resets them.
		GEMApplication.getInstance().setFromCamera(false);
		GEMApplication.getInstance().setActiveState(true);
		super.onDestroy();
	}

	/**
	 * BitmapDisplayer for the avatar loader that draws each loaded bitmap through
	 * Constant.toRoundCorner with factor 1F.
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
		public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
			// Only ImageViewAware targets are accepted; any other ImageAware throws before
			// anything is drawn.
			if (!(imageAware instanceof ImageViewAware)) {
				throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
			}
			imageAware.setImageBitmap(Constant.toRoundCorner(bitmap, 1F));
		}
	}
}
