/*
 * Creates the Android view for a layout type string and draws the custom circle and
 * rounded-rectangle shapes those views use. Every method reads shared state from viewMaker, which
 * must be set before use. rootView supplies the context, viewConfigurations and
 * uniqueConfigurations map object ids to configurations, and isPortrait picks the orientation.
 * Shape views look themselves up at draw time through their tag, so the tag must hold the object
 * id as a String. getMissingKey fills in colour, opacity and aspect values that a view lacks from
 * the configuration's "default" state, falling back to the other orientation.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.sollario.infinity.components.objectified.LayoutConfiguration;
import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.widgets.AdvertView;
import com.sollario.infinity.widgets.InfinityEllipsizingTextView;
import com.sollario.infinity.widgets.InfinityRecyclerView;
import com.sollario.infinity.widgets.InfinityVideoView;
import com.sollario.infinity.widgets.InfinityWebView;
import com.sollario.infinity.widgets.MiniFlipView;
import com.sollario.infinity.widgets.ProgressBarTextView;
import com.sollario.infinity.widgets.PuzzleView;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.infinity.widgets.ScrollingTextView;
import com.sollario.infinity.widgets.ShapeView;
import com.sollario.infinity.widgets.TabViewWidget;

import java.util.HashMap;

public class ObjectMinion {

    protected final static String TAG = "ObjectMinion";
    /**
     * Must be assigned before any method is called, since each method dereferences it.
     */
    public ViewMaker viewMaker;
    protected Paint viewPainter = new Paint();

    /**
     * Maps a layout type name to a newly built, unattached view that uses the root view's context.
     * Several names share a view: table and collection views both become a vertically scrolling
     * InfinityRecyclerView, and view controllers and cells become plain RelativeLayouts. An
     * unknown name is logged and yields a bare View, so the result is never null.
     */
    public View getComponentForType(String formattedType, LayoutConfiguration layoutConfiguration) {
        View returnValue;
        switch (formattedType) {
            case "PSLTableView":
            case "PSLCollectionView":
                InfinityRecyclerView infinityRecyclerView = new InfinityRecyclerView(viewMaker.rootView.getContext());
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(viewMaker.rootView.getContext());
                linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                // The layout manager goes on the wrapped recyclerView, not on the
                // InfinityRecyclerView itself.
                infinityRecyclerView.recyclerView.setLayoutManager(linearLayoutManager);
                returnValue = infinityRecyclerView;
                break;
            case "PSLTextView":
                ScrollingTextView scrollingTextView = new ScrollingTextView(viewMaker.rootView.getContext());
                returnValue = scrollingTextView;
                break;
            case "PSLLabel":
                InfinityEllipsizingTextView textView = new InfinityEllipsizingTextView(viewMaker.rootView.getContext());
                returnValue = textView;
                break;
            case "PSLPuzzleView":
                PuzzleView puzzleView=new PuzzleView(viewMaker.rootView.getContext());
                returnValue=puzzleView;
                break;
            case "PSLVideoPlayerView":
                InfinityVideoView videoView = new InfinityVideoView(viewMaker.rootView.getContext());
                returnValue = videoView;
                break;
            case "PSLTabBarController":
                TabViewWidget tabBar = new TabViewWidget(viewMaker.rootView.getContext());
                returnValue = tabBar;
                break;
            case "PSLReaderViewController":
                ReaderView readerView = new ReaderView(viewMaker.rootView.getContext());
                returnValue = readerView;
                break;
            case "PSLTextField":
                EditText editText = new EditText(viewMaker.rootView.getContext());
                returnValue = editText;
                break;
            case "PSLScrollView":
                ScrollView scrollView = new ScrollView(viewMaker.rootView.getContext());
                returnValue = scrollView;
                break;
            case "PSLScrollViewHorizontal":
                HorizontalScrollView horizontalScrollView = new HorizontalScrollView(viewMaker.rootView.getContext());
                returnValue = horizontalScrollView;
                break;
            case "PSLDropDown":
                Spinner spinnerView = new Spinner(viewMaker.rootView.getContext());
                returnValue = spinnerView;
                break;
            case "PSLProgressView":
                ProgressBarTextView progressBarTextView = new ProgressBarTextView(viewMaker.rootView.getContext());
                progressBarTextView.setBackgroundColor(Color.RED);
                returnValue = progressBarTextView;
                break;
            case "PSLViewController":
            case "PSLCollectionCell":
            case "PSLScrollViewCell":
                RelativeLayout zoomLayout = new RelativeLayout(viewMaker.rootView.getContext());
                returnValue = zoomLayout;
                break;
            case "PSLMiniFlip":
                MiniFlipView flipView = new MiniFlipView(viewMaker.rootView.getContext());
                returnValue = flipView;
                break;
            case "PSLWebView":
                InfinityWebView webView = new InfinityWebView(viewMaker.rootView.getContext());
                returnValue = webView;
                break;
            case "PSLCircle":
                // The tag is read on every draw, so it may be set after construction. It must be a
                // String object id by the first onDraw, because any other tag type throws
                // ClassCastException out of onDraw before createCircle is reached.
                ShapeView circleView = new ShapeView(viewMaker.rootView.getContext()) {
                    @Override
                    protected void onDraw(Canvas canvas) {
                        super.onDraw(canvas);
                        String targetObjectId = (String) this.getTag();
                        createCircle(targetObjectId, canvas, this);
                    }
                };
                returnValue = circleView;
                break;
            case "PSLHorizontalKeyline":
            case "PSLVerticalKeyline":
            case "PSLShape":
                // Keylines and generic shapes share this drawing path. super.onDraw runs first, so
                // the rounded rectangle is painted on top of whatever ShapeView draws.
                ShapeView shapeView = new ShapeView(viewMaker.rootView.getContext()) {
                    @Override
                    protected void onDraw(Canvas canvas) {
                        super.onDraw(canvas);
                        String targetObjectId = (String) this.getTag();
                        shapeChecker(targetObjectId, canvas, this);
                    }
                };
                returnValue = shapeView;
                break;
            case "PSLImageView":
                ImageView imageView = new ImageView(viewMaker.rootView.getContext());
                // FIT_CENTER scales the image to fit inside the bounds while keeping its aspect
                // ratio.
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                returnValue = imageView;
                break;
            case "PSLButton":
                Button button = new Button(viewMaker.rootView.getContext());
                returnValue = button;
                break;
            case "PSLAdvertView":
                AdvertView advertView=new AdvertView(viewMaker.rootView.getContext());
                returnValue=advertView;
                break;
            default:
                Log.e(TAG, "Defaulting for unhandled type: " + formattedType);
                returnValue = new View(viewMaker.rootView.getContext());
                break;
        }
        return returnValue;
    }

    /**
     * Paints a filled circle or oval for a PSLCircle view. Values set on the ShapeView win;
     * otherwise the configuration's default-state bindings are used, then fixed defaults of white,
     * full opacity and keepAspectRatio true. Any failure, such as an unknown object id or an
     * unparseable colour, is printed, and the circle is not drawn for that pass.
     */
    protected void createCircle(String targetObjectId, Canvas canvas, ShapeView shapeView) {
        try {
            ViewConfiguration targetViewConfiguration = viewMaker.viewConfigurations.get(targetObjectId);
            if (targetViewConfiguration == null) {
                // Ids missing from viewConfigurations fall back to uniqueConfigurations. If both
                // miss, the later reads throw and the catch skips drawing.
                targetViewConfiguration = viewMaker.uniqueConfigurations.get(targetObjectId);
            }
            LayoutConfiguration targetLayoutConfiguration = null;
            if (viewMaker.isPortrait) {
                targetLayoutConfiguration = targetViewConfiguration.portraitConfiguration;
            } else {
                targetLayoutConfiguration = targetViewConfiguration.landscapeConfiguration;
            }
            // getWidth()/2 is integer division done before the float conversion, so a 101-pixel
            // width gives a centre at 50.0, not 50.5.
            float cX = shapeView.getWidth() / 2;
            float cY = shapeView.getHeight() / 2;
            String foreColor = (shapeView.foregroundColour != null && !shapeView.foregroundColour.isEmpty()) ? shapeView.foregroundColour : getMissingKey("foregroundColor", targetViewConfiguration);
            if (foreColor.equals("")) {
                foreColor = "#ffffff";
            }
            String foreOpacity = (shapeView.foregroundOpacity != null && !shapeView.foregroundOpacity.isEmpty()) ? shapeView.foregroundOpacity : getMissingKey("foregroundOpacity", targetViewConfiguration);
            if (foreOpacity.equals("")) {
                foreOpacity = "1.0";
            }
            Boolean keepAspect = shapeView.keepAspectRatio;
            if (keepAspect == null) {
                String keepAspectValue = getMissingKey("keepAspectRatio", targetViewConfiguration);
                // An empty string means the binding is absent, so the aspect ratio is kept by
                // default. Any text other than "true" (ignoring case) parses to false.
                keepAspect = keepAspectValue.equals("") ? true : Boolean.parseBoolean(keepAspectValue);
            }
            Paint circlePaint = new Paint();
            circlePaint.setColor(Color.parseColor(foreColor));
            if (foreOpacity != null && !foreOpacity.isEmpty()) {
                double opacity = Double.parseDouble(foreOpacity);
                // Opacity from 0.0 to 1.0 maps to alpha 0 to 255, truncated, so 0.5 gives 127.
                // This replaces any alpha in the colour string.
                circlePaint.setAlpha((int) (255.0 * opacity));
            }
            if (keepAspect) {
                // The radius is the smaller half-dimension so that the circle fits: a 200x120 view
                // gets radius 60, centred at (100, 60).
                float circleSize=(shapeView.getWidth()/2) > (shapeView.getHeight()/2) ? (shapeView.getHeight()/2): (shapeView.getWidth()/2); // get smallest
                canvas.drawCircle(cX, cY, circleSize, circlePaint);
            } else {
                // Without the aspect ratio kept, the oval stretches to the full view bounds.
                RectF rect = new RectF(0, 0, shapeView.getWidth(), shapeView.getHeight());
                canvas.drawOval(rect, circlePaint);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws a rounded rectangle over the whole canvas using only the ShapeView's own cornerRadius,
     * backgroundColour and opacity. It draws only when both a non-zero radius and a colour are
     * set; otherwise the view keeps its normal background. Views that are not ShapeViews leave the
     * temporaries at their defaults and so never draw.
     */
    @SuppressLint("NewApi")
    protected void shapeChecker(String targetObjectId, Canvas canvas, View shapeView) {
        try {
            ViewConfiguration targetViewConfiguration = viewMaker.viewConfigurations.get(targetObjectId);
            if (targetViewConfiguration == null) {
                targetViewConfiguration = viewMaker.uniqueConfigurations.get(targetObjectId);
            }
            float cornerRadius = 0.0f;
            String backgroundColor = "";
            double opacity = 0.0;

            float tempCornerRadius = 0.0f;
            String tempBackgroundColor = "";
            String tempOpacity = "";
            if (shapeView instanceof ShapeView) {
                tempCornerRadius = ((ShapeView) shapeView).cornerRadius;
                tempBackgroundColor = ((ShapeView) shapeView).backgroundColour;
                tempOpacity = ((ShapeView) shapeView).opacity;
            }
            if (tempCornerRadius != 0.0) {
                cornerRadius = tempCornerRadius;
            }
            if (tempBackgroundColor != null && !tempBackgroundColor.isEmpty()) {
                backgroundColor = tempBackgroundColor;
            }
            if (tempOpacity != null && !tempOpacity.isEmpty()) {
                opacity = Double.parseDouble(tempOpacity);
            }
            // The view's rectangular background is removed first so that it does not show outside
            // the rounded corners. setBackgroundDrawable is used only below API 16, where
            // setBackground is not available.
            if (cornerRadius != 0 && backgroundColor != null && !backgroundColor.isEmpty()) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    shapeView.setBackgroundDrawable(null);
                } else {
                    shapeView.setBackground(null);
                }
                Paint backPaint = new Paint();
                backPaint.setColor(Color.parseColor(backgroundColor));
                // Alpha is overridden only when an opacity string was given; otherwise it comes
                // from the colour itself, so "#80ff0000" stays half transparent. With "0.25",
                // alpha becomes 63.
                if (tempOpacity != null && !tempOpacity.isEmpty()) {
                    backPaint.setAlpha((int) (255.0 * opacity));
                }
                // Bounds of the whole canvas
                Rect rect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
                RectF rectF = new RectF(rect);

                // Draw the background with rounded corners
                canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, backPaint);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the string bound to bindingKey in the current orientation's "default" state. If that
     * state lacks the key or its state map is null, the other orientation's "default" state is
     * used instead, and "" is returned when neither has it. Example: in portrait, with
     * foregroundColor bound only in landscape, the landscape value is returned. A state map
     * without a "default" entry throws inside the try, and "" is returned after the trace is
     * printed.
     */
    public String getMissingKey(String bindingKey, ViewConfiguration viewConfiguration) {
        String returnValue = "";
        try {
            HashMap<String, State> targetStates;
            if (viewMaker.isPortrait) {
                targetStates = viewConfiguration.portraitStates;
            } else {
                targetStates = viewConfiguration.landscapeStates;
            }
            if (targetStates != null) {
                State defaultState = targetStates.get("default");
                if (defaultState.bindings.containsKey(bindingKey)) {
                    returnValue = defaultState.bindings.get(bindingKey);
                } else {
                    // The fallback flips orientation: in portrait it reads landscapeStates, and in
                    // landscape it reads portraitStates.
                    HashMap<String, State> subTargetStates;
                    if (!viewMaker.isPortrait) {
                        subTargetStates = viewConfiguration.portraitStates;
                    } else {
                        subTargetStates = viewConfiguration.landscapeStates;
                    }
                    if (subTargetStates != null) {
                        State subDefaultState = subTargetStates.get("default");
                        if (subDefaultState.bindings.containsKey(bindingKey)) {
                            returnValue = subDefaultState.bindings.get(bindingKey);
                        }
                    }
                }
            } else {
                HashMap<String, State> subTargetStates;
                if (!viewMaker.isPortrait) {
                    subTargetStates = viewConfiguration.portraitStates;
                } else {
                    subTargetStates = viewConfiguration.landscapeStates;
                }
                if (subTargetStates != null) {
                    State subDefaultState = subTargetStates.get("default");
                    if (subDefaultState.bindings.containsKey(bindingKey)) {
                        returnValue = subDefaultState.bindings.get(bindingKey);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return returnValue;
    }


    /**
     * Returns whether child's tag begins with targetObjectId, so an id also matches longer tags
     * that share its prefix, such as "card" against "card_2". The tag must be a non-null String;
     * otherwise the cast or startsWith throws to the caller, since nothing here catches it.
     */
    public boolean sanityCheck(String targetObjectId, View child) {
        String thisTag = (String) child.getTag();
        return thisTag.startsWith(targetObjectId);
    }
}
