package com.altavel.dating.bbw.wink.model;

/**
 * The saved login: email and raw password, kept so the chat login can be made again.
 */
public class SessionToken {
    private String email;
    private String pwd;

    public SessionToken(String email, String pwd) {
        this.email = email;
        this.pwd = pwd;
    }

    public String getEmail() {
        return email;
    }

    public String getPwd() {
        return pwd;
    }
}
