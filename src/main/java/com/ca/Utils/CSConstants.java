package com.ca.Utils;

/**
 * Choices an app passes to the public API. Several are stored by ordinal or by name, so the order
 * and spelling of the constants are part of the stored data: append, never reorder or rename.
 */
public class CSConstants {

    /**
     * Whether a call is recorded. The toString() value ("RECORD" / "DONTRECORD") is what is kept
     * per call id and compared later.
     */
    public enum CALLRECORD {
        RECORD,
        DONTRECORD
    }

    /**
     * A requested change to a chat file transfer. The ordinal is sent as the "state" extra and
     * matches the numeric states 0 pause, 1 resume, 2 cancel.
     */
    public enum CSCHAT_FT_TX_STATE {
        PAUSE,
        RESUME,
        CANCEL
    }

    /**
     * The network on which received chat files may be downloaded.
     */
    public enum CHATFTDOWNLOADPREFNW {
        WIFI,
        MOBILE,
        ANY
    }

    /**
     * Which ICE candidates a call may use. Stored by ordinal; the order follows WebRTC's
     * PeerConnection.IceTransportsType so the stored number maps onto it directly.
     */
    public enum IceTransportsType {
        NONE,
        RELAY,
        NOHOST,
        ALL
    }

    /**
     * Preferred audio codec, stored by name() and compared with the SDP codec name, hence the lower
     * case.
     */
    public enum PreferredAudioCodec {
        opus
    }

    /**
     * Preferred video codec, stored by name().
     */
    public enum PreferredVideoCodec {
        VP8,
        H264
    }
}
