package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

public class TextDrawableHelper {
    private TextAppearance textAppearance;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    // Marks the cached text width as stale and notifies the delegate when the font changes.
    private final TextAppearanceFontCallback fontCallback = new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrievalFailed(int reason) {
            TextDrawableHelper.this.textWidthDirty = true;
            TextDrawableDelegate delegate = TextDrawableHelper.this.delegate.get();
            if (delegate != null) {
                delegate.onTextSizeChange();
            }
        }

        @Override
        public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
            // When fontResolvedSynchronously is true, the callback returns without marking the width stale or notifying
            // the delegate.
            if (fontResolvedSynchronously) {
                return;
            }
            TextDrawableHelper.this.textWidthDirty = true;
            TextDrawableDelegate delegate = TextDrawableHelper.this.delegate.get();
            if (delegate != null) {
                delegate.onTextSizeChange();
            }
        }
    };
    private float textWidth;
    private boolean textWidthDirty;
    /**
     * The helper does not keep the delegate reachable, so get() can return null and every use
     * checks for it.
     */
    private WeakReference<TextDrawableDelegate> delegate;

    public interface TextDrawableDelegate {
        void onTextSizeChange();

        int[] getState();

        boolean onStateChange(int[] state);
    }

    public TextDrawableHelper(TextDrawableDelegate delegate) {
        this.textWidthDirty = true;
        // Starts as an empty reference so that delegate is never null, even before setDelegate runs.
        this.delegate = new WeakReference<>(null);
        setDelegate(delegate);
    }

    /**
     * Null text measures as 0.
     */
    private float calculateTextWidth(CharSequence text) {
        if (text == null) {
            return 0.0f;
        }
        return this.textPaint.measureText(text, 0, text.length());
    }

    public TextAppearance getTextAppearance() {
        return this.textAppearance;
    }

    public TextPaint getTextPaint() {
        return this.textPaint;
    }

    // Returns the cached width unless it has been marked dirty.
    public float getTextWidth(String text) {
        // While clean, the last measured width is returned even if a different string is passed,
        // so callers must call setTextWidthDirty(true) whenever the text changes.
        if (!this.textWidthDirty) {
            return this.textWidth;
        }
        float measuredWidth = calculateTextWidth(text);
        this.textWidth = measuredWidth;
        this.textWidthDirty = false;
        return measuredWidth;
    }

    public void setDelegate(TextDrawableDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    public void setTextAppearance(TextAppearance style, Context context) {
        // The comparison is by reference, so passing the same style instance again does nothing.
        // Passing null clears the style and still notifies the delegate.
        if (this.textAppearance != style) {
            this.textAppearance = style;
            if (style != null) {
                style.updateMeasureState(context, this.textPaint, this.fontCallback);
                TextDrawableDelegate delegate = this.delegate.get();
                if (delegate != null) {
                    // The delegate's drawable state is copied onto the paint between the
                    // updateMeasureState and updateDrawState calls, and that order is kept.
                    this.textPaint.drawableState = delegate.getState();
                }
                style.updateDrawState(context, this.textPaint, this.fontCallback);
                this.textWidthDirty = true;
            }
            TextDrawableDelegate currentDelegate = this.delegate.get();
            if (currentDelegate != null) {
                currentDelegate.onTextSizeChange();
                currentDelegate.onStateChange(currentDelegate.getState());
            }
        }
    }

    public void setTextWidthDirty(boolean dirty) {
        this.textWidthDirty = dirty;
    }

    /**
     * Requires a style set earlier through setTextAppearance, or textAppearance is null here.
     */
    public void updateTextPaintDrawState(Context context) {
        this.textAppearance.updateDrawState(context, this.textPaint, this.fontCallback);
    }
}
