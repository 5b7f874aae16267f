/* Stand-in for the WebRTC native library libjingle_peerconnection_so: empty, so that App's System.loadLibrary succeeds where the real media engine cannot run. */
