/*
 * Token refresh reply that nests the new token, its expiry and its refresh window times under
 * data.
 */
package com.sydalor.eminstall.model;

import java.util.Date;

public class RefreshTokenResponse {
    public Data data;

    public static class Data {
        public Date expiresAt;
        public Date refreshWindowEndsAt;
        public Date refreshWindowStartsAt;
        public String token;
    }
}
