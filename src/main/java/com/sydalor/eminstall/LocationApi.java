/*
 * Retrofit calls to create a location and to list locations filtered by a query string, plus a
 * helper that fills in default argument values.
 */
package com.sydalor.eminstall;

import com.sydalor.eminstall.model.CreateLocationResponse;
import com.sydalor.eminstall.model.LocationData;
import com.sydalor.eminstall.model.LocationResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface LocationApi {
  @Headers("Content-Type: application/json")
  @POST("locations")
  Call<CreateLocationResponse> createLocation(@Body LocationData body);

  @GET("locations")
  @Headers("Content-Type: application/json")
  Call<LocationResponse> getLocations(@Query("$filter") String filter, @Query("includePermissions") boolean includePermissions);

  public static final class ApiRequests {
    /**
     * Bit 2 of mask marks includePermissions as defaulted, which forces it to true; for example,
     * mask 2 with false still sends true. A non-null handler always throws.
     */
    public static Call getLocations$default(LocationApi api, String filter, boolean includePermissions, int mask, Object handler) {
      if (handler != null) {
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getLocations");
      } else {
        if ((mask & 2) != 0) {
          includePermissions = true;
        }

        return api.getLocations(filter, includePermissions);
      }
    }
  }

}
