package com.raldebex.marseille.video;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView whose fullscreen videos are shown by a VideoEnabledWebChromeClient.
 */
public class VideoEnabledWebView extends WebView {

    /**
     * The two-argument constructor is the one used when the view is inflated from a layout.
     */
    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
