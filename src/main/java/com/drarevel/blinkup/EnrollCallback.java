/*
 * Receives an enrollment result: plan and token ids, or an error message.
 */
package com.drarevel.blinkup;

public interface EnrollCallback {
    void onSuccess(String planId, String tokenId);
    void onError(String error);
}
