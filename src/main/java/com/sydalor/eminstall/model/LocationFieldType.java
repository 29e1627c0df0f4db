package com.sydalor.eminstall.model;

/**
 * How a new-location field is entered: picked from a list or typed.
 */
public enum LocationFieldType {
    selection,
    textField
}
