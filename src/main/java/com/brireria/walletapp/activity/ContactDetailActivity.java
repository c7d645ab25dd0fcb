/*
 * Shows one contact parsed from the JSON string extra "json": its type label, account value, tag
 * and avatar. Edit opens AddContactManulActivity for result with the same JSON. A RESULT_OK reply
 * re-runs initViews with the returned JSON, which rebinds every view and listener. The transfer
 * button opens PayActivity with contactValue as the "address" extra. The avatar is loaded through
 * Universal Image Loader with a circular displayer.
 */
package com.brireria.walletapp.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.brireria.walletapp.Constant;
import com.brireria.walletapp.GEMApplication;
import com.brireria.walletapp.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * @des 联系人详情
 */
public class ContactDetailActivity extends BaseActivity {
    /**
     * Request code that onActivityResult matches to recognise a reply from the edit screen.
     */
    final static int TO_EDIT = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contactdetail);
        String jsonStr = getIntent().getStringExtra("json");
        initViews(jsonStr);
    }

    private void initViews(String jsonStr) {
        if (jsonStr == null) {
            finish();
        }
        // final so the click listeners capture it; each initViews call installs new listeners over
        // the old ones, bound to the latest JSON.
        final JSONObject json = JSONObject.parseObject(jsonStr);


        TextView tv_type = (TextView) findViewById(R.id.tv_type);
        TextView et_account = (TextView) findViewById(R.id.et_account);
        TextView et_tag = (TextView) findViewById(R.id.et_tag);
        TextView tv_edit = (TextView) findViewById(R.id.tv_edit);
        ImageView iv_avatar = (ImageView) findViewById(R.id.iv_avatar);

        Button btn_save = (Button) findViewById(R.id.btn_save);

        tv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (json != null) {
                    startActivityForResult(
                            new Intent(ContactDetailActivity.this, AddContactManulActivity.class).putExtra("json", json.toJSONString()), TO_EDIT);
                }
            }
        });


        // 转账
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (json != null) {
                    // The contact's value, whether phone, email or address, is passed to the
                    // payment screen as "address".
                    startActivity(new Intent(ContactDetailActivity.this, PayActivity.class).putExtra("address", json.getString("contactValue")));
                }
            }
        });


        if (json != null) {
            String contactValueType = json.getString("contactValueType");
            String tag = json.getString("tag");
            String avatar = json.getString("avatar");
            String contactValue = json.getString("contactValue");
            // Maps "phone", "email" and "address" to localized labels; any other value leaves the
            // label as the layout set it.
            if (contactValueType.equals("phone")) {
                tv_type.setText(GEMApplication.getInstance().getResources().getString(R.string.phone));
            } else if (contactValueType.equals("email")) {
                tv_type.setText(GEMApplication.getInstance().getResources().getString(R.string.email));
            } else if (contactValueType.equals("address")) {
                tv_type.setText(GEMApplication.getInstance().getResources().getString(R.string.address));
            }

            et_account.setText(contactValue);
            et_tag.setText(tag);

            if (avatar != null) {
                // Configured from this activity each time an avatar is present, before the image
                // is requested.
                ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                        ContactDetailActivity.this).build();
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.init(config);
                // 使用DisplayImageOptions.Builder()创建DisplayImageOptions
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.default_avatar) // 设置图片下载期间显示的图片
                        .showImageForEmptyUri(R.drawable.default_avatar) // 设置图片Uri为空或是错误的时候显示的图片
                        .showImageOnFail(R.drawable.default_avatar) // 设置图片加载或解码过程中发生错误显示的图片
                        .resetViewBeforeLoading(false) // 设置图片在下载前是否重置，复位
                        .delayBeforeLoading(1000) // 下载前的延迟时间
                        .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                        .cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
                        .considerExifParams(false) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)// 设置图片以如何的编码方式显示
                        .bitmapConfig(Bitmap.Config.ARGB_8888)// 设置图片的解码类型
                        .displayer(
                                new CircleBitmapDisplayer(20))
                        .handler(new Handler())
                        .build();
                // The default avatar shows while loading, for an empty URI and on failure; loading
                // starts after a 1000 ms delay, with memory and disc caching.
                imageLoader.displayImage(avatar, iv_avatar, options); // 加载图片
            }
        }

    }

    /**
     * Displays the loaded bitmap with corners rounded by Constant.toRoundCorner at a radius of 1f.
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
            // Needs an ImageView wrapper and throws for any other ImageAware.
            if (!(imageAware instanceof ImageViewAware)) {
                throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
            }
            imageAware.setImageBitmap(Constant.toRoundCorner(bitmap, 1f));
        }
    }

    @SuppressLint("SdCardPath")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK reply to the edit request is handled; its "json" extra replaces the shown
        // contact.
        if (resultCode == RESULT_OK && requestCode == TO_EDIT) {
            String jsonStr = data.getStringExtra("json");
            initViews(jsonStr);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
