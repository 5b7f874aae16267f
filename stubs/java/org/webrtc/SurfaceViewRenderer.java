// Stand-in for WebRTC's SurfaceViewRenderer (WebRTC's native media engine can't run here): not part of the library.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Stand-in for WebRTC's video view: a SurfaceView that takes frames as a VideoSink. No frame is
 * decoded or drawn here; the view is laid out and measured like any other.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

	public SurfaceViewRenderer(Context context) {
		super(context);
	}

	public SurfaceViewRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Ready to draw with the shared EGL context; there is nothing to set up here. */
	public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
	}

	/** Whether frames are drawn mirrored (the front camera's local view). */
	public void setMirror(boolean mirror) {
	}

	/** Lets go of the EGL context; there is nothing to release here. */
	public void release() {
	}
}
