// Stand-in for WebRTC's VideoCapturer (WebRTC's native media engine can't run here): not part of the library.
package org.webrtc;

/**
 * Stand-in for WebRTC's video source. No camera is opened here; a capturer only names its camera.
 */
public interface VideoCapturer {
}
