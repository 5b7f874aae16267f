package com.ca.dao;

/**
 * The app's name and id, as the app passes them to CSClient.initialize and updateAppDetails.
 */
public class CSAppDetails {

    private String appName = "";
    private String appID = "";

    public CSAppDetails(String appName, String appID) {
        this.appName = appName;
        this.appID = appID;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppID() {
        return appID;
    }
}
