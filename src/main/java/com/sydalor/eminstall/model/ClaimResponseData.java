package com.sydalor.eminstall.model;

/**
 * The data of a commissioning status response: claimed, unclaimed or failed.
 */
public interface ClaimResponseData {
}
