package org.egret.egretframeworknative.engine;

import static org.egret.egretframeworknative.engine.EgretNativeUI.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import org.egret.egretframeworknative.editbox.EditBoxDialog;
import org.egret.stub.EngineStub;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class EgretNativeUITest {
    private Activity activity;

    @Before public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        init(activity);
    }

    @After public void tearDown() {
        destory();
        destoryLoadingBar();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void showsDialogToastAndLoadingBar() {
        showDialog("T", "M");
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
    }

    @Test public void editBoxTextReachesEngine() {
        EngineStub.clear();
        String json = "{'title':'t','text':'a','inputMode':6,'inputFlag':1,'returnType':1";
        showEditBoxDialog(json + "}");
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        showEditBoxDialog(json + ",'maxLength':3}");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText text = (EditText) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        text.setText("hello");
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("nativeSetEditBoxText(hel)", EngineStub.await("nativeSetEditBoxText", 1000));
        showEditBoxDialog(activity, "t", "x", 0, 0, 0, 0);
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof EditBoxDialog && ShadowDialog.getLatestDialog() != dialog);
    }

    @Test public void deviceIdAndNetStatus() {
        String id = getHashDeviceId();
        assertTrue(id.matches("[0-9a-f]{32}") && id.equals(getHashDeviceId()));
        assertTrue(getNetStatus());
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(getNetStatus());
    }
}
