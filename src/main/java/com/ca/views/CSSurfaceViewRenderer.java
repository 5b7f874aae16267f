package com.ca.views;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.SurfaceViewRenderer;

/**
 * The video view an app gives to CSCall for a video call's local and remote video: a WebRTC
 * SurfaceViewRenderer, made from code or inflated from a layout.
 */
public class CSSurfaceViewRenderer extends SurfaceViewRenderer {

    public CSSurfaceViewRenderer(Context context) {
        super(context);
    }

    public CSSurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
