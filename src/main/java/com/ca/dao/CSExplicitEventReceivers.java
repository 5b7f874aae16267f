/*
 * Plain holder for receiver names, as strings, to which each kind of event is to be delivered:
 * user joined, call, chat, group notification, missed call, promotional message, login elsewhere
 * and SMS. Four constructors take the first five, six, seven or eight of these in that fixed
 * order, and any field not passed keeps its empty-string default. Setters change single entries
 * later. Values are stored as given, null included, and no name is checked.
 */
package com.ca.dao;

public class CSExplicitEventReceivers {

    private String CSUserJoined = "";

    public String getCSUserJoinedReceiver() {
        return CSUserJoined;
    }

    public void setCSUserJoinedReceiver(String CSUserJoined) {
        this.CSUserJoined = CSUserJoined;
    }

    private String CSCallReceiver = "";

    /**
     * Reads CSChatReceiver, the field declared just below; Java field order does not affect this.
     */
    public String getCSChatReceiverReceiver() {
        return CSChatReceiver;
    }

    public void setCSChatReceiverReceiver(String CSChatReceiver) {
        this.CSChatReceiver = CSChatReceiver;
    }

    private String CSChatReceiver = "";

    public String getCSCallReceiverReceiver() {
        return CSCallReceiver;
    }

    public void setCSCallReceiverReceiver(String CSCallReceiver) {
        this.CSCallReceiver = CSCallReceiver;
    }

    private String CSGroupNotificationReceiver = "";

    public String getCSGroupNotificationReceiverReceiver() {
        return CSGroupNotificationReceiver;
    }

    public void setCSGroupNotificationReceiverReceiver(String CSGroupNotificationReceiver) {
        this.CSGroupNotificationReceiver = CSGroupNotificationReceiver;
    }

    private String CSCallMissed = "";

    public String getCSCallMissedReceiver() {
        return CSCallMissed;
    }

    public void setCSCallMissedReceiver(String CSCallMissed) {
        this.CSCallMissed = CSCallMissed;
    }

    private String CSAddedAsAdminToChannel = "";
    private String CSStreamReceiver = "";
    /**
     * Read through getCSPromotionalMessage but written through setCSPromotionalMessageReceiver or
     * one of the constructors with six or more arguments.
     */
    private String CSPromotionalMessage = "";

    public String getCSPromotionalMessage() {
        return CSPromotionalMessage;
    }

    public void setCSPromotionalMessageReceiver(String CSPromotionalMessage) {
        this.CSPromotionalMessage = CSPromotionalMessage;
    }

    private String CSLoginElseWhereNotification = "";

    public String getCSLoginElseWhereNotification() {
        return CSLoginElseWhereNotification;
    }

    public void setCSLoginElseWhereNotificationReceiver(String CSLoginElseWhereNotification) {
        this.CSLoginElseWhereNotification = CSLoginElseWhereNotification;
    }

    private String CSSmsReceiver = "";

    public String getCSSmsReceiver() {
        return CSSmsReceiver;
    }

    public void setCSSmsReceiver(String CSSmsReceiver) {
        this.CSSmsReceiver= CSSmsReceiver;
    }


    /**
     * No no-argument constructor exists, so every instance starts from one of these four; with
     * this one the promotional, login-elsewhere and SMS names stay empty.
     */
    public CSExplicitEventReceivers(String CSUserJoined, String CSCallReceiver, String CSChatReceiver, String CSGroupNotificationReceiver, String CSCallMissed) {
        this.CSUserJoined = CSUserJoined;
        this.CSCallReceiver = CSCallReceiver;
        this.CSChatReceiver = CSChatReceiver;
        this.CSGroupNotificationReceiver = CSGroupNotificationReceiver;
        this.CSCallMissed = CSCallMissed;
    }

    /**
     * Adds the promotional-message receiver, while the login-elsewhere and SMS names stay empty.
     */
    public CSExplicitEventReceivers(String CSUserJoined, String CSCallReceiver, String CSChatReceiver, String CSGroupNotificationReceiver, String CSCallMissed, String CSPromotionalMessage) {
        this.CSUserJoined = CSUserJoined;
        this.CSCallReceiver = CSCallReceiver;
        this.CSChatReceiver = CSChatReceiver;
        this.CSGroupNotificationReceiver = CSGroupNotificationReceiver;
        this.CSCallMissed = CSCallMissed;
        this.CSPromotionalMessage = CSPromotionalMessage;
    }

    /**
     * Adds the login-elsewhere receiver, so only the SMS name stays empty.
     */
    public CSExplicitEventReceivers(String CSUserJoined, String CSCallReceiver, String CSChatReceiver, String CSGroupNotificationReceiver, String CSCallMissed, String CSPromotionalMessage,String CSLoginElseWhereNotification) {
        this.CSUserJoined = CSUserJoined;
        this.CSCallReceiver = CSCallReceiver;
        this.CSChatReceiver = CSChatReceiver;
        this.CSGroupNotificationReceiver = CSGroupNotificationReceiver;
        this.CSCallMissed = CSCallMissed;
        this.CSPromotionalMessage = CSPromotionalMessage;
        this.CSLoginElseWhereNotification = CSLoginElseWhereNotification;
    }

    /**
     * Sets all eight names that have accessors; CSAddedAsAdminToChannel and CSStreamReceiver stay
     * empty under every constructor.
     */
    public CSExplicitEventReceivers(String CSUserJoined, String CSCallReceiver, String CSChatReceiver, String CSGroupNotificationReceiver, String CSCallMissed, String CSPromotionalMessage,String CSLoginElseWhereNotification,String CSSmsReceiver) {
        this.CSUserJoined = CSUserJoined;
        this.CSCallReceiver = CSCallReceiver;
        this.CSChatReceiver = CSChatReceiver;
        this.CSGroupNotificationReceiver = CSGroupNotificationReceiver;
        this.CSCallMissed = CSCallMissed;
        this.CSPromotionalMessage = CSPromotionalMessage;
        this.CSLoginElseWhereNotification = CSLoginElseWhereNotification;
        this.CSSmsReceiver = CSSmsReceiver;
    }
}
