/*
 * Robolectric tests that drive the AllocateSplash plugin through a real MainActivity and its
 * Cordova plugin manager, then read the plugin's static dialog fields by reflection to check what
 * is showing. Each test starts from a freshly set-up activity, sends actions the same way
 * JavaScript would, and advances the main looper to run the plugin's delayed work. The web view's
 * visibility and the dialogs' showing state are the observed results.
 */
package com.ralmetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.ralmetor.me.MainActivity;
import com.ralmetor.me.R;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AllocateSplashTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The plugin keeps its dialogs in static fields, which outlive a test.
        field(AllocateSplash.class, "splashDialog").set(null, null);
        field(AllocateSplash.class, "spinnerDialog").set(null, null);
        // setup() drives the activity through its normal creation and resume, so the splash from
        // config is already up when a test body begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void startShowsSplashFromConfigThenHidesWebView() throws Exception {
        assertSplashShowing();
        assertEquals(View.VISIBLE, webView().getVisibility());

        // At start the web view is still visible, and the plugin hides it only after a delay, so
        // this idle must come before the second check.
        afterDelay();

        assertEquals(View.INVISIBLE, webView().getVisibility());
    }

    @Test
    public void showBringsSplashBackAndNeverStacksASecond() throws Exception {
        exec("show", "show1");
        // Splash plus spinner make two shown dialogs; a third would mean the show stacked a new
        // splash.
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        Dialog first = splash();
        exec("hide", "hide1");
        afterDelay();
        exec("show", "show2");

        // Once hidden and dismissed, a later show builds a new splash dialog rather than reusing
        // the old one.
        assertNotSame(first, splash());
        assertSplashShowing();
    }

    @Test
    public void hideShowsWebViewAtOnceAndDismissesDialogsLater() throws Exception {
        afterDelay();
        exec("hide", "hide1");
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertTrue(splash().isShowing() && spinner().isShowing());

        afterDelay();
        assertFalse(splash().isShowing() || spinner().isShowing());

        // A hide with nothing left to dismiss must not bring the splash back.
        exec("hide", "hide2");
        afterDelay();
        assertFalse(splash().isShowing());
    }

    @Test
    public void hideWithinStartDelayKeepsWebViewVisible() throws Exception {
        exec("hide", "hide1");
        afterDelay();

        // The hide cancels the web view's pending deferred hide, not just the dialogs.
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertFalse(splash().isShowing());
    }

    @Test
    public void hideLeavesDialogsWhileActivityFinishes() throws Exception {
        activity.finish();
        exec("hide", "hide1");
        afterDelay();

        assertTrue(splash().isShowing() && spinner().isShowing());
    }

    @Test
    public void unknownActionAnswersInvalidAction() throws Exception {
        NativeToJsMessageQueue queue =
                (NativeToJsMessageQueue) field(CordovaWebViewImpl.class, "nativeToJsMessageQueue").get(appView());
        // The queue drops results unless a bridge mode is active; this one lets popAndEncode read
        // the queued result.
        queue.setBridgeMode(0);

        exec("spin", "spin1");

        // Failure, no keep-callback, status 7 (INVALID_ACTION), the caller's callback id.
        assertEquals("25 F07 spin1 sInvalid action", queue.popAndEncode(false));
    }

    @Test
    public void destroyDismissesDialogsUnlessActivityIsGoing() throws Exception {
        controller.destroy();
        assertTrue(splash().isShowing() && spinner().isShowing());

        // Rebuilds a fresh activity and clears the statics, so splash() and spinner() below refer
        // to the new dialogs.
        start();
        // Calls the plugin's destroy hook while the activity is not finishing, which is the case
        // where it must dismiss.
        appView().getPluginManager().onDestroy();
        assertFalse(splash().isShowing() || spinner().isShowing());
    }

    private void exec(String action, String callbackId) throws Exception {
        // The empty JSON array stands for an action with no arguments.
        appView().getPluginManager().exec("AllocateSplash", action, callbackId, "[]");
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        // The dialog fields are private and static, so access is opened and null is passed as the
        // instance.
        field.setAccessible(true);
        return field;
    }

    private Dialog splash() throws Exception {
        return (Dialog) field(AllocateSplash.class, "splashDialog").get(null);
    }

    private Dialog spinner() throws Exception {
        return (Dialog) field(AllocateSplash.class, "spinnerDialog").get(null);
    }

    private CordovaWebView appView() throws Exception {
        return (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
    }

    private View webView() throws Exception {
        return appView().getView();
    }

    private static void afterDelay() {
        // Runs every main-looper task due within 200 ms, enough for the plugin's delayed steps in
        // these tests.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    private void assertSplashShowing() throws Exception {
        assertTrue(splash().isShowing());
        TextView footer = splash().findViewById(R.id.footer);
        assertEquals("Ralmetor", footer.getText().toString());
        // The footer's parent carries the splash background as an opaque ARGB ColorDrawable.
        assertEquals(0xFF1A237E, ((ColorDrawable) ((View) footer.getParent()).getBackground()).getColor());
        assertTrue(spinner().isShowing());
    }
}
