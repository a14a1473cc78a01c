package com.sollario.readersdkv3.components;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView (scale type MATRIX) that fills its frame with the image and crops it at the bottom, keeping the top.
 */
public class TopCropImageView extends ImageView {

	public TopCropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		Drawable drawable = getDrawable();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			float scale = Math.max((float) (r - l) / drawable.getIntrinsicWidth(), (float) (b - t) / drawable.getIntrinsicHeight());
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			setImageMatrix(matrix);
		}
		return super.setFrame(l, t, r, b);
	}
}
