/*
 * Holds registration input in public fields; the four text fields start as empty strings, while
 * the avatar, gender, relationship and location nodes keep Java defaults.
 */
package com.altavel.dating.bbw.wink.model;

public class RegStore
{
    public String avatarUrl;
    public LocationNode city;
    public LocationNode country;
    public int gender;
    public int relationship;
    public LocationNode state;
    
    public String email;
    public String password;
    public String nickname;
    public String birthday;
    
    public RegStore() {
    	email = "";
    	password = "";
    	nickname = "";
    	birthday = "";
    }
}
