/*
 * Robolectric tests for EgretNativeUI's static dialog, toast, loading-bar, edit-box and device
 * helpers against a real Activity. init binds the Activity before each test, and tearDown destroys
 * the dialog and loading bar so static UI state does not carry into the next test. Every helper
 * posts its work to the main looper, so each check comes after idle().
 */
package org.egret.egretframeworknative.engine;

import static org.egret.egretframeworknative.engine.EgretNativeUI.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import org.egret.stub.EngineStub;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class EgretNativeUITest {
    /**
     * A fresh Activity, fully created and resumed, is built for each test instance.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before public void setUp() { init(activity); }

    @After public void tearDown() {
        destory();
        destoryLoadingBar();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test public void showsDialogToastAndLoadingBar() {
        showDialog("T", "M");
        // An empty error message shows no toast, as checked after the dialog.
        showErrorTips("");
        idle();
        assertEquals("M", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(ShadowToast.getLatestToast());
        showErrorTips("oops");
        showLoadingBar("L", "wait");
        idle();
        assertEquals("oops", ShadowToast.getTextOfLatestToast());
        assertTrue(pd.isShowing());
        dismissLoadingBar();
        idle();
        assertFalse(pd.isShowing());
        showLoadingBar("L", "wait");
        idle();
        // The dialog shown before destoryLoadingBar is kept locally, so it can still be checked
        // after destroy and dismiss run in that order.
        ProgressDialog shown = pd;
        destoryLoadingBar();
        dismissLoadingBar();
        idle();
        assertFalse(shown.isShowing());
    }

    @Test public void editBoxTextReachesEngine() {
        EngineStub.clear(); // also loads the stand-in engine library
        // Single-quoted JSON with no closing brace. Without maxLength no dialog appears; with
        // maxLength 3 it does, and dismissing it sends the current text "a" to the engine.
        String json = "{'title':'t','text':'a','inputMode':6,'inputFlag':1,'returnType':1";
        showEditBoxDialog(json + "}");
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        showEditBoxDialog(json + ",'maxLength':3}");
        idle();
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertEquals("nativeSetEditBoxText(a)", EngineStub.await("nativeSetEditBoxText", 1000));
        showEditBoxDialog(activity, "t", "x", 0, 0, 0, 0);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void deviceIdAndNetStatus() {
        String id = getHashDeviceId();
        // The id is 32 lowercase hex characters and stays the same across calls.
        assertTrue(id.matches("[0-9a-f]{32}") && id.equals(getHashDeviceId()));
        assertTrue(getNetStatus());
        // With no active network, getNetStatus reports false.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(getNetStatus());
    }
}
