package com.obdeza.Entities;

/**
 * A row of the ads table: whether the ad of this type ("bottom" or "full") is active, and its ids.
 */
public class Ad {
    /**
     * Strings start empty, so these getters return "" rather than null unless a setter was given
     * null. active is 0 until set.
     */
    private int active;
    private String type = "";
    private String appID = "";
    private String adUnitID = "";

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getAdUnitID() {
        return adUnitID;
    }

    public void setAdUnitID(String adUnitID) {
        this.adUnitID = adUnitID;
    }
}
