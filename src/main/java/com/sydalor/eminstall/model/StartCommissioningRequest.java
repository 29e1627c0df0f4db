package com.sydalor.eminstall.model;

/**
 * Payload of a start commissioning request.
 */
public class StartCommissioningRequest {
    /**
     * Public and mutable; stays null unless a caller assigns it.
     */
    public String parentLocationId;
}
