/*
 * Stand-in for com.github.barteksc.pdfviewer.PDFView (android-pdf-viewer), which no registry
 * serves. It has only the members the app calls: fromBytes(...) with a Configurator
 * (defaultPage, enableSwipe, swipeHorizontal, spacing, load) and getCurrentPage(). It shows one
 * page at a time, fitted to the view, rendered with android.graphics.pdf.PdfRenderer from a temp
 * file; a swipe (horizontal or vertical, as configured) turns the page.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PDFView extends View {

    private final GestureDetector gestureDetector;

    private File file;
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private Bitmap pageBitmap;

    private int currentPage;
    private boolean swipeEnabled = true;
    private boolean swipeHorizontal;
    private int spacingPx;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!swipeEnabled || e1 == null) {
                    return false;
                }
                final float delta = swipeHorizontal ? e2.getX() - e1.getX() : e2.getY() - e1.getY();
                final float across = swipeHorizontal ? e2.getY() - e1.getY() : e2.getX() - e1.getX();
                if (Math.abs(delta) < Math.abs(across)) {
                    return false;
                }
                showPage(delta < 0 ? currentPage + 1 : currentPage - 1);
                return true;
            }
        });
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(bytes);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public class Configurator {
        private final byte[] bytes;
        private int defaultPage;
        private boolean enableSwipe = true;
        private boolean swipeHorizontal;
        private int spacing;

        private Configurator(byte[] bytes) {
            this.bytes = bytes;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        /**
         * Space around the page, in dp.
         */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public void load() {
            PDFView.this.load(bytes, defaultPage, enableSwipe, swipeHorizontal, spacing);
        }
    }

    private void load(byte[] bytes, int defaultPage, boolean enableSwipe, boolean horizontal, int spacing) {
        recycle();
        swipeEnabled = enableSwipe;
        swipeHorizontal = horizontal;
        spacingPx = Math.round(spacing * getResources().getDisplayMetrics().density);
        currentPage = 0;
        try {
            file = File.createTempFile("pdfview", ".pdf", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
        } catch (IOException | RuntimeException e) {
            // Not a PDF this renderer can read: nothing is shown.
            recycle();
            return;
        }
        showPage(defaultPage);
    }

    private void showPage(int index) {
        if (renderer == null || renderer.getPageCount() == 0) {
            return;
        }
        currentPage = Math.max(0, Math.min(index, renderer.getPageCount() - 1));
        renderCurrentPage();
    }

    private void renderCurrentPage() {
        if (pageBitmap != null) {
            pageBitmap.recycle();
            pageBitmap = null;
        }
        final int availableWidth = getWidth() - 2 * spacingPx;
        final int availableHeight = getHeight() - 2 * spacingPx;
        if (renderer != null && availableWidth > 0 && availableHeight > 0) {
            try (PdfRenderer.Page page = renderer.openPage(currentPage)) {
                final float scale = Math.min(availableWidth / (float) page.getWidth(),
                        availableHeight / (float) page.getHeight());
                final int width = Math.max(1, Math.round(page.getWidth() * scale));
                final int height = Math.max(1, Math.round(page.getHeight() * scale));
                pageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                pageBitmap.eraseColor(Color.WHITE);
                page.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            } catch (RuntimeException e) {
                pageBitmap = null;
            }
        }
        invalidate();
    }

    private void recycle() {
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
            descriptor = null;
        }
        if (file != null) {
            file.delete();
            file = null;
        }
        if (pageBitmap != null) {
            pageBitmap.recycle();
            pageBitmap = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        renderCurrentPage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageBitmap != null) {
            canvas.drawBitmap(pageBitmap,
                    (getWidth() - pageBitmap.getWidth()) / 2f,
                    (getHeight() - pageBitmap.getHeight()) / 2f,
                    null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }
}
