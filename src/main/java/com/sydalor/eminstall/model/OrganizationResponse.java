/*
 * Wraps an organization list response, with Gson reading the JSON "data" array into organizations.
 * The array stays null if that key is absent.
 */
package com.sydalor.eminstall.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public final class OrganizationResponse implements Serializable {
   @SerializedName("data")
   private OrganizationData[] organizations;

   public final OrganizationData[] getOrganizations() {
      return this.organizations;
   }

   public final void setOrganizations(OrganizationData[] organizations) {
      this.organizations = organizations;
   }
}
