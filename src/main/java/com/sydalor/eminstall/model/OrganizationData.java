/*
 * Holds one organization's name, id, description, installer flag and granted permissions.
 * getHasCreateLocationPermission reports whether createLocation is among those permissions.
 */
package com.sydalor.eminstall.model;

import kotlin.collections.ArraysKt;

import java.io.Serializable;

public final class OrganizationData implements Serializable {
   private String description;
   private String id;
   private boolean isInstallerOrganization;
   private String name;
   /**
    * Starts as an empty array, so an organization whose permissions were never set reports false
    * for create-location instead of failing on null.
    */
   private LocationPermission[] permissions = new LocationPermission[0];

   public final String getDescription() {
      return this.description;
   }

   /**
    * Tests membership with equals across the array, so duplicate or unknown entries do not change
    * the result.
    */
   public final boolean getHasCreateLocationPermission() {
      return ArraysKt.contains(this.permissions, LocationPermission.createLocation);
   }

   public final String getId() {
      return this.id;
   }

   public final String getName() {
      return this.name;
   }

   public final LocationPermission[] getPermissions() {
      return this.permissions;
   }

   public final boolean isInstallerOrganization() {
      return this.isInstallerOrganization;
   }

   public final void setDescription(String description) {
      this.description = description;
   }

   public final void setId(String id) {
      this.id = id;
   }

   public final void setInstallerOrganization(boolean isInstallerOrganization) {
      this.isInstallerOrganization = isInstallerOrganization;
   }

   public final void setName(String name) {
      this.name = name;
   }

   public final void setPermissions(LocationPermission[] permissions) {
      this.permissions = permissions;
   }
}
