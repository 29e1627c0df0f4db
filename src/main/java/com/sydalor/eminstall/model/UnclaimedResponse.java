package com.sydalor.eminstall.model;

/**
 * Claim response data for the unclaimed status. It carries no properties.
 */
public final class UnclaimedResponse implements ClaimResponseData {
}
