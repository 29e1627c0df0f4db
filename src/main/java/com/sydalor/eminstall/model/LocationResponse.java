/*
 * Wraps a location list response, with Gson reading the JSON "data" array into the locations
 * field.
 */
package com.sydalor.eminstall.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public final class LocationResponse implements Serializable {
   @SerializedName("data")
   private LocationData[] locations;

   public final LocationData[] getLocations() {
      return this.locations;
   }

   public final void setLocations(LocationData[] locations) {
      this.locations = locations;
   }
}
