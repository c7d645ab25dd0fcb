/*
 * Tests QR codes against the wallet service from TestSupport. The receive screen encodes an
 * address and amount into a code that ZXing decodes back. The pay screen is fed a hand-built
 * camera frame and must fill its form from the decoded request. The add-contact screen takes a
 * scanned litecoin request as a new contact. setUp starts the service, marks the first run as done
 * and calls rates(), whose values the conversion checks depend on; the last test checks that the
 * scan and camera controls each have a word laid over them.
 */
package com.brireria.walletapp;

import static com.brireria.walletapp.TestSupport.call;
import static com.brireria.walletapp.TestSupport.newAccount;
import static com.brireria.walletapp.TestSupport.rates;
import static com.brireria.walletapp.TestSupport.signIn;
import static com.brireria.walletapp.TestSupport.text;
import static com.brireria.walletapp.TestSupport.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brireria.walletapp.activity.AddContactManulActivity;
import com.brireria.walletapp.activity.PayActivity;
import com.brireria.walletapp.activity.ReceiveActivity;
import com.brireria.walletapp.utils.ACache;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zxing.activity.CaptureActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** The receive QR code, scanning a payment request on the pay screen, scanning a contact's address. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Before
    public void setUp() {
        TestSupport.service();
        GEMApplication.getInstance().setFirstInit(false);
        // With the rates set here, 0.5 BTC reads 1.00 in the USD field and 0.5 VAP reads 1.50,
        // which means 2 and 3 per coin.
        rates();
    }

    @Test
    public void receiveCodeCarriesTheAddressAndTypedAmount() throws Exception {
        String token = signIn(token(newAccount(), "pass1"));
        // the last BTC address, as the main screen caches it after fetching the addresses
        JSONObject address = (JSONObject) call("PUT", "/api/Addresses", token, "{\"coin\":\"BTC\",\"label\":\"\"}");
        // The address is cached before ReceiveActivity is built, so the screen finds it when it is
        // created.
        ACache.get(RuntimeEnvironment.getApplication()).put("btc_address_last", address);

        ReceiveActivity receive = Robolectric.buildActivity(ReceiveActivity.class).setup().get();
        ((EditText) receive.findViewById(R.id.et_money_type)).setText("0.5");
        // Typing the coin amount fills the USD field at once: 0.5 × 2 = 1.00.
        assertEquals("1.00", text(receive.findViewById(R.id.et_usd_type)));

        // The QR image is read straight from the ImageView's bitmap; its ARGB pixels go through
        // RGBLuminanceSource and HybridBinarizer to QRCodeReader, with no camera involved.
        Bitmap code = ((BitmapDrawable) ((ImageView) receive.findViewById(R.id.iv_erweima)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels);
        // The payload is a bitcoin: URI with the address as its path and the typed amount as the
        // amount parameter.
        assertEquals("bitcoin:" + address.getString("address") + "?amount=0.5",
                new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());

        // the chooser's coin shows its own last address and converts at its own rate
        JSONObject vapAddress = (JSONObject) call("PUT", "/api/Addresses", token, "{\"coin\":\"VAP\",\"label\":\"\"}");
        ACache.get(RuntimeEnvironment.getApplication()).put("vap_address_last", vapAddress);
        // The chooser is started for a result, and the test answers it with type VAP; the screen
        // must switch to the cached VAP address.
        receive.findViewById(R.id.iv_choose).performClick();
        shadowOf(receive).receiveResult(shadowOf(receive).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("type", "VAP"));
        assertEquals(vapAddress.getString("address"), text(receive.findViewById(R.id.tv_address)));
        ((EditText) receive.findViewById(R.id.et_money_type)).setText("0.5");
        // The amount is typed again so that it converts at the new coin's rate: 0.5 × 3 = 1.50.
        assertEquals("1.50", text(receive.findViewById(R.id.et_usd_type)));

        // VAP converts at its own rate, rate_3
        Intent vap = new Intent().putExtra("coin", "VAP").putExtra("address", address.getString("address"));
        // Opening the screen with coin and address extras selects VAP directly, so VAP's rate
        // applies even though the address given is the BTC one.
        ReceiveActivity receiveVap = Robolectric.buildActivity(ReceiveActivity.class, vap).setup().get();
        ((EditText) receiveVap.findViewById(R.id.et_money_type)).setText("0.5");
        assertEquals("1.50", text(receiveVap.findViewById(R.id.et_usd_type)));
    }

    @Test
    public void scannedPaymentRequestFillsThePayForm() throws Exception {
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        // Idling runs the work the activity posted during setup before the surface view is read.
        shadowOf(Looper.getMainLooper()).idle();
        // the surface appears, and the preview starts with PayActivity's callbacks
        SurfaceView preview = (SurfaceView) ((FrameLayout) pay.findViewById(R.id.capture_preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Each registered callback is told by hand that the surface exists, as a real device would
        // report it.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        // a landscape NV21 frame holding the code in its middle, as the sensor sees a code held before it
        Camera camera = ReflectionHelpers.getField(pay, "mCamera");
        // mCamera is PayActivity's private field, read by reflection, so renaming it breaks this
        // test; its preview size sets the frame built below.
        Camera.Size size = camera.getParameters().getPreviewSize();
        String request = "bitcoin:1Abc9PtHk8yQz2WmL4rN7vXe3sDgJfU5o?amount=0.5&label=x";
        BitMatrix matrix = new QRCodeWriter().encode(request, BarcodeFormat.QR_CODE, 200, 200);
        // An NV21 frame is a width × height luminance plane followed by half as many bytes of
        // chroma, so a 640 × 480 preview needs 460800 bytes. Only the luminance plane is painted:
        // 255 for the white background and 0 for each dark module.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        // The code is centred: with a 640 × 480 preview and a 200-wide code, left = 220 and top =
        // 140, and module (x, y) lands at byte (140 + y) × 640 + 220 + x.
        int left = (size.width - matrix.getWidth()) / 2, top = (size.height - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        // The frame goes to the preview callback PayActivity registered, just as the camera would
        // deliver one.
        shadowOf(camera).invokePreviewCallback(frame);

        // The decoded request is split into its parts: the address goes into the contact field,
        // the amount and label into their own fields, and the bitcoin scheme sets the coin to BTC.
        assertEquals("1Abc9PtHk8yQz2WmL4rN7vXe3sDgJfU5o", text(pay.findViewById(R.id.et_contact)));
        assertEquals("0.5", text(pay.findViewById(R.id.et_money_type)));
        assertEquals("x", text(pay.findViewById(R.id.et_beizhu)));
        assertEquals("BTC", text(pay.findViewById(R.id.tv_money_type)));
        // The preview must no longer be running once a code has been read.
        assertFalse(shadowOf(camera).isPreviewing());

        // a link that lists the label before the amount
        GEMApplication.getInstance().setLoginState(true);
        // The login flag is set before the link screen is built. The link gives the label before
        // the amount, so the fields must be filled by parameter name, not by position.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("bitcoin:1Abc9PtHk8yQz2WmL4rN7vXe3sDgJfU5o?label=x&amount=0.5"));
        PayActivity linked = Robolectric.buildActivity(PayActivity.class, link).setup().get();
        assertEquals("0.5", text(linked.findViewById(R.id.et_money_type)));
        assertEquals("x", text(linked.findViewById(R.id.et_beizhu)));
    }

    @Test
    public void scannedLitecoinRequestFillsTheNewContactAndSavesItsCurrency() throws Exception {
        signIn(token(newAccount(), "pass1"));
        AddContactManulActivity add = Robolectric.buildActivity(AddContactManulActivity.class).setup().get();
        add.findViewById(R.id.iv_scanicon).performClick();
        // The scan icon starts CaptureActivity for a result, and the test answers it directly,
        // without a camera.
        Intent scan = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        String address = "LRw3b7Nq9KxTz5HfYp2Mv8DgUc4Js6Ea1o";
        // The result carries a full litecoin: URI, but only the bare address, without scheme or
        // query, goes into the account field.
        shadowOf(add).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("address", "litecoin:" + address + "?amount=1"));
        assertEquals(address, text(add.findViewById(R.id.et_account)));

        ((EditText) add.findViewById(R.id.et_tag)).setText("Lee");
        add.findViewById(R.id.btn_save).performClick();
        // The test waits until the screen is finishing and then reads the contact JSON from its
        // result; the currency must be LTC, matching the scanned litecoin scheme.
        TestSupport.waitUntil(add::isFinishing);
        JSONObject saved = JSON.parseObject(shadowOf(add).getResultIntent().getStringExtra("json"));
        assertEquals("LTC", saved.getString("currency"));
        assertEquals(address, saved.getString("contactValue"));
    }

    /** The word a layout lays over a placeholder control: the view after it, on the control's bounds. */
    private static View word(View control) {
        // The word must be the very next sibling of the control in the same parent and have
        // exactly the control's bounds, or the assertion fails; a control at (10, 20, 90, 60)
        // needs a word spanning (10, 20, 90, 60).
        ViewGroup parent = (ViewGroup) control.getParent();
        View word = parent.getChildAt(parent.indexOfChild(control) + 1);
        assertEquals(new Rect(control.getLeft(), control.getTop(), control.getRight(), control.getBottom()),
                new Rect(word.getLeft(), word.getTop(), word.getRight(), word.getBottom()));
        return word;
    }

    @Test
    public void scanAndAvatarControlsShowTheirWordsAndATapThroughTheWordScans() {
        AddContactManulActivity add = Robolectric.buildActivity(AddContactManulActivity.class).setup().get();
        // Idling runs pending main-thread work before any bounds are read.
        shadowOf(Looper.getMainLooper()).idle();
        View scan = add.findViewById(R.id.iv_scanicon);
        assertEquals("扫描", text(word(scan)));
        assertEquals("拍照", text(word(add.findViewById(R.id.iv_camera))));
        // The tap lands 4 px inside the scan control's top-left corner, where the word lies on
        // top. Sent through the decor view, it reaches the later-drawn word first, and the scan
        // must still start.
        int[] at = new int[2];
        scan.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share the down time t, so the pair forms one tap; 0 is the meta state.
            add.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + 4, at[1] + 4, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(add).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Editing hides the scan control, and its word with it.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), AddContactManulActivity.class).putExtra("json",
                "{\"id\":\"1\",\"avatar\":\"\",\"contactValue\":\"a@b.c\",\"tag\":\"A\",\"contactValueType\":\"email\"}");
        AddContactManulActivity editing = Robolectric.buildActivity(AddContactManulActivity.class, edit).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // While editing, the hidden scan control has zero width, and its word, which has the same
        // bounds, is zero wide too.
        assertEquals(0, word(editing.findViewById(R.id.iv_scanicon)).getWidth());
    }
}
