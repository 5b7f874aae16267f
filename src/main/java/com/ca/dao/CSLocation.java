package com.ca.dao;

/**
 * A location sent or received as a chat message. Latitude and longitude are boxed, so a location
 * built without them reads back null.
 */
public class CSLocation {

    private Double lat;
    private Double lng;
    private String address = "";

    public CSLocation(Double lat, Double lng, String address) {
        this.lat = lat;
        this.lng = lng;
        this.address = address;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public String getAddress() {
        return address;
    }
}
