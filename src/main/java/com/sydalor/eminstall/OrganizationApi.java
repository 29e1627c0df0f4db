/*
 * Retrofit call listing organizations, with flags for permissions and installer marking, plus a
 * helper that supplies defaults.
 */
package com.sydalor.eminstall;

import com.sydalor.eminstall.model.OrganizationResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface OrganizationApi {
  @GET("organizations")
  @Headers("Content-Type: application/json")
  Call<OrganizationResponse> getOrganization(@Query("includePermissions") boolean includePermissions, @Query("indicateInstallerOrganizations") boolean indicateInstallerOrganizations);

  public static final class ApiRequests {
    /**
     * Bit 1 of mask defaults includePermissions and bit 2 defaults indicateInstallerOrganizations,
     * each to true; mask 3 sends both as true whatever was passed. A non-null handler always
     * throws.
     */
    public static Call getOrganization$default(OrganizationApi api, boolean includePermissions, boolean indicateInstallerOrganizations, int mask, Object handler) {
      if (handler != null) {
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getOrganization");
      } else {
        if ((mask & 1) != 0) {
          includePermissions = true;
        }

        if ((mask & 2) != 0) {
          indicateInstallerOrganizations = true;
        }

        return api.getOrganization(includePermissions, indicateInstallerOrganizations);
      }
    }
  }

}
