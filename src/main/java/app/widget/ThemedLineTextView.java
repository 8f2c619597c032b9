/*
 * A TextView that takes its line height from its text appearance style whenever the theme flag
 * textAppearanceLineHeightEnabled is not false. At construction the style's line height is applied
 * only if the view's own attributes set no line height. Each call to setTextAppearance applies the
 * new style's line height without that check. The context is wrapped with a Material theme overlay
 * before it reaches the superclass, so getContext returns the wrapped context.
 */
package app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.resources.MaterialResources;

import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class ThemedLineTextView extends AppCompatTextView {
    private void applyLineHeight(Resources.Theme theme, int styleResId) {
        int lineHeight;
        TypedArray lineSpacing = theme.obtainStyledAttributes(styleResId, R.styleable.MaterialTextAppearance);
        // android:lineHeight is tried first, then lineHeight.
        lineHeight = getFirstAttributeValue(getContext(), lineSpacing, R.styleable.MaterialTextAppearance_android_lineHeight, R.styleable.MaterialTextAppearance_lineHeight);
        lineSpacing.recycle();
        // -1 means the style sets neither attribute, and the current line height is kept.
        if (lineHeight >= 0) {
            setLineHeight(lineHeight);
        }
    }

    private static boolean isFeatureEnabled(Context context) {
        // Defaults to true when the theme does not define the flag.
        return MaterialAttributes.resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true);
    }

    private static int getStyleResourceId(Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleResId;
        TypedArray styleRef = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
        // Gives -1 when no textAppearance is set.
        styleResId = styleRef.getResourceId(R.styleable.MaterialTextView_android_textAppearance, -1);
        styleRef.recycle();
        return styleResId;
    }

    private void applyThemeAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Context context = getContext();
        if (!isFeatureEnabled(context)) return;
        Resources.Theme theme = context.getTheme();
        int styleResId;
        // A line height set on the view itself wins over the one from its text appearance
        if (!hasOverrideAttributes(context, theme, attrs, defStyleAttr, defStyleRes)) {
            styleResId = getStyleResourceId(theme, attrs, defStyleAttr, defStyleRes);
            if (styleResId != -1) applyLineHeight(theme, styleResId);
        }
    }

    private static int getFirstAttributeValue(Context context, TypedArray attrs, int... attributeResIds) {
        int value = -1;
        // Stops at the first non-negative value; for example, if android:lineHeight is absent
        // (-1), lineHeight is read next.
        for (int i = 0; i < attributeResIds.length && value < 0; i++) {
            value = MaterialResources.getDimensionPixelSize(context, attrs, attributeResIds[i], -1);
        }
        return value;
    }

    private static boolean hasOverrideAttributes(Context context, Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray attrValues = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
        int lineHeight = getFirstAttributeValue(context, attrValues, R.styleable.MaterialTextView_android_lineHeight, R.styleable.MaterialTextView_lineHeight);
        attrValues.recycle();
        // Either line height attribute on the view counts as an override.
        return lineHeight != -1;
    }

    public ThemedLineTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ThemedLineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The wrap has to be inside the super call, since no statement may come before it.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
        applyThemeAttributes(attrs, defStyleAttr, 0);
    }

    @Override
    public void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        if (!isFeatureEnabled(context)) return;
        // Unlike at construction, this does not check for a line height set on the view, so the
        // style's value replaces it.
        applyLineHeight(context.getTheme(), resId);
    }
}
