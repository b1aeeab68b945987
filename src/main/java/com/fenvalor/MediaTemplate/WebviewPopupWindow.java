/*
 * Shows one in-app message template from a JSON description in a pair of popup windows: a
 * full-screen overlay behind a popup that hosts a WebView. processTemplate picks the path from
 * designMode. In code mode, two network calls run in sequence, then the returned HTML is loaded,
 * sized from codeModeSettings and shown at once. In the other mode, a hosted template page is
 * loaded, and the windows are only shown once that page posts a size or campaign-type message
 * through the JavaScript bridge. Both paths share the window fields, end in dismissPopup, and
 * count impressions, clicks and submits through Frequency when the template has capping settings.
 */
package com.fenvalor.MediaTemplate;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.fenvalor.FenvalorNetworkRepository;
import com.fenvalor.FenvalorSdk;
import com.fenvalor.FenvalorTrackEvent;
import com.fenvalor.OSUtils;
import com.fenvalor.R;
import com.fenvalor.Utils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance drives one template from build to dismissal. Its window and WebView fields are
 * written by the show methods and read later by bridge callbacks and the dismiss path, so a show
 * method must run before any bridge message or dismissal can touch them.
 */
public class WebviewPopupWindow {
    private final Context context;
    /**
     * Template JSON read throughout. The constructor and handlers read keys such as template,
     * designMode, storyId, destinationId and zoneId with getAsString or getAsInt, so a missing key
     * throws when that code runs.
     */
    private final JsonObject template;
    /**
     * Taken from the inflated dialog layout in initializeWebView(View); destroyed in dismissPopup,
     * so it is not reused after the popup closes.
     */
    private WebView webView;
    /**
     * Set by the bridge handlers the first time they show the windows, so later size or
     * campaign-type messages only resize and do not call showAtLocation again.
     */
    private boolean isShowing = false;
    /**
     * True for floating_bar and slide_in; selects the slide-up animation and bottom gravity when
     * the non-code-mode popup is shown.
     */
    private boolean isFloating = false;
    /**
     * Either "CODE_MODE" or another value; only the exact string "CODE_MODE" selects the
     * server-HTML path in processTemplate and initializeWebView(View).
     */
    private String designMode = "";
    /**
     * True for full_screen and gamified; makes the non-code-mode popup fill the parent height
     * instead of wrapping its content.
     */
    private boolean isFullScreen = false;
    /**
     * Transparent full-screen window shown beneath the content popup for every template type
     * except floating_bar.
     */
    private PopupWindow overlayPopup;
    /**
     * Root of the inflated dialog layout; holds the WebView and is the anchor passed to
     * showAtLocation for the content popup.
     */
    private View popupView;
    /**
     * Root of the inflated overlay layout; used as the anchor view when the overlay window is
     * shown.
     */
    private View overlayView;
    /**
     * The window that holds the WebView. Dismissing it fires the listener that calls dismissPopup.
     */
    private PopupWindow popupWindow;
    /**
     * HTML returned by the view-info call; it must be stored before initializeWebViewCodeMode
     * runs, because that method loads this field.
     */
    private String htmlContent;
    /**
     * Size and display-area settings from the template-info response; read after the view-info
     * response to compute the WebView's pixel size.
     */
    private JsonObject codeModeSettings;
    /**
     * Caller-supplied event map sent with both code-mode requests; showPopupWindowCodeMode writes
     * the selected story, variant, zone and view keys into it, so the caller sees those changes.
     */
    private HashMap<String, Object> event;

    /**
     * Supplies the Retrofit calls for template info and view info used by the code-mode path.
     */
    private FenvalorNetworkRepository networkRepository;

    /**
     * Stores the collaborators and derives the layout flags from the template type string. The
     * template must have string values under "template" and "designMode", or the getAsString calls
     * throw here.
     */
    public WebviewPopupWindow(Context context, JsonObject template, HashMap<String, Object> event, FenvalorNetworkRepository networkRepository) {
        this.context = context;
        this.template = template;
        this.event = event;
        this.networkRepository = networkRepository;
        String templateType = this.template.get("template").getAsString();
        // A type such as "slide_in" sets isFloating only; a type in neither list, such as
        // "pop_up", leaves both flags false and gets a centered, wrapped-height popup.
        if (Arrays.asList(new String[]{"floating_bar", "slide_in"}).contains(templateType)) this.isFloating = true;
        if (Arrays.asList(new String[]{"full_screen", "gamified"}).contains(templateType))
            this.isFullScreen = true;
        // Read once here; later calls to processTemplate and initializeWebView(View) branch on
        // this stored value.
        this.designMode = this.template.get("designMode").getAsString();
    }

    /**
     * Binds the WebView inside the given popup view and then configures it for the current design
     * mode. It has to run after popupView is inflated and, in code mode, after htmlContent is set.
     */
    private void initializeWebView(View v) {
        this.webView = v.findViewById(R.id.fenvalorDialogWebView);
        // TextUtils.equals treats two nulls as equal, but designMode is never null here because
        // the constructor assigns it from getAsString.
        if (TextUtils.equals(this.designMode, "CODE_MODE")) {
            initializeWebViewCodeMode();
        } else {
            initializeWebView();
        }
    }

    /**
     * Configures the WebView to render the server-supplied HTML, exposes the code-mode bridge,
     * counts an impression once the page has loaded, and sends all link navigation out to other
     * apps.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initializeWebViewCodeMode() {
        // Hides scrolling chrome so the rendered HTML looks like a native overlay rather than a
        // scrollable page.
        this.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setScrollbarFadingEnabled(true);
        this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // The HTML relies on script to post its actions to the bridge object added below, so
        // JavaScript must be on.
        this.webView.getSettings().setJavaScriptEnabled(true);
        // A transparent page background lets rounded or partial designs show the overlay behind
        // them.
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        // DOM storage lets the page use localStorage and sessionStorage, which are off by default
        // in a WebView.
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setDefaultTextEncodingName("utf-8");
        // A null base URL loads the HTML without a page origin of its own; the content is the
        // string fetched by showPopupWindowCodeMode.
        this.webView.loadDataWithBaseURL(null, this.htmlContent, "text/html", "utf-8", null);
        // Exposes postMessage to page script under the global name given by JS_OBJ_NAME; the page
        // calls it to report track, close, redirect and submit actions.
        this.webView.addJavascriptInterface(new OSJavaScriptCodeModeInterface(this.template), OSJavaScriptCodeModeInterface.JS_OBJ_NAME);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                // A new Frequency is built per load; what it stores is inside that class, this
                // code only passes it the ids and capping objects.
                Frequency frequency = new Frequency();
                int storyId = template.get("storyId").getAsInt();
                int destinationId = template.get("destinationId").getAsInt();
                int zoneId = template.get("zoneId").getAsInt();
                // Each capping object is taken only when the key is present and not JSON null, so
                // a template with none of them skips the counter call entirely.
                JsonObject frequencyCapping =
                        template.get("frequencyCapping") != null && !template.get("frequencyCapping").isJsonNull() ?
                                template.get("frequencyCapping").getAsJsonObject() : null;
                JsonObject destinationFrequencyCapping =
                        template.get("destinationFrequencyCapping") != null && !template.get("destinationFrequencyCapping").isJsonNull() ?
                                template.get("destinationFrequencyCapping").getAsJsonObject() : null;
                JsonObject zoneFrequencyCapping =
                        template.get("zoneFrequencyCapping") != null && !template.get("zoneFrequencyCapping").isJsonNull() ?
                                template.get("zoneFrequencyCapping").getAsJsonObject() : null;
                if (frequencyCapping != null
                        || destinationFrequencyCapping != null
                        || zoneFrequencyCapping != null) {
                    // Counts one impression when the page finishes loading; a reload would call
                    // onPageFinished again and count again.
                    frequency.processIncreaseFreq(storyId, destinationId, zoneId, Frequency.KEY_IMPRESSION, frequencyCapping, destinationFrequencyCapping, zoneFrequencyCapping);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every link the HTML opens, of any scheme or host, goes to an external app;
                // returning true stops the WebView from navigating itself.
                openExternalUrl(request.getUrl());
                return true;
            }
        });
        // A plain WebChromeClient gives default handling of script dialogs and console output.
        this.webView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Opens a URI with ACTION_VIEW in whichever app handles it; if no app can, the exception is
     * caught and logged and the popup stays open.
     */
    private void openExternalUrl(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is required because the stored context may be an application context rather
            // than an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes both windows, drops the references, destroys the WebView and clears the MediaTemplate
     * showing flag. Dismissing the content popup fires its dismiss listener, which calls this
     * method again; the null and isShowing checks let that nested call skip windows already
     * closed.
     */
    public void dismissPopup() {
        // The content window is closed first; its listener then re-enters this method, and the
        // nested call closes the overlay.
        if (this.popupWindow != null && this.popupWindow.isShowing()) this.popupWindow.dismiss();
        if (this.overlayPopup != null && this.overlayPopup.isShowing()) this.overlayPopup.dismiss();
        // Nulling both references lets later checks in this method and in the bridge handlers see
        // that no window is open.
        this.overlayPopup = null;
        this.popupWindow = null;
        // After destroy the WebView must not be used; the bridge handlers read webView again, so
        // they have to run before this or check for it.
        if (this.webView != null) {
            this.webView.destroy();
        }
        // Clears the MediaTemplate flag so another template can be shown after this one closes.
        MediaTemplate.getInstance().isShowingTemplate = false;
    }

    /**
     * Entry point after construction. Code mode starts the network fetch and shows the windows
     * when the response arrives; the other mode only builds the windows, which the page's bridge
     * messages show later.
     */
    public void processTemplate() {
        // Any runtime exception from building the windows, such as a missing template key, is
        // caught and logged, so a broken template is dropped without a crash.
        try {
            if (TextUtils.equals(this.designMode, "CODE_MODE")) {
                showPopupWindowCodeMode();
            } else {
                showPopupWindow();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the overlay and content windows for the hosted-template mode and starts loading the
     * page, but does not show either window. OSJavaScriptInterface shows them when the page posts
     * its first size or campaign-type message, so the user never sees a blank window before the
     * page is ready.
     */
    public void showPopupWindow() {
        // The layout for your overlay background
        this.overlayView = LayoutInflater.from(this.context).inflate(R.layout.overlay, null);
        // The overlay fills the parent in both directions so it covers the whole screen behind the
        // content popup.
        this.overlayPopup = new PopupWindow(this.overlayView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Set the background of the PopupWindow to be transparent to show the overlay view
        this.overlayPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Inflated with a null parent because a PopupWindow supplies its own container.
        this.popupView = LayoutInflater.from(this.context).inflate(R.layout.dialog_webview, null);
        this.popupView.setBackgroundColor(Color.TRANSPARENT);
        // Full-screen and gamified types fill the screen; other types get full width and a height
        // that wraps the WebView, which the size message later sets.
        if (this.isFullScreen) {
            this.popupWindow = new PopupWindow(this.popupView,
                    ViewGroup.LayoutParams.MATCH_PARENT, // Width
                    ViewGroup.LayoutParams.MATCH_PARENT // Height
            );
        } else {
            this.popupWindow = new PopupWindow(this.popupView,
                    ViewGroup.LayoutParams.MATCH_PARENT, // Width
                    ViewGroup.LayoutParams.WRAP_CONTENT // Height
            );
        }
        // Set whether touching outside of the popup dismisses it
        String templateType = this.template.get("template").getAsString();
        // A floating bar does not take focus or close on outside touches, so the app underneath
        // keeps receiving input; other types take focus and close when the user taps outside them.
        if (Arrays.asList(new String[]{"floating_bar"}).contains(templateType)) {
            this.popupWindow.setOutsideTouchable(false);
            // Set whether the popup can be focused
            this.popupWindow.setFocusable(false);
        } else {
            // With outside touch and focus on, a tap outside or the back key dismisses the window,
            // which triggers the listener added at the end of this method.
            this.popupWindow.setOutsideTouchable(true);
            // Set whether the popup can be focused
            this.popupWindow.setFocusable(true);

        }
        // Set a transparent background
        this.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Keeps the popup's own content touchable, so the page can receive taps whichever focus
        // setting was chosen above.
        this.popupWindow.setTouchable(true);
        // Turning clipping off lets later update calls place the window partly outside the screen
        // bounds without being pushed back inside.
        this.popupWindow.setClippingEnabled(false);
        // Set an animation for when the popup appears

        if (this.isFloating) {
            // Floating types animate their content sliding up; the InputMethod animation style
            // also animates the window itself when it appears and disappears.
            Animation slideUpAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_up);
            this.popupView.startAnimation(slideUpAnimation);
            this.popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
        }
        // Must run after popupView exists, because the WebView is looked up inside it.
        initializeWebView(this.popupView);

        // Routes every dismissal, whether from an outside tap, the back key or an explicit
        // dismiss, through dismissPopup so cleanup always runs.
        this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                dismissPopup();
            }
        });
    }

    /**
     * Runs the code-mode flow: marks the selected story, variant and zone in the event map, signs
     * it, requests template info, then view info, and when HTML arrives builds, shows and sizes
     * the windows and fires the impression and viewable tracking URLs. Network failures and
     * missing response parts are logged or ignored, and nothing is shown.
     */
    public void showPopupWindowCodeMode() {
        try {
            // These ids must be integers in the template, or getAsInt throws and the outer catch
            // drops the whole display.
            int storyId = template.get("storyId").getAsInt();
            int zoneId = template.get("zoneId").getAsInt();
            int variantId = template.get("variantId").getAsInt();
            String templateType = this.template.get("template").getAsString();
            // Writes into the caller's map, so the same selected ids are sent in both requests and
            // remain in the map afterwards.
            event.put("selected_story_id", storyId);
            event.put("selected_variant_id", variantId);
            event.put("selected_zone_id", zoneId);
            event.put("selected_view_id", "optin");
            // The timestamp and uid are captured once and shared by both the signature and the
            // later view-info request, so the server can rebuild the signed string.
            final long timestamp = System.currentTimeMillis();
            final String uid = UUID.randomUUID().toString();
            // The event map is serialized once here, and this JSON text is the part of the signed
            // string that the server sees as the event.
            String encodedData = Utils.convertNestedMapToJson(event);
            // The signed string is the event JSON followed directly by the timestamp and uid with
            // no separator; changing this order or format changes the signature.
            String dataSignature = encodedData + timestamp + uid;
            // UTF-8 bytes are signed; getBytes with a charset name can throw
            // UnsupportedEncodingException, which the outer catch handles.
            String signature = PemUtil.signData(dataSignature.getBytes("UTF-8"));
            FenvalorSdk.logger.debug("signature %s", signature);
            FenvalorSdk.logger.debug("timestamp %s", timestamp);
            FenvalorSdk.logger.debug("uid %s", uid);
            FenvalorSdk.logger.debug("event %s", Utils.convertNestedMapToJson(event));
            // First request; its callback stores codeModeSettings and starts the second request,
            // so view info is only fetched after template info succeeds.
            this.networkRepository.getTemplateInfo(event).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    JsonObject responseBody = response.body();
                    // An empty body, or one missing data or codeModeSettings, ends the flow
                    // silently and nothing is shown.
                    if (responseBody == null) return;
                    JsonObject data = responseBody.getAsJsonObject("data");
                    if (data == null) {
                        return;
                    }

                    // getAsJsonObject throws if the key holds a non-object value, and that
                    // exception is not caught inside the callback.
                    JsonObject codeModeSettings = data.getAsJsonObject("codeModeSettings");
                    if (codeModeSettings == null) {
                        return;
                    }
                    // Missing options fall back to an empty object, so the later has checks pick
                    // the default bottom position and zero offsets.
                    JsonObject options = data.has("options") ? data.getAsJsonObject("options") : new JsonObject();
                    // Stored on the instance because the view-info callback reads the size fields
                    // from this field.
                    WebviewPopupWindow.this.codeModeSettings = codeModeSettings;
                    // Second request; it passes the timestamp as a string together with the
                    // signature and uid computed before the first request.
                    WebviewPopupWindow.this.networkRepository.getViewInfo(String.valueOf(timestamp), signature, uid, event).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            JsonObject responseBody = response.body();
                            FenvalorSdk.logger.debug("response getViewInfo %s", response);
                            // Each missing level, whether body, data, content or html, stops the
                            // flow before any window is created.
                            if (responseBody == null) return;
                            FenvalorSdk.logger.debug("template info responseData: %s", responseBody);
                            FenvalorSdk.logger.debug("codeModeSettings %s: ", codeModeSettings);
                            JsonObject viewData = responseBody.getAsJsonObject("data");
                            if (viewData == null) return;
                            JsonObject content = viewData.getAsJsonObject("content");
                            if (content == null) return;
                            // A JSON null html value counts as absent, so the windows are only
                            // built when real HTML text exists.
                            String htmlContent = content.has("html") && !content.get("html").isJsonNull() ? content.get("html").getAsString() : null;
                            if (htmlContent != null) {
                                // Must be set before initializeWebView below, because the
                                // code-mode setup loads this field into the WebView.
                                WebviewPopupWindow.this.htmlContent = htmlContent;
                                // The overlay is built as in showPopupWindow, but here it is shown
                                // right away instead of waiting for a bridge message.
                                WebviewPopupWindow.this.overlayView = LayoutInflater.from(WebviewPopupWindow.this.context).inflate(R.layout.overlay, null);
                                WebviewPopupWindow.this.overlayPopup = new PopupWindow(WebviewPopupWindow.this.overlayView,
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT);
                                // Set the background of the PopupWindow to be transparent to show the overlay view
                                WebviewPopupWindow.this.overlayPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                WebviewPopupWindow.this.popupView = LayoutInflater.from(WebviewPopupWindow.this.context).inflate(R.layout.dialog_webview, null);
                                WebviewPopupWindow.this.popupView.setBackgroundColor(Color.TRANSPARENT);
                                // Code-mode popups start at full screen size and are shrunk to the
                                // computed template size by the layout update posted below.
                                WebviewPopupWindow.this.popupWindow = new PopupWindow(WebviewPopupWindow.this.popupView,
                                        ViewGroup.LayoutParams.MATCH_PARENT, // Width
                                        ViewGroup.LayoutParams.MATCH_PARENT // Height
                                );
                                // Set whether touching outside of the popup dismisses it
                                WebviewPopupWindow.this.popupWindow.setOutsideTouchable(false);
                                // Set whether the popup can be focused
                                WebviewPopupWindow.this.popupWindow.setFocusable(false);
                                // Set a transparent background
                                WebviewPopupWindow.this.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                WebviewPopupWindow.this.popupWindow.setTouchable(true);
                                WebviewPopupWindow.this.popupWindow.setClippingEnabled(false);
                                // Loads the HTML and adds the code-mode bridge before the windows
                                // are shown.
                                initializeWebView(WebviewPopupWindow.this.popupView);
                                // A floating bar gets no dimming overlay, so the screen behind it
                                // stays visible and usable.
                                if (!TextUtils.equals(templateType, "floating_bar")) {
                                    WebviewPopupWindow.this.overlayPopup.showAtLocation(WebviewPopupWindow.this.overlayView, Gravity.CENTER, 0, 0);
                                }
                                // Centered first; the update posted below then moves the window to
                                // its computed position.
                                WebviewPopupWindow.this.popupWindow.showAtLocation(WebviewPopupWindow.this.popupView, Gravity.CENTER, 0, 0);

                                // Routes any dismissal of the content window through dismissPopup.
                                WebviewPopupWindow.this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                    @Override
                                    public void onDismiss() {
                                        dismissPopup();
                                    }
                                });
                                // The four size keys are required; a missing one makes get return
                                // null and the call throws.
                                float height = WebviewPopupWindow.this.codeModeSettings.get("height").getAsFloat() ;
                                String heightSuffix = WebviewPopupWindow.this.codeModeSettings.get("heightSuffix").getAsString() ;
                                float width = WebviewPopupWindow.this.codeModeSettings.get("width").getAsFloat();
                                String widthSuffix = WebviewPopupWindow.this.codeModeSettings.get("widthSuffix").getAsString();
                                // A missing displayArea defaults to safe-area; safe-area uses the
                                // window's heightPixels and, further on, adds the status bar
                                // height to the y offset.
                                String displayArea = WebviewPopupWindow.this.codeModeSettings.get("displayArea") != null ? WebviewPopupWindow.this.codeModeSettings.get("displayArea").getAsString() : "safe-area";

                                // Density converts dp values to pixels; on a device with density
                                // 2.75, 100 dp becomes 275 px.
                                float density = WebviewPopupWindow.this.context.getResources().getDisplayMetrics().density;
                                // The other display areas use the height Utils.getBestScreenHeight
                                // returns; safe-area replaces it with heightPixels on the next
                                // line.
                                float heightScreen = Utils.getBestScreenHeight(WebviewPopupWindow.this.context) ;
                                if (TextUtils.equals(displayArea, "safe-area"))
                                    heightScreen = WebviewPopupWindow.this.context.getResources().getDisplayMetrics().heightPixels;

                                float widthScreen = WebviewPopupWindow.this.context.getResources().getDisplayMetrics().widthPixels;
                                // A suffix other than % or px leaves the template at the full
                                // screen size in that dimension.
                                float widthTemplate = widthScreen;
                                float heightTemplate = heightScreen;
                                // A percentage is taken from the screen size: width 80 with suffix
                                // % on a 1080 px wide screen gives 864 px.
                                if (TextUtils.equals(widthSuffix, "%")) {
                                    widthTemplate = width * widthScreen / 100;
                                } else if (TextUtils.equals(widthSuffix, "px")) {
                                    // The px suffix is treated as dp and scaled by density, adding
                                    // 0.5 so the later int cast rounds: 300 at density 2.75 gives
                                    // 825.5, cast to 825.
                                    widthTemplate = (width * density) + 0.5f;
                                }

                                // Height follows the same rules: 50 % of a 2340 px screen is 1170
                                // px.
                                if (TextUtils.equals(heightSuffix, "%")) {
                                    heightTemplate = height * heightScreen / 100;
                                } else if (TextUtils.equals(heightSuffix, "px")) {
                                    heightTemplate = (height * density) + 0.5f;
                                }
                                // Holds the height before the screen cap below; the floating-bar
                                // bottom position subtracts this value, not the capped one.
                                float finalHeightTemplate = heightTemplate;

                                // Caps both dimensions at the screen, so 120 % of a 1080 px width
                                // renders at 1080 px.
                                widthTemplate =  Math.min(widthTemplate, widthScreen);
                                heightTemplate =  Math.min(heightTemplate, heightScreen);


                                float finalWidthTemplateRender = widthTemplate;
                                float finalHeightTemplateRender = heightTemplate;

                                // A floating bar sits at the bottom unless options name another
                                // position; any value other than "bottom" is treated as top.
                                String floatingBarPosition = "bottom";
                                if (options.has("floatingBarPosition")) {
                                    floatingBarPosition = options.get("floatingBarPosition").getAsString();
                                }
                                int bottom = 0;
                                int top = 0;
                                int left = 0;
                                // Offsets default to zero in px units when options have no
                                // positionSettings or when a key holds a value of the wrong type.
                                String positionSuffix = "px";
                                FenvalorSdk.logger.debug("options %s", options);
                                if (options.has("positionSettings")) {
                                    JsonObject positionSettings = options.getAsJsonObject("positionSettings");
                                    // Each key is read only when it is a string or number
                                    // primitive, so a null or nested value falls back to the
                                    // default instead of throwing.
                                    positionSuffix =
                                            positionSettings.has("positionSuffix") && positionSettings.get("positionSuffix").isJsonPrimitive()
                                                    && positionSettings.get("positionSuffix").getAsJsonPrimitive().isString() ? positionSettings.get("positionSuffix").getAsString() : "px";
                                    bottom =
                                            positionSettings.has("bottom") && positionSettings.get("bottom").isJsonPrimitive() && positionSettings.get("bottom").getAsJsonPrimitive().isNumber() ? positionSettings.get("bottom").getAsInt() : 0;
                                    top =
                                            positionSettings.has("top") && positionSettings.get("top").isJsonPrimitive() && positionSettings.get("top").getAsJsonPrimitive().isNumber() ? positionSettings.get("top").getAsInt() : 0;
                                    left =
                                            positionSettings.has("left") && positionSettings.get("left").isJsonPrimitive() && positionSettings.get("left").getAsJsonPrimitive().isNumber() ? positionSettings.get("left").getAsInt() : 0;
                                }

                                // Offsets are handled like the template size: a px suffix is
                                // scaled by density with 0.5 added for rounding, and % takes a
                                // share of the screen.
                                float bottomInDp = bottom;
                                float topDp = top;
                                float leftDp = left;
                                // With the px suffix, a bottom offset of 16 at density 2.75
                                // becomes 44.5 px.
                                float leftRender = (leftDp * density) + 0.5f;
                                float topHeightRender = (topDp * density) + 0.5f;
                                float bottomHeightRender = (bottomInDp * density) + 0.5f;
                                // With the % suffix, the density result is replaced: bottom 5 on a
                                // 2340 px screen becomes 117 px, and left uses the screen width.
                                if (positionSuffix.equals("%")) {
                                    topHeightRender = topDp * heightScreen / 100;
                                    leftRender = leftDp * widthScreen / 100;
                                    bottomHeightRender = bottomInDp * heightScreen / 100;
                                }
                                // Copies into effectively final locals so the Runnable below can
                                // capture them.
                                String finalFloatingbarPosition = floatingBarPosition;
                                float finalBottom1 = bottomHeightRender;
                                float finalHeightScreen = heightScreen;
                                float finalTop1 = topHeightRender;
                                float finalLeft1 = leftRender;
                                FenvalorSdk.logger.debug("finalHeightTemplate %s", finalHeightTemplate);
                                FenvalorSdk.logger.debug("heightScreen %s", heightScreen);
                                // Layout parameters and window updates are posted to the main
                                // thread, which owns these views.
                                OSUtils.runOnMainUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reuses the WebView's existing params when present and
                                        // sets both dimensions to the capped template size.
                                        ViewGroup.LayoutParams layoutParams = WebviewPopupWindow.this.webView.getLayoutParams();
                                        if (layoutParams == null) {
                                            layoutParams = new ViewGroup.LayoutParams((int) finalWidthTemplateRender, (int) finalHeightTemplateRender);
                                        } else {
                                            layoutParams.height = (int) finalHeightTemplateRender;
                                            layoutParams.width = (int) finalWidthTemplateRender;
                                        }
                                        // Added to the y offset only in the safe-area cases below.
                                        int statusBarHeight = Utils.getStatusBarHeight(WebviewPopupWindow.this.context);
                                        // A floating bar is placed at its left offset and near the
                                        // top or bottom edge; other types are centered in the
                                        // space left around the template.
                                        if (templateType.equals("floating_bar")) {
                                            int xPopup = (int) finalLeft1;
                                            // Bottom placement on a 2340 px screen with a 44.5 px
                                            // offset, a 275.5 px template and a 66 px status bar
                                            // gives y = 2340 - 44.5 - 275.5 + 66 = 2086.
                                            if (finalFloatingbarPosition.equals("bottom")) {
                                                if (TextUtils.equals(displayArea, "safe-area"))
                                                    WebviewPopupWindow.this.popupWindow.update(xPopup, (int) (finalHeightScreen - finalBottom1 - finalHeightTemplate + statusBarHeight), -1, -1);
                                                else  WebviewPopupWindow.this.popupWindow.update(xPopup, (int) (finalHeightScreen - finalBottom1 - finalHeightTemplate), -1, -1);
                                            } else {
                                                // Top placement uses the top offset directly, plus
                                                // the status bar height when the display area is
                                                // safe-area.
                                                if (TextUtils.equals(displayArea, "safe-area"))
                                                WebviewPopupWindow.this.popupWindow.update(xPopup, (int) (finalTop1 + statusBarHeight), -1, -1);
                                                else WebviewPopupWindow.this.popupWindow.update(xPopup, (int) finalTop1, -1, -1);
                                            }

                                        } else {
                                            // The int cast binds before the division, so the
                                            // leftover space is truncated and then halved with
                                            // integer division: (1080 - 864) cast to 216, giving
                                            // 108.
                                            int xPopup = (int) (widthScreen - finalWidthTemplateRender) / 2;
                                            int yPopup =  (int) (finalHeightScreen - finalHeightTemplateRender) / 2;

                                            // Both offsets are clamped at zero, so a template as
                                            // large as the screen starts at its top-left corner.
                                            if (TextUtils.equals(displayArea, "safe-area")) {
                                                WebviewPopupWindow.this.popupWindow.update(Math.max(xPopup, 0), Math.max(yPopup + statusBarHeight, 0), -1, -1);
                                            } else {
                                                WebviewPopupWindow.this.popupWindow.update(Math.max(xPopup, 0), Math.max(yPopup, 0), -1, -1);
                                            }

                                        }
                                        // Applying the params resizes the WebView inside the
                                        // popup, which was created at full screen size.
                                        WebviewPopupWindow.this.webView.setLayoutParams(layoutParams);
                                    }
                                });

                                // Tracking URLs are optional; each one is only requested when it
                                // is present and not empty.
                                JsonObject trackingUrls = viewData.getAsJsonObject("trackingUrls");
                                if (trackingUrls != null) {
                                    // A missing key becomes an empty string, which the isEmpty
                                    // checks below skip; a JSON null value would make getAsString
                                    // throw.
                                    String impressionUrl = trackingUrls.get("impression") != null ? trackingUrls.get("impression").getAsString() : "";
                                    String viewable = trackingUrls.get("viewable") != null ? trackingUrls.get("viewable").getAsString() : "";
                                    // The impression and viewable URLs are both fired as soon as
                                    // the popup is shown, without waiting for a separate
                                    // visibility check.
                                    if (!TextUtils.isEmpty(impressionUrl)) {
                                        FenvalorSdk.handleViewTrackingUrl(impressionUrl);
                                    }
                                    if (!TextUtils.isEmpty(viewable)) {
                                        FenvalorSdk.handleViewTrackingUrl(viewable);
                                    }
                                }
                            }
                        }

                        // A failed view-info request is logged and the template is not shown;
                        // codeModeSettings stays set from the first response.
                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            t.printStackTrace();
                        }
                    });
                }

                // A failed template-info request is logged, and the second request is never made.
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    t.printStackTrace();
                }
            });
        } catch (Exception e) {
            // Catches failures from reading the template ids and from signing, so such a template
            // is skipped without a crash.
            e.printStackTrace();
        }
    }

    /**
     * Configures the WebView for the hosted template page: loads the page with the portal and
     * property ids, exposes the page bridge, injects the template's script and counts an
     * impression once loading finishes, and keeps same-host https links inside the WebView.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initializeWebView() {
        this.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setScrollbarFadingEnabled(true);
        this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setDefaultTextEncodingName("utf-8");
        // The portal and property ids from the SDK singleton go into the query string so the
        // hosted page can load the matching configuration.
        String templateUrl = "https://templates.example/page/app.html?v=2234&portalId=" + FenvalorSdk.getInstance().getPortalId() + "&propsId=" + FenvalorSdk.getInstance().getPropsId();
        // The host is parsed from the template URL itself, so the link check below follows the URL
        // if it changes; it is final because the WebViewClient captures it.
        final String templateHost = Uri.parse(templateUrl).getHost();
        // Loading starts before the bridge and client are attached, so those must be in place
        // before the first page-finished callback or message arrives.
        this.webView.loadUrl(templateUrl);
        // Exposes postMessage to the page under the global name given by JS_OBJ_NAME; the page
        // reports size, campaign type, close, route change and submit through it.
        this.webView.addJavascriptInterface(new OSJavaScriptInterface(this.template), OSJavaScriptInterface.JS_OBJ_NAME);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                // The template must carry a "javascript" string; it is run after each load so the
                // page receives the template before it posts size or type messages.
                String javascript = WebviewPopupWindow.this.template.get("javascript").getAsString();
                // A null callback discards the script's return value.
                WebviewPopupWindow.this.webView.evaluateJavascript(javascript, null);
                Frequency frequency = new Frequency();
                int storyId = template.get("storyId").getAsInt();
                int destinationId = template.get("destinationId").getAsInt();
                int zoneId = template.get("zoneId").getAsInt();
                JsonObject frequencyCapping =
                        template.get("frequencyCapping") != null && !template.get("frequencyCapping").isJsonNull() ?
                                template.get("frequencyCapping").getAsJsonObject() : null;
                JsonObject destinationFrequencyCapping =
                        template.get("destinationFrequencyCapping") != null && !template.get("destinationFrequencyCapping").isJsonNull() ?
                                template.get("destinationFrequencyCapping").getAsJsonObject() : null;
                JsonObject zoneFrequencyCapping =
                        template.get("zoneFrequencyCapping") != null && !template.get("zoneFrequencyCapping").isJsonNull() ?
                                template.get("zoneFrequencyCapping").getAsJsonObject() : null;
                if (frequencyCapping != null
                        || destinationFrequencyCapping != null
                        || zoneFrequencyCapping != null) {
                    // Counts one impression per completed page load, using the same capping rules
                    // as the code-mode path.
                    frequency.processIncreaseFreq(storyId, destinationId, zoneId, Frequency.KEY_IMPRESSION, frequencyCapping, destinationFrequencyCapping, zoneFrequencyCapping);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only https links to the exact host of the template page stay in the WebView;
                // other schemes, subdomains or hosts go to an external app.
                Uri uri = request.getUrl();
                // TextUtils.equals is case-sensitive, so a link whose host differs only in letter
                // case is opened externally.
                if ("https".equals(uri.getScheme()) && templateHost != null && TextUtils.equals(uri.getHost(), templateHost)) {
                    view.loadUrl(uri.toString());
                } else {
                    // Every other link, such as an http link or a custom app scheme, leaves the
                    // popup through openExternalUrl.
                    openExternalUrl(uri);
                }
                // Returning true in both branches means the WebView never follows a link without
                // going through this check.
                return true;
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Bridge for code-mode HTML. Page script calls postMessage with a JSON string holding a type
     * and a data object, and the handler counts, tracks, redirects or closes. As an inner class it
     * reaches the outer window fields and context directly.
     */
    public class OSJavaScriptCodeModeInterface {
        /**
         * Both bridge classes use the same global name, and only one of them is added to a given
         * WebView.
         */
        static final String JS_OBJ_NAME = "FenvalorAndroid";
        static final String EVENT_TYPE_KEY = "type";
        static final String EVENT_DATA_KEY = "data";
        /**
         * The type strings the handler matches; any other type is ignored by the switch without
         * error.
         */
        static final String EVENT_CODE_MODE_ACTION_TRACK = "mt.Action.track";
        static final String EVENT_CODE_MODE_ACTION_CLOSE = "mt.Action.close";
        static final String EVENT_CODE_MODE_ACTION_REDIRECT = "mt.Action.redirect";
        static final String EVENT_CODE_MODE_ACTION_SUBMIT = "mt.Action.submit";


        private Runnable myRunnable;

        private final Handler handler = new Handler(Looper.getMainLooper());

        private JsonObject template;

        public OSJavaScriptCodeModeInterface(JsonObject template) {
            this.template = template;
        }

        /**
         * Called by page script on a WebView background thread, not the main thread, so UI work is
         * posted to the main thread. JSON parse errors and missing required keys are caught and
         * logged, dropping the message.
         */
        @JavascriptInterface
        public void postMessage(String message) {
            try {
                // A message must be a JSON object with a string type and an object data, for
                // example {"type":"mt.Action.close","data":{}}; without data, getJSONObject throws
                // and the message is dropped.
                JSONObject json = new JSONObject(message);
                String type = json.getString(EVENT_TYPE_KEY);
                JSONObject data = json.getJSONObject(EVENT_DATA_KEY);
                // Ids and capping objects are read for every message type, even the types that do
                // not use them.
                Frequency frequency = new Frequency();
                int storyId = template.get("storyId").getAsInt();
                int destinationId = template.get("destinationId").getAsInt();
                int zoneId = template.get("zoneId").getAsInt();
                JsonObject frequencyCapping =
                        template.get("frequencyCapping") != null && !template.get("frequencyCapping").isJsonNull() ?
                                template.get("frequencyCapping").getAsJsonObject() : null;
                JsonObject destinationFrequencyCapping =
                        template.get("destinationFrequencyCapping") != null && !template.get("destinationFrequencyCapping").isJsonNull() ?
                                template.get("destinationFrequencyCapping").getAsJsonObject() : null;
                JsonObject zoneFrequencyCapping =
                        template.get("zoneFrequencyCapping") != null && !template.get("zoneFrequencyCapping").isJsonNull() ?
                                template.get("zoneFrequencyCapping").getAsJsonObject() : null;
                // Switching on a String uses equals, so each type must match exactly, including
                // case.
                switch (type) {
                    case EVENT_CODE_MODE_ACTION_CLOSE:
                        // Closing touches windows and the WebView, so it is posted to the main
                        // thread.
                        OSUtils.runOnMainUIThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissPopup();
                                // dismissPopup has already destroyed the WebView and cleared the
                                // flag; these two lines repeat both steps.
                                webView.destroy();
                                MediaTemplate.getInstance().isShowingTemplate = false;
                            }
                        });
                        break;
                    // Counts one submit against the capping settings; no window state changes.
                    case EVENT_CODE_MODE_ACTION_SUBMIT:
                        if (frequencyCapping != null
                                || destinationFrequencyCapping != null
                                || zoneFrequencyCapping != null) {
                            frequency.processIncreaseFreq(storyId, destinationId, zoneId, Frequency.KEY_SUBMIT, frequencyCapping, destinationFrequencyCapping, zoneFrequencyCapping);
                        }
                        break;
                    // The data object must hold both a tracking link and an href as strings, or
                    // getString throws and nothing happens for this message, including the click
                    // count.
                    case EVENT_CODE_MODE_ACTION_REDIRECT:
                        String trackLink = data.getString("cdp365-click-data");
                        String redirectLink = data.getString("href");
                        FenvalorSdk.logger.debug("trackingUrl %s", trackLink);
                        if (frequencyCapping != null
                                || destinationFrequencyCapping != null
                                || zoneFrequencyCapping != null) {
                            frequency.processIncreaseFreq(storyId, destinationId, zoneId, Frequency.KEY_CLICK, frequencyCapping, destinationFrequencyCapping, zoneFrequencyCapping);
                        }
                        // The pixel response type in the tracking link is swapped for the JSON
                        // type before the SDK requests it; an empty link is skipped.
                        if (!TextUtils.isEmpty(trackLink)) {
                            FenvalorSdk.handleTrackingUrl(trackLink.replace("resp_type=pixel", "resp_type=json"));
                        }
                        // The SDK's deep-link handler sees the link first; then either the app's
                        // registered route callback takes it or an ACTION_VIEW intent opens it.
                        if (!TextUtils.isEmpty(redirectLink)) {
                            FenvalorSdk.getInstance().handleDeeplinkURL(redirectLink);
                            if (FenvalorSdk.osHandleChangeRouteTemplate != null) {
                                FenvalorSdk.osHandleChangeRouteTemplate.callbackRoute(redirectLink);
                            } else {
                                // redirect
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectLink));
                                // NEW_TASK is needed because the context may not be an Activity;
                                // an ActivityNotFoundException here is not a JSONException, so it
                                // is not caught by this method.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }
                        break;

                    // A track message with an empty event name does nothing. With a name,
                    // eventData must contain extra, items and dims, or getJSONObject or
                    // getJSONArray throws and the event is dropped.
                    case EVENT_CODE_MODE_ACTION_TRACK:
                        String en = data.getString("en");
                        JSONObject eventData = data.getJSONObject("eventData");
                        if (!TextUtils.isEmpty(en)) {
                            // Values in extra become event properties, and the property id inside
                            // it selects the property the event is sent to.
                            JSONObject extra = eventData.getJSONObject("extra");
                            String propsId = extra.optString("cdp_property_id");
                            // optString returns an empty string for a missing key, so the SDK's
                            // own property id is used unless extra names one.
                            if (TextUtils.isEmpty(propsId)) {
                                propsId = FenvalorSdk.getInstance().getPropsId();
                            }

                            // The same type mapping is applied to extra, to each item and to each
                            // dims entry, so each value keeps its numeric or boolean type in the
                            // Bundle.
                            Bundle eventProperties = new Bundle();
                            Iterator<String> keys = extra.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // The JSON parser used here returns Integer for numbers that fit
                                // in an int, Long for larger ones and Double for decimals, so
                                // {"qty":2,"price":9.5} becomes putInt for qty and putDouble for
                                // price.
                                Object value = extra.get(key);
                                if (value instanceof Integer) {
                                    eventProperties.putInt(key, (int) value);
                                } else if (value instanceof Long) {
                                    eventProperties.putLong(key, (long) value);
                                } else if (value instanceof Double) {
                                    eventProperties.putDouble(key, (double) value);
                                } else if (value instanceof Boolean) {
                                    eventProperties.putBoolean(key, (boolean) value);
                                } else {
                                    // Strings, nested objects, arrays and JSON null all end up
                                    // here; a nested object is stored as its JSON text and null as
                                    // the text "null".
                                    eventProperties.putString(key, value.toString());
                                }
                            }
                            // Items must be an array of objects; each object becomes one Bundle in
                            // the list, in array order.
                            JSONArray items = eventData.getJSONArray("items");
                            ArrayList<Bundle> itemList = new ArrayList<>();
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                Bundle itemBundle = new Bundle();
                                Iterator<String> itemKeys = item.keys();
                                while (itemKeys.hasNext()) {
                                    String key = itemKeys.next();
                                    Object value = item.get(key);
                                    if (value instanceof Integer) {
                                        itemBundle.putInt(key, (int) value);
                                    } else if (value instanceof Long) {
                                        itemBundle.putLong(key, (long) value);
                                    } else if (value instanceof Double) {
                                        itemBundle.putDouble(key, (double) value);
                                    } else if (value instanceof Boolean) {
                                        itemBundle.putBoolean(key, (boolean) value);
                                    } else {
                                        itemBundle.putString(key, value.toString());
                                    }
                                }
                                itemList.add(itemBundle);
                            }
                            // Each key of dims must map to an object; that object becomes a nested
                            // Bundle stored under the same key.
                            JSONObject dims = eventData.getJSONObject("dims");

                            Bundle objectProperties = new Bundle();
                            Iterator<String> objPropsKeys = dims.keys();
                            while (objPropsKeys.hasNext()) {
                                String objProps = objPropsKeys.next();
                                JSONObject objPropsDataJson = dims.getJSONObject(objProps);
                                Bundle objBundle = new Bundle();
                                Iterator<String> objBundleKeys = objPropsDataJson.keys();
                                while (objBundleKeys.hasNext()) {
                                    String key = objBundleKeys.next();
                                    Object value = objPropsDataJson.get(key);
                                    if (value instanceof Integer) {
                                        objBundle.putInt(key, (int) value);
                                    } else if (value instanceof Long) {
                                        objBundle.putLong(key, (long) value);
                                    } else if (value instanceof Double) {
                                        objBundle.putDouble(key, (double) value);
                                    } else if (value instanceof Boolean) {
                                        objBundle.putBoolean(key, (boolean) value);
                                    } else {
                                        objBundle.putString(key, value.toString());
                                    }
                                }
                                objectProperties.putBundle(objProps, objBundle);
                            }

                            // The built event goes to the SDK singleton's track method; the local
                            // name hides the outer event map only inside this block.
                            FenvalorTrackEvent event = new FenvalorTrackEvent(en);
                            event.setPropsId(propsId);
                            event.setEventProperties(eventProperties);
                            event.setItems(itemList);
                            event.setObjectProperties(objectProperties);
                            FenvalorSdk.getInstance().track(event);
                        }
                        break;
                }
            } catch (JSONException e) {
                // Only JSON errors are caught; any other runtime exception from a handler
                // propagates to the WebView bridge thread.
                e.printStackTrace();
            }
        }

    }

    /**
     * Bridge for the hosted template page. It reacts to size, campaign-type, close, route-change
     * and submit messages. A size or campaign-type message is what first shows the windows that
     * showPopupWindow built.
     */
    public class OSJavaScriptInterface {
        static final String JS_OBJ_NAME = "FenvalorAndroid";
        static final String EVENT_TYPE_KEY = "type";
        static final String EVENT_CAMPAIGN_TYPE = "fenvalor-cdp-campaign-type";
        static final String EVENT_CHANGE_SIZE = "fenvalor-cdp-campaign-size";
        static final String EVENT_CAMPAIGN_CHANGE_ROUTE = "fenvalor-cdp-campaign-change-route";
        static final String EVENT_CAMPAIGN_CLOSE = "fenvalor-cdp-webview-closed";
        static final String EVENT_CHANGE_BORDER_RADIUS = "fenvalor-cdp-campaign-change-border-radius";
        static final String EVENT_CAMPAIGN_ACTION_SUBMIT = "mt.Action.submit";

        private Runnable myRunnable;

        /**
         * Throttles size messages: after one is handled, those that arrive in the next 2000 ms are
         * ignored. It is written on the bridge thread and cleared on the main thread, hence
         * volatile.
         */
        private volatile boolean isWaiting = false;
        private final Handler handler = new Handler(Looper.getMainLooper());

        private JsonObject template;

        public OSJavaScriptInterface(JsonObject template) {
            this.template = template;
        }

        /**
         * Runs on a WebView background thread. The message must be JSON with a string type; parse
         * errors and missing required keys are caught and logged.
         */
        @JavascriptInterface
        public void postMessage(String message) {
            try {
                // Read per message because the size logic and the overlay choice depend on the
                // template type.
                String templateType = this.template.get("template").getAsString();
                JSONObject json = new JSONObject(message);
                String messageType = json.getString(EVENT_TYPE_KEY);
                // Used to turn the page's dp sizes and px-suffixed offsets into screen pixels.
                float density = WebviewPopupWindow.this.context.getResources().getDisplayMetrics().density;
                FenvalorSdk.logger.debug("messageType %s", messageType);
                // Ids and capping objects are gathered up front for the click and submit cases
                // below.
                Frequency frequency = new Frequency();
                int storyId = template.get("storyId").getAsInt();
                int destinationId = template.get("destinationId").getAsInt();
                int zoneId = template.get("zoneId").getAsInt();
                JsonObject frequencyCapping =
                        template.get("frequencyCapping") != null && !template.get("frequencyCapping").isJsonNull() ?
                                template.get("frequencyCapping").getAsJsonObject() : null;
                JsonObject destinationFrequencyCapping =
                        template.get("destinationFrequencyCapping") != null && !template.get("destinationFrequencyCapping").isJsonNull() ?
                                template.get("destinationFrequencyCapping").getAsJsonObject() : null;
                JsonObject zoneFrequencyCapping =
                        template.get("zoneFrequencyCapping") != null && !template.get("zoneFrequencyCapping").isJsonNull() ?
                                template.get("zoneFrequencyCapping").getAsJsonObject() : null;
                switch (messageType) {
                    // A size message must carry data; it is read before the throttle check, so a
                    // message without data throws even while size messages are being ignored.
                    case EVENT_CHANGE_SIZE:
                        JSONObject data = json.getJSONObject("data");
                        FenvalorSdk.logger.debug("data %s", data);
                        // For example, messages at 0 ms, 500 ms and 2100 ms: the first is handled,
                        // the second is dropped, and the third is handled because the timer
                        // cleared the flag at 2000 ms.
                        if (isWaiting) {
                            FenvalorSdk.logger.debug("Ignore this event");
                            return;
                        }
                        isWaiting = true;
                        // The flag is cleared on the main looper after 2000 ms, whether or not the
                        // resize below succeeds.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isWaiting = false;
                            }
                        }, 2000);

                        // Pop-up and floating types are resized and placed from the message; other
                        // types, such as full_screen, are only shown at their full-screen size.
                        if (Arrays.asList(new String[]{"pop_up", "floating_bar", "slide_in"}).contains(templateType)) {
                            // adjust the WebView's size
                            int height = data.getInt("height");
                            // Height and width are required integers in dp; getInt throws if
                            // either key is missing.
                            int width = data.getInt("width");
                            int top = 0;
                            int bottom = 0;
                            String positionSuffix = "px";
                            // Position settings are optional, and a wrong-typed value falls back
                            // to the default: a suffix must be a string, and offsets must be whole
                            // numbers that parse as Integer.
                            if (data.has("positionSettings")) {
                                JSONObject positionSettings = data.getJSONObject("positionSettings");
                                positionSuffix = positionSettings.has("positionSuffix") && positionSettings.get("positionSuffix") instanceof String ? positionSettings.getString("positionSuffix") : "px";

                                bottom = positionSettings.has("bottom") && positionSettings.get("bottom") instanceof Integer ? positionSettings.getInt("bottom") : 0;

                                top = positionSettings.has("top") && positionSettings.get("top") instanceof Integer ? positionSettings.getInt("top") : 0;

                            }
                            // Position defaults to bottom, and a non-string value also falls back
                            // to bottom.
                            String floatingBarPosition = "bottom";
                            if (data.has("floatingBarPosition")) {
                                Object floatingBarPositionObj = data.get("floatingBarPosition");
                                floatingBarPosition = floatingBarPositionObj instanceof String ? (String) floatingBarPositionObj : "bottom";
                            }

                            // Here the screen height is always the window's heightPixels; there is
                            // no display-area choice in this mode.
                            float heightScreen = WebviewPopupWindow.this.context.getResources().getDisplayMetrics().heightPixels;
                            float widthScreen = WebviewPopupWindow.this.context.getResources().getDisplayMetrics().widthPixels;
                            // Height 200 dp at density 2.75 gives 550 px; width is scaled the same
                            // way but is not capped at the screen width.
                            float finalDp = height * density;
                            float widthTemplate = (width * density);

                            // A height taller than the screen is capped at it, so 1000 dp at
                            // density 2.75 on a 2340 px screen renders 2340 px tall.
                            if (heightScreen < finalDp) finalDp = heightScreen;
                            //convert from dp to pixels
                            int bottomHeightRender = Math.round(bottom * density);
                            // Math.round gives the nearest pixel: 16 dp at density 2.75 gives 44.
                            int topHeightRender = Math.round(top * density);
                            // With the % suffix, offsets are a share of the screen height,
                            // truncated by the int cast: 5 % of 2340 gives 117.
                            if (positionSuffix.equals("%")) {
                                // convert to px ratio in Percent
                                bottomHeightRender = (int) (bottom * heightScreen / 100);
                                topHeightRender = (int) (top * heightScreen / 100);
                            }

                            // Looks up the system navigation bar height resource; if the id is not
                            // found it stays 0, and the bottom placement then adds nothing for it.
                            int byId = WebviewPopupWindow.this.context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                            int statusBarHeight = 0;
                            if (byId > 0) {
                                statusBarHeight = WebviewPopupWindow.this.context.getResources().getDimensionPixelSize(byId);
                            }

                            // Copies into effectively final locals so the Runnable can capture
                            // them.
                            int finalStatusBarHeight = statusBarHeight;
                            float finalDp1 = finalDp;
                            FenvalorSdk.logger.debug("positionSuffix %s", positionSuffix);
                            FenvalorSdk.logger.debug("bottomRender %s", bottomHeightRender);
                            FenvalorSdk.logger.debug("topHeightRender %s", topHeightRender);
                            FenvalorSdk.logger.debug("finalDp %s", finalDp);
                            FenvalorSdk.logger.debug("statusBarHeight %s", statusBarHeight);
                            FenvalorSdk.logger.debug("widthDp %s", widthTemplate);
                            FenvalorSdk.logger.debug("widthTemplate %s, %s", widthTemplate, widthScreen);

                            String position = floatingBarPosition;
                            int topHeightRender1 = topHeightRender;
                            int bottomHeightRender1 = bottomHeightRender;
                            // Resizing, placing and first showing of the windows happen on the
                            // main thread.
                            OSUtils.runOnMainUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // With existing params only the height changes here; the width
                                    // is set below only when the page reports a positive width.
                                    ViewGroup.LayoutParams layoutParams = WebviewPopupWindow.this.webView.getLayoutParams();
                                        if (layoutParams == null) {
                                            layoutParams = new ViewGroup.LayoutParams((int) widthTemplate, (int) finalDp1);
                                        } else {
                                            layoutParams.height = (int) finalDp1;

                                        }
                                // A zero or negative width leaves the window's placement and width
                                // unchanged and skips the first show, so the popup stays hidden
                                // until a later message with a positive width, or a campaign-type
                                // message, arrives.
                                if (widthTemplate > 0) {
                                    layoutParams.width =  (int) widthTemplate;
                                    // Centers horizontally; the int cast binds before the
                                    // division, so a 825 px template on a 1080 px screen gives x =
                                    // 255 / 2 = 127.
                                    int px = (int) (widthScreen - widthTemplate) / 2;
                                    // Floating bars take a vertical offset; other sized types get
                                    // y = 0.
                                    if (templateType.equals("floating_bar")) {
                                        if (!position.equals("bottom")) {
                                            // With the bottom gravity used to show floating types,
                                            // y counts up from the bottom edge, so a top bar sits
                                            // at screen height minus bar height minus top offset:
                                            // 2340 - 550 - 44 = 1746.
                                            WebviewPopupWindow.this.popupWindow.update(px, (int) (heightScreen - finalDp1 - topHeightRender1), -1, -1);
                                        } else {
                                            // A bottom bar sits its offset above the navigation
                                            // bar: 44 + 126 = 170 from the bottom edge when the
                                            // navigation bar is 126 px.
                                            int xPopup = bottomHeightRender1 + finalStatusBarHeight;

                                            WebviewPopupWindow.this.popupWindow.update(px, xPopup, -1, -1);
                                        }
                                    } else {
                                        // Non-floating pop-ups are shown with center gravity, and
                                        // y = 0 keeps them vertically centered.
                                        WebviewPopupWindow.this.popupWindow.update(px, 0, -1, -1);
                                    }
                                    WebviewPopupWindow.this.webView.setLayoutParams(layoutParams);
                                    // Calls a resizeView function the page is expected to define;
                                    // the result is ignored.
                                    WebviewPopupWindow.this.webView.evaluateJavascript("resizeView();", null);
                                    // Only the first handled size message shows the windows; later
                                    // ones just resize and reposition.
                                    if (!isShowing) {
                                        // only display the popup on the first time
                                        isShowing = true;
                                        // Floating bars get no overlay; other types show the
                                        // overlay first so it sits beneath the content window.
                                        if (!Arrays.asList(new String[]{"floating_bar"}).contains(templateType) && WebviewPopupWindow.this.overlayPopup != null) {
                                            WebviewPopupWindow.this.overlayPopup.showAtLocation(WebviewPopupWindow.this.overlayView, Gravity.CENTER, 0, 0);
                                        }
                                        // Floating types are anchored to the bottom edge, which
                                        // the y offsets above count from; the rest are centered.
                                        if (isFloating) {
                                            if (WebviewPopupWindow.this.popupWindow != null) {
                                                WebviewPopupWindow.this.popupWindow.showAtLocation(WebviewPopupWindow.this.popupView, Gravity.BOTTOM, 0, 0);
                                            }
                                        } else {
                                            if (WebviewPopupWindow.this.popupWindow != null) {
                                                WebviewPopupWindow.this.popupWindow.showAtLocation(WebviewPopupWindow.this.popupView, Gravity.CENTER, 0, 0);
                                            }
                                        }
                                    }
                                }

                                }
                            });

                        } else {
                            // Types without a size layout are shown centered with their overlay on
                            // the first size message; these calls are not wrapped in null checks,
                            // so they expect both windows to exist.
                            OSUtils.runOnMainUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Guarded by isShowing so repeated size messages do not show
                                    // the windows a second time.
                                    if (!isShowing) {
                                        // only display the popup on the first time
                                        isShowing = true;
                                        // The overlay is shown before the content so the content
                                        // window stacks above it.
                                        WebviewPopupWindow.this.overlayPopup.showAtLocation(WebviewPopupWindow.this.overlayView, Gravity.CENTER, 0, 0);
                                        WebviewPopupWindow.this.popupWindow.showAtLocation(WebviewPopupWindow.this.popupView, Gravity.CENTER, 0, 0);
                                    }
                                }
                            });
                        }
                        break;
                    // Shows the windows on the first campaign-type message, without changing their
                    // size; later messages do nothing once isShowing is set.
                    case EVENT_CAMPAIGN_TYPE:
                        OSUtils.runOnMainUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // Shares isShowing with the size message, so whichever of the two
                                // arrives first is the one that shows the windows.
                                if (!isShowing) {
                                    isShowing = true;
                                    if (!Arrays.asList(new String[]{"floating_bar"}).contains(templateType) && WebviewPopupWindow.this.overlayPopup != null) {
                                        WebviewPopupWindow.this.overlayPopup.showAtLocation(WebviewPopupWindow.this.overlayView, Gravity.CENTER, 0, 0);
                                    }
                                    // pop up
                                    if (isFloating) {
                                        if (WebviewPopupWindow.this.popupWindow != null) {
                                            WebviewPopupWindow.this.popupWindow.showAtLocation(WebviewPopupWindow.this.popupView, Gravity.BOTTOM, 0, 0);
                                        }
                                    } else {
                                        if (WebviewPopupWindow.this.popupWindow != null) {
                                            WebviewPopupWindow.this.popupWindow.showAtLocation(WebviewPopupWindow.this.popupView, Gravity.CENTER, 0, 0);
                                        }
                                    }
                                }
                            }
                        });
                        break;
                    // Closes on the main thread; dismissPopup already destroys the WebView and
                    // clears the flag, and the null check guards the second destroy.
                    case EVENT_CAMPAIGN_CLOSE:
                        OSUtils.runOnMainUIThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissPopup();
                                // webView stays non-null after destroy, since dismissPopup does
                                // not clear the field, so this check only covers a WebView that
                                // was never bound.
                                if (webView != null) {
                                    webView.destroy();
                                }
                                MediaTemplate.getInstance().isShowingTemplate = false;
                            }
                        });
                        break;
                    // A route change must carry data with string route and tracking URL keys; if
                    // either is missing, the message is dropped before the click is counted.
                    case EVENT_CAMPAIGN_CHANGE_ROUTE:
                        JSONObject dataChangeRoute = json.getJSONObject("data");
                        String route = dataChangeRoute.getString("route");
                        // The tracking URL is required as a key, but an empty value just skips the
                        // tracking request below.
                        String trackingUrl = dataChangeRoute.getString("trackingUrl");
                        if (frequencyCapping != null
                                || destinationFrequencyCapping != null
                                || zoneFrequencyCapping != null) {
                            frequency.processIncreaseFreq(storyId, destinationId, zoneId, Frequency.KEY_CLICK, frequencyCapping, destinationFrequencyCapping, zoneFrequencyCapping);
                        }
                        // As in code mode, the pixel response type is swapped for the JSON type
                        // before the tracking request.
                        if (!TextUtils.isEmpty(trackingUrl)) {
                            FenvalorSdk.handleTrackingUrl(trackingUrl.replace("resp_type=pixel", "resp_type=json"));
                        }
                        // An empty route skips navigation, while the click and tracking steps
                        // above still run.
                        if (!TextUtils.isEmpty(route)) {
                            FenvalorSdk.getInstance().handleDeeplinkURL(route);
                            // A registered route callback lets the host app take the route itself;
                            // without one, it is opened as an ACTION_VIEW intent in a new task.
                            if (FenvalorSdk.osHandleChangeRouteTemplate != null) {
                                FenvalorSdk.osHandleChangeRouteTemplate.callbackRoute(route);
                            } else {
                                // redirect
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(route));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }
                        break;
                    // Counts one submit against the template's capping; no window or tracking
                    // changes.
                    case EVENT_CAMPAIGN_ACTION_SUBMIT:
                        if (frequencyCapping != null
                                || destinationFrequencyCapping != null
                                || zoneFrequencyCapping != null) {
                            frequency.processIncreaseFreq(storyId, destinationId, zoneId, Frequency.KEY_SUBMIT, frequencyCapping, destinationFrequencyCapping, zoneFrequencyCapping);
                        }
                        break;
                }
            } catch (JSONException e) {
                // Only JSON errors are caught here; a runtime error such as a missing template id,
                // or no app to handle a route intent, propagates to the bridge thread.
                e.printStackTrace();
            }
        }


    }


}
