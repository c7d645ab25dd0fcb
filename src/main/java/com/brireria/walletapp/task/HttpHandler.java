/*
 * Turns the start, success and error messages from HttpConnectionUtils into calls to start,
 * succeed and failed on the main thread. The flags chosen by the constructor decide how a success
 * body is parsed. Subclasses override a succeed or failed method and call super so that the
 * progress dialog opened in start is dismissed.
 */
package com.brireria.walletapp.task;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brireria.walletapp.R;

/**
 * Receives the messages of HttpConnectionUtils on the main looper. Every answer goes to the
 * succeed method of this handler's kind (JSONObject, JSONArray or String) with its status code;
 * a body that does not parse as that kind arrives as null. failed is called when no answer came.
 * The context is only used from start() on, so handlers can be built in field initialisers.
 */
public class HttpHandler extends Handler {

    private final Context context;
    private final boolean showProgress;
    /**
     * isString is checked before isArray, so it wins if both are ever set.
     */
    private boolean isArray;
    private boolean isString;
    /**
     * Created only in start, and only when showProgress is true; the dismiss check tolerates it
     * being null.
     */
    private Dialog progressDialog;

    public HttpHandler(Context context, boolean showProgress) {
        // Binding to the main looper runs every callback on the UI thread, whichever thread built
        // the handler.
        super(Looper.getMainLooper());
        this.context = context;
        this.showProgress = showProgress;
    }

    public HttpHandler(boolean isArray, Context context, boolean showProgress) {
        this(context, showProgress);
        this.isArray = isArray;
    }

    public HttpHandler(Context context, boolean showProgress, boolean isString) {
        this(context, showProgress);
        this.isString = isString;
    }

    protected void start() {
        if (showProgress) {
            // A non-cancelable dialog cannot be closed with back, so it stays up until a succeed
            // or failed call dismisses it.
            progressDialog = new Dialog(context, R.style.theme_dialog_alert);
            progressDialog.setContentView(R.layout.dialog_window_layout);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    protected void succeed(JSONObject jObject, int code) {
        dismissProgress();
    }

    protected void succeed(JSONArray jArray, int code) {
        dismissProgress();
    }

    protected void succeed(String result, int code) {
        dismissProgress();
    }

    protected void failed(JSONObject jObject) {
        dismissProgress();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
        case HttpConnectionUtils.DID_START:
            start();
            break;
        case HttpConnectionUtils.DID_SUCCEED:
            String body = (String) message.obj;
            if (isString) {
                succeed(body, message.arg1);
            } else if (isArray) {
                JSONArray jArray = null;
                try {
                    jArray = JSON.parseArray(body);
                } catch (RuntimeException e) {
                    // not an array: handed on as null
                }
                // The array succeed method is called even when parsing failed, with a null array
                // and the real status code.
                succeed(jArray, message.arg1);
            } else {
                JSONObject jObject = null;
                try {
                    jObject = JSON.parseObject(body);
                } catch (RuntimeException e) {
                    // not an object: handed on as null
                }
                succeed(jObject, message.arg1);
            }
            break;
        case HttpConnectionUtils.DID_ERROR:
            // A transport failure carries no body, so failed always receives null here.
            failed(null);
            break;
        }
    }
}
