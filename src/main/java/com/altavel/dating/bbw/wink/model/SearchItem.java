/*
 * Holds one row of a search result list: a date string, an add time and the User it points to. It
 * is filled either through the setters after the empty constructor or all at once through the
 * three-argument constructor, and nothing is checked or derived.
 */
package com.altavel.dating.bbw.wink.model;

//搜索页列表项
public class SearchItem {
    private String date;
    public static final String ADD_TIME = "add_time";
    private long addTime;
    private User user;

    public SearchItem() {
    }

    public long getAddTime() {
        return addTime;
    }

    public String getDate() {
        return date;
    }

    public User getUser() {
        return user;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public SearchItem(String date, long addTime, User user) {
        this.date = date;
        this.addTime = addTime;
        this.user = user;
    }
}
