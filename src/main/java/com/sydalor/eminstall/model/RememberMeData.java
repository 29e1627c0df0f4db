package com.sydalor.eminstall.model;

/**
 * Data class holding on to the last user and its remember-me status.
 */
public final class RememberMeData {
    /**
     * Stored exactly as passed; the constructor does no null check, so getUser may return null.
     */
    private final String user;
    private final boolean rememberMe;
    public RememberMeData(String user, boolean rememberMe) {
        this.user = user;
        this.rememberMe = rememberMe;
    }

    public boolean getRememberMe() {
        return rememberMe;
    }

    public String getUser() {
        return user;
    }
}
