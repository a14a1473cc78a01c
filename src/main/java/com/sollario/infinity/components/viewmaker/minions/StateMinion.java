/*
 * Applies named visual states from a view configuration to live Android views, turning each
 * state's key/value bindings into view property changes. applyStateToTarget and updateView pick
 * the configuration and state through getChosenState, record the choice in viewMaker.chosenStates,
 * and hand off to applyState. applyState merges bindings through compileBindings, acts on each key
 * by view type, passes every key to processTextKeys and then to processAdvertKeys, and applies
 * colour, font, login and form settings after the loop. Remote images go through the shared Volley
 * request queue and its cache. Pending requests are tracked in two maps keyed by listener. Many UI
 * writes run directly on the main looper and are posted to the view from any other thread.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.components.Consts;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.downloads.customrequest.CustomImageRequest;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.LayoutConfiguration;
import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.AdvertView;
import com.sollario.infinity.widgets.InfinityRecyclerView;
import com.sollario.infinity.widgets.InfinityVideoView;
import com.sollario.infinity.widgets.InfinityWebView;
import com.sollario.infinity.widgets.ProgressBarTextView;
import com.sollario.infinity.widgets.PuzzleView;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.infinity.widgets.ScrollingTextView;
import com.sollario.infinity.widgets.ShapeView;
import com.sollario.infinity.widgets.TabViewWidget;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stateless between calls apart from the truncate flag and the two pending-image maps. All
 * configuration, content, orientation and the root view come from the owning ViewMaker.
 */
public class StateMinion {
    protected static final String TAG = "StateMinion";

    /**
     * Read by applyStateToTarget, applyState, updateView and the other lookup methods for
     * configurations, feed content, orientation, the root view and the fragment. It must be
     * assigned before any of them runs, or they fail with a null dereference inside their catch
     * blocks.
     */
    public ViewMaker viewMaker;
    
    /**
     * Set at the start of each applyState call from the merged "truncate" binding and read by
     * processTextKeys. It therefore only reflects the state most recently applied.
     */
    protected boolean truncateText = false;

    /**
     * Pending image requests keyed by their success listener. The value array is {target view,
     * final URL, success listener, error listener}, so each callback can find its view and its
     * partner listener.
     */
    protected HashMap<Response.Listener<Bitmap>, Object[]> imageUrls = new HashMap<>();
    /**
     * Same value arrays as imageUrls, keyed by the error listener so the error callback can look
     * itself up.
     */
    protected HashMap<Response.ErrorListener, Object[]> imageErrors = new HashMap<>();

    /**
     * Applies a state chosen by name to a view, finding the view by its tag when targetView is
     * null. Any exception, such as an unknown identifier leaving mainViewConfig null, is printed
     * and the call does nothing more.
     */
    public void applyStateToTarget(View targetView, String stateToApplyName, String feedViewIdentifier) {
        try {
            // Unique configurations take precedence over shared ones here; updateView checks them
            // in the opposite order.
            ViewConfiguration mainViewConfig = viewMaker.uniqueConfigurations.get(feedViewIdentifier);
            if (mainViewConfig == null){
                mainViewConfig = viewMaker.viewConfigurations.get(feedViewIdentifier);
            }

            // Falls back through the opposite orientation and then the default states, so the
            // result may not carry the requested name.
            State chosenState = getChosenState(mainViewConfig, stateToApplyName, viewMaker.isPortrait);
            //Remove the binding only if the user selected "Default"
            if (stateToApplyName.equals("default")){
                viewMaker.chosenStates.remove(feedViewIdentifier);
            } else {
                // Stores the resolved state's own name, which after a fallback is the name of the
                // state actually found rather than stateToApplyName.
                viewMaker.chosenStates.put(feedViewIdentifier, chosenState.name);
            }

            //Find target to apply to, if null
            if (targetView == null){
                // Views are tagged with their feed identifier, so a lookup by tag from the root
                // finds the view built for this configuration.
                targetView = viewMaker.rootView.findViewWithTag(feedViewIdentifier);
            }

            if (targetView != null){
                // The state is applied only when objectMinion.sanityCheck accepts this view for
                // the configuration's identifier.
                if (viewMaker.objectMinion.sanityCheck(mainViewConfig.identifier, targetView)){
                    // May be null when no feed content is bound to this identifier; applyState and
                    // processTextKeys then use binding values literally.
                    FeedContent contentToUse = viewMaker.feedContent.get(feedViewIdentifier);
                    applyState(targetView, chosenState, contentToUse, mainViewConfig);
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Builds one binding map for a state by layering four sources with putAll, so later layers
     * overwrite earlier keys. The order is opposite-orientation default, current-orientation
     * default, opposite-orientation state with the same name, then the state itself. Returns null
     * when viewConfig is null or any step throws, and an empty map when no layer has bindings.
     */
    public HashMap<String,String> compileBindings(ViewConfiguration viewConfig, State stateToApply) {
        try {
            HashMap<String,String> mergedBindings = null;
            if (viewConfig != null){
                mergedBindings = new HashMap<String,String>();

                //Later bindings override earlier ones

                //Opposite orientation default state
                HashMap<String,State> orientationStates = null;
                // Example in portrait: landscape default has textColor=#000000, portrait default
                // has textColor=#111111, the landscape "selected" state has textColor=#222222, and
                // the portrait "selected" state has none. The merged textColor is #222222.
                if (viewMaker.isPortrait){
                    orientationStates = viewConfig.landscapeStates;
                } else {
                    orientationStates = viewConfig.portraitStates;
                }
                State defaultState = orientationStates.get("default");
                if (defaultState != null && defaultState.bindings != null){
                    mergedBindings.putAll(defaultState.bindings);
                }

                //Current orientation default state
                if (viewMaker.isPortrait){
                    orientationStates = viewConfig.portraitStates;
                } else {
                    orientationStates = viewConfig.landscapeStates;
                }
                defaultState = orientationStates.get("default");
                if (defaultState != null && defaultState.bindings != null){
                    mergedBindings.putAll(defaultState.bindings);
                }

                //Opposite orientation chosen state
                if (viewMaker.isPortrait){
                    orientationStates = viewConfig.landscapeStates;
                } else {
                    orientationStates = viewConfig.portraitStates;
                }
                // The same state name is looked up in the opposite orientation so keys defined
                // only there still apply.
                State chosenState = orientationStates.get(stateToApply.name);
                if (chosenState != null && chosenState.bindings != null){
                    mergedBindings.putAll(chosenState.bindings);
                }

                //The chosen state
                if (stateToApply != null && stateToApply.bindings != null){
                    // Applied last, so the state passed in always wins over every other layer.
                    mergedBindings.putAll(stateToApply.bindings);
                }
            }
            return mergedBindings;
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Applies one state's merged bindings to a view. Keys are read in one pass, acting immediately
     * where a key stands alone. Values that depend on other keys (background colour plus opacity,
     * font plus font URL, login and form-capture settings, and whether any alpha key was seen) are
     * collected and resolved after the loop, because HashMap iteration order is unspecified. An
     * exception from any binding ends the whole call, so later keys and the post-loop steps are
     * skipped.
     */
    @SuppressLint("NewApi")
    public void applyState(final View basicView, State stateToApply, FeedContent itemData, ViewConfiguration viewConfiguration){
        try {
            // The view's tag is its feed identifier. It is used for login field registration, the
            // downloads display and feed downloads.
            String tagIdentifier = (String) basicView.getTag();

            //Get bindings for state and apply them
            HashMap<String,String> mergedBindings = compileBindings(viewConfiguration, stateToApply);

            if (mergedBindings != null){
                // Accumulators for values that can only be combined once every key has been read;
                // an empty string means the key was absent.
                String tempHexColour = "";
                String tempOpacity = "";

                Set<Map.Entry<String,String>> stateBindings = mergedBindings.entrySet();

                // Stays at -1 unless an "alpha" or "objectOpacity" key was seen. After the loop,
                // -1 means no binding controlled visibility, so the view is made visible.
                int alphaCnt = -1;

                String usedFont = "";
                String usedFontURL = "";

                String textFieldType = "";

                String dataCapture = "";
                String dataCaptureOptional = "";
                String dataCaptureType = "";

                // Read before the loop because the "text" key may be iterated before "truncate",
                // and processTextKeys needs the flag when it sees text.
                this.truncateText = false;
                if (mergedBindings.containsKey("truncate")){
                    String shouldTruncate = mergedBindings.get("truncate");
                    this.truncateText = Boolean.parseBoolean(shouldTruncate);
                }

                // Every key passes through the if-chain below and then through processTextKeys and
                // possibly processAdvertKeys. Keys unknown to all three are ignored.
                for (Map.Entry<String,String> bindingToApply: stateBindings) {
                    String bindingKey = bindingToApply.getKey();
                    String bindingValue = bindingToApply.getValue();

                    //Check if we need to extract the field value
                    if (bindingValue.startsWith("%") && bindingValue.endsWith("%")){
                        // Strips every percent sign, so "%image%" becomes "image". The raw value
                        // is still available through bindingToApply.getValue() where the markers
                        // matter.
                        bindingValue = bindingValue.replace("%", "");
                    }

                    //Check for injection field
                    if (bindingKey.equals("url")){
                        //If the URL refers to an item property (%{item property}%)
                        //We can inject the data here
                        String finalUrl = bindingValue;

                        // The stripped value is treated as a feed content property name. When the
                        // lookup gives a non-empty value, that value becomes the URL; otherwise
                        // the binding value is used as a literal URL.
                        if (itemData != null){
                            String propValue = itemData.get(bindingValue);
                            if (!propValue.equals("")) {
                                if (propValue.contains("{width}")) {
                                    propValue = propValue.replace("{width}", "186");
                                }
                                if (propValue.contains("{height}")) {
                                    propValue = propValue.replace("{height}", "110");
                                }

                                finalUrl = propValue;
                            }
                        }

                        if (URLUtil.isValidUrl(finalUrl) && !finalUrl.equals("http://")){
                            if (basicView instanceof ImageView){
                                loadRemoteImage(basicView, finalUrl);
                            } else {
                                if (basicView instanceof PuzzleView){
                                    //Puzzle views don't load from the url here
                                } else if (basicView instanceof InfinityVideoView){
                                    InfinityVideoView videoView = (InfinityVideoView)basicView;
                                    videoView.loadVideo(finalUrl);
                                } else if (basicView instanceof InfinityWebView){
                                    final InfinityWebView webView = (InfinityWebView)basicView;
                                    final String webViewUrl = finalUrl;
                                    // The web view load is posted with a 250 ms delay instead of
                                    // running immediately; finalUrl is copied to a final local for
                                    // the anonymous Runnable.
                                    webView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            webView.loadUrl(webViewUrl);
                                        }
                                    }, 250);
                                }
                            }
                        }
                    } else if (bindingKey.equals("foregroundColor")){
                        // ShapeView receives the raw colour string without validation, whereas
                        // ReaderView only accepts values passing StaticUtils.isValidColour.
                        if (basicView instanceof ShapeView){
                            ShapeView shapeView = (ShapeView)basicView;
                            shapeView.foregroundColour = bindingValue;
                        } else if (basicView instanceof ReaderView){
                            ReaderView readerView = (ReaderView)basicView;
                            if (StaticUtils.isValidColour(bindingValue)){
                                readerView.foregroundColour = bindingValue;
                                if (readerView.readerFragment != null){
                                    readerView.readerFragment.foregroundColour = bindingValue;

                                    // The thumbnail adapter is notified so existing thumbnails
                                    // redraw with the new foreground colour.
                                    if (readerView.readerFragment.thumbnailGroupAdapter != null){
                                        //Refresh the thumbnail adapter if the colour changes
                                        readerView.readerFragment.thumbnailGroupAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    } else if (bindingKey.equals("foregroundOpacity")){
                        if (basicView instanceof ShapeView){
                            ShapeView shapeView = (ShapeView)basicView;
                            shapeView.foregroundOpacity = bindingValue;
                        }
                    } else if (bindingKey.equals("backgroundColor")){
                        // Kept for the post-loop background step, where it may be combined with
                        // "opacity" into an ARGB colour.
                        tempHexColour = bindingValue;

                        if (basicView instanceof ShapeView){
                            ShapeView shapeView = (ShapeView)basicView;
                            shapeView.backgroundColour = bindingValue;
                        }
                    } else if (bindingKey.equals("cornerRadius")){
                        if (basicView instanceof ShapeView){
                            ShapeView shapeView = (ShapeView)basicView;
                            // A non-numeric value throws NumberFormatException. The outer catch
                            // takes it, ending the loop and skipping every step after it.
                            shapeView.cornerRadius = Float.parseFloat(bindingValue);
                        }
                    } else if (bindingKey.equals("keepAspectRatio")){
                        if (basicView instanceof ShapeView){
                            ShapeView shapeView = (ShapeView)basicView;
                            shapeView.keepAspectRatio = Boolean.parseBoolean(bindingValue);
                        }
                    } else if (bindingKey.equals("scaleMode")){
                        if (basicView instanceof ImageView){
                            ImageView baseImageView = (ImageView)basicView;

                            // Only these three strings change the scale type; any other value
                            // leaves the current scale type in place.
                            if (bindingValue.equals("aspect fit")){
                                baseImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            } else if (bindingValue.equals("aspect fill")){
                                baseImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            } else if (bindingValue.equals("scale fit")){
                                baseImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            }
                        }
                    } else if (bindingKey.equals("scrollHorizontally")){
                        if (basicView instanceof InfinityRecyclerView){
                            InfinityRecyclerView recyclerView = (InfinityRecyclerView)basicView;
                            boolean isHorizontalScoller = Boolean.parseBoolean(bindingValue);
                            LinearLayoutManager layoutManager;
                            // Table views get a plain LinearLayoutManager and every other recycler
                            // gets a one-column GridLayoutManager. Both accept a horizontal or
                            // vertical orientation.
                            if (viewConfiguration.type.equalsIgnoreCase("PSLTableView")){
                                layoutManager = new LinearLayoutManager(viewMaker.rootView.getContext());
                            } else {
                                layoutManager = new GridLayoutManager(viewMaker.rootView.getContext(), 1);
                            }

                            if (isHorizontalScoller){
                                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                            } else {
                                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                            }

                            // A fresh layout manager replaces any existing one each time the state
                            // is applied.
                            recyclerView.recyclerView.setLayoutManager(layoutManager);
                        }
                    } else if (bindingKey.equals("minimumInteritemSpacing") || bindingKey.equals("minimumLineSpacing")){
                        //Not handled
                    } else if (bindingKey.equals("alpha")){
                        // Values from 0 to 1 set alpha and show the view, but only if the view may
                        // be shown in the current orientation. -1 hides it with GONE. Any other
                        // value changes nothing but still counts as an alpha binding.
                        float tempAlpha = Float.parseFloat(bindingValue);

                        if (tempAlpha >= 0 && tempAlpha <= 1 && checkOrientationVisibility(basicView, viewConfiguration)){
                            basicView.setAlpha(tempAlpha);

                            if (basicView.getVisibility() != View.VISIBLE){
                                basicView.setVisibility(View.VISIBLE);
                            }
                        } else if (tempAlpha == -1 && basicView.getVisibility() != View.GONE){
                            basicView.setVisibility(View.GONE);
                        }

                        // Counting the key, whatever its value, stops the post-loop step from
                        // forcing the view visible.
                        alphaCnt++;
                    } else if (bindingKey.equals("opacity")){
                        // Kept for the post-loop background step as the fraction used for the
                        // alpha byte of the background colour.
                        tempOpacity = bindingValue;
                        if (basicView instanceof ShapeView){
                            ShapeView shapeView = (ShapeView)basicView;
                            shapeView.opacity = bindingValue;
                        }
                    } else if (bindingKey.equals("objectOpacity")){
                        if (basicView instanceof ShapeView){
                            ShapeView shapeView = (ShapeView)basicView;
                            shapeView.objectOpacity = bindingValue;
                        }

                        // A value of exactly "0" hides the view. Any other value shows a hidden
                        // view at that alpha, provided orientation visibility allows it; an
                        // already visible view keeps its current alpha.
                        if (bindingValue.equals("0")){
                            basicView.setVisibility(View.GONE);
                        } else if (basicView.getVisibility() != View.VISIBLE && checkOrientationVisibility(basicView, viewConfiguration)){
                            // View changes must happen on the main thread. Off it, the update is
                            // posted to the view with the value captured in a final local.
                            if (Looper.getMainLooper().equals(Looper.myLooper())){
                                basicView.setAlpha(Float.parseFloat(bindingValue));
                                basicView.setVisibility(View.VISIBLE);
                            } else {
                                final String semiValue = bindingValue;
                                basicView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        basicView.setAlpha(Float.parseFloat(semiValue));
                                        basicView.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }

                        alphaCnt++;
                    } else if (bindingKey.equals("htmlText")){
                        String htmlContent = "";

                        if (itemData != null) {
                            // The value is first used as a feed content property name. If that
                            // gives an empty result, the binding value itself is loaded as the
                            // HTML.
                            htmlContent = itemData.get(bindingValue);
                        }
                        if (basicView instanceof InfinityWebView){
                            InfinityWebView webView = (InfinityWebView)basicView;
                            // An empty base URL is passed with text/html and UTF-8, so relative
                            // links in the content have no base to resolve against.
                            webView.loadDataWithBaseURL("", htmlContent.equals("") ? bindingValue : htmlContent, "text/html", "utf-8", null);
                        }
                    } else if (bindingKey.equals("fontURL")){
                        // Font settings are only recorded here; FontsMinion.loadFont is called
                        // once after the loop when the combination qualifies.
                        usedFontURL = bindingValue;
                    } else if (bindingKey.equals("font")){
                        usedFont = bindingValue;
                    }
                    else if (bindingKey.equalsIgnoreCase("dataCaptureField")){
                        // The three data-capture settings are registered after the loop, and only
                        // when all three are non-empty.
                        dataCapture = bindingValue;
                    }
                    else if (bindingKey.equalsIgnoreCase("dataCaptureOptional")){
                        dataCaptureOptional = bindingValue;
                    }
                    else if (bindingKey.equalsIgnoreCase("dataCaptureType")){
                        dataCaptureType = bindingValue;
                    }
                    else if (bindingKey.equalsIgnoreCase("textFieldType")){
                        textFieldType = bindingValue;
                    }
                    else if (bindingKey.equalsIgnoreCase("dataURL")){
                        // The raw value is compared because bindingValue has already had its
                        // percent signs stripped and would read "DOWNLOADS".
                        if (bindingToApply.getValue().equals("%DOWNLOADS%")){
                            viewMaker.displayDownloads(viewConfiguration, tagIdentifier, stateToApply, basicView);
                        } else {
                            if (!bindingValue.equals("")) {
                                //Check if this device has network access to try and update the feed if possible
                                //Otherwise if the feed is already available to show then show it
                                //else show some sort of visual cue that this item is not available just now when offline
                                if (viewMaker.fragment.application.isNetworkAvailable() || viewMaker.fragment.application.fileExists(bindingValue)){
                                    viewMaker.feedMinion.downloadFeed(bindingValue, tagIdentifier, viewConfiguration, stateToApply);
                                } else {
                                    if (basicView instanceof InfinityRecyclerView){
                                        InfinityRecyclerView recyclerView = (InfinityRecyclerView)basicView;
                                        recyclerView.showNotAvailableOffline();
                                    } else if (basicView instanceof PuzzleView){
                                        PuzzleView puzzleView = (PuzzleView) basicView;
                                        puzzleView.showNotAvailableOffline();
                                    }
                                }
                            } else {
                                // An empty dataURL is only logged; nothing is downloaded or shown.
                                Log.e(TAG, "Error - invalid dataUrl [" + bindingValue +"]");
                            }
                        }
                    } else if (bindingKey.equalsIgnoreCase("innerColor")) {
                        if (basicView instanceof ProgressBarTextView){
                            ProgressBarTextView progressBarTextView = (ProgressBarTextView) basicView;
                            final ProgressBar progressBar = progressBarTextView.progressBar;
                            // Color.parseColor throws IllegalArgumentException on a bad value,
                            // which ends the whole call through the outer catch. MULTIPLY tints
                            // the current progress drawable rather than replacing its colour.
                            final int bindingValueInt = Color.parseColor(bindingValue);

                            if (Looper.getMainLooper().equals(Looper.myLooper())){
                                progressBar.getProgressDrawable().getCurrent().setColorFilter(bindingValueInt, android.graphics.PorterDuff.Mode.MULTIPLY);
                            } else {
                                progressBar.post(new Runnable() {
                                    public void run() {
                                        progressBar.getProgressDrawable().getCurrent().setColorFilter(bindingValueInt, android.graphics.PorterDuff.Mode.MULTIPLY);
                                    }
                                });
                            }
                        }
                    }

                    //Need to run
                    boolean textHandled = processTextKeys(basicView, bindingKey, bindingValue, itemData);
                    // Text keys are tried first. Advert keys are only tried when processTextKeys
                    // did not claim the key, and both run after the if-chain above, whatever it
                    // did.
                    if (!textHandled){
                        processAdvertKeys(basicView, bindingKey, bindingValue, itemData);
                    }
                }

                //Configure login fields
                if (textFieldType.equalsIgnoreCase("username") || textFieldType.equalsIgnoreCase("password")){
                    // The view is cast straight to TextView, so these text field types are
                    // expected only on text views; any other view throws into the outer catch.
                    TextView textView = (TextView)basicView;
                    textView.setSingleLine(true);
                    textView.setMaxLines(1);
                    if (textFieldType.equalsIgnoreCase("username")){
                        viewMaker.usernameField = tagIdentifier;
                        // The username field records its tag on viewMaker and uses the
                        // visible-password variation together with the no-suggestions flag. The
                        // password field records its tag and uses a masked password input type.
                        textView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }else if (textFieldType.equalsIgnoreCase("password")){
                        viewMaker.passwordField = tagIdentifier;
                        textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                }

                //Show the view if no alpha binding handled its visibility
                if (alphaCnt == -1) {
                    // No alpha or objectOpacity key was seen, so the view is shown if it is hidden
                    // and allowed in the current orientation.
                    if (basicView.getVisibility() != View.VISIBLE && checkOrientationVisibility(basicView, viewConfiguration)){
                        basicView.setVisibility(View.VISIBLE);
                    }
                }

                // The background colour is applied after the loop so "opacity" can be merged in
                // wherever it appeared in iteration order.
                if (!tempHexColour.equals("")){
                    if (!tempOpacity.equals("")){
                        // The opacity fraction is scaled by 256, rounded and reduced by one,
                        // giving 0 to 255. For example, 0.5 gives 128, then 127, which is hex
                        // "7f"; 1.0 gives 255 ("ff"); 0.004 gives 1, then 0 ("00").
                        double scaledOpacity = Double.parseDouble(tempOpacity);
                        scaledOpacity *= (double) 256;
                        scaledOpacity = Math.round(scaledOpacity);

                        int percentOpacity = (int) scaledOpacity;
                        --percentOpacity; // Scale into the 0-255 range
                        String twoDigitTempOpacity = "";
                        // A result of -1 comes from an opacity that rounds to 0 after scaling,
                        // such as 0, and maps to fully transparent "00".
                        if (percentOpacity > -1){
                            twoDigitTempOpacity = Integer.toString(percentOpacity, 16);// alpha value in hexadecimal
                            if (twoDigitTempOpacity.length() < 2){
                                twoDigitTempOpacity = "0"+twoDigitTempOpacity;
                            }

                        }else{
                            twoDigitTempOpacity = "00"; // Zero opacity
                        }

                        if (tempHexColour.startsWith("#")){
                            // The alpha byte goes in front of the RGB digits, e.g. "#FF0000" with
                            // opacity 0.5 becomes "#7fFF0000". A value without '#' gets one added.
                            tempHexColour = tempHexColour.replace("#", "#"+twoDigitTempOpacity);
                        }else{
                            tempHexColour = "#"+twoDigitTempOpacity+tempHexColour;
                        }
                    }

                    // Color.parseColor throws on malformed input, which ends the call through the
                    // outer catch and skips the form and font steps.
                    final int colourInt = Color.parseColor(tempHexColour);
                    LayoutConfiguration layoutConfig = null;
                    // The layout configuration for the current orientation decides whether the
                    // background needs a border drawable.
                    if (this.viewMaker.isPortrait){
                        layoutConfig = viewConfiguration.portraitConfiguration;
                    } else {
                        layoutConfig = viewConfiguration.landscapeConfiguration;
                    }

                    // A Spinner keeps its own background drawable and is tinted with SRC_ATOP, so
                    // its shape and arrow stay in place.
                    if (basicView instanceof Spinner){
                        if (Looper.getMainLooper().equals(Looper.myLooper())){
                            basicView.getBackground().setColorFilter(colourInt, PorterDuff.Mode.SRC_ATOP);
                        } else {
                            basicView.post(new Runnable() {
                                @Override
                                public void run() {
                                    basicView.getBackground().setColorFilter(colourInt, PorterDuff.Mode.SRC_ATOP);
                                }
                            });
                        }
                    } else if (layoutConfig == null || (layoutConfig.leftBorder == null && layoutConfig.topBorder == null)){
                        // Without a left or top border, a plain background colour is enough.
                        if (Looper.getMainLooper().equals(Looper.myLooper())){
                            basicView.setBackgroundColor(colourInt);
                        } else {
                            basicView.post(new Runnable() {
                                @Override
                                public void run() {
                                    basicView.setBackgroundColor(colourInt);
                                }
                            });
                        }
                    } else {
                        // A border is drawn as the stroke of a rectangular GradientDrawable that
                        // also fills the background colour.
                        GradientDrawable gd = new GradientDrawable();
                        gd.setColor(colourInt);
                        gd.setCornerRadius(0);
                        // Only one stroke is applied; the left border takes precedence over the
                        // top border when both are set.
                        if (layoutConfig.leftBorder != null){
                            gd.setStroke(layoutConfig.leftBorder.width, Color.parseColor(layoutConfig.leftBorder.colour));
                        } else if (layoutConfig.topBorder != null){
                            gd.setStroke(layoutConfig.topBorder.width, Color.parseColor(layoutConfig.topBorder.colour));
                        }

                        if (Looper.getMainLooper().equals(Looper.myLooper())){
                            basicView.setBackgroundDrawable(gd);
                        } else {
                            final GradientDrawable finalGd = gd;
                            basicView.post(new Runnable() {
                                @Override
                                public void run() {
                                    basicView.setBackgroundDrawable(finalGd);
                                }
                            });
                        }
                    }
                }

                // All three settings must be present. The colour stored alongside them is the
                // final background string, with any alpha prefix, or "" when no background was
                // bound.
                if (!dataCapture.equals("") && !dataCaptureOptional.equals("") && !dataCaptureType.equals("")){
                    String[] dataCaptureInfo = {dataCapture, dataCaptureOptional, tempHexColour, dataCaptureType};

                    // The key is the view's tag, so applying another state with data capture
                    // replaces the previous entry for the same view.
                    viewMaker.formFieldViews.put((String) basicView.getTag(), dataCaptureInfo);

                    if (basicView instanceof TextView){
                        TextView textView = (TextView)basicView;
                        // Text and Email capture fields are kept to one line; other capture types
                        // keep their line settings.
                        if (dataCaptureType.equalsIgnoreCase("Text") || dataCaptureType.equalsIgnoreCase("Email")){
                            textView.setSingleLine(true);
                            textView.setMaxLines(1);
                        }
                    }
                }

                // A font is loaded when its name contains "Arial", or when both a font name and a
                // font URL were given.
                if (usedFont.contains("Arial") || (!usedFont.equals("") && !usedFontURL.equals(""))){
                    FontsMinion.loadFont(basicView, usedFont, usedFontURL);
                }

                // ShapeView remembers only non-default state names; applying the default state
                // leaves the last non-default name in place.
                if (basicView instanceof ShapeView && !stateToApply.name.equals("default")){
                    ShapeView shapeview = (ShapeView)basicView;
                    shapeview.currentStateName = stateToApply.name;
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Handles the text-related keys for one binding. It returns true for textColor, textSize,
     * text, justification and placeHolder even when the view type matches none of the branches, so
     * processAdvertKeys is skipped for them. It returns false for any other key or when an
     * exception is caught.
     */
    @SuppressLint("NewApi")
    protected boolean processTextKeys(View basicView, String bindingKey, String bindingValue, FeedContent itemData){
        try {
            if (bindingKey.equals("textColor")){
                try{
                    // A bad colour is logged and swallowed here, unlike the colour parsing in
                    // applyState, so the key still counts as handled.
                    final int bindingValueInt = Color.parseColor(bindingValue);

                    if (basicView instanceof TextView){
                        TextView textView = (TextView)basicView;
                        textView.setTextColor(bindingValueInt);
                    } else if (basicView instanceof ProgressBarTextView){
                        ProgressBarTextView textView = (ProgressBarTextView)basicView;
                        textView.textView.setTextColor(bindingValueInt);
                    } else if (basicView instanceof ScrollingTextView){
                        ScrollingTextView textView = (ScrollingTextView)basicView;
                        textView.textView.setTextColor(bindingValueInt);
                    }
                } catch (IllegalArgumentException e){
                    Log.e(TAG, "Error - unable to parse colour [" + bindingValue +"]");
                }

                return true;
            } else if (bindingKey.equals("textSize")){
                // Empty or null sizes are skipped but still reported as handled. setTextSize takes
                // the value in scaled pixels.
                if (StaticUtils.isNotEmptyOrNull(bindingValue)) {
                    final float textSize = Float.parseFloat(bindingValue);

                    // The size is set directly on the main thread. From any other thread it is
                    // posted to the view inside its own try, because an exception there would not
                    // reach this method's catch.
                    if (Looper.getMainLooper().equals(Looper.myLooper())){
                        if (basicView instanceof TextView){
                            TextView textView = (TextView)basicView;
                            textView.setTextSize(textSize);
                        } else if (basicView instanceof ScrollingTextView){
                            ScrollingTextView textView = (ScrollingTextView)basicView;
                            textView.textView.setTextSize(textSize);
                        }
                    } else {
                        basicView.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (basicView instanceof TextView){
                                        TextView textView = (TextView)basicView;
                                        textView.setTextSize(textSize);
                                    } else if (basicView instanceof ScrollingTextView){
                                        ScrollingTextView textView = (ScrollingTextView)basicView;
                                        textView.textView.setTextSize(textSize);
                                    }
                                } catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                }

                return true;
            } else if (bindingKey.equals("text")){
                // The bound text is used literally unless a feed content property can be injected
                // into it.
                String tempText = bindingValue;
                String finalText = tempText;

                //Check if this is trying to inject a feed content property
                if (itemData != null){
                    // applyState has already stripped the percent signs from values like
                    // "%title%", so such a value splits into one part and is used whole as the
                    // property name. A value like "Hello %name%!" splits into ["Hello ", "name",
                    // "!"], the name is looked up, and a non-empty result replaces the whole text.
                    String[] percentParts = tempText.split("%");

                    String replacementValue = (percentParts.length > 1) ? percentParts[1] : tempText;
                    String propValue = itemData.get(replacementValue);
                    if (!propValue.equals("")){
                        finalText = propValue;
                    }
                }

                //Truncate text
                if (finalText.length() > 255 && this.truncateText){
                    // Truncation only happens when the current state sets truncate=true, and cuts
                    // to the first 255 characters before HTML is stripped.
                    finalText = finalText.substring(0, 255);
                }

                //Remove any formatting
                final String plainText = Html.fromHtml(finalText).toString();

                // EditText is tested before TextView because it is a TextView subclass. For edit
                // fields the text becomes the hint, and only when it is non-empty, so an empty
                // value leaves any existing hint.
                if (basicView instanceof EditText){
                    if (!plainText.equals("")){
                        if (Looper.getMainLooper().equals(Looper.myLooper())){
                            ((EditText)basicView).setHint(plainText);
                        } else {
                            basicView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ((EditText)basicView).setHint(plainText);
                                    } catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } else if (basicView instanceof TextView){
                    if (Looper.getMainLooper().equals(Looper.myLooper())){
                        ((TextView)basicView).setText(plainText);
                    } else {
                        basicView.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ((TextView)basicView).setText(plainText);
                                } catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                } else if (basicView instanceof ProgressBarTextView){
                    if (Looper.getMainLooper().equals(Looper.myLooper())){
                        ((ProgressBarTextView)basicView).textView.setText(plainText);
                    } else {
                        basicView.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ((ProgressBarTextView)basicView).textView.setText(plainText);
                                } catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                } else if (basicView instanceof ScrollingTextView){
                    if (Looper.getMainLooper().equals(Looper.myLooper())){
                        ScrollingTextView textView = (ScrollingTextView)basicView;
                        textView.textView.setText(plainText);
                    } else {
                        basicView.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ScrollingTextView textView = (ScrollingTextView)basicView;
                                    textView.textView.setText(plainText);
                                } catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                }

                return true;
            } else if (bindingKey.equals("justification")){
                // One TextView is resolved from the view types first, so a single gravity switch
                // serves all three.
                TextView tempTextView = null;
                if (basicView instanceof TextView){
                    tempTextView = (TextView)basicView;
                } else if (basicView instanceof ProgressBarTextView){
                    tempTextView = ((ProgressBarTextView)basicView).textView;
                } else if (basicView instanceof ScrollingTextView){
                    tempTextView = ((ScrollingTextView)basicView).textView;
                }

                if (tempTextView != null){
                    if (bindingValue.equals("left")){
                        // "left" and "right" use START and END, so they follow layout direction,
                        // and both centre vertically. Any other value leaves the gravity
                        // unchanged.
                        tempTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    }
                    else if (bindingValue.equals("center")){
                        tempTextView.setGravity(Gravity.CENTER);
                    }
                    else if (bindingValue.equals("right")){
                        tempTextView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    }
                }

                return true;
            } else if (bindingKey.equals("placeHolder")){
                // The placeholder is set as given, without property injection, HTML stripping or
                // thread posting.
                if (basicView instanceof TextView){
                    TextView textView = (TextView)basicView;
                    textView.setHint(bindingValue);
                } else if (basicView instanceof ScrollingTextView){
                    ScrollingTextView textView = (ScrollingTextView)basicView;
                    textView.textView.setHint(bindingValue);
                }

                return true;
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

        // False tells applyState to offer the key to processAdvertKeys.
        return false;
    }


    /**
     * Copies each advert key into the matching AdvertView field and calls loadAdvert after every
     * one. A state with several ad keys therefore triggers several loads, each seeing only the
     * fields set so far in HashMap iteration order. It returns true for the six ad keys whatever
     * the view type, and false otherwise.
     */
    protected boolean processAdvertKeys(View basicView, String bindingKey, String bindingValue, FeedContent itemData){
        try {
            if (bindingKey.equals("adType")){
                if (basicView instanceof AdvertView){
                    AdvertView advertView = (AdvertView)basicView;
                    advertView.adType = bindingValue;

                    advertView.loadAdvert();
                }

                return true;
            }
            else if (bindingKey.equals("adNetwork")){
                if (basicView instanceof AdvertView){
                    AdvertView advertView = (AdvertView)basicView;
                    advertView.adNetwork = bindingValue;

                    advertView.loadAdvert();
                }

                return true;
            }
            else if (bindingKey.equals("adUnit")){
                if (basicView instanceof AdvertView){
                    AdvertView advertView = (AdvertView)basicView;
                    advertView.adUnit = bindingValue;

                    advertView.loadAdvert();
                }

                return true;
            }
            else if (bindingKey.equals("adWidth")){
                if (basicView instanceof AdvertView){
                    AdvertView advertView = (AdvertView)basicView;
                    advertView.adWidth = bindingValue;

                    advertView.loadAdvert();
                }

                return true;
            }
            else if (bindingKey.equals("adHeight")){
                if (basicView instanceof AdvertView){
                    AdvertView advertView = (AdvertView)basicView;
                    advertView.adHeight = bindingValue;

                    advertView.loadAdvert();
                }

                return true;
            }
            else if (bindingKey.equals("adImageUrl")){
                if (basicView instanceof AdvertView){
                    AdvertView advertView = (AdvertView)basicView;
                    advertView.adImageUrl = bindingValue;

                    advertView.loadAdvert();
                }

                return true;
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Resolves a state in four steps: the named state in the current orientation, the named state
     * in the opposite orientation, the current orientation's "default", then the opposite
     * orientation's "default". If the current orientation has no state map at all, only the
     * opposite orientation's default is tried. Returns null when the configuration is null,
     * nothing matches, or an exception is caught.
     */
    public static State getChosenState(ViewConfiguration item, String chosenState, boolean isPortrait){
        try {
            if (item != null){
                HashMap<String,State> orientationSpecificStates = null;
                if (isPortrait){
                    orientationSpecificStates = item.portraitStates;
                } else {
                    orientationSpecificStates = item.landscapeStates;
                }

                if (orientationSpecificStates != null){
                    State returnState = orientationSpecificStates.get(chosenState);
                    if (returnState != null){
                        return returnState;
                    } else {
                        HashMap<String,State> opposingOrientationSpecificStates = null;
                        if (!isPortrait){
                            opposingOrientationSpecificStates = item.portraitStates;
                        } else {
                            opposingOrientationSpecificStates = item.landscapeStates;
                        }

                        // A null opposite map throws here, and the catch returns null.
                        returnState = opposingOrientationSpecificStates.get(chosenState);

                        if (returnState == null){
                            // The named state exists in neither orientation, so the default of the
                            // current orientation is tried before that of the opposite one.
                            returnState = orientationSpecificStates.get("default");

                            if (returnState == null){
                                if (!isPortrait){
                                    orientationSpecificStates = item.portraitStates;
                                } else {
                                    orientationSpecificStates = item.landscapeStates;
                                }

                                returnState = orientationSpecificStates.get("default");
                            }

                            return returnState;
                        } else {
                            return returnState;
                        }
                    }
                } else {
                    // With no map for the current orientation, the requested name is not looked up
                    // at all; only the opposite orientation's default is returned.
                    if (!isPortrait){
                        orientationSpecificStates = item.portraitStates;
                    } else {
                        orientationSpecificStates = item.landscapeStates;
                    }

                    if (orientationSpecificStates != null){
                        return orientationSpecificStates.get("default");
                    }
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Shows a remote image in an ImageView, using the shared Volley cache when possible and
     * otherwise starting a network request. An invalid URL clears the image. Exceptions, including
     * a ClassCastException when the view is not an ImageView, are logged and swallowed.
     */
    public void loadRemoteImage(View basicView, String url){
        try {
            // Spaces are percent-encoded before validation and cache lookup, so the cache key is
            // the encoded URL.
            String webUrl = url.replace(" ", "%20");

            if (URLUtil.isValidUrl(webUrl)){
                // URLs of this one image service are rewritten to request a fixed height and a
                // JPEG file type.
                if (url.contains("http://images.publisher.example/get_image.aspx")){

                    // The height requested is "300" on phones and "600" on tablets, as reported by
                    // the application.
                    String finalSize = "300";
                    if (this.viewMaker.fragment.application.isTablet()){
                        finalSize = "600";
                    }

                    if (url.contains("&h=") || url.contains("?h=")){
                        // The value after the last "h=" is replaced up to the next '&'. For
                        // example "...get_image.aspx?id=7&h=120&w=5" becomes "...?id=7&h=300&w=5"
                        // on a phone, and "&fileType=.jpg" is then appended.
                        int placeToStart = url.lastIndexOf("h=");
                        int endLoc = url.indexOf("&", placeToStart);

                        String preSize = webUrl.substring(0, placeToStart) + "h=" + finalSize;
                        if (endLoc != -1){
                            preSize += webUrl.substring(endLoc);
                        }

                        webUrl = preSize;
                    } else {
                        // Without an existing height parameter, one is appended with '&', which
                        // assumes the URL already has a query string.
                        webUrl += "&h=" + finalSize;
                    }

                    webUrl += "&fileType=.jpg";
                }

                // The same cache that makeImageRequest's cacheListener writes to, so completed
                // downloads are found here next time.
                Cache localCache = RequestQueueSingleton.getInstance().getRequestQueue().getCache();
                final Cache.Entry cachedImage = localCache.get(webUrl);

                if (cachedImage != null){
                    // An expired entry is only refreshed over Wi-Fi; on any other connection the
                    // stale bytes are still decoded and shown.
                    if (cachedImage.isExpired() && PS_HttpUtils.isConnectedWifi(this.viewMaker.fragment.getActivity())){
                        makeImageRequest(basicView, webUrl);
                    } else {
                        try {
                            // Decoding happens on the calling thread and the bitmap is set
                            // directly, so this path runs on whatever thread called applyState.
                            // OutOfMemoryError during decoding is logged and the image is left
                            // unchanged.
                            Bitmap bitmapFromCache = BitmapFactory.decodeByteArray(cachedImage.data, 0, cachedImage.data.length);

                            if (basicView != null){
                                ImageView imageView = (ImageView)basicView;

                                imageView.setImageBitmap(bitmapFromCache);
                            }
                        } catch (OutOfMemoryError OoME){
                            Log.e(TAG, "Error loading Image from [" + webUrl + "]");
                            OoME.printStackTrace();
                        }
                    }
                } else {
                    makeImageRequest(basicView, webUrl);
                }
            } else {
                // An invalid URL clears the image by setting resource id 0.
                ImageView tempImageView = (ImageView)basicView;
                tempImageView.setImageResource(0);
            }
        } catch (Exception e){
            Log.e(TAG, "Errored: " + url);
            e.printStackTrace();
        }
    }

    /**
     * Starts a Volley image request whose callbacks find their target view through imageUrls and
     * imageErrors rather than capturing it. Both maps hold the same value array, so either
     * callback can reach its partner listener at index 2 or 3.
     */
    protected void makeImageRequest(View basicView, String webUrl){
        try {
            Response.Listener<Bitmap> onComplete = new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    // The anonymous listener is its own map key, so "this" finds the value array
                    // registered before the request was queued.
                    Object[] curValues = imageUrls.get(this);

                    if (curValues[0] != null){
                        final ImageView imageView = (ImageView)curValues[0];

                        if (Looper.getMainLooper().equals(Looper.myLooper())){
                            imageView.setImageBitmap(response);
                        } else {
                            final Bitmap responseFinal = response;
                            imageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageBitmap(responseFinal);
                                }
                            });
                        }
                    }

                    // On success, both this entry and the paired error listener's entry are
                    // removed, so neither map keeps the view.
                    imageUrls.remove(this);
                    imageErrors.remove(curValues[3]);
                }
            };

            Response.ErrorListener onError = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Error: " + error.getMessage());

                    // The error listener looks up its own entry, clears the image on the main
                    // thread, and removes its entry from imageErrors.
                    Object[] curValues = imageErrors.get(this);
                    if (curValues[0] != null){
                        final ImageView imageView = (ImageView)curValues[0];

                        if (Looper.getMainLooper().equals(Looper.myLooper())){
                            imageView.setImageResource(0);
                            imageView.setImageBitmap(null);
                        } else {
                            imageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageResource(0);
                                    imageView.setImageBitmap(null);
                                }
                            });
                        }
                    }

                    imageUrls.remove(curValues[3]);
                    imageErrors.remove(this);
                }
            };

            // Slot order is relied on by both callbacks: 0 view, 1 URL, 2 success listener, 3
            // error listener.
            Object[] values = new Object[]{basicView, webUrl, onComplete, onError};
            imageUrls.put(onComplete, values);
            imageErrors.put(onError, values);

            // The zero width, zero height and null arguments are passed straight to
            // CustomImageRequest.
            CustomImageRequest tempRequest = new CustomImageRequest(webUrl, onComplete, 0, 0, null, onError);
            // The request's cache entry is written into the shared queue cache under its URL,
            // where loadRemoteImage's cache lookup finds it.
            tempRequest.cacheListener = new Listeners.CacheListener() {
                @Override
                public void cacheEntry(Cache.Entry cachedEntry, String url) {
                    RequestQueueSingleton.getInstance().getRequestQueue().getCache().put(url, cachedEntry);
                }
            };
            // setShouldCache(true) is Volley's standard flag letting the queue use its cache for
            // this request.
            tempRequest.setShouldCache(true);

            // Both maps are populated before the request is queued, so a callback always finds its
            // entry.
            RequestQueueSingleton.getInstance().addToRequestQueue(tempRequest);
        } catch (OutOfMemoryError OoME) {
            Log.e(TAG, "Error - out of memory");
        } catch (Exception e){
            Log.e(TAG, "Errored: " + webUrl);
            e.printStackTrace();
        }
    }

	
    /**
     * Applies a named state to the view tagged with the identifier. Unlike applyStateToTarget,
     * shared configurations are preferred over unique ones. Nothing happens when no state resolves
     * or no view carries the tag.
     */
    public void updateView(String identifier, String stateName) {
        try {
            ViewConfiguration mainViewConfig = viewMaker.viewConfigurations.get(identifier);
            if (mainViewConfig == null){
                mainViewConfig = viewMaker.uniqueConfigurations.get(identifier);
            }

            FeedContent contentToUse = viewMaker.feedContent.get(identifier);

            State stateToApply = getChosenState(mainViewConfig, stateName, viewMaker.isPortrait);

            if (stateToApply != null){
                //Remove the binding only if the user selected "Default"
                if (stateToApply.name.equals("default")){
                    // Here the resolved state's name decides, so a fallback to the default state
                    // also clears the stored choice.
                    viewMaker.chosenStates.remove(identifier);
                } else {
                    viewMaker.chosenStates.put(identifier, stateToApply.name);
                }

                View basicView = viewMaker.rootView.findViewWithTag(identifier);
                if (basicView != null){
                    // As in applyStateToTarget, the state is only applied when
                    // objectMinion.sanityCheck accepts the view for this configuration.
                    if (viewMaker.objectMinion.sanityCheck(mainViewConfig.identifier, basicView)){
                        applyState(basicView, stateToApply, contentToUse, mainViewConfig);
                    }
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Shows a progress value on the ProgressBarTextView tagged with the identifier, e.g. 42 sets
     * the bar to 42 and the label to "42%". Other view types and missing tags are ignored.
     */
    @SuppressLint("NewApi")
    public void updateProgressForView(String identifier, int progress) {
        try {
            View basicView = viewMaker.rootView.findViewWithTag(identifier);

            //Start update
            if (basicView != null && basicView instanceof ProgressBarTextView){
                final ProgressBarTextView progressView = (ProgressBarTextView)basicView;
                // setProgress is called directly from any thread; only the label update is posted
                // when off the main looper.
                progressView.progressBar.setProgress(progress);

                if (Looper.getMainLooper().equals(Looper.myLooper())){
                    progressView.textView.setText(Integer.toString(progress) + '%');
                } else {
                    final int finalProg = progress;
                    progressView.post(new Runnable() {
                        @Override
                        public void run() {
                            progressView.textView.setText(Integer.toString(finalProg) + '%');
                        }
                    });
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Reads one binding straight from a single state, without the orientation and default merging
     * of compileBindings. Returns "" when the key is absent, the state has no bindings, or the
     * state is null (the exception is caught).
     */
    public static String getNamedBinding(String bindingName, State stateToSearch){
        try {
            if (stateToSearch.bindings != null){
                String bindingValue = stateToSearch.bindings.get(bindingName);
                if (bindingValue != null){
                    return bindingValue;
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Decides whether a view may be shown in the current orientation. Configurations visible in
     * both orientations always pass, tab widgets always pass, and otherwise the configuration's
     * orientation must match viewMaker.isPortrait.
     */
    public boolean checkOrientationVisibility(View basicView, ViewConfiguration configuration){
        boolean accepted = true;

        try {
            if (configuration.visiblity != Consts.ORIENTATION_VISIBILITY.BOTH){
                //Tab views are always accepted
                accepted = basicView instanceof TabViewWidget;
                if (!accepted){
                    // A PORTRAIT configuration passes only in portrait and a LANDSCAPE one only in
                    // landscape.
                    accepted = (viewMaker.isPortrait && configuration.visiblity == Consts.ORIENTATION_VISIBILITY.PORTRAIT) || (!viewMaker.isPortrait && configuration.visiblity == Consts.ORIENTATION_VISIBILITY.LANDSCAPE);
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
            // Any exception, such as a null configuration, makes the view count as not allowed, so
            // callers leave it hidden.
            accepted = false;
        }

        return accepted;
    }
}
