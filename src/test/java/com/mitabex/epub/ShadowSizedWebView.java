package com.mitabex.epub;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's WebView never takes its laid-out size; this one does, as on a device, hands what
 * the reader loads and evaluates to the page-script stand-in, and draws what that stand-in shows.
 */
@Implements(WebView.class)
public class ShadowSizedWebView extends ShadowWebView {
    @RealObject WebView real;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Calls View.setFrame directly, past ShadowWebView, so the view keeps the size its layout
        // gives it.
        return reflector(ViewReflector.class, real).setFrame(left, top, right, bottom);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // The base shadow still records the URL. PageScript only sees loads from the reader's own
        // views.
        super.loadUrl(url);
        if (real instanceof EpubWebView) PageScript.load((EpubWebView) real, url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (real instanceof EpubWebView) PageScript.evaluate((EpubWebView) real, script);
    }

    /** A fixed-layout page draws its colour. */
    @Implementation
    protected void onDraw(Canvas canvas) {
        PageScript.Page page = PageScript.pages.get(real);
        // A colour of 0 draws nothing and leaves the canvas as it is.
        if (page != null && page.color != 0) canvas.drawColor(page.color);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
