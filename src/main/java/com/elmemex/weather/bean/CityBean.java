/*
 * Holds one city as strings for its code, name, address and coordinates.
 */
package com.elmemex.weather.bean;

/**
 * A shown city; plain class, so list removal matches by identity.
 */
public class CityBean {
    private String cityCode;
    private String cityName;
    private String address;
    /**
     * The coordinates stay text exactly as set. Nothing here parses or range-checks them.
     */
    private String latitude;
    private String longitude;

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
