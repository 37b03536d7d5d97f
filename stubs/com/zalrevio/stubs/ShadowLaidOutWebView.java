/*
 * Stand-in for the phone's WebView renderer, for tests under Robolectric only.
 * Robolectric's WebView has no renderer: its setFrame and onMeasure go to an absent provider, so the
 * web view stays 0x0 and MUtils's screenshot can't make its bitmap. This shadow lays the web view out
 * as a plain View does, so it takes the size of its layout. Named by shadows= in robolectric.properties.
 */
package com.zalrevio.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ShadowLaidOutWebView extends ShadowWebView {

    @RealObject
    private WebView webView;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, webView).setFrame(left, top, right, bottom);
    }

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        reflector(ViewReflector.class, webView).onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);

        @Direct
        void onMeasure(int widthMeasureSpec, int heightMeasureSpec);
    }
}
