/*
 * Shows a full-screen splash dialog, with a separate transparent dialog holding a centred spinner,
 * over the Cordova web view, and removes them on request. The splash is created when the plugin
 * initialises and again on the "show" action. In both cases, after DELAY_ACTION ms, the web view
 * is made invisible. The "hide" action reverses this: it cancels any pending hide of the view,
 * makes the view visible again, and dismisses both dialogs after the same delay. The dialogs are
 * static, so every instance of the plugin shares one splash and one spinner.
 */
package com.ralmetor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralmetor.me.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;

import java.lang.reflect.Method;

public class AllocateSplash extends CordovaPlugin {
    private static final String LOG_TAG = "AllocateSplash";

    // Shared dialogs.
    private static Dialog splashDialog;
    private static ProgressDialog spinnerDialog;

    /**
     * Delay in milliseconds, used by both postDelayed calls: the one that hides the web view and
     * the one that dismisses the dialogs.
     */
    private static int DELAY_ACTION = 200;

    /**
     * Top padding in pixels, which pushes the spinner down from the exact centre of its dialog.
     */
    private static int PROGRESS_BAR_PADDING_TOP = 250;

    /**
     * Holds the delayed task that hides the web view; hide cancels it.
     */
    private Handler webViewHandler;

    /**
     * Calls a public getView() method on webView through reflection. If that lookup or call
     * throws, webView itself is cast to a View instead.
     */
    private View getView() {
        try {
            Method getView = webView.getClass().getMethod("getView");
            return (View) getView.invoke(webView);
        } catch (Exception e) {
            return (View) webView;
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses both dialogs so they do not stay on screen after the plugin is destroyed.
        hideSplashScreen();
    }

    @Override
    protected void pluginInitialize() {
        LOG.v(LOG_TAG, "AllocateSplash: initialization");

        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                createSplashScreen();
            }
        });
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        LOG.v(LOG_TAG, "AllocateSplash: executing action: " + action);

        // Both known actions return true without using callbackContext. Any other action returns
        // false, which tells Cordova the action is not handled.
        if ("show".equals(action)) {
            showSplashScreen();
            return true;
        }
        else if ("hide".equals(action)) {
            removeSplashScreen();
            return true;
        }

        return false;
    }

    private void createSplashScreen() {
        // Keeps a second splash from stacking on a visible one, so a repeated "show" does nothing.
        if (splashDialog != null && splashDialog.isShowing()) {
            return;
        }

        // Get reference to displayable area.
        Context context = webView.getContext();

        LinearLayout splashLayout = (LinearLayout) LayoutInflater.from(cordova.getActivity()).inflate(R.layout.splash, null);
        // The background colour comes from the SplashScreenColor preference, defaulting to black.
        // The footer text comes from SplashScreenFooter, defaulting to empty.
        splashLayout.setBackgroundColor(preferences.getInteger("SplashScreenColor", Color.BLACK));
        TextView footerView = splashLayout.findViewById(R.id.footer);
        footerView.setText(preferences.getString("SplashScreenFooter", ""));

        // Create and configure the progress spinner.
        RelativeLayout spinnerLayout = new RelativeLayout(context);
        spinnerLayout.setGravity(Gravity.CENTER);
        spinnerLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setPadding(0, PROGRESS_BAR_PADDING_TOP, 0, 0);

        RelativeLayout.LayoutParams spinnerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        spinnerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progressBar.setLayoutParams(spinnerLayoutParams);
        spinnerLayout.addView(progressBar);

        // Create and show splash dialog.
        splashDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        splashDialog.setContentView(splashLayout);
        // Not cancelable, so the back key cannot close the splash; only hideSplashScreen closes
        // it.
        splashDialog.setCancelable(false);
        splashDialog.show();

        // Create and show spinner dialog.
        spinnerDialog = new ProgressDialog(context);
        spinnerDialog.setCancelable(false);
        spinnerDialog.setIndeterminate(true);
        // Turning off dimming and using a transparent window background leaves only the spinner
        // visible on top of the splash.
        spinnerDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        spinnerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        spinnerDialog.show();
        // Called after show() because ProgressDialog builds its own content when it is first
        // shown. Setting the content afterwards replaces that content with spinnerLayout.
        spinnerDialog.setContentView(spinnerLayout);

        // Hide the web view after a short delay.
        webViewHandler = new Handler();
        webViewHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE hides the view but keeps its layout space.
                getView().setVisibility(View.INVISIBLE);
            }
        }, DELAY_ACTION);
    }

    private void hideSplashScreen() {
        dismissDialog(spinnerDialog);
        dismissDialog(splashDialog);
    }

    /**
     * Ignores a null dialog or one that is not showing. A dialog whose base context is an Activity
     * is dismissed only while that Activity is still alive.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }

        // Skip dismissing when the owning activity is already going away.
        Context baseContext = ((ContextWrapper) dialog.getContext()).getBaseContext();
        if (baseContext instanceof Activity) {
            Activity activity = (Activity) baseContext;

            // Activity.isDestroyed exists only from API 17, so older versions check isFinishing
            // alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    dismissWithExceptionHandling(dialog);
                }
            } else if (!activity.isFinishing()) {
                dismissWithExceptionHandling(dialog);
            }

        } else {
            dismissWithExceptionHandling(dialog);
        }
    }

    /**
     * Any exception from dismiss is ignored, so hiding and destroying carry on.
     */
    public void dismissWithExceptionHandling(final Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (final Exception e) {
            // swallow
        }
    }

    private void removeSplashScreen() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Cancels a pending hide of the view. Example: if "hide" arrives 100 ms after
                // "show", the view would otherwise turn invisible 100 ms later and stay that way.
                if (webViewHandler != null) {
                    webViewHandler.removeCallbacksAndMessages(null);
                }
                getView().setVisibility(View.VISIBLE);
                // The view becomes visible first, and the dialogs close DELAY_ACTION ms later, so
                // the view has that time to draw beneath the splash.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        hideSplashScreen();
                    }
                }, DELAY_ACTION);
            }
        });
    }

    private void showSplashScreen() {
        // Runs createSplashScreen on the UI thread, which dialog creation requires.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                createSplashScreen();
            }
        });
    }
}
