package com.ca.Utils;

/**
 * Names of the explicit events an app can register a receiver class for through
 * CSClient.registerExplicitEventReceivers. Each name is both the key under which the receiver's
 * class name is stored and the action of the Intent sent to that class.
 */
public class CSExplicitEvents {

    public static final String CSCallMissed = "CSCallMissed";
    public static final String CSCallReceiver = "CSCallReceiver";
    public static final String CSChatReceiver = "CSChatReceiver";
    public static final String CSGroupNotificationReceiver = "CSGroupNotificationReceiver";
    public static final String CSUserJoined = "CSUserJoined";
    public static final String CSPromotionalMessage = "CSPromotionalMessage";
    public static final String CSLoginElseWhereNotification = "CSLoginElseWhereNotification";
    public static final String CSSmsReceiver = "CSSmsReceiver";
}
