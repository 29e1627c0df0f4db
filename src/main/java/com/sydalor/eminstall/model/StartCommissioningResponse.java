package com.sydalor.eminstall.model;

/**
 * Response of a start commissioning request, holding its commissioning data.
 */
public final class StartCommissioningResponse {
    /**
     * Null until setData is called; getData returns it without any check.
     */
    private CommissioningData data;

    /**
     * Returns the data.
     */
    public final CommissioningData getData() {
        return this.data;
    }

    /**
     * Sets the data.
     */
    public final void setData(CommissioningData data) {
        this.data = data;
    }
}
