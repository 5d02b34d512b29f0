/*
 * A FrameLayout that attaches an AutoSizeText helper to each child TextView and applies the
 * layout's zmSizeToFit, zmMinTextSize and zmPrecision attributes to it. Every constructor reads
 * those attributes through initAttributes before any child can be added, and addView hands them to
 * the new helper. Helpers are kept in viewHelpers, keyed by their TextView, until onViewRemoved
 * drops them.
 */
package com.vallania.sdk.utils.weight;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallania.sdk.R;

import java.util.WeakHashMap;

/**
 * 自动调整子 TextView 字号的布局
 */
public class AutofitLayout extends FrameLayout {

    /**
     * An entry is dropped when its TextView is removed from the layout.
     */
    public final WeakHashMap<TextView, AutoSizeText> viewHelpers = new WeakHashMap<>();

    public boolean sizeToFit;
    public float minTextSize;
    public float precision;

    public AutofitLayout(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public AutofitLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public AutofitLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    @Override
    public final void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Every child must be a TextView, because any other view makes this cast throw. The helper
        // ends up enabled only when sizeToFit is true.
        TextView view = (TextView) child;
        // We'll use this to control making the view snug fit to the bounds.
        AutoSizeText autoSizeText = new AutoSizeText(view).setEnabled(true).setEnabled(sizeToFit);

        // A precision of 0 or below, as with the -1 default, leaves the helper's own precision;
        // the text is resized only when the value changes.
        if (precision > 0 && autoSizeText.precision != precision) {
            autoSizeText.precision = precision;
            autoSizeText.resizeText();
        }
        if (minTextSize > 0) {
            // 最小字号按像素单位换算
            Context context = autoSizeText.textView.getContext();
            Resources resources = Resources.getSystem();
            if (context != null) {
                resources = context.getResources();
            }
            // minTextSize already holds pixels from getDimensionPixelSize, and COMPLEX_UNIT_PX
            // returns it unchanged, so 24 stays 24; the -1 default skips this block.
            float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, minTextSize, resources.getDisplayMetrics());
            if (size != autoSizeText.minTextSize) {
                autoSizeText.minTextSize = size;
                autoSizeText.resizeText();
            }
        }

        viewHelpers.put(view, autoSizeText);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // Keeps the map in step with the children; the weak keys also let an entry go once its
        // TextView is no longer referenced.
        viewHelpers.remove(child);
    }

    /**
     * Defaults when no attributes are given: sizeToFit true, minTextSize -1 and precision -1, with
     * the negative values read as unset by addView.
     */
    public final void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        boolean sizeToFit = true;
        int minTextSize = -1;
        float precision = -1;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ZmAutofitTextView, defStyle, 0);
            sizeToFit = typedArray.getBoolean(R.styleable.ZmAutofitTextView_zmSizeToFit, sizeToFit);
            minTextSize = typedArray.getDimensionPixelSize(R.styleable.ZmAutofitTextView_zmMinTextSize, minTextSize);
            precision = typedArray.getFloat(R.styleable.ZmAutofitTextView_zmPrecision, precision);
            typedArray.recycle();
        }

        this.sizeToFit = sizeToFit;
        this.minTextSize = minTextSize;
        this.precision = precision;
    }
}
