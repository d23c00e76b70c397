/*
 * Groups the three levels of a place, country, state and city, each as a LocationNode. Each level
 * starts null and is set on its own through its setter.
 */
package com.altavel.dating.bbw.wink.model;

public class LocationInfo
{
    private LocationNode city;
    private LocationNode country;
    private LocationNode state;

    public LocationNode getCity() {
        return this.city;
    }

    public LocationNode getCountry() {
        return this.country;
    }

    public LocationNode getState() {
        return this.state;
    }

    public void setCity(LocationNode locationNode) {
        this.city = locationNode;
    }

    public void setCountry(LocationNode locationNode) {
        this.country = locationNode;
    }

    public void setState(LocationNode locationNode) {
        this.state = locationNode;
    }
}
