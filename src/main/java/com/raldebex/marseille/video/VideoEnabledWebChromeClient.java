/*
 * Swaps a page's fullscreen video in and out of view. onShowCustomView keeps the view and its
 * callback, hides nonVideoLayout and adds the view to videoLayout at full size. onHideCustomView
 * reverses those steps, tells the optional listener and the page, then forgets both. A non-null
 * videoView is the shared mark that a video is showing, so a hide with no show before it does
 * nothing.
 */
package com.raldebex.marseille.video;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's fullscreen video view in videoLayout in place of nonVideoLayout, and back.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private View nonVideoLayout;
    private ViewGroup videoLayout;
    private View loadingView;

    private View videoView;
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        videoView = view;
        videoViewCallback = callback;

        // INVISIBLE rather than GONE keeps the page laid out at its size behind the video.
        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);

        if (toggledFullscreenCallback != null)
            toggledFullscreenCallback.toggledFullscreen(true);
    }

    @Override
    public void onHideCustomView() {
        // Guards against a hide with no video shown, which would otherwise call onCustomViewHidden
        // on a null callback.
        if (videoView == null)
            return;

        videoLayout.setVisibility(View.INVISIBLE);
        videoLayout.removeView(videoView);
        nonVideoLayout.setVisibility(View.VISIBLE);

        if (toggledFullscreenCallback != null)
            toggledFullscreenCallback.toggledFullscreen(false);

        // Tells the page the video has left fullscreen
        videoViewCallback.onCustomViewHidden();
        videoView = null;
        videoViewCallback = null;
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView;
    }
}
