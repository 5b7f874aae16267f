// Stand-in for PeerConnectionClient from WebRTC's demo app (demo code no registry serves; WebRTC's native media
// engine can't run here): not part of the library.
package org.webrtc.app;

import android.content.Context;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Stand-in for the demo app's peer connection client: one call's peer connection, with no media
 * engine behind it. Every method queues its work on the client's own thread, and the events
 * arrive from that thread in the order WebRTC sends them:
 * <ul>
 * <li>createOffer / createAnswer: onLocalDescription with an SDP made from the call's media kind
 * and codecs, then onIceCandidate with one host candidate for the call, and then with a
 * server-reflexive one as a STUN server on this machine reports it (the host's loopback address
 * and port, as raddr and rport too);</li>
 * <li>once the local and the remote description are both set: onIceConnected;</li>
 * <li>close: onPeerConnectionClosed, and nothing after it.</li>
 * </ul>
 * A step out of order (an offer before createPeerConnection, an answer with no remote offer)
 * gives onPeerConnectionError. Nothing is captured, sent, decoded or drawn.
 */
public class PeerConnectionClient {

	/** The events a call receives, from the client's thread. */
	public interface PeerConnectionEvents {
		void onLocalDescription(SessionDescription sdp);

		void onIceCandidate(IceCandidate candidate);

		void onIceCandidatesRemoved(IceCandidate[] candidates);

		void onIceConnected();

		void onIceDisconnected();

		void onPeerConnectionClosed();

		void onPeerConnectionStatsReady(StatsReport[] reports);

		void onPeerConnectionError(String description);
	}

	/**
	 * The call's media choices. The SDP uses the media kind, the codecs and the video bitrate; the
	 * other arguments tune capture and the native engine, which don't run here, and are not kept.
	 */
	public static class PeerConnectionParameters {
		private final boolean videoCallEnabled;
		private final int videoMaxBitrate;
		private final String videoCodec;
		private final String audioCodec;

		public PeerConnectionParameters(boolean videoCallEnabled, boolean b2, boolean b3, int videoWidth, int videoHeight,
				int videoFps, int videoMaxBitrate, String videoCodec, boolean b9, boolean b10, int audioStartBitrate,
				String audioCodec, boolean b13, boolean b14, boolean b15, boolean b16, boolean b17, boolean b18,
				boolean b19, boolean b20, boolean b21, boolean b22, Object options) {
			this.videoCallEnabled = videoCallEnabled;
			this.videoMaxBitrate = videoMaxBitrate;
			this.videoCodec = videoCodec;
			this.audioCodec = audioCodec;
		}
	}

	private final PeerConnectionParameters params;
	private final PeerConnectionEvents events;
	private final String callId;
	private final ExecutorService executor;

	// Touched only on the executor's thread.
	private boolean factoryCreated = false;
	private boolean peerConnectionCreated = false;
	private boolean iceConnected = false;
	private boolean closed = false;
	private SessionDescription localDescription = null;
	private SessionDescription remoteDescription = null;
	private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
	/** Whether the local audio would be sent: off while muted or held. */
	private volatile boolean audioEnabled = true;

	public PeerConnectionClient(Context appContext, EglBase eglBase, PeerConnectionParameters params,
			PeerConnectionEvents events, String callId) {
		this.params = params;
		this.events = events;
		this.callId = String.valueOf(callId);
		final String threadName = "PeerConnectionClient " + callId;
		executor = Executors.newSingleThreadExecutor(runnable -> {
			Thread thread = new Thread(runnable, threadName);
			thread.setDaemon(true);
			return thread;
		});
	}

	public void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
		// The options are ignored here; the demo app builds its factory with them.
		execute(() -> factoryCreated = true);
	}

	/** The sinks, capturer and signalling parameters may all be null (a voice call passes none). */
	public void createPeerConnection(VideoSink localRender, VideoSink remoteRender, VideoCapturer videoCapturer,
			AppRTCClient.SignalingParameters signalingParameters) {
		execute(() -> {
			if (!factoryCreated) {
				events.onPeerConnectionError("createPeerConnection: no peer connection factory");
				return;
			}
			peerConnectionCreated = true;
		});
	}

	public void createOffer() {
		execute(() -> {
			if (!peerConnectionCreated) {
				events.onPeerConnectionError("createOffer: no peer connection");
				return;
			}
			setLocalDescription(SessionDescription.Type.OFFER);
		});
	}

	public void createAnswer() {
		execute(() -> {
			if (!peerConnectionCreated || remoteDescription == null
					|| remoteDescription.type != SessionDescription.Type.OFFER) {
				events.onPeerConnectionError("createAnswer: no remote offer");
				return;
			}
			setLocalDescription(SessionDescription.Type.ANSWER);
		});
	}

	public void setRemoteDescription(SessionDescription sdp) {
		execute(() -> {
			if (!peerConnectionCreated) {
				events.onPeerConnectionError("setRemoteDescription: no peer connection");
				return;
			}
			remoteDescription = sdp;
			connectWhenReady();
		});
	}

	/**
	 * Taken before or after the remote description. There is no network here to check a
	 * candidate against, so it is only kept.
	 */
	public void addRemoteIceCandidate(IceCandidate candidate) {
		execute(() -> remoteCandidates.add(candidate));
	}

	/** Turns the local audio on or off; there is no audio track here, so the choice is only kept. */
	public void setAudioEnabled(boolean enable) {
		audioEnabled = enable;
	}

	/** Turns the local video on or off, for a user's choice or a hold; there is no video track here. */
	public void setVideoEnabled1(boolean enable, boolean fromHold, boolean requested) {
	}

	/** Switches between the front and back camera; no camera is opened here. */
	public void switchCamera() {
	}

	/** Swaps which view shows the local and the remote video (0 or 1); nothing is drawn here. */
	public void switchLayouts(int layoutIndex) {
	}

	/** Closes the peer connection: onPeerConnectionClosed, then no further event. */
	public void close(String callId, boolean userTerminated) {
		execute(() -> {
			closed = true;
			events.onPeerConnectionClosed();
		});
		executor.shutdown();
	}

	private void execute(Runnable task) {
		try {
			executor.execute(() -> {
				if (!closed) {
					task.run();
				}
			});
		} catch (RejectedExecutionException e) {
			// closed already: like a closed peer connection, it ignores the call
		}
	}

	private void setLocalDescription(SessionDescription.Type type) {
		localDescription = new SessionDescription(type, sdp());
		events.onLocalDescription(localDescription);
		events.onIceCandidate(new IceCandidate("audio", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port() + " typ host generation 0"));
		events.onIceCandidate(new IceCandidate("audio", 0, "candidate:2 1 udp 1686052607 127.0.0.1 " + port() + " typ srflx raddr 127.0.0.1 rport "
				+ port() + " generation 0"));
		connectWhenReady();
	}

	/** ICE connects here once both descriptions are set, since there is no network to wait for. */
	private void connectWhenReady() {
		if (!iceConnected && localDescription != null && remoteDescription != null) {
			iceConnected = true;
			events.onIceConnected();
		}
	}

	/** An SDP with an audio section and, for a video call, a video section, each with the call's codec. */
	private String sdp() {
		StringBuilder sdp = new StringBuilder();
		line(sdp, "v=0");
		line(sdp, "o=- " + Integer.toUnsignedString(callId.hashCode()) + " 2 IN IP4 127.0.0.1");
		line(sdp, "s=-");
		line(sdp, "t=0 0");
		line(sdp, "a=group:BUNDLE audio" + (params.videoCallEnabled ? " video" : ""));
		if (params.audioCodec.equalsIgnoreCase("opus")) {
			media(sdp, "audio", 111, 0);
			line(sdp, "a=rtpmap:111 opus/48000/2");
			line(sdp, "a=fmtp:111 minptime=10;useinbandfec=1");
		} else {
			media(sdp, "audio", 102, 0);
			line(sdp, "a=rtpmap:102 " + params.audioCodec + "/8000");
		}
		if (params.videoCallEnabled) {
			media(sdp, "video", 96, params.videoMaxBitrate);
			line(sdp, "a=rtpmap:96 " + params.videoCodec + "/90000");
		}
		return sdp.toString();
	}

	/** The m-line and the section's common lines; a bandwidth of 0 gives no b= line. */
	private void media(StringBuilder sdp, String kind, int payloadType, int bandwidthKbps) {
		line(sdp, "m=" + kind + " " + port() + " UDP/TLS/RTP/SAVPF " + payloadType);
		line(sdp, "c=IN IP4 127.0.0.1");
		if (bandwidthKbps > 0) {
			line(sdp, "b=AS:" + bandwidthKbps);
		}
		line(sdp, "a=mid:" + kind);
		line(sdp, "a=sendrecv");
		line(sdp, "a=rtcp-mux");
	}

	/** The call's port: one in the dynamic range, from the call id. */
	private int port() {
		return 49152 + Math.floorMod(callId.hashCode(), 16384);
	}

	private static void line(StringBuilder sdp, String line) {
		sdp.append(line).append("\r\n");
	}
}
