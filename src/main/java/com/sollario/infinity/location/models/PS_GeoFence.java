/*
 * Plain data holder for a geofenced place: its centre, radius, expiry, and the pushes tied to
 * entering and leaving it.
 */
package com.sollario.infinity.location.models;

public class PS_GeoFence{
    public long expiration;
    public String locationID;
    public Double latitude;
    public Double longitude;
    public Float radius;
    public String title;
    public PS_Push entryPush;
    public PS_Push exitPush;
}
