// Stand-in for WebRTC's EglBase (WebRTC's native media engine can't run here): not part of the library.
package org.webrtc;

/**
 * Stand-in for WebRTC's EGL holder. Nothing is drawn here, so it is a plain object: the call
 * creates one per call and hands its context to the renderers and the peer connection client.
 */
public class EglBase {

	private final Context context = new Context();

	/** The context that renderers sharing this EglBase are initialised with. */
	public static class Context {
	}

	public static EglBase create() {
		return new EglBase();
	}

	public Context getEglBaseContext() {
		return context;
	}

	/** Ends the call's use of it; nothing is held here. */
	public void release() {
	}
}
