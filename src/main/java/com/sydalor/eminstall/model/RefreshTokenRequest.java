/*
 * Request body carrying the account email for a token refresh call.
 */
package com.sydalor.eminstall.model;

public class RefreshTokenRequest {
    public String email;
}
