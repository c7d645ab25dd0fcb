/*
 * A payment screen that fills a send form from a link, the camera scanner or the contact and coin
 * pickers, then sends the payment in two server steps. onCreate loads four exchange rates and
 * binds the views, and onResume opens the camera, whose frames are rotated, cropped and decoded.
 * Every decoded or linked string goes through setErweimaOrBrowse into setData, which sets
 * coin_now, rate and the address field. The OK button asks for the capital password, submit sends
 * a PUT whose reply opens a confirmation overlay, and its confirm button posts the returned id.
 * State shared across these steps is coin_now, rate, previewing and mCamera.
 */
package com.brireria.walletapp.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.dtr.zbar.build.ZBarDecoder;
import com.dtr.zbar.scan.CameraManager;
import com.dtr.zbar.scan.CameraPreview;
import com.brireria.walletapp.GEMApplication;
import com.brireria.walletapp.R;
import com.brireria.walletapp.task.HttpConnectionUtils;
import com.brireria.walletapp.task.HttpHandler;
import com.brireria.walletapp.task.LocalUserInfo;
import com.brireria.walletapp.utils.ACache;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;

/**
 * 支付
 */
public class PayActivity extends BaseActivity {

    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell the coin
     * picker's result from the contact picker's.
     */
    public static final int COIN_CHOOSE = 100;
    public static final int CONTACT_CHOOSE = 200;
    GestureDetector mGestureDetector;
    private RelativeLayout re_dialog;
    private TextView tv_extrafee, tv_cancel, tv_ok;
    Button btn_ok;
    private ImageView iv_choose;
    /**
     * Currency code of the current payment, set by setData and by the coin picker. It is sent as
     * both currencies in submit and shown in the confirmation overlay.
     */
    private String coin_now;
    private ImageView iv_add;
    private EditText et_beizhu;
    private TextView tv_type, tv_money_type, tv_usd_type, tv_dialog_money;
    private ImageView iv_money_type;
    private EditText et_contact;
    private EditText et_money_type, et_usd_type;
    /**
     * Value stored under "coin" in the user info. It only labels the second amount field.
     */
    private String coin_to;
    /**
     * rate turns a coin amount into the second field's amount. setData and onActivityResult copy
     * one of the loaded rates into it: rate_0 for BTC, rate_1 for YBC, rate_3 for VAP, and rate_2
     * for LTC and any other type.
     */
    private double rate = 0.00, rate_0, rate_1, rate_2, rate_3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        Intent intent = getIntent();
        String scheme = intent.getScheme();
        Uri uri = null;
        // A non-null scheme means the screen was opened from a URI. Without a login it hands over
        // to LoginActivity and returns before any rate or view is set up.
        if (scheme != null) {
            if (!GEMApplication.getInstance().is_login()) {
                startActivity(new Intent(PayActivity.this, LoginActivity.class));
                finish();
                return;
            } else {
                uri = intent.getData();
            }
        }

        // parseDouble throws on a null or non-numeric value, so all four stored rates must be
        // present and numeric before the screen opens. They must also load before initmyView,
        // whose setData call copies one of them into rate.
        rate_2 = Double.parseDouble(LocalUserInfo.getInstance(getApplicationContext()).getUserInfo("rate_2"));
        rate_1 = Double.parseDouble(LocalUserInfo.getInstance(getApplicationContext()).getUserInfo("rate_1"));
        rate_0 = Double.parseDouble(LocalUserInfo.getInstance(getApplicationContext()).getUserInfo("rate_0"));
        rate_3 = Double.parseDouble(LocalUserInfo.getInstance(getApplicationContext()).getUserInfo("rate_3"));

        initmyView();
        // the views have to exist before the link data can be applied
        if (uri != null) {
            setErweimaOrBrowse(uri.toString());
        }
        // Portrait matches the scanner code, which turns each frame a quarter turn and swaps the
        // camera resolution's x and y in initCrop.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Handles the reply to submit's Send request. On 200 with a body it shows the overlay with the
     * typed amount and the returned fee, and it disables btn_ok while the overlay is up. Each
     * success replaces the confirm listener, so confirm always posts the id from the latest reply.
     */
    private Handler sendHandler = new HttpHandler(false, this, true) {

        @Override
        protected void succeed(JSONObject jObject, int code) {
            super.succeed(jObject, code);
            if (code == 200 && jObject != null) {
                re_dialog.setVisibility(View.VISIBLE);
                btn_ok.setEnabled(false);
                tv_dialog_money.setText(et_money_type.getText().toString().trim() + " " + coin_now);
                tv_extrafee.setText(getResources().getString(R.string.trade_fee) + jObject.getString("extraFee"));
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject data = new JSONObject();
                        // The body is empty, and the transaction id travels only in the query
                        // string.
                        new HttpConnectionUtils(confirmHandler, GEMApplication.getInstance().getAccessToken())
                                .post("https://api.wallet-service.example/"
                                        + "Confirm?id="
                                        + jObject.getString("id"), data);
                    }
                });
                tv_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel only hides the overlay and enables the send button again. The
                        // returned id is dropped on this side.
                        re_dialog.setVisibility(View.GONE);
                        btn_ok.setEnabled(true);
                    }
                });

            }
        }
    };

    /**
     * On 200 this toasts and closes the screen. For any other code this handler does nothing more,
     * so the overlay stays open.
     */
    private Handler confirmHandler = new HttpHandler(false, this, true) {

        @Override
        protected void succeed(JSONObject jObject, int code) {
            super.succeed(jObject, code);
            if (code == 200) {
                Toast.makeText(getApplicationContext(), GEMApplication.getInstance().getResources().getString(R.string.send_success) , Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    /**
     * Binds the scanner views that startScanner and initCrop read. onResume calls it before each
     * startScanner.
     */
    private void findScanViews() {
        scanPreview = (FrameLayout) this.findViewById(R.id.capture_preview);
        scanContainer = (RelativeLayout) this.findViewById(R.id.capture_container);
        scanCropView = (RelativeLayout) this.findViewById(R.id.capture_crop_view);
        scanLine = (ImageView) this.findViewById(R.id.capture_scan_line);
    }

    /**
     * Opens the camera through CameraManager and adds a new CameraPreview wired to previewCb and
     * autoFocusCB. An IOException from openDriver is only printed, and setup carries on.
     */
    private void startScanner() {
        autoFocusHandler = new Handler();
        mCameraManager = new CameraManager(this);
        try {
            mCameraManager.openDriver();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mCamera = mCameraManager.getCamera();
        // the new preview focuses again, also after a pause or a scan stopped the last one
        previewing = true;
        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
        scanPreview.addView(mPreview);

        // The scan line moves from the top of its parent to 85% of the parent's height in 3 s. It
        // then reverses, endlessly.
        TranslateAnimation mAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.85f);
        mAnimation.setDuration(3000);
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);
        scanLine.startAnimation(mAnimation);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released on every pause, and onResume opens it again through startScanner.
        releaseCamera();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // Clearing previewing stops doAutoFocus from calling autoFocus on a released camera.
            // Removing the preview callback before release stops more frames from arriving.
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /* 二维码解析 */
    private CameraManager mCameraManager;
    private CameraPreview mPreview;
    private Camera mCamera;

    private FrameLayout scanPreview;
    private RelativeLayout scanContainer;
    private RelativeLayout scanCropView;
    private ImageView scanLine;

    /**
     * initCrop rebuilds this for each frame, in the coordinates of the rotated frame.
     */
    private Rect mCropRect = null;
    /**
     * Gate for the autofocus loop. startScanner sets it, and releaseCamera and a successful scan
     * clear it.
     */
    private boolean previewing = true;

    private void setErweimaOrBrowse(String data) {
        // Accepts "type:address?amount=..&label=..&message=..". For example,
        // "bitcoin:1Abc?amount=0.5&label=x" gives type "bitcoin", address "1Abc", amount "0.5" and
        // remark "x". The amount is the query's amount value, "" when it has none.
        if (data.contains(":")) {
            // type is the text before the first colon, and address runs to the first '?' after it.
            int colon = data.indexOf(":");
            String type = data.substring(0, colon);
            int question = data.indexOf("?", colon + 1);
            if (question >= 0) {
                String address = data.substring(colon + 1, question);
                String amount = "";
                // When amount appears more than once, the last one wins. An amount of "" is not
                // "0", so setData then empties the amount field.
                for (String param : data.substring(question + 1).split("&"))
                    if (param.startsWith("amount="))
                        amount = param.substring("amount=".length());

                setData(type, address, amount);
                // A remark is set only when the query holds an '&'. "x:a?label=y" sets type and
                // address but leaves the remark field unchanged, while "x:a?label=p&message=q"
                // sets it to "pq", with label and message joined in query order.
                if (data.contains("label") || data.contains("message")) {
                    if (data.contains("&")) {
                        String[] params = data.substring(question + 1).split("&");
                        String remark = "";
                        for (int i = 0; i < params.length; i++) {
                            if (params[i].contains("label="))
                                remark += params[i].replace("label=", "");
                            if (params[i].contains("message="))
                                remark += params[i].replace("message=", "");
                        }
                        et_beizhu.setText(remark);
                    }
                }
            } else {
                // With no '?', everything after the colon is the address, and the empty amount
                // clears the amount field.
                String address = data.substring(colon + 1);
                setData(type, address, "");
            }
        } else {
            // With no colon, the coin is guessed from the first character: '1' gives BTC, 'L'
            // gives LTC, 'V' gives VAP and anything else gives YBC.
            if (data.startsWith("1"))
                setData("BTC", data, "");
            else if (data.startsWith("L"))
                setData("LTC", data, "");
            else if (data.startsWith("V"))
                setData("VAP", data, "");
            else setData("YBC", data, "");

        }
    }

    /**
     * Turns the first width*height bytes of each frame a quarter turn clockwise, and leaves the
     * rest of rotatedData at zero. For a 4x3 frame, source pixel (0,0) lands at index 0*3+3-0-1 =
     * 2, which is row 0, column 2 of the 3-wide result.
     */
    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Size size = camera.getParameters().getPreviewSize();

            byte[] rotatedData = new byte[data.length];

            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++)
                    rotatedData[x * size.height + size.height - y - 1] = data[x + y * size.width];
            }

            // 宽高也要调整
            int tmp = size.width;
            // The decoder needs the rotated frame's dimensions, so width and height trade places.
            size.width = size.height;
            size.height = tmp;

            initCrop();

            //zbar 解码
            ZBarDecoder zBarDecoder = new ZBarDecoder();
            // Only the crop rectangle is searched. An empty or null result means nothing was
            // found, and scanning goes on with the next frame.
            String result = zBarDecoder.decodeCrop(rotatedData, size.width, size.height,
                    mCropRect.left, mCropRect.top, mCropRect.width(), mCropRect.height());

            if (!TextUtils.isEmpty(result)) {
                // After the first hit the preview and its callback stop, so one scan is applied
                // only once. Clearing previewing also ends the autofocus loop.
                previewing = false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                setErweimaOrBrowse(result);
            }
        }
    };

    /**
     * Each finished focus schedules doAutoFocus one second later. Together they form a loop that
     * runs while previewing is true.
     */
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    private Handler autoFocusHandler;

    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            // The check stops the loop after releaseCamera or a successful scan.
            if (previewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };

    /**
     * Scales the on-screen crop view into rotated frame pixels through the container's size. The
     * resolution's x and y are swapped because the frame was rotated. With a resolution of
     * 1280x720 and a 1080-wide container, a crop left of 270 gives x = 270*720/1080 = 180, and
     * integer division truncates. The container must already be laid out with a non-zero size.
     */
    private void initCrop() {
        int cameraWidth = mCameraManager.getCameraResolution().y;
        int cameraHeight = mCameraManager.getCameraResolution().x;

        int[] location = new int[2];
        scanCropView.getLocationInWindow(location);

        int cropLeft = location[0];
        // getLocationInWindow counts from the window top, so the status bar height is taken off to
        // measure from below it.
        int cropTop = location[1] - getStatusBarHeight();

        int cropWidth = scanCropView.getWidth();
        int cropHeight = scanCropView.getHeight();

        int containerWidth = scanContainer.getWidth();
        int containerHeight = scanContainer.getHeight();

        int x = cropLeft * cameraWidth / containerWidth;
        int y = cropTop * cameraHeight / containerHeight;
        int width = cropWidth * cameraWidth / containerWidth;
        int height = cropHeight * cameraHeight / containerHeight;
        mCropRect = new Rect(x, y, width + x, height + y);
    }

    /**
     * Reads the system's status bar dimension by reflection. Any failure is printed and gives 0,
     * which leaves the crop top uncorrected.
     */
    private int getStatusBarHeight() {
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int resId = Integer.parseInt(field.get(obj).toString());
            return getResources().getDimensionPixelSize(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Picks the starting coin from the cached pager index: "1" gives YBC, "2" gives LTC, "3" gives
     * VAP and anything else, including no value, gives BTC. It also wires the two amount fields
     * and both buttons.
     */
    private void initmyView() {
        tv_dialog_money = (TextView) findViewById(R.id.tv_dialog_money);
        tv_extrafee = (TextView) findViewById(R.id.tv_extrafee);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_ok = (TextView) findViewById(R.id.tv_ok);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        re_dialog = (RelativeLayout) findViewById(R.id.re_dialog);
        iv_add = (ImageView) findViewById(R.id.iv_add);
        iv_money_type = (ImageView) findViewById(R.id.iv_money_type);
        et_beizhu = (EditText) findViewById(R.id.et_beizhu);
        tv_type = (TextView) findViewById(R.id.tv_type);
        coin_to = LocalUserInfo.getInstance(getApplicationContext()).getUserInfo("coin");
        String pageIndex = ACache.get(getApplicationContext()).getAsString("viewpager_coin");
        String coin_show;

        if (!TextUtils.isEmpty(pageIndex) && pageIndex.equals("2"))
            coin_show = "LTC";
        else if (!TextUtils.isEmpty(pageIndex) && pageIndex.equals("1"))
            coin_show = "YBC";
        else if (!TextUtils.isEmpty(pageIndex) && pageIndex.equals("3"))
            coin_show = "VAP";
        else coin_show = "BTC";

        tv_type.setText(coin_show + getResources().getString(R.string.payment));
        tv_money_type = (TextView) findViewById(R.id.tv_money_type);
        tv_money_type.setText(coin_show);
        tv_usd_type = (TextView) findViewById(R.id.tv_usd_type);
        tv_usd_type.setText(coin_to);
        iv_choose = (ImageView) findViewById(R.id.iv_choose);
        et_contact = (EditText) findViewById(R.id.et_contact);
        et_money_type = (EditText) findViewById(R.id.et_money_type);
        et_usd_type = (EditText) findViewById(R.id.et_usd_type);
        // Each watcher removes the other before its own field changes and adds it back afterwards.
        // This way its setText on the other field does not start the reverse conversion and bounce
        // back.
        coinAmountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                et_usd_type.removeTextChangedListener(fiatAmountWatcher);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Typing "2" with a rate of 3.5 sets the second field to "7.00". Text that is
                // neither numeric nor empty leaves the other field as it is.
                if (isDouble(et_money_type.getText().toString().trim()))
                    et_usd_type.setText(jisuan(et_money_type.getText().toString().trim(), rate));
                if (TextUtils.isEmpty(et_money_type.getText().toString().trim())) {
                    et_usd_type.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                et_usd_type.addTextChangedListener(fiatAmountWatcher);
            }
        };
        fiatAmountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                et_money_type.removeTextChangedListener(coinAmountWatcher);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (isDouble(et_usd_type.getText().toString().trim()))
                    et_money_type.setText(jisuan(et_usd_type.getText().toString().trim(), 1 / rate));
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

        // The amount "0" makes setData leave the amount fields untouched, so only the coin and
        // address are preset.
        String address = getIntent().getStringExtra("address");
        if (TextUtils.isEmpty(address))
            setData(coin_show, "", "0");
        else setData(coin_show, address, "0");

        iv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(PayActivity.this, ContactChooseActivity.class), CONTACT_CHOOSE);
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                JSONObject json_data = GEMApplication.getInstance().getMyJSON();
                // The app's cached JSON decides whether the dialog asks for the password or sends
                // the user to set one.
                showMyDialog(json_data.getBoolean("hasCapitalPassword"));
            }
        });
    }

    /**
     * Accepts anything Double.parseDouble accepts, exponent forms such as "1e3" included.
     */
    private boolean isDouble(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Multiplies, formats with formatFloatNumber, then keeps at most three digits after the point.
     * Unparsable input gives "0.00".
     */
    private String jisuan(String s, double rate) {
        String total = "0.00";
        try {
            total = formatFloatNumber(Double.parseDouble(s) * rate);
            if (total != null && total.contains(".") && total.length() > (total.indexOf(".") + 4))
                total = total.substring(0, total.indexOf(".") + 4);
            return total;
        } catch (Exception e) {
            return total;
        }
    }

    /**
     * The pattern has two fixed fraction digits and no forced integer digit, so 0.5 gives ".50"
     * and 7 gives "7.00". DecimalFormat rounds half-even by default, and 0.0 returns "0.00"
     * directly.
     */
    public static String formatFloatNumber(double value) {
        String formatted = "0.00";
        if (value != 0.0) {
            DecimalFormat df = new DecimalFormat("########.00");
            formatted = df.format(value);
        }
        return formatted;
    }

    /**
     * A type that is not BTC, YBC or VAP, in short or long form, falls through to LTC. The coin's
     * rate is set here, so the rate fields must be loaded before the first call. An amount of "0"
     * leaves the amount field as it is.
     */
    private void setData(String type, String address, String amount) {
        String coin_show;
        if (type.equals("BTC") || type.equals("bitcoin")) {
            coin_show = "BTC";
            iv_choose.setImageResource(R.drawable.sele_btc);
            iv_money_type.setImageResource(R.drawable.pay_btc);
            rate = rate_0;
        } else if (type.equals("YBC") || type.equals("ybcoin")) {
            coin_show = "YBC";
            iv_choose.setImageResource(R.drawable.sele_ybc);
            iv_money_type.setImageResource(R.drawable.pay_ybc);
            rate = rate_1;
        } else if (type.equals("VAP") || type.equals("vapcoin")) {
            coin_show = "VAP";
            iv_choose.setImageResource(R.drawable.sele_vap);
            iv_money_type.setImageResource(R.drawable.pay_vap);
            rate = rate_3;
        } else {
            coin_show = "LTC";
            iv_choose.setImageResource(R.drawable.sele_ltc);
            iv_money_type.setImageResource(R.drawable.pay_ltc);
            rate = rate_2;
        }
        tv_type.setText(coin_show + getResources().getString(R.string.payment));
        coin_now = coin_show;
        et_contact.setText(address);
        // The picker listener is set again on each call. It replaces the previous one rather than
        // stacking.
        iv_choose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(PayActivity.this, CoinChooseActivity.class), COIN_CHOOSE);
            }
        });
        // tv_money_type shows the coin code beside the amount field.
        tv_money_type = (TextView) findViewById(R.id.tv_money_type);
        tv_money_type.setText(coin_show);
        // An empty amount, from a scan or link without one, clears the field, and
        // coinAmountWatcher then clears the second field too.
        if (!amount.equals("0"))
            et_money_type.setText(amount);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed pickers change nothing and skip the super call.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case COIN_CHOOSE:
                    // A code other than BTC, YBC or VAP gets LTC's images and rate, but the labels
                    // and coin_now take the returned text as it is.
                    String chosenCoin = data.getStringExtra("type");
                    tv_type.setText(chosenCoin + getResources().getString(R.string.payment));
                    if (chosenCoin != coin_now) {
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
                        coin_now = chosenCoin;
                    }
                    break;
                case CONTACT_CHOOSE:
                    // The chosen contact's value replaces the address.
                    et_contact.setText(data.getStringExtra("contactValue"));
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void back(View v) {
        finish();
    }

    TextWatcher fiatAmountWatcher, coinAmountWatcher;

    /**
     * Asks for the capital password in a dialog that the back key or an outside tap cannot close.
     * Without a password set, OK opens CapitalPasswordSettingActivity and closes this screen;
     * otherwise OK submits the trimmed password.
     */
    @SuppressLint("CutPasteId")
    private void showMyDialog(final boolean has_setting) {
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.setCancelable(false);
        dlg.show();
        Window window = dlg.getWindow();

        window.setContentView(R.layout.dialog_addr_create);
        // Clearing these flags lets the EditText in the content set after show() take focus and
        // bring up the soft keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        TextView tv_title = (TextView) window.findViewById(R.id.tv_title);
        final EditText et_password = (EditText) window.findViewById(R.id.et_label);
        et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        if (has_setting == false) {
            et_password.setVisibility(View.GONE);
            tv_title.setText(getResources().getString(R.string.no_trade_psw_title) + "\n" + "\n" + getResources().getString(R.string.no_trade_psw_content));
        } else {
            tv_title.setText(getResources().getString(R.string.input_trade_psw));
            et_password.setHint(getResources().getString(R.string.et_password_hint));
        }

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
                if (has_setting == false) {
                    startActivity(new Intent(PayActivity.this, CapitalPasswordSettingActivity.class));
                    finish();
                } else {
                    submit(et_password.getText().toString().trim());

                }
                dlg.cancel();
            }
        });
    }

    /**
     * Sends the typed coin amount as written, not the converted value, to the Send call.
     * sendHandler handles the reply, and coin_now fills both currency fields.
     */
    private void submit(String capitalPassword) {
        JSONObject data = new JSONObject();
        data.put("capitalPassword", capitalPassword);
        data.put("fromCurrency", coin_now);
        data.put("toCurrency", coin_now);
        data.put("fromAmount", et_money_type.getText().toString().trim());
        data.put("toAddress", et_contact.getText().toString().trim());
        data.put("remark", et_beizhu.getText().toString().trim());
        new HttpConnectionUtils(sendHandler, GEMApplication.getInstance().getAccessToken())
                .put("https://api.wallet-service.example/"
                        + "Send", data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first start and after every pause, reopening the camera that onPause
        // released.
        findScanViews();
        startScanner();
    }
}
