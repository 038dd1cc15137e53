/*
 * A text view that takes its line height from its text appearance when its own attributes don't
 * set one. On construction it wraps the context in the Material theme overlay. If the theme's
 * textAppearanceLineHeightEnabled is true (true when unset) and neither android:lineHeight nor
 * lineHeight is set on the view or its style, it reads the text appearance and applies the first
 * line height found there. setTextAppearance repeats that lookup each time a new appearance is
 * set.
 */
package widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class LineHeightTextView extends AppCompatTextView {
    public LineHeightTextView(Context context, AttributeSet attrs) {
        // The platform textViewStyle is used as the default style attribute.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The overlay-wrapped context becomes the one getContext returns, so the attribute reads
        // that follow use its theme.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
        applyAttributes(attrs, defStyleAttr, 0);
    }

    private void applyLineHeight(Resources.Theme theme, int textAppearanceId) {
        TypedArray a = theme.obtainStyledAttributes(textAppearanceId, R.styleable.MaterialTextAppearance);
        int lineHeight = getLineHeightAttr(getContext(), a,
                R.styleable.MaterialTextAppearance_android_lineHeight,
                R.styleable.MaterialTextAppearance_lineHeight);
        a.recycle();

        // A negative value means neither attribute was found, so the current line height is kept.
        if (lineHeight >= 0) {
            setLineHeight(lineHeight);
        }
    }

    private static boolean isLineHeightEnabled(Context context) {
        return MaterialAttributes.resolveBoolean(
                context,
                R.attr.textAppearanceLineHeightEnabled,
                /* defaultValue= */ true);
    }

    private static int getTextAppearanceId(
            Resources.Theme theme,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes) {
        TypedArray a =
                theme.obtainStyledAttributes(
                        attrs, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
        // -1 means no text appearance is set.
        int textAppearanceId = a.getResourceId(R.styleable.MaterialTextView_android_textAppearance, -1);
        a.recycle();
        return textAppearanceId;
    }

    private void applyAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Context context = getContext();
        if (isLineHeightEnabled(context)) {
            Resources.Theme theme = context.getTheme();
            // A line height set on the view or its style takes precedence, so the text appearance
            // is read only when neither is present.
            if (!hasLineHeightAttr(context, theme, attrs, defStyleAttr, defStyleRes)) {
                int textAppearanceId = getTextAppearanceId(theme, attrs, defStyleAttr, defStyleRes);
                if (textAppearanceId != -1) {
                    applyLineHeight(theme, textAppearanceId);
                }
            }
        }
    }

    // returns the first non-negative line height among the given attributes, or -1
    private static int getLineHeightAttr(Context context, TypedArray attributes, int... indices) {
        // Starting at -1, the loop stops at the first index that gives a non-negative size. For
        // example, with android:lineHeight unset and lineHeight set to 20px, the first index
        // leaves -1 and the second gives 20.
        int lineHeight = -1;
        for (int i = 0; i < indices.length && lineHeight < 0; i++) {
            lineHeight = MaterialResources.getDimensionPixelSize(context, attributes, indices[i], -1);
        }
        return lineHeight;
    }

    private static boolean hasLineHeightAttr(Context context, Resources.Theme theme, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        TypedArray a =
                theme.obtainStyledAttributes(attributeSet, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
        int lineHeight = getLineHeightAttr(
                context,
                a,
                R.styleable.MaterialTextView_android_lineHeight,
                R.styleable.MaterialTextView_lineHeight);
        a.recycle();
        // Any value other than -1 counts as a line height being set.
        return lineHeight != -1;
    }

    @Override
    public void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        // Unlike the constructor path, this applies the appearance's line height even when the
        // view had one set in its own attributes.
        if (isLineHeightEnabled(context)) {
            applyLineHeight(context.getTheme(), resId);
        }
    }
}
