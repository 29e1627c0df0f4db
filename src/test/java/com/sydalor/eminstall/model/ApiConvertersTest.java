/*
 * Checks that the Retrofit instance the app itself builds turns request models into the JSON the
 * server expects, and turns response bodies, error bodies and dates back into models. Before each
 * test, setUp takes that Retrofit from the prepared application. The write helper runs a body
 * through its request converter and parses the bytes back into a JsonObject. The read helper runs
 * a JSON string through the response converter for a type, and failed builds an error Response for
 * the error-parsing helper. No test sends a request; every body is built in memory.
 */
package com.sydalor.eminstall.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sydalor.eminstall.EIApplication;
import com.sydalor.eminstall.TestHost;

import java.lang.annotation.Annotation;
import java.util.Date;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;
import retrofit2.Retrofit;

/** The app's bodies as its Network's converters write and read them. */
@RunWith(RobolectricTestRunner.class)
public class ApiConvertersTest {
    /**
     * Reassigned before every test from the freshly prepared application, so the converters under
     * test are the app's own and not ones built by the test.
     */
    private Retrofit retrofit;

    @Before
    public void setUp() {
        EIApplication app = TestHost.prepare();
        retrofit = app.getServerConfig().getApi().getRetrofit();
    }

    private JsonObject write(Object body) throws Exception {
        // Empty annotation arrays ask for the converter chosen by type alone, as for an
        // unannotated body parameter, and body.getClass() makes the runtime class pick the
        // adapter.
        retrofit2.Converter<Object, RequestBody> converter = retrofit.requestBodyConverter(body.getClass(), new Annotation[0], new Annotation[0]);
        RequestBody request = converter.convert(body);
        Buffer buffer = new Buffer();
        // Writing into an okio Buffer captures the exact bytes that would be sent; parsing them
        // back lets assertEquals compare JSON structure, so key order and spacing don't matter.
        request.writeTo(buffer);
        return JsonParser.parseString(buffer.readUtf8()).getAsJsonObject();
    }

    private <T> T read(Class<T> type, String json) throws Exception {
        return retrofit.<T>responseBodyConverter(type, new Annotation[0])
                .convert(ResponseBody.create(MediaType.get("application/json"), json));
    }

    private static Response<Object> failed(int code, String contentType, String body) {
        // Response.error gives the raw response the message "Response.error()", which is why the
        // fallback messages asserted below end with that text.
        return Response.error(code, ResponseBody.create(MediaType.get(contentType), body));
    }

    @Test
    public void locationBodiesCarryOnlyFilledFieldsAndAnAddressForAddresses() throws Exception {
        LocationData address = new LocationData();
        address.setName("1 New Road");
        address.setLocationType(LocationType.address);
        address.setOrganizationId("org-1");
        address.setParentLocationId("loc-101");
        address.setEmail(" ");
        address.setAddress(new LocationData.Address("Springfield", "IL", "62701", "1 New Road", "Unit 2"));
        // The expected body has no email although " " was set, so a blank string is dropped like
        // an unset field. The nested address has no street2 although the Address holds "Unit 2";
        // the standalone write further down keeps it.
        assertEquals(JsonParser.parseString("{\"address\":{\"city\":\"Springfield\",\"state\":\"IL\",\"postalCode\":\"62701\","
                + "\"street1\":\"1 New Road\"},\"locationType\":\"address\",\"name\":\"1 New Road\",\"organizationId\":\"org-1\","
                + "\"parentLocationId\":\"loc-101\"}"), write(address));

        // With the type switched to equipment, the location body loses its address object entirely
        // but still sends the newly set contact.
        address.setLocationType(LocationType.equipment);
        address.setContact("Ann");
        JsonObject equipment = write(address);
        assertNull(equipment.get("address"));
        assertEquals("Ann", equipment.get("contact").getAsString());
        assertEquals(JsonParser.parseString("{\"city\":\"Springfield\",\"state\":\"IL\",\"postalCode\":\"62701\",\"street1\":\"1 New Road\",\"street2\":\"Unit 2\"}"),
                write(address.getAddress()));
    }

    @Test
    public void readsLocationsWithTheirTypesAndPermissions() throws Exception {
        // "launch:rocket" is not a known permission and reads as unknown instead of failing the
        // parse. "building" is not a known type and reads as custom, and a location with no
        // children key gets an empty list, not null.
        LocationResponse response = read(LocationResponse.class, "{\"data\":[{\"id\":\"a\",\"name\":\"A\",\"locationType\":\"address\","
                + "\"permissions\":[\"create:location\",\"launch:rocket\"]},{\"id\":\"b\",\"name\":\"B\",\"locationType\":\"building\"}]}");
        LocationData a = response.getLocations()[0];
        assertEquals(LocationType.address, a.getLocationType());
        assertTrue(a.getHasCreateLocationPermission());
        assertEquals(LocationPermission.unknown, a.getPermissions().get(1));
        assertEquals(LocationType.custom, response.getLocations()[1].getLocationType());
        assertTrue(response.getLocations()[1].getChildren().isEmpty());
    }

    @Test
    public void commissioningStatusBecomesTheMatchingClaimData() throws Exception {
        // The status field picks the subclass of ClaimResponseData. "claimed" gives a
        // ClaimedResponse that equals one built from the agent URL and device id, "failed" gives a
        // ClaimFailureResponse with the nested error message, and "unclaimed" gives an
        // UnclaimedResponse.
        ClaimResponseData claimed = read(ClaimResponse.class,
                "{\"data\":{\"status\":\"claimed\",\"deviceId\":\"device-1\",\"agentURL\":\"https://agent.localhost/device-1\"}}").getData();
        assertEquals(new ClaimedResponse("https://agent.localhost/device-1", "device-1"), claimed);
        ClaimFailureResponse failed = (ClaimFailureResponse) read(ClaimResponse.class,
                "{\"data\":{\"status\":\"failed\",\"error\":{\"message\":\"Enroll token expired.\"}}}").getData();
        assertEquals("Enroll token expired.", failed.getError().getMessage());
        assertTrue(read(ClaimResponse.class, "{\"data\":{\"status\":\"unclaimed\"}}").getData() instanceof UnclaimedResponse);
    }

    @Test
    public void errorBodiesGiveTheServersMessageOrTheStatusLine() {
        // A JSON 400 body yields the server's message and its validations, and the validation's
        // property path "address.city" maps to the new-location form's city field.
        ErrorResponse validation = ErrorResponseKt.parseErrorResponse(retrofit, failed(400, "application/json",
                "{\"error\":{\"message\":\"Validation failed.\",\"validations\":[{\"property\":\"address.city\",\"message\":\"City is required.\"}]}}"));
        assertEquals("Validation failed.", validation.nonNullMessage());
        assertEquals("address.city", validation.getError().getValidations().get(0).getProperty());
        assertEquals(NewLocationField.city, NewLocationField.Companion.fieldFromValidationsProperty("address.city"));

        // When the body is not the JSON error shape (HTML here, or an empty object below),
        // nonNullMessage falls back to the status code followed by the raw response message.
        assertEquals("502 Response.error()", ErrorResponseKt.parseErrorResponse(retrofit, failed(502, "text/html", "<html>Bad gateway</html>")).nonNullMessage());
        assertEquals("404 Response.error()", ErrorResponseKt.parseErrorResponse(retrofit, failed(404, "application/json", "{}")).nonNullMessage());
    }

    @Test
    public void eulaListsKeepOnlyThisAppsAgreement() throws Exception {
        // Of the two agreements only the one named emcbinstall survives, so the array shrinks from
        // two entries to one.
        EULAResponse response = read(EULAResponse.class, "{\"data\":[{\"name\":\"portal\",\"uri\":\"u1\"},{\"name\":\"emcbinstall\",\"uri\":\"u2\"}]}");
        assertEquals(1, response.getDataArray().length);
        assertEquals("u2", response.getDataArray()[0].getUri());
    }

    @Test
    public void datesUseIsoUtcWithMilliseconds() throws Exception {
        TimeZone local = TimeZone.getDefault();
        // A non-UTC default zone makes any formatter that silently used local time shift the
        // instant and fail; the finally block restores the zone so later tests in the same JVM see
        // the original.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        try {
            // Parsing keeps the trailing Z as UTC and the .250 fraction as milliseconds. toJson
            // writes the same string back, and fromJson yields an equal Date, so the format
            // round-trips.
            Date date = CustomDateAdapter.Companion.dateFormat().parse("2026-12-17T10:00:00.250Z");
            assertEquals(1797501600250L, date.getTime());
            CustomDateAdapter adapter = new CustomDateAdapter();
            assertEquals("2026-12-17T10:00:00.250Z", adapter.toJson(date));
            assertEquals(date, adapter.fromJson("2026-12-17T10:00:00.250Z"));
        } finally {
            TimeZone.setDefault(local);
        }
    }
}
