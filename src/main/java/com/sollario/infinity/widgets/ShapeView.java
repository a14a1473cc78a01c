package com.sollario.infinity.widgets;

import android.content.Context;
import android.view.View;

/**
 * A template shape; its look is set by the state bindings below and drawn by ObjectMinion
 */
public class ShapeView extends View {

    public String foregroundColour;
    public String foregroundOpacity;
    public Boolean keepAspectRatio;
    public String backgroundColour;
    public float cornerRadius;
    public String opacity;
    public String objectOpacity;
    public String currentStateName;

    public ShapeView(Context context) {
        super(context);
    }
}
