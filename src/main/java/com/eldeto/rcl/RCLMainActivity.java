/*
 * Bridges a native engine to the Android activity lifecycle. It loads the native libraries, passes
 * lifecycle, surface, keyboard-frame and display-cutout changes to native code, and drives the
 * cppSwappy* calls through deferred init and resize. Static bridge methods let other threads
 * create and control web and video views, and read the clipboard, screen, battery, thermal and
 * network state. Most bridge methods post work to the UI thread. The creators and the clipboard
 * read then poll a volatile done flag until the UI thread finishes or uiThreadIsActive turns
 * false. Every bridge method goes through the static rclMainActivity, so onCreate must have run
 * before any of them is called.
 */
package com.eldeto.rcl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.fmod.FMOD;

public class RCLMainActivity extends Activity implements SurfaceHolder.Callback {
    // Load the .so
    static {
        // Runs once when the class is initialized, before onCreate can call any native method. A
        // library that cannot be found throws UnsatisfiedLinkError here, and the class then fails
        // to initialize.
        System.loadLibrary("c++_shared");
        System.loadLibrary("fmod");
        System.loadLibrary("PLF_Lib_Android");
        System.loadLibrary("OpenSSL_Lib_Android");
        System.loadLibrary("CURL_Lib_Android");
        System.loadLibrary("ZLib_Lib_Android");
        System.loadLibrary("LZ4_Lib_Android");
        System.loadLibrary("MiniZip_Lib_Android");
        System.loadLibrary("FreeType_Lib_Android");
        System.loadLibrary("FFI_Lib_Android");
        System.loadLibrary("SPNG_Lib_Android");
        System.loadLibrary("BotanSQLite_Lib_Android");
        System.loadLibrary("SQLiteCpp_Lib_Android");
        System.loadLibrary("Protobuf_Lib_Android");
        System.loadLibrary("Spine2D_Lib_Android");
        System.loadLibrary("STB_Lib_Android");
        System.loadLibrary("KTX_Lib_Android");
        System.loadLibrary("RCE_Lib_Android");
        System.loadLibrary("RCL_Lib_Android");
    }

    /**
     * Called once from onCreate, before the layout is set, with the files directory, the native
     * library directory and the package name. The package name is "" if the reflective lookup
     * fails.
     */
    public static native void cppSetDataDirectory(String path,String libraryPath,String bundleIdentifier);

    // Results produced on the UI thread for callers waiting on a C++ thread.
    // They are reset to null before each request.
    static Object create_web_view_object = null;
    static Object create_video_view_object = null;
    static String get_utf8string_from_clipboard_string = "";
    /**
     * Assigned in onCreate. The static bridge methods dereference it without a null check, except
     * show_or_hide_software_keyboard, so calling them earlier throws NullPointerException.
     */
    static public RCLMainActivity rclMainActivity = null;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplies the immersive flags each time the window regains focus, because the system
            // can show the bars again while focus is elsewhere.
            getWindow().getDecorView().setSystemUiVisibility(visibilityFlags);
        }
    }

    /**
     * Becomes true once cppSwappyIsInitialized reports success, and is never reset here. Until
     * then, resizes are stored rather than applied.
     */
    public static boolean appInitialized = false;
    /**
     * Means cppSwappyInitialize still has to be called.
     */
    public static boolean swappyInitializeScheduled = false;
    /**
     * Means cppSwappyInitialize was called but did not finish within the wait, so only the waiting
     * remains for the next DoScheduledSwappyJobs.
     */
    public static boolean swappyIsInitializeScheduled = false;
    /**
     * Holds a resize that arrived before initialization, together with its width and height, until
     * it can be replayed.
     */
    public static boolean swappyResizeScheduled = false;
    public static int swappyResizeScheduledWidth = 0;
    public static int swappyResizeScheduledHeight = 0;
    /**
     * Replays deferred swappy work from surfaceChanged and onResume. It first finishes
     * initialization, calling cppSwappyInitialize only if it was never called, and then applies
     * any stored resize.
     */
    void DoScheduledSwappyJobs() {
        // While paused, nothing runs; the flags stay set so the next call after onResume picks the
        // work up.
        if ( !uiThreadIsActive )
            return;

        if (swappyInitializeScheduled || swappyIsInitializeScheduled) {
            if ( swappyInitializeScheduled ) {
                cppSwappyInitialize();
                swappyInitializeScheduled = false;
            }
            // Waits at most 300 polls of 10 ms, about 3 seconds. If the wait fails, only waiting
            // remains for the next attempt, not another initialize call.
            if ( WaitForSwappyToInitialize(300) ) {
                appInitialized = true;
                swappyIsInitializeScheduled = false;
            } else
                swappyIsInitializeScheduled = true;
        }

        // A resize stored before initialization stays pending until appInitialized is true, so the
        // size is never applied to an uninitialized swappy.
        if (swappyResizeScheduled && appInitialized) {
            cppSwappyResize(swappyResizeScheduledWidth, swappyResizeScheduledHeight);
            rclSurfaceView.PushMessage(RCLSurfaceView.MSG_SCREEN_RESIZED, "", swappyResizeScheduledWidth, swappyResizeScheduledHeight);
            swappyResizeScheduled = false;
        }
    }

    // Polls every 10 ms, for at most maxIterations polls, requesting draws at a few fixed polls.
    boolean WaitForSwappyToInitialize(int maxIterations) {
        int iteration = 0;
        // The loop ends on the first of three conditions: the activity pauses, initialization
        // finishes, or the poll cap is reached.
        while ( uiThreadIsActive && !cppSwappyIsInitialized() && ( iteration < maxIterations ) ) {
            // Draw requests are spaced further apart as the wait goes on, at 0, 100 ms, 300 ms, 1
            // s and 2 s into it.
            if ( ( 0 == iteration ) || ( 10 == iteration ) ||
                    ( 30 == iteration ) || ( 100 == iteration ) ||
                    ( 200 == iteration ) || ( 300 == iteration ) ) {
                Log.d("Debugging","cppSwappyRequestDraw()");
                cppSwappyRequestDraw();
            }
            try {
                Thread.sleep(10);
                iteration++;
            } catch (InterruptedException e) {
                // An interrupt is not swallowed. It escapes as an unchecked exception through the
                // lifecycle callback that started the wait.
                throw new RuntimeException(e);
            }
        }
        // Checks again after the loop, so a pause that ends the loop just as initialization
        // completes still returns true.
        return cppSwappyIsInitialized();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int pixelFormat, int surfaceWidth, int surfaceHeight) {
        Surface surface = surfaceHolder.getSurface();

        Log.d("Debugging","surfaceChanged(surface = " + surface + ", format = " + pixelFormat + ", width = " + surfaceWidth + ", height = " + surfaceHeight + ")");
        // Pending jobs run first, with the surface held from earlier, before the new surface is
        // handed over.
        DoScheduledSwappyJobs();
        cppSwappySetSurface(surface,surfaceWidth,surfaceHeight);
        // Marks init as pending whenever it has not succeeded, so a surface change that arrives
        // while paused is completed by onResume.
        swappyInitializeScheduled = !appInitialized;
        // Initialize swappy right away while the UI is active; otherwise it stays scheduled.
        if (uiThreadIsActive && !appInitialized) {
            Log.d("Debugging","cppSwappyInitialize()");
            cppSwappyInitialize();
            swappyInitializeScheduled = false;
            if ( WaitForSwappyToInitialize(300) )
                appInitialized = true;
            else
                swappyIsInitializeScheduled = true;
        }

        // Before initialization the size is stored, not applied. DoScheduledSwappyJobs replays it
        // later with MSG_SCREEN_RESIZED.
        if (appInitialized){
            // Applied directly only after initialization. The native resize and the
            // MSG_SCREEN_RESIZED message always go together, both here and in
            // DoScheduledSwappyJobs.
            cppSwappyResize(surfaceWidth, surfaceHeight);

            // Propagate message to C++ code
            rclSurfaceView.PushMessage(RCLSurfaceView.MSG_SCREEN_RESIZED,"",surfaceWidth,surfaceHeight);
        }
        else{
            swappyResizeScheduled = true;
            swappyResizeScheduledWidth = surfaceWidth;
            swappyResizeScheduledHeight = surfaceHeight;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Surface surface = surfaceHolder.getSurface();
        Log.d("Debugging","surfaceCreated(surface = " + surface + ")");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Surface surface = surfaceHolder.getSurface();
        Log.d("Debugging","surfaceDestroyed(surface = " + surface + ") enter");
        // The surface is released to native code before this callback returns. After that the
        // holder's surface must no longer be drawn to.
        cppSwappyResetSurface();
        Log.d("Debugging","surfaceDestroyed(surface = " + surface + ") leave");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("Debugging","onCreate()");
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 on, content is drawn into the short-edge cutout areas. The cutout
            // listener below then reports the insets that the native side must avoid.
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(visibilityFlags);
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            // Restore the immersive flags when the system bars come back.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                decorView.setSystemUiVisibility(visibilityFlags);
            }
        });

        // Get Package Name
        String packageName = "";
        try {
            // Reads the package name through the hidden static ActivityThread.currentPackageName
            // by reflection. The receiver passed to invoke is ignored for a static method. Any
            // failure leaves packageName as "".
            Class activityThreadClass = Class.forName( "android.app.ActivityThread" );
            packageName = (String) activityThreadClass.getDeclaredMethod("currentPackageName").invoke(activityThreadClass);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Tell the C++ side the data directory, the native library directory and the package name
        cppSetDataDirectory(getFilesDir().getAbsolutePath(),getApplicationInfo().nativeLibraryDir,packageName);
        // Keeps the display from sleeping while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.main);

        // Published before FMOD.init and before the surface callbacks, which arrive later on this
        // same thread and need rclSurfaceView and the static instance.
        rclMainActivity = this;
        FMOD.init(this);

        rclSurfaceView = findViewById(R.id.surface_view);
        SurfaceHolder surfaceHolder = rclSurfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // The surface view needs focus to receive key/touch events
        rclSurfaceView.setFocusable(true);
        rclSurfaceView.setFocusableInTouchMode(true);
        // Runs before any surface callback. surfaceChanged then sets the surface and calls
        // cppSwappyInitialize.
        cppSwappyInit();

        // Detect when the software keyboard appears, disappears or changes size
        final View layout = findViewById(R.id.main_layout);
        // Runs on every layout pass and reports the keyboard frame. For example, with a surface
        // height of 2000 and a visible frame bottom of 1200, keypadHeight is 800. That exceeds
        // 2000 / 4 = 500, so the keyboard counts as visible, while a bottom bar of 120 pixels
        // stays below the threshold.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if ( null == rclSurfaceView )
                return;
            Rect r = new Rect();
            layout.getWindowVisibleDisplayFrame(r);
            // The surface view's height is used as the screen height, so the test is relative to
            // the drawable area and not to the physical display.
            int screenHeight = rclSurfaceView.getHeight();

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            int keypadHeight = screenHeight - r.bottom;

            // Decide if the keyboard is visible or not.
            boolean isSoftwareKeyboardVisible = ( keypadHeight > screenHeight / 4 );

            // A visible software keyboard means this is not an app player.
            if ( isSoftwareKeyboardVisible )
                maybe_app_player = false;

            // Report the keyboard state and frame.
            SetSoftwareKeyboardVisibility(isSoftwareKeyboardVisible, r.left, r.bottom, r.width(), keypadHeight);
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Recomputes the cutout insets on each layout change and pushes them as
            // MSG_CUTOUT_SIZE_CHANGED.
            layout.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // In multi-window or picture-in-picture mode the window is not against the cutout,
                // so zero insets are reported on both sides.
                if ( isInMultiWindowMode() || isInPictureInPictureMode() ) {
                    rclSurfaceView.PushMessage(RCLSurfaceView.MSG_CUTOUT_SIZE_CHANGED, "", 0L, 0L, 0L);
                    Log.d("Debugging","cutoutSize changed left = 0, right = 0");
                } else {
                    WindowInsets windowInsets = view.getRootWindowInsets();
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    // Fall back to the display's cutout when the insets report none.
                    if ( null == displayCutout ) {
                        // Display.getCutout exists only from API 29, so on API 28 a missing inset
                        // cutout is treated as no cutout.
                        if ( ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ) ||
                                isInMultiWindowMode() || isInPictureInPictureMode() )
                            displayCutout = null;
                        else
                            displayCutout = getWindowManager().getDefaultDisplay().getCutout();
                    }

                    // When no cutout is found, nothing is pushed, and the last sizes sent stay in
                    // effect on the native side.
                    if ( null != displayCutout ) {
                        leftCutoutSize = displayCutout.getSafeInsetLeft();// Left side of the screen
                        rightCutoutSize = displayCutout.getSafeInsetRight();// Right side of the screen

                        // Stable insets show that a side is reserved even when its cutout inset
                        // reads 0. This happens when the device is rotated so the notch is on the
                        // other side.
                        int stableInsetLeft = windowInsets.getStableInsetLeft();
                        int stableInsetRight = windowInsets.getStableInsetRight();

                        // If the cutout size on one side is 0 but that side has a stable inset,
                        // and the other side's cutout is not 0, use the other side's cutout.
                        if ( (0 == leftCutoutSize) && (0 != stableInsetLeft ) && (0 != rightCutoutSize) )
                            leftCutoutSize = rightCutoutSize;
                        if ( (0 == rightCutoutSize) && (0 != stableInsetRight ) && (0 != leftCutoutSize) )
                            rightCutoutSize = leftCutoutSize;

                        rclSurfaceView.PushMessage(RCLSurfaceView.MSG_CUTOUT_SIZE_CHANGED, "",  leftCutoutSize, rightCutoutSize, 0L);
                        Log.d("Debugging","cutoutSize changed left = " + leftCutoutSize + ", right = " + rightCutoutSize);
                    }
                }
            });
        }

        mPhoneStateListener = new MyPhoneStateListener();
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Delivers GSM signal strength to mSignalStrength for get_wireless_connection_info. The
        // listener is removed again in onDestroy.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        // Lets the surface callbacks that follow onCreate initialize swappy at once.
        uiThreadIsActive = true;
    }

    @Override
    protected void onStart() {
        Log.d("Debugging","onStart()");
        super.onStart();

        try {
            // Exceptions thrown back from the native handler are printed and do not stop the
            // lifecycle.
            cppHandleAppStarted();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        Log.d("Debugging","onResume()");
        super.onResume();

        try {
            IntentFilter ifilter = new IntentFilter();
            ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
            // soon after registering, not only on the next change.
            registerReceiver(mBRBattery,ifilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Native code is told about the resume before uiThreadIsActive is set again and swappy
            // is restarted.
            cppHandleAppResumed();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must be true before DoScheduledSwappyJobs, which returns immediately while the UI is
        // inactive.
        uiThreadIsActive = true;
        cppSwappyStart();
        DoScheduledSwappyJobs();
    }

    @Override
    protected void onPause() {
        Log.d("Debugging","onPause()");
        super.onPause();

        try {
            // The receiver is registered in every onResume and removed in every onPause. An
            // exception, for example when it was never registered, is only printed.
            unregisterReceiver(mBRBattery);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Mark that the UI no longer works.
        uiThreadIsActive = false;
        try {
            cppHandleAppPaused();
        } catch (Exception e) {
            e.printStackTrace();
        }
        cppSwappyStop();
    }

    @Override
    protected void onStop() {
        Log.d("Debugging","onStop()");
        super.onStop();

        try {
            cppHandleAppStopped();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("Debugging","onDestroy()");
        // Native shutdown runs first, then FMOD is closed, then the signal-strength listener is
        // removed, all before super.onDestroy.
        cppHandleAppDestroyed();
        FMOD.close();
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    /**
     * super.onBackPressed is never called, so Back does not finish the activity; the native side
     * decides what it does.
     */
    @Override
    public void onBackPressed() {
        // Forward the back button to the surface view
        if ( null != rclSurfaceView )
            rclSurfaceView.PushMotionEvent(RCLSurfaceView.MSG_BACK_BUTTON, 0.0f, 0.0f, 0.0, 0L);
    }

    /**
     * Any SSL error cancels the load instead of proceeding. Returning false from
     * shouldOverrideUrlLoading keeps every navigation inside the WebView.
     */
    private static class SSLStrictWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.e("Debugging",error.toString());
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    /**
     * Adds a WebView to main_layout at pixel position (x, y) with the given pixel size, with
     * JavaScript, DOM storage and autoplay media enabled. Returns null if the layout is not found.
     * Must run on the UI thread; create_web_view arranges that.
     */
    public WebView CreateWebView(int x, int y, int width, int height) {
        WebView webView = null;
        // Get the app layout
        RelativeLayout mainLayout = findViewById(R.id.main_layout);
        if ( null != mainLayout ) {
            // Prepare the parameter to add the web view. Specify size and location within the parent.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.leftMargin = x;
            params.topMargin = y;
            // Create a web view
            webView = new WebView(this);
            WebSettings webSettings = webView.getSettings();

            // Allow media playback without a user gesture.
            webSettings.setMediaPlaybackRequiresUserGesture(false);

            // Allow file access.
            webSettings.setAllowFileAccess(true);

            // Enable images
            webSettings.setLoadsImagesAutomatically(true);

            // Allow javascript to open windows
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Enable java script
            webSettings.setJavaScriptEnabled(true);
            // Enable DOM storage.
            webSettings.setDomStorageEnabled(true);
            // Pass web chrome client to allow HTML5 video playback.
            webView.setWebChromeClient( new WebChromeClient() );

            // Consuming the long click stops the WebView's own long-press handling. A click is
            // still performed, so accessibility click handling sees it.
            webView.setOnLongClickListener(view -> {
                view.performClick();
                // Returning true consumes the long click.
                return true;
            });

            webView.setWebViewClient(new SSLStrictWebViewClient());

            mainLayout.addView(webView,params);

            // Cancels any running or pending view animation, so the view appears at its final
            // place and state at once.
            stopAnimation(webView);
        }
        return webView;
    }

    /**
     * Removes the view from the layout. A view that is not a child of the layout is ignored by
     * removeView.
     */
    public void DestroyWebView(WebView webView) {
        RelativeLayout mainLayout = findViewById(R.id.main_layout);
        if (null != mainLayout)
            mainLayout.removeView(webView);
        stopAnimation(webView);
    }

    /**
     * Replaces the layout params rather than editing them, so any other rules on the old params
     * are dropped.
     */
    public void MoveWebView(WebView webView,int x, int y, int width, int height) {
        // Prepare the parameters of the view.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        // Make the new parameters become the actual parameter of the web view.
        webView.setLayoutParams(params);
        stopAnimation(webView);
    }

    /**
     * INVISIBLE keeps the view's space in the layout; GONE would not.
     */
    public void ShowOrHideWebView(WebView webView,boolean show){
        webView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        stopAnimation(webView);
    }

    public void LoadHTMLString(WebView webView, String data){
        // Base64, so that '#' and '%' in the HTML are read as text and not as URL syntax.
        webView.loadData(Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=UTF-8", "base64");
    }

    public void LoadURL(WebView webView, String url){
        webView.loadUrl(url);
    }

    /**
     * Blocks the calling thread, polling every 10 ms, until the UI thread has created the view.
     * Returns null if the activity pauses first or main_layout is missing. Calls must not overlap,
     * because they share create_web_view_done and create_web_view_object.
     */
    public static Object create_web_view(int x, int y, int width, int height){
        // Create a web view from the activity class
        create_web_view_done = false;
        create_web_view_object = null;
        rclMainActivity.runOnUiThread(() -> {
            create_web_view_object = rclMainActivity.CreateWebView(x, y, width, height);
            create_web_view_done = true;
        });
        // Wait for the web view to be created, since its handle is returned.
        try {
            while(rclMainActivity.uiThreadIsActive && !create_web_view_done)
            {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The static slot is cleared after it is read, so the next call cannot return this view by
        // mistake.
        Object result = create_web_view_object;
        create_web_view_object = null;
        return result;
    }

    /**
     * This and the move, show, load and scroll wrappers below post their work and return without
     * waiting. A handle that is not a WebView fails its cast later, on the UI thread.
     */
    public static void destroy_web_view(Object webViewObject){
        // Destroy an existing web view.
        rclMainActivity.runOnUiThread(() -> rclMainActivity.DestroyWebView((WebView)webViewObject));
    }

    public static void move_web_view(Object webViewObject,int x,int y,int width,int height)
    {
        // Move a web view
        rclMainActivity.runOnUiThread(() -> rclMainActivity.MoveWebView((WebView)webViewObject,x,y,width,height));
    }

    public static void show_or_hide_web_view(Object webViewObject,boolean show)
    {
        // Show or hide a web view
        rclMainActivity.runOnUiThread(() -> rclMainActivity.ShowOrHideWebView((WebView)webViewObject,show));
    }

    public static void load_html_string(Object webViewObject, String html)
    {
        rclMainActivity.runOnUiThread(() -> rclMainActivity.LoadHTMLString((WebView)webViewObject,html));
    }

    public static void load_url(Object webViewObject, String url)
    {
        rclMainActivity.runOnUiThread(() -> rclMainActivity.LoadURL((WebView)webViewObject,url));
    }

    public void SetWebViewScrollPosition(WebView webView, int screenY)
    {
        // Sets the scroll offset of the content in pixels. It is not animated and is not limited
        // to the content height.
        webView.setScrollY(screenY);
    }

    public static void set_web_view_scroll_position(Object webViewObject, int screenY)
    {
        // Scroll the web view content to a specific position
        rclMainActivity.runOnUiThread(() -> rclMainActivity.SetWebViewScrollPosition((WebView)webViewObject,screenY));
    }

    /**
     * Builds and places a video view the same way CreateWebView does, returning null without
     * main_layout. Playback starts only through PlayVideo.
     */
    public VideoView CreateVideoView(int x, int y, int width, int height) {
        VideoView video = null;
        // Get the app layout
        RelativeLayout mainLayout = findViewById(R.id.main_layout);
        if ( null != mainLayout ) {
            // Create the video view and add it with the given size and location within the parent.
            video = new VideoView(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.leftMargin = x;
            params.topMargin = y;
            mainLayout.addView(video,params);
            stopAnimation(video);
        }
        return video;
    }

    public void DestroyVideoView(VideoView videoView) {
        RelativeLayout mainLayout = findViewById(R.id.main_layout);
        if (null != mainLayout)
            mainLayout.removeView(videoView);
        stopAnimation(videoView);
    }

    public void MoveVideoView(VideoView videoView,int x, int y, int width, int height) {
        // Prepare the parameters of the view.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        // Make the new parameters become the actual parameter of the video view.
        videoView.setLayoutParams(params);
        stopAnimation(videoView);
    }

    /**
     * Exceptions from suspend and start are ignored so that the visibility change still happens.
     */
    public void ShowOrHideVideoView(VideoView videoView,boolean show){
        // Suspend the video when hiding it and start it again when showing it.
        if ( ! show )
            try { videoView.suspend(); } catch( Exception e ) { }
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        try {
            videoView.setVisibility(visibility);
            stopAnimation(videoView);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // See above comment.
        if ( show )
            try { videoView.start(); } catch( Exception e ) { }
    }

    public void PlayVideo(VideoView videoView, String data){
        try {
            videoView.setVideoPath(data);
            videoView.requestFocus();
            // The completion listener is empty, so playback simply stops at the end.
            videoView.setOnCompletionListener(mp -> {
            });
            // Returning false from the error listener lets the completion listener run after an
            // error as well.
            videoView.setOnErrorListener((mp, what, extra) -> {
                Log.e("Debugging",
                        "What " + what + " extra " + extra);
                return false;
            });
            // start may be called before preparation finishes; VideoView then begins playing once
            // it is prepared.
            videoView.start();
        } catch (Exception e) {
            Log.e("Debugging", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Blocks the same way as create_web_view, with its own flag and result slot. It returns null
     * on pause or when the layout is missing.
     */
    public static Object create_video_view(int x, int y, int width, int height){
        // Create a video view from the activity class
        create_video_view_done = false;
        create_video_view_object = null;
        rclMainActivity.runOnUiThread(() -> {
            create_video_view_object = rclMainActivity.CreateVideoView(x, y, width, height);
            create_video_view_done = true;
        });
        // Wait for the video view to be created, since its handle is returned.
        try {
            while(rclMainActivity.uiThreadIsActive && !create_video_view_done)
            {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Object result = create_video_view_object;
        create_video_view_object = null;
        return result;
    }

    public static void destroy_video_view(Object videoViewObject){
        // Destroy an existing video view.
        rclMainActivity.runOnUiThread(() -> rclMainActivity.DestroyVideoView((VideoView)videoViewObject));
    }

    public static void move_video_view(Object videoViewObject,int x,int y,int width,int height)
    {
        // Move a video view
        rclMainActivity.runOnUiThread(() -> rclMainActivity.MoveVideoView((VideoView)videoViewObject,x,y,width,height));
    }

    public static void show_or_hide_video_view(Object videoViewObject,boolean show)
    {
        // Show or hide a video view
        rclMainActivity.runOnUiThread(() -> rclMainActivity.ShowOrHideVideoView((VideoView)videoViewObject,show));
    }

    /**
     * Passes the string to setVideoPath, which takes a file path or a URI string.
     */
    public static void play_video(Object videoViewObject, String str){
        rclMainActivity.runOnUiThread(() -> rclMainActivity.PlayVideo((VideoView)videoViewObject,str));
    }

    // Open url in the android's system default web browser
    public static void open_full_webview(String url){
        // The browser is started from the UI thread. If no activity can handle the URL, the
        // exception is logged and nothing else happens.
        rclMainActivity.runOnUiThread(() -> {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    rclMainActivity.startActivity(i);
                } catch (Exception e) {
                    Log.w("DEBUG", "Failed to open URL: " + url);
                    e.printStackTrace();
                }
        });
    }

    public static void set_utf8string_to_clipboard(String str)
    {
        // Posts the write and returns at once, so a get_utf8string_from_clipboard call made right
        // after it may still read the old clip.
        rclMainActivity.runOnUiThread(() -> {
            ClipboardManager clipboard = (ClipboardManager) rclMainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            if ( null != clipboard )
            {
                ClipData clip = ClipData.newPlainText("label", str);
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    /**
     * Blocks until the UI thread has read the clipboard. Only the text of the first item is
     * returned. An empty or non-text clip, or a pause during the wait, returns "".
     */
    public static String get_utf8string_from_clipboard()
    {
        get_utf8string_from_clipboard_done = false;
        get_utf8string_from_clipboard_string = "";
        rclMainActivity.runOnUiThread(() -> {
            ClipboardManager clipboard = (ClipboardManager) rclMainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            if ( null != clipboard && null != clipboard.getPrimaryClip())
            {
                ClipData clip = clipboard.getPrimaryClip();
                ClipData.Item item = clip.getItemAt(0);
                if ( null != item )
                {
                    CharSequence text = item.getText();
                    if ( null != text )
                        get_utf8string_from_clipboard_string = text.toString();
                }
            }
            get_utf8string_from_clipboard_done = true;
        });
        try
        {
            while ( rclMainActivity.uiThreadIsActive && !get_utf8string_from_clipboard_done )
                Thread.sleep(10);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        return get_utf8string_from_clipboard_string;
    }

    public static double get_screen_ppi(){
        DisplayMetrics metrics = rclMainActivity.getResources().getDisplayMetrics();
        // Only the horizontal density is used, as one value for both axes.
        return metrics.xdpi;
    }

    public static int get_screen_width(){
        DisplayMetrics metrics = rclMainActivity.getResources().getDisplayMetrics();
        // Pixel size from the resources' display metrics. It can differ from the surface size when
        // system bars or cutouts take space.
        return metrics.widthPixels;
    }

    public static int get_screen_height(){
        DisplayMetrics metrics = rclMainActivity.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public static void play_sound(String str){
        // Plays the file at the given path on a new MediaPlayer, synchronously on the calling
        // thread, since prepare blocks.
        try (FileInputStream fileInputStream = new FileInputStream(str)) {
            // The whole file is played through a new MediaPlayer on each call, released when it
            // completes. A missing file only prints the exception.
            FileDescriptor fileDescriptor = fileInputStream.getFD();
            MediaPlayer mp = new MediaPlayer();
            mp.reset();
            // The descriptor can be closed once setDataSource returns. The try-with-resources
            // close therefore does not stop playback.
            mp.setDataSource(fileDescriptor);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.prepare();
            mp.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String get_user_language() {
        Locale loc = Locale.getDefault();

        // For example "en-US". When the locale has no country, the result ends in "-", as in
        // "en-".
        return loc.getLanguage() + '-' + loc.getCountry();
    }

    public static void finish_app() {
        Log.d("Debugging","finish_app()");
        // Swappy is finalized first. finish only requests the close, and System.exit ends the
        // process right after, so the lifecycle callbacks that finish would trigger do not get to
        // run.
        rclMainActivity.cppSwappyFinalize();
        rclMainActivity.finish();
        System.exit(-1);
    }

    /**
     * IMMERSIVE_STICKY lets a swipe show the bars for a moment without clearing the flags. The
     * listener in onCreate and onWindowFocusChanged reapply the whole set.
     */
    private final int visibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    		| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
            | View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
    /**
     * Volatile because worker threads poll it while the UI thread changes it in onPause and
     * onResume.
     */
    public volatile boolean uiThreadIsActive = true;
    /**
     * Lifecycle handlers implemented in the loaded native libraries, each called from the matching
     * activity callback.
     */
    public static native void cppHandleAppStarted();
    public static native void cppHandleAppStopped();
    public static native void cppHandleAppResumed();
    public static native void cppHandleAppPaused();
    public static native void cppHandleAppDestroyed();
    public native void cppSwappyInit();
    public native void cppSwappyInitialize();
    public native void cppSwappySetSurface(Surface surface,int width,int height);
    public native void cppSwappyStart();
    public native void cppSwappyStop();
    public native void cppSwappyFinalize();
    public native void cppSwappyResize(int width,int height);
    public native void cppSwappyResetSurface();
    public native void cppSwappyRequestDraw();
    public native boolean cppSwappyIsInitialized();
    public RCLSurfaceView rclSurfaceView = null;
    /**
     * Starts true and is cleared the first time a software keyboard is detected. Nothing here sets
     * it back.
     */
    static boolean maybe_app_player = true;
    /**
     * Volatile so that a polling thread sees the UI thread's write without any other
     * synchronization.
     */
    static volatile boolean create_web_view_done = false;
    static volatile boolean create_video_view_done = false;
    static volatile boolean get_utf8string_from_clipboard_done = false;
    /**
     * The last keyboard frame reported while the keyboard was visible, kept for comparison by
     * SetSoftwareKeyboardVisibility.
     */
    public static int softwareKeyboardLeft = 0;

    public static int softwareKeyboardTop = 0;

    public static int softwareKeyboardWidth = 0;
    public static int softwareKeyboardHeight = 0;

    /**
     * Last cutout insets in pixels, written by the layout-change listener.
     */
    int leftCutoutSize = 0;
    int rightCutoutSize = 0;

    MyPhoneStateListener mPhoneStateListener;

    TelephonyManager mTelephonyManager;
    /**
     * Raw GSM signal strength, 0 to 31, or 99 when unknown. For example, 99 with 4 levels gives
     * ceil(99 / 31 * 4) = 13, which is clamped to 4.
     */
    int mSignalStrength = 0;


    // Track the battery charge level
    BroadcastReceiver mBRBattery = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_BATTERY_CHANGED))
            {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // For example, level 45 with scale 100 gives 0.45. If both extras are missing, -1
                // / -1 gives 1.0.
                batteryChargeLevel = (float) level / scale;
            }
        }
    };
    /**
     * Reported as full until the first battery broadcast arrives.
     */
    float batteryChargeLevel = 1f;

    float thermalHeadroom = 0.0f; // -1: no power service, -2: API level too low

    /**
     * Returns the value last stored by mBRBattery and does not query the system itself.
     */
    public static float get_battery_charge_level()
    {
        // From 0 to 1
        return rclMainActivity.batteryChargeLevel;
    }

    public static float get_thermal_headroom()
    {
        // The reading is posted to the UI thread and not waited for; the method returns
        // thermalHeadroom as it stands when the return runs.
        rclMainActivity.runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                PowerManager pm = (PowerManager) rclMainActivity.getSystemService(POWER_SERVICE);
                if(pm!=null){
                    // Forecast for 20 seconds ahead; PowerManager returns NaN when it has no
                    // forecast.
                    rclMainActivity.thermalHeadroom = pm.getThermalHeadroom(20);
                }
                else {
                    rclMainActivity.thermalHeadroom = -1;
                }

            }
            else {
                rclMainActivity.thermalHeadroom = -2;
            }
        });
        return rclMainActivity.thermalHeadroom;
    }

    /**
     * Returns a signed level. Wi-Fi gives the negated level, 0 down to -(levels - 1), while mobile
     * gives 1 to levels. For example, with levels 5 and a strong Wi-Fi signal the result is -4.
     */
    public static int get_wireless_connection_info(int levels)
    {
        try {
            ConnectivityManager connManager = (ConnectivityManager) rclMainActivity.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean isMobileConn = mobile != null && mobile.isConnectedOrConnecting();
            NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean isWifiConn = wifi != null && wifi.isConnectedOrConnecting();
            if (isWifiConn) {
                WifiManager wifiManager = (WifiManager) rclMainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int wifiLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), levels);
                return -wifiLevel;
            } else if (isMobileConn) {
                // Scales the last GSM strength over its range of 0..31 and clamps it to 1..levels.
                // For example, strength 31 with 4 levels gives 4, and strength 0 still gives 1.
                return Math.max(Math.min((int) Math.ceil(rclMainActivity.mSignalStrength / 31f * levels), levels), 1);
            }
        } catch (Exception e) {
            // The connection state could not be read.
            Log.w("DEBUG", "Failed to get connection status.");
        }

        // No connection, or a failure while reading it, is reported as the top level.
        return levels;
    }

    class MyPhoneStateListener extends PhoneStateListener
    {

        /* Keep the latest signal strength reported by the provider */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength)
        {
            super.onSignalStrengthsChanged( signalStrength );
            // Stored for get_wireless_connection_info, which scales it against 31.
            mSignalStrength = signalStrength.getGsmSignalStrength();
        }

    }

    /**
     * Called after each add, move or visibility change, so the view shows its new state without
     * any default transition.
     */
    public void stopAnimation(View view) {
        view.animate().cancel();
        if (view.getAnimation() != null) {
            view.getAnimation().cancel();
            // The listener is detached before clearing, so cancelling does not trigger an end
            // callback on an animation that is being dropped.
            view.getAnimation().setAnimationListener(null);
            view.clearAnimation();
        }
        view.setAnimation(null);
    }

    public static native void cppHandleCutoutSizeChanged(int cutoutSizeLeft,int cutoutSizeRight);

    public void PlayInputClickSound()
    {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if ( null != audioManager ) {
            // Plays the standard key click at full relative volume. The system may still mute it
            // according to the user's sound settings.
            audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 1.0f);
        }
    }

    public static void play_input_click_sound(){
        rclMainActivity.runOnUiThread(() -> {
            rclMainActivity.PlayInputClickSound();
        });
    }

    public static boolean has_hardware_keyboard(){
        return false;
    }

    public static boolean is_software_keyboard_visible()
    {
        // Reads the flag kept by SetSoftwareKeyboardVisibility from the layout listener.
        return isSoftwareKeyboardVisible;
    }

    /**
     * Pushes MSG_SW_KEYBOARD_APPEAR when the keyboard appears and MSG_SW_KEYBOARD_DISAPPEAR when it
     * disappears. If it stays visible but moves or resizes, MSG_SW_KEYBOARD_RESIZE carries both the
     * old and new frames. The stored frame is only updated while the keyboard is visible.
     */
    public static void SetSoftwareKeyboardVisibility(boolean isSoftwareKeyboardVisible_,int leftPosition, int topPosition,int width,int height )
    {
        // Ignore callbacks while there is no surface view
        if ( null == rclMainActivity.rclSurfaceView )
            return;

        // For example, going from hidden to visible at (0, 1200, 1080, 800) stores that frame and
        // pushes APPEAR. A later report of (0, 1100, 1080, 900) while visible pushes RESIZE with
        // both frames.
        if ( isSoftwareKeyboardVisible != isSoftwareKeyboardVisible_ )
        {
            isSoftwareKeyboardVisible = isSoftwareKeyboardVisible_;

            if ( isSoftwareKeyboardVisible )
            {
                softwareKeyboardLeft = leftPosition;
                softwareKeyboardTop = topPosition;
                softwareKeyboardWidth = width;
                softwareKeyboardHeight = height;
                rclMainActivity.rclSurfaceView.PushMessage(RCLSurfaceView.MSG_SW_KEYBOARD_APPEAR, "", leftPosition, topPosition, width, height);
            }
            else
            {
                // Hiding leaves the stored frame as it is; the next APPEAR overwrites it.
                rclMainActivity.rclSurfaceView.PushMessage(RCLSurfaceView.MSG_SW_KEYBOARD_DISAPPEAR, "", 0L, 0L, 0L);
            }
        }
        else if(isSoftwareKeyboardVisible)
        {
            if ( ( softwareKeyboardLeft != leftPosition ) ||
                    ( softwareKeyboardTop != topPosition ) ||
                    ( softwareKeyboardWidth != width ) ||
                    ( softwareKeyboardHeight != height ) )
            {
                int oldLeftPosition = softwareKeyboardLeft;
                int oldTopPosition = softwareKeyboardTop;
                int oldWidth = softwareKeyboardWidth;
                int oldHeight = softwareKeyboardHeight;
                softwareKeyboardLeft = leftPosition;
                softwareKeyboardTop = topPosition;
                softwareKeyboardWidth = width;
                softwareKeyboardHeight = height;

                rclMainActivity.rclSurfaceView.PushMessage(
                        RCLSurfaceView.MSG_SW_KEYBOARD_RESIZE, "",
                        oldLeftPosition, oldTopPosition, oldWidth, oldHeight,
                        softwareKeyboardLeft, softwareKeyboardTop, softwareKeyboardWidth, softwareKeyboardHeight,0.0);
            }
        }
    }

    public static void show_or_hide_software_keyboard(boolean show)
    {
        // The only bridge method that checks for a missing activity; before onCreate it does
        // nothing.
        if ( null == rclMainActivity )
            return;

        rclMainActivity.runOnUiThread(() -> {
            InputMethodManager imm = (InputMethodManager)rclMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if ( show )
            {
                // The keyboard is only requested when the surface view actually takes focus, since
                // the input method attaches to the focused view.
                if ( rclMainActivity.rclSurfaceView.requestFocus() ) {
                    if (null != imm)
                        imm.showSoftInput(rclMainActivity.rclSurfaceView, InputMethodManager.SHOW_IMPLICIT);
                }
            }
            else
            {
                if (null != imm)
                    imm.hideSoftInputFromWindow( rclMainActivity.rclSurfaceView.getWindowToken(), 0);
            }
        });
    }


    /**
     * Native input handlers, bound by JNI naming to this class; none of them is called in this
     * class.
     */
    public static native void cppHandleSoftwareKeyboardAppear(int leftPosition, int topPosition, int width, int height);
    public static native void cppHandleSoftwareKeyboardDisappear();
    public static native void cppHandleSoftwareKeyboardResize(int oldLeft, int oldTop, int oldWidth, int oldHeight,
                                                              int newLeft, int newTop, int newWidth, int newHeight);
    public static native void cppHandleComposingRegionChanged(int start, int end);
    public static native void cppHandleFinishComposing();
    public static native void cppHandleDeviceButton(int button, double timestamp);
    public static native void cppHandleDeviceRotated(int rotation);
    public static native void cppHandleKey(int keyCode, boolean pressed, int unicodeChar, double timestamp, boolean repeated);
    public static native void cppHandleScreenResized(int width, int height);
    public static native void cppHandleText(String text, boolean composing, double timestamp);
    public static native void cppHandleTouchBegin(float x, float y, double timestamp, long pointerId);
    public static native void cppHandleTouchMove(float x, float y, double timestamp, long pointerId);
    public static native void cppHandleTouchEnd(float x, float y, double timestamp, long pointerId);
    public static native void cppHandleTouchCancel(double timestamp);

    public static void set_enable_software_keyboard(boolean show)
    {
        rclMainActivity.runOnUiThread(() -> {
        });
    }

    public static void GUI_textSelectionChanged(int selBegin, int selEnd, boolean resetComposing) {
        // Runs on the UI thread because the surface view's input state belongs to that thread.
        rclMainActivity.runOnUiThread(() -> rclMainActivity.rclSurfaceView.GUI_textSelectionChanged(selBegin,selEnd,resetComposing));
    }

    public static void GUI_textChanged(String text){
        rclMainActivity.runOnUiThread(() -> rclMainActivity.rclSurfaceView.GUI_textChanged(text));
    }

    public static void dispatch_messages(){
        // Runs on the calling thread, not posted to the UI thread, and does nothing until the
        // surface view exists.
        if ( null != rclMainActivity.rclSurfaceView )
            rclMainActivity.rclSurfaceView.DispatchMessages();
    }

    /**
     * Starts false, so the first detected keyboard always produces an APPEAR message.
     */
    public static boolean isSoftwareKeyboardVisible = false;
}
