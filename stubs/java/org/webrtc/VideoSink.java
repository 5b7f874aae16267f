// Stand-in for WebRTC's VideoSink (WebRTC's native media engine can't run here): not part of the library.
package org.webrtc;

/**
 * Stand-in for WebRTC's frame consumer. No frame is decoded here, so none is delivered.
 */
public interface VideoSink {
}
