/*
 * Serializable pairing of a User with a long time, identified by its user alone: equals and
 * hashCode ignore the time, so two records for the same user at different times count as one in a
 * set.
 */
package com.altavel.dating.bbw.wink.model;

import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.io.Serializable;

public class Record implements Serializable
{
    private static final long serialVersionUID = 423424577241L;
    private User people;
    private long time;

    public Record() {
        this.people = new User();
    }

    public Record(User user, long time) {
        this.people = new User();
        // The placeholder User from the line above is replaced at once, so people becomes the
        // caller's object, even if that is null.
        this.people = user;
        this.time = time;
    }

    public boolean equals(Object obj) {
        if (obj instanceof Record) {
            return AppHelper.objectsEqual(this.people, ((Record) obj).getPeople());
        }
        return false;
    }

    /**
     * Delegates to the user's hashCode and gives 0 when no user is set.
     */
    public int hashCode() {
        return this.people == null ? 0 : this.people.hashCode();
    }

    public User getPeople() {
        return this.people;
    }

    public long getTime() {
        return this.time;
    }

    public void setPeople(User info) {
        this.people = info;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
