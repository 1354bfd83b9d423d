/*
 * Static helpers for an Android host, covering device IDs, network checks, toasts, alerts,
 * edit-box dialogs and a single shared loading dialog. Nearly every UI call is posted through the
 * Handler created in init, so init must run first, on the thread that should show the UI. After
 * destory, new posts are dropped. The loading dialog's lifecycle is tracked in pdStatus, which is
 * shared by pdGetInstance, showLoadingBar, dismissLoadingBar and destoryLoadingBar.
 */
package org.egret.egretframeworknative.engine;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.egret.egretframeworknative.RuntimeContext;
import org.egret.egretframeworknative.editbox.EditBoxDialog;
import org.json.JSONException;
import org.json.JSONObject;

public class EgretNativeUI {

    private static final String TAG = "EgretNativeUI";
    private static Handler handler;
    static Context context;
    static ProgressDialog pd;
    /**
     * Holds one of the PROGRESS_DIALOG_* values: 0 means built but not yet shown, 1 means showing,
     * 2 means dismissed.
     */
    static int pdStatus;
    private static final int PROGRESS_DIALOG_CREATE = 0;
    private static final int PROGRESS_DIALOG_SHOW = 1;
    private static final int PROGRESS_DIALOG_DISMISS = 2;

    public static void destory() {
        handler = null;
        context = null;
    }

    public static void destoryLoadingBar() {
        // Dismisses the dialog and drops the reference. The next showLoadingBar builds a new
        // ProgressDialog from the current context.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
        pdStatus = PROGRESS_DIALOG_DISMISS;
    }

    /**
     * The dismiss runs on the Handler thread, so a showLoadingBar posted earlier finishes first. A
     * status of CREATE means the dialog was never shown, so only the status changes.
     */
    public static void dismissLoadingBar() {

        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                RuntimeContext.debug(TAG, "dismiss pd status:" + pdStatus);
                if (pdStatus == PROGRESS_DIALOG_SHOW) {
                    pd.dismiss();
                    pdStatus = PROGRESS_DIALOG_DISMISS;
                } else if (pdStatus == PROGRESS_DIALOG_CREATE) {
                    pdStatus = PROGRESS_DIALOG_DISMISS;
                }
                RuntimeContext.debug(TAG, "pd dismiss");
            }
        });
    }

    /**
     * Tries sources in this order: telephony device id, then subscriber id (both only with
     * READ_PHONE_STATE), then ANDROID_ID, then the literal "0". The parameter hides the static
     * context field.
     */
    public static String getDeviceId(Context context) {

        String deviceId;
        PackageManager pkm = context.getPackageManager();
        if (PackageManager.PERMISSION_GRANTED == pkm
                .checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName())) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Activity.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
            /**
             * 获取设备id
             */
            if (deviceId != null) {
                return deviceId;
            }
            deviceId = tm.getSubscriberId();
            if (deviceId != null) {
                return deviceId;
            }
        }

        deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (deviceId == null) {
            deviceId = "0";
        }

        return deviceId;

    }

    /**
     * Uses the static context, so it depends on init having run.
     */
    public static String getHashDeviceId() {
        String deviceId = getDeviceId(context);
        String toHashStr = deviceId + "egret";
        byte[] hash = null;
        try {
            hash = MessageDigest.getInstance("MD5").digest(
                    toHashStr.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // The failure value is random, so it differs on every call.
            return "NoSuchAlgorithmException" + Math.random();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "UnsupportedEncodingException" + Math.random();
        }
        // An MD5 digest is 16 bytes, so the result is 32 lowercase hex characters.
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Pads single-digit bytes: 0x0A masks to 10, which is below 16, so "0" and then "a"
            // give "0a". The byte -1 masks to 255 and gives "ff".
            if ((b & 0xFF) < 0x10) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Returns false when init has not run or no network is active.
     */
    public static boolean getNetStatus() {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    public static void init(Context context) {
        // The no-argument Handler binds to the calling thread's Looper, which is where every later
        // post will run.
        handler = new Handler();
        EgretNativeUI.context = context;
    }

    /**
     * Reuses the existing dialog, but always resets the status to CREATE so that showLoadingBar
     * will show it again.
     */
    static ProgressDialog pdGetInstance() {
        if (pd == null) {
            pd = new ProgressDialog(context);
        }
        pdStatus = PROGRESS_DIALOG_CREATE;
        return pd;
    }

    /**
     * If init was never called, or destory has run, the runnable is silently dropped.
     */
    public synchronized static void runOnUIThread(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }
    }

    public static void showDialog(final String title, final String message) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {

                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                    }
                                }).create().show();
            }
        });

    }

    /**
     * The dialog is built on the static context set by init, not on the context argument.
     */
    public static void showEditBoxDialog(Context context,
                                         final String title, final String text, final int inputMode, final int inputFlag,
                                         final int returnType, final int maxLength
    ) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                new EditBoxDialog(EgretNativeUI.context, title, text, inputMode, inputFlag,
                        returnType, maxLength).show();
            }
        });
    }

    /**
     * All six keys are read before anything is posted. If a key is missing or has the wrong type,
     * a JSONException is thrown, printed, and no dialog appears.
     */
    public static void showEditBoxDialog(String jsonParams) {
        try {
            JSONObject args = new JSONObject(jsonParams);
            final String title = args.getString("title");
            final String text = args.getString("text");
            final int inputMode = args.getInt("inputMode");
            final int inputFlag = args.getInt("inputFlag");
            final int returnType = args.getInt("returnType");
            final int maxLength = args.getInt("maxLength");

            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    new EditBoxDialog(EgretNativeUI.context, title, text, inputMode, inputFlag,
                            returnType, maxLength).show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void showErrorTips(final String tip) {

        if (tip == null || tip.equals("")) {
            return;
        }
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showLoadingBar(final String title, final String message) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                EgretNativeUI.pdGetInstance();
                pd.setTitle(title);
                pd.setMessage(message);
                try {
                    // The pause blocks the Handler thread for half a second. If destoryLoadingBar,
                    // which runs directly on its caller's thread, sets the status to DISMISS
                    // during this pause, neither branch shows the dialog.
                    Thread.sleep(500);
                    RuntimeContext.debug(TAG, "show pd status:" + pdStatus);
                    if (pdStatus == PROGRESS_DIALOG_CREATE) {
                        pd.show();
                        pdStatus = PROGRESS_DIALOG_SHOW;
                    } else if (pdStatus == PROGRESS_DIALOG_SHOW) {
                        pd.show();
                        pdStatus = PROGRESS_DIALOG_SHOW;
                    }
                    RuntimeContext.debug(TAG, "pd show");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
