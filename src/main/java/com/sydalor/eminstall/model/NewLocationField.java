/*
 * Describes each field of the new-location form: whether it is a selection or a text field,
 * whether it is optional for a given LocationType, and the placeholder label built from both. The
 * Companion maps property names from server validation errors back to these fields, so each error
 * can be tied to a form field.
 */
package com.sydalor.eminstall.model;

import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;

public enum NewLocationField {
    parentLocation,
    physicalAddress,
    locationName,
    description,
    contactName,
    contactEmail,
    contactPhone,
    city,
    state,
    postalCode,
    street1,
    street2;
    
    private static final String TAG = "NewLocationField";
    public static final Companion Companion = new Companion();

    /**
     * Only the two location pickers are selections. Every other field, including the address
     * parts, is a text field.
     */
    public final LocationFieldType fieldType() {
        switch (this) {
            case parentLocation:
            case physicalAddress:
                return LocationFieldType.selection;
            default:
                return LocationFieldType.textField;
        }
    }

    /**
     * For address locations, parentLocation and the core address lines are required. For
     * equipment, only physicalAddress and locationName are required. For custom, every field is
     * required.
     */
    public final boolean isOptional(LocationType forLocationType) {
        switch (forLocationType) {
            case address:
                switch (this) {
                    case parentLocation:
                    case locationName:
                    case city:
                    case state:
                    case postalCode:
                    case street1:
                        return false;
                    case description:
                    case contactName:
                    case contactEmail:
                    case contactPhone:
                    case street2:
                    case physicalAddress:
                        return true;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
            case equipment:
                return !(this == physicalAddress || this == locationName);
            default:
                return false;
        }
    }

    public final String placeholder(LocationType forLocationType) {
        String label;
        switch (this) {
            case parentLocation:
                label = "Parent location";
                break;
            case physicalAddress:
                label = "Physical Address";
                break;
            case locationName:
                label = "Name";
                break;
            case description:
                label = "Description";
                break;
            case contactName:
                label = "Contact Name";
                break;
            case contactEmail:
                label = "Contact Email";
                break;
            case contactPhone:
                label = "Contact Phone";
                break;
            case city:
                label = "City";
                break;
            case state:
                label = "State";
                break;
            case postalCode:
                label = "Postal Code";
                break;
            case street1:
                label = "Street 1";
                break;
            case street2:
                label = "Street 2";
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        // For example, description is optional for equipment and gives "Description (optional)",
        // while the same field for a custom location stays "Description".
        if (isOptional(forLocationType)) {
            label = label + " (optional)";
        }
        return label;
    }

    /**
     * A singleton holder reached through the static Companion field; its private constructor
     * prevents other instances.
     */
    public static final class Companion {
        private Companion() {
        }

        /** Maps a server validation property (e.g. "address.city") to its form field, or null. */
        public final NewLocationField fieldFromValidationsProperty(String validationsProperty) {
            // removePrefix leaves the string unchanged when it lacks the prefix, so both "name"
            // and "address.city" work.
            String property = StringsKt.removePrefix(validationsProperty, "address.");
            try {
                switch (property) {
                    case "name":
                        property = "locationName";
                        break;
                    // The server's parent id maps to the physicalAddress picker on the form, not
                    // to parentLocation.
                    case "parentLocationId":
                        property = "physicalAddress";
                        break;
                    case "email":
                        property = "contactEmail";
                        break;
                    case "phone":
                        property = "contactPhone";
                        break;
                    case "contact":
                        property = "contactName";
                        break;
                    default:
                        break;
                }
                // Names not renamed above must already equal a constant name, such as
                // "postalCode". Anything else, such as "address.zip", makes valueOf throw, and the
                // method then returns null.
                return NewLocationField.valueOf(property);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
