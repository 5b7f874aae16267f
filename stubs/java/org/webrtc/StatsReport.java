// Stand-in for WebRTC's StatsReport (WebRTC's native media engine can't run here): not part of the library.
package org.webrtc;

/**
 * Stand-in for WebRTC's statistics report. No media flows here, so no report is ever made; the
 * type exists for the calls' onPeerConnectionStatsReady.
 */
public class StatsReport {
}
