// Stand-in for WebRTC's RendererCommon (WebRTC's native media engine can't run here): not part of the library.
package org.webrtc;

/**
 * Stand-in for WebRTC's renderer types that the calls name.
 */
public class RendererCommon {

	/** How a frame is fitted into its view. */
	public enum ScalingType {
		/**
		 * Lacks the library's SCALE_ASPECT_FIT.
		 */
		SCALE_ASPECT_FILL,
		SCALE_ASPECT_BALANCED
	}

	/** Renderer events; the calls pass none, and nothing is rendered here to report. */
	public interface RendererEvents {
	}
}
