// EmcbServer: a stand-in for the EMCB commissioning API, used by the app's tests and local runs.
// It is NOT the real service. It is seeded from emcb-data.json and keeps its own in-memory state
// (tokens, created locations, enroll tokens, claims, accepted EULAs); every answer is computed from
// that state and the request. Plain JDK HttpServer + Gson (only API that Gson 2.8.5 already has).
package emcbstub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;

public final class EmcbServer {
  public static final String DEFAULT_DATA_PATH = "stubs/server/emcb-data.json";
  public static final String BASE_PATH = "/commissioning/";
  public static final List<String> ALL_PERMISSIONS = List.of("create:location", "update:location",
      "delete:location", "create:device", "update:device", "delete:device");

  private static final DateTimeFormatter ISO =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
  private static final Pattern FILTER = Pattern.compile("\\s*organizationId\\s+eq\\s+'([^']*)'\\s*");
  private static final String JSON = "application/json; charset=utf-8";
  private static final int MAX_POLL_SECONDS = 120;

  /** Checks per route: none; subscription key; key + unexpired token; key + any known token (refresh). */
  private enum Access { OPEN, KEY, TOKEN, REFRESH }

  private interface Handler { Reply handle(Call call) throws Exception; }
  private record Route(String method, Pattern path, Access access, Handler handler) {}
  private record Reply(int status, String contentType, String body) {}

  /** One request: path match groups, decoded query, and the caller's token (null on open routes). */
  private record Call(HttpExchange exchange, Matcher path, Map<String, String> query, Token token) {
    JsonObject body() throws IOException {
      String text = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
      try {
        JsonObject body = text.isBlank() ? null : GSON.fromJson(text, JsonObject.class);
        return body == null ? new JsonObject() : body;
      } catch (JsonParseException | ClassCastException | IllegalStateException e) {
        throw new ApiError(400, "Request body must be a JSON object.");
      }
    }

    String userId() { return token.userId; }
  }

  private static final class Token {
    final String value = randomId(), refreshToken = randomId(), userId;
    final Instant issuedAt = Instant.now();
    volatile Instant expiresAt, windowStartsAt, windowEndsAt;

    Token(String userId, long lifetime, long windowStart, long windowEnd) {
      this.userId = userId;
      expiresAt = issuedAt.plusSeconds(lifetime);
      windowStartsAt = issuedAt.plusSeconds(windowStart);
      windowEndsAt = issuedAt.plusSeconds(windowEnd);
    }
  }

  private static final class Enrollment {
    final String token = randomId();
    final Instant createdAt = Instant.now();
    String deviceId; // guarded by this; set once, when claimed
  }

  /** Thrown by handlers; becomes an {"error":{"message", "validations"?}} reply. */
  private static final class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int status;
    final transient JsonArray validations;

    ApiError(int status, String message) { this(status, message, null); }
    ApiError(int status, String message, JsonArray validations) {
      super(message);
      this.status = status;
      this.validations = validations;
    }
  }

  private final JsonObject data;
  private final String subscriptionKey;
  private final HttpServer http;
  private final UpgradeHost upgradeHost;
  private final ExecutorService executor;
  private final List<Route> routes = new ArrayList<>();
  private final Map<String, Token> tokens = new ConcurrentHashMap<>();
  private final Map<String, Enrollment> enrollments = new ConcurrentHashMap<>();
  private final List<JsonObject> locations = new CopyOnWriteArrayList<>();
  private final Map<String, Set<String>> acceptedEulas = new ConcurrentHashMap<>();
  private final AtomicInteger locationCounter = new AtomicInteger(), deviceCounter = new AtomicInteger();
  private volatile long tokenLifetime, windowStartOffset, windowEndOffset, enrollLifetime;
  private volatile String latestEnrollToken;
  private volatile boolean logRequests, maintenance;

  // ---------------------------------------------------------------- Java API for tests

  /** Starts with the given data file (null = default) on the port the data file names. */
  public static EmcbServer start(String dataPath) throws IOException { return start(dataPath, -1); }
  /** Starts the server. port: negative = port from the data file, 0 = any free port. */
  public static EmcbServer start(String dataPath, int port) throws IOException {
    return new EmcbServer(dataPath == null ? DEFAULT_DATA_PATH : dataPath, port);
  }

  public void stop() {
    http.stop(0);
    upgradeHost.stop();
    executor.shutdownNow(); // interrupts waiting long polls
  }

  public int port() { return http.getAddress().getPort(); }
  /** e.g. http://localhost:8731/commissioning/ */
  public String baseUrl() { return "http://localhost:" + port() + BASE_PATH; }
  public String subscriptionKey() { return subscriptionKey; }

  /** Timing of tokens issued from now on, in seconds after the issue time. */
  public void setTokenTiming(long lifetimeSeconds, long refreshWindowStartOffsetSeconds,
      long refreshWindowEndOffsetSeconds) {
    tokenLifetime = lifetimeSeconds;
    windowStartOffset = refreshWindowStartOffsetSeconds;
    windowEndOffset = refreshWindowEndOffsetSeconds;
  }

  /** Applies to every enroll token, also already issued ones (the age is checked on use). */
  public void setEnrollTokenLifetime(long seconds) { enrollLifetime = seconds; }

  /** Makes an issued token expire now; it stays refreshable while inside its refresh window. */
  public boolean expireToken(String token) { return expireToken(token, false); }
  /** As {@link #expireToken(String)}; with closeRefreshWindow its refresh window ends now too. */
  public boolean expireToken(String token, boolean closeRefreshWindow) {
    Token t = token == null ? null : tokens.get(token);
    if (t == null) return false;
    Instant past = Instant.now().minusMillis(1);
    t.expiresAt = past;
    if (closeRefreshWindow) t.windowEndsAt = past;
    return true;
  }

  /** While on, every request but the open ones (EULA pages, device claim) gets 503. */
  public void setMaintenance(boolean on) { maintenance = on; }

  /** The enroll token most recently issued by POST devices/commissioning, or null. */
  public String latestEnrollToken() { return latestEnrollToken; }

  /**
   * What a stand-in breaker does: claims the enroll token and returns the device id (the same id
   * again if already claimed) and wakes waiting status polls. Unknown or expired token:
   * IllegalArgumentException.
   */
  public String claim(String enrollToken) {
    Enrollment e = enrollToken == null ? null : enrollments.get(enrollToken);
    if (e == null) throw new IllegalArgumentException("Unknown enroll token.");
    synchronized (e) {
      if (e.deviceId == null) {
        if (!Instant.now().isBefore(e.createdAt.plusSeconds(enrollLifetime))) {
          throw new IllegalArgumentException("Enroll token expired.");
        }
        e.deviceId = "device-" + deviceCounter.incrementAndGet();
        e.notifyAll();
      }
      return e.deviceId;
    }
  }

  /** Usage: EmcbServer [dataPath [port]]; runs until the process is stopped. */
  public static void main(String[] args) throws IOException {
    int port = args.length > 1 ? Integer.parseInt(args[1]) : -1;
    EmcbServer server = start(args.length > 0 ? args[0] : null, port);
    server.logRequests = true;
    Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    System.out.println("EMCB stub (not the real service) listening on " + server.baseUrl());
    System.out.println("Em-Api-Subscription-Key: " + server.subscriptionKey);
  }

  // ---------------------------------------------------------------- setup and dispatch

  private EmcbServer(String dataPath, int port) throws IOException {
    data = GSON.fromJson(Files.readString(Path.of(dataPath)), JsonObject.class);
    JsonObject settings = data.getAsJsonObject("settings");
    subscriptionKey = str(settings, "subscriptionKey");
    setTokenTiming(settings.get("tokenLifetimeSeconds").getAsLong(),
        settings.get("refreshWindowStartOffsetSeconds").getAsLong(),
        settings.get("refreshWindowEndOffsetSeconds").getAsLong());
    enrollLifetime = settings.get("enrollTokenLifetimeSeconds").getAsLong();
    for (JsonElement l : data.getAsJsonArray("locations")) locations.add(l.getAsJsonObject().deepCopy());
    for (JsonElement u : data.getAsJsonArray("users")) {
      Set<String> accepted = accepted(str(u.getAsJsonObject(), "id"));
      u.getAsJsonObject().getAsJsonArray("acceptedEulas").forEach(name -> accepted.add(name.getAsString()));
    }

    route("POST", "tokens", Access.KEY, this::signIn);
    route("GET", "tokens/my", Access.TOKEN, c -> ok(200, tokenInfo(c.token())));
    route("POST", "tokens/my", Access.REFRESH, this::refresh);
    route("GET", "users/my", Access.TOKEN, c -> ok(200, obj("type", "user", "id", c.userId())));
    route("GET", "organizations", Access.TOKEN, this::organizations);
    route("GET", "locations", Access.TOKEN, this::listLocations);
    route("POST", "locations", Access.TOKEN, this::createLocation);
    route("POST", "devices/commissioning", Access.TOKEN, this::startCommissioning);
    route("GET", "devices/commissioning/status/([^/]+)", Access.TOKEN, this::commissioningStatus);
    route("GET", "users/my/eulas", Access.TOKEN, c -> ok(200, unacceptedEulas(c.userId())));
    route("POST", "users/my/eulas", Access.TOKEN, this::acceptEulas);
    route("GET", "eulas/([^/]+)", Access.OPEN, this::eulaPage);
    route("POST", "device/claim", Access.OPEN, this::deviceClaim);

    AtomicInteger threads = new AtomicInteger();
    executor = Executors.newCachedThreadPool(r -> { // unbounded: long polls must not block others
      Thread t = new Thread(r, "emcb-stub-" + threads.incrementAndGet());
      t.setDaemon(true);
      return t;
    });
    int actualPort = port >= 0 ? port : settings.get("port").getAsInt();
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), actualPort), 50);
    http.setExecutor(executor);
    http.createContext("/", this::dispatch);
    http.start();
    upgradeHost = new UpgradeHost();
  }

  private void route(String method, String path, Access access, Handler handler) {
    routes.add(new Route(method, Pattern.compile(path), access, handler));
  }

  private void dispatch(HttpExchange ex) throws IOException {
    Reply reply;
    try {
      reply = handle(ex);
    } catch (ApiError e) {
      reply = error(e.status, e.getMessage(), e.validations);
    } catch (Exception e) {
      reply = error(500, "Stub server error: " + e, null);
    }
    if (logRequests) System.out.println(reply.status + " " + ex.getRequestMethod() + " " + ex.getRequestURI());
    byte[] bytes = reply.body.getBytes(UTF_8);
    ex.getResponseHeaders().set("Content-Type", reply.contentType);
    ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  private Reply handle(HttpExchange ex) throws Exception {
    String path = ex.getRequestURI().getPath();
    boolean pathKnown = false;
    for (Route route : routes) {
      Matcher m = route.path.matcher(path.startsWith(BASE_PATH) ? path.substring(BASE_PATH.length()) : "");
      if (!m.matches()) continue;
      pathKnown = true;
      if (!route.method.equals(ex.getRequestMethod())) continue;
      if (route.access != Access.OPEN && maintenance) {
        throw new ApiError(503, "The service is down for maintenance.");
      }
      if (route.access != Access.OPEN
          && !subscriptionKey.equals(ex.getRequestHeaders().getFirst("Em-Api-Subscription-Key"))) {
        throw new ApiError(401, "Missing or invalid Em-Api-Subscription-Key header.");
      }
      Token token = route.access == Access.TOKEN || route.access == Access.REFRESH
          ? bearer(ex, route.access == Access.TOKEN) : null;
      return route.handler.handle(new Call(ex, m, query(ex.getRequestURI().getRawQuery()), token));
    }
    if (pathKnown) throw new ApiError(405, ex.getRequestMethod() + " is not allowed on " + path + ".");
    throw new ApiError(404, "No such resource: " + path);
  }

  private Token bearer(HttpExchange ex, boolean requireUnexpired) {
    String header = ex.getRequestHeaders().getFirst("Authorization");
    if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
      throw new ApiError(401, "Missing bearer token.");
    }
    Token t = tokens.get(header.substring(7).trim());
    if (t == null) throw new ApiError(401, "Unknown or revoked access token.");
    if (requireUnexpired && !Instant.now().isBefore(t.expiresAt)) {
      throw new ApiError(401, "Access token expired.");
    }
    return t;
  }

  // ---------------------------------------------------------------- tokens

  private Reply signIn(Call c) throws IOException {
    JsonObject body = c.body();
    String email = str(body, "id"), password = str(body, "password");
    JsonObject user = email == null ? null : find("users", "email", email, true);
    if (user == null || !str(user, "password").equals(password)) {
      throw new ApiError(401, "Invalid email or password.");
    }
    Token t = issueToken(str(user, "id"));
    int expiresIn = (int) Math.max(0, Duration.between(t.issuedAt, t.expiresAt).getSeconds());
    return new Reply(200, JSON, GSON.toJson(obj("access_token", t.value, "expires_in", expiresIn,
        "expires_at", ISO.format(t.expiresAt), "refresh_token", t.refreshToken)));
  }

  private Reply refresh(Call c) throws IOException {
    Token old = c.token();
    Instant now = Instant.now();
    boolean inWindow = now.isAfter(old.windowStartsAt) && now.isBefore(old.windowEndsAt);
    if (!now.isBefore(old.expiresAt) && !inWindow) {
      throw new ApiError(401, "Access token expired and outside its refresh window.");
    }
    String email = str(c.body(), "email");
    if (email == null || !email.equalsIgnoreCase(str(find("users", "id", old.userId, false), "email"))) {
      throw new ApiError(400, "Email does not match the token's user.");
    }
    if (!tokens.remove(old.value, old)) throw new ApiError(401, "Access token was already refreshed.");
    return ok(200, tokenInfo(issueToken(old.userId)));
  }

  private Token issueToken(String userId) {
    Token t = new Token(userId, tokenLifetime, windowStartOffset, windowEndOffset);
    tokens.put(t.value, t);
    return t;
  }

  private static JsonObject tokenInfo(Token t) {
    return obj("token", t.value, "expiresAt", ISO.format(t.expiresAt),
        "refreshWindowStartsAt", ISO.format(t.windowStartsAt),
        "refreshWindowEndsAt", ISO.format(t.windowEndsAt));
  }

  // ---------------------------------------------------------------- organizations and locations

  private Reply organizations(Call c) {
    boolean withPermissions = "true".equals(c.query().get("includePermissions"));
    boolean markInstaller = "true".equals(c.query().get("indicateInstallerOrganizations"));
    JsonArray out = new JsonArray();
    for (JsonElement id : find("users", "id", c.userId(), false).getAsJsonArray("organizations")) {
      JsonObject org = find("organizations", "id", id.getAsString(), false);
      if (org == null) continue;
      out.add(obj("id", str(org, "id"), "name", str(org, "name"), "description", str(org, "description"),
          "isInstallerOrganization", markInstaller && "true".equals(str(org, "isInstallerOrganization")),
          "permissions", withPermissions ? org.get("permissions").deepCopy() : null));
    }
    return ok(200, out);
  }

  private Reply listLocations(Call c) {
    String filter = c.query().get("$filter");
    Matcher m = filter == null ? null : FILTER.matcher(filter);
    if (m == null || !m.matches()) {
      throw new ApiError(400, "Unsupported $filter; expected: organizationId eq '<organization id>'.");
    }
    String orgId = m.group(1);
    requireMember(c.userId(), orgId);
    JsonArray out = new JsonArray();
    for (JsonObject loc : locations) {
      if (!orgId.equals(str(loc, "organizationId"))) continue;
      JsonObject copy = loc.deepCopy();
      if (!"true".equals(c.query().get("includePermissions"))) copy.remove("permissions");
      out.add(copy);
    }
    return ok(200, out);
  }

  private Reply createLocation(Call c) throws IOException {
    JsonObject b = c.body();
    String orgId = str(b, "organizationId"), type = str(b, "locationType");
    String parentId = str(b, "parentLocationId");
    if (!blank(orgId)) requireMember(c.userId(), orgId); // 403 before any validation
    JsonArray v = new JsonArray();
    if (blank(str(b, "name"))) invalid(v, "name", "Name is required.");
    if (blank(orgId)) invalid(v, "organizationId", "Organization is required.");
    JsonObject parent = blank(parentId) ? null : location(parentId);
    boolean parentInOrg = parent != null && Objects.equals(str(parent, "organizationId"), orgId);
    JsonObject address = b.get("address") instanceof JsonObject a ? a : new JsonObject();
    if ("equipment".equals(type)) {
      if (blank(parentId)) invalid(v, "parentLocationId", "Parent location is required for equipment.");
      else if (!parentInOrg || !"address".equals(str(parent, "locationType"))) {
        invalid(v, "parentLocationId", "Parent location must be an address location of the organization.");
      }
    } else if ("address".equals(type)) {
      if (!blank(parentId) && (!parentInOrg || !"custom".equals(str(parent, "locationType")))) {
        invalid(v, "parentLocationId", "Parent location must be a custom location of the organization.");
      }
      String[][] required = {{"city", "City"}, {"state", "State"}, {"postalCode", "Postal code"},
          {"street1", "Street"}};
      for (String[] field : required) {
        if (blank(str(address, field[0]))) invalid(v, "address." + field[0], field[1] + " is required.");
      }
    } else {
      invalid(v, "locationType", "Location type must be 'address' or 'equipment'.");
    }
    String email = str(b, "email");
    if (email != null && !email.contains("@")) invalid(v, "email", "Email must contain '@'.");
    if (v.size() > 0) throw new ApiError(400, "Validation failed.", v);

    JsonObject owner = parent != null ? parent : find("organizations", "id", orgId, false);
    if (!hasPermission(owner, "create:location")) {
      String what = parent != null ? "location " + parentId : "organization " + orgId;
      throw new ApiError(403, "Missing permission create:location on " + what + ".");
    }
    JsonObject loc = obj("id", "loc-new-" + locationCounter.incrementAndGet(), "name", str(b, "name"),
        "locationType", type);
    for (String key : List.of("parentLocationId", "organizationId", "description", "contact", "email", "phone")) {
      if (!blank(str(b, key))) loc.addProperty(key, str(b, key));
    }
    if ("address".equals(type)) {
      JsonObject a = new JsonObject();
      for (String key : List.of("city", "state", "postalCode", "street1", "street2")) {
        if (!blank(str(address, key))) a.addProperty(key, str(address, key));
      }
      loc.add("address", a);
    }
    loc.add("permissions", GSON.toJsonTree(ALL_PERMISSIONS));
    locations.add(loc);
    return ok(201, loc.deepCopy());
  }

  // ---------------------------------------------------------------- commissioning

  private Reply startCommissioning(Call c) throws IOException {
    if (blank(c.query().get("deviceType"))) throw new ApiError(400, "Query parameter deviceType is missing.");
    String locationId = str(c.body(), "parentLocationId");
    if (blank(locationId)) throw new ApiError(400, "parentLocationId is required.");
    JsonObject loc = location(locationId);
    if (loc == null) throw new ApiError(404, "Location " + locationId + " not found.");
    requireMember(c.userId(), str(loc, "organizationId"));
    if (!"equipment".equals(str(loc, "locationType"))) {
      throw new ApiError(400, "Devices can only be commissioned on equipment locations.");
    }
    if (!hasPermission(loc, "create:device")) {
      throw new ApiError(403, "Missing permission create:device on location " + locationId + ".");
    }
    Enrollment e = new Enrollment();
    enrollments.put(e.token, e);
    latestEnrollToken = e.token;
    return ok(201, obj("planId", "plan-" + str(loc, "organizationId"), "enrollToken", e.token));
  }

  private Reply commissioningStatus(Call c) {
    long ttl;
    try {
      ttl = Math.max(0, Math.min(MAX_POLL_SECONDS, Long.parseLong(c.query().getOrDefault("ttl", "30"))));
    } catch (NumberFormatException e) {
      throw new ApiError(400, "ttl must be a whole number of seconds.");
    }
    Enrollment e = enrollments.get(c.path().group(1));
    if (e == null) return ok(200, failed("Unknown enroll token."));
    long deadline = System.currentTimeMillis() + ttl * 1000;
    synchronized (e) {
      while (e.deviceId == null) {
        long now = System.currentTimeMillis();
        long untilExpiry = e.createdAt.toEpochMilli() + enrollLifetime * 1000 - now;
        if (untilExpiry <= 0) return ok(200, failed("Enroll token expired."));
        if (now >= deadline) break;
        try {
          e.wait(Math.min(deadline - now, untilExpiry));
        } catch (InterruptedException stopped) {
          Thread.currentThread().interrupt();
          break;
        }
      }
      return ok(200, e.deviceId == null ? obj("status", "unclaimed")
          : obj("status", "claimed", "deviceId", e.deviceId, "agentURL", agentUrl(e.deviceId)));
    }
  }

  private Reply deviceClaim(Call c) throws IOException {
    try {
      String deviceId = claim(str(c.body(), "enrollToken"));
      return ok(200, obj("deviceId", deviceId, "agentURL", agentUrl(deviceId)));
    } catch (IllegalArgumentException e) {
      throw new ApiError(404, e.getMessage());
    }
  }

  private static String agentUrl(String deviceId) { return "https://agent.localhost/" + deviceId; }

  private static JsonObject failed(String message) {
    return obj("status", "failed", "error", obj("message", message));
  }

  // ---------------------------------------------------------------- EULAs

  private JsonArray unacceptedEulas(String userId) {
    Set<String> accepted = accepted(userId);
    JsonArray out = new JsonArray();
    for (JsonElement eula : data.getAsJsonArray("eulas")) {
      String name = str(eula.getAsJsonObject(), "name");
      if (!accepted.contains(name)) out.add(obj("name", name, "uri", baseUrl() + "eulas/" + name));
    }
    return out;
  }

  private Reply acceptEulas(Call c) throws IOException {
    if (!(c.body().get("eulaNames") instanceof JsonArray requested)) {
      throw new ApiError(400, "eulaNames must be an array.");
    }
    Set<String> names = new LinkedHashSet<>(), unknown = new LinkedHashSet<>();
    for (JsonElement el : requested) {
      String name = el.isJsonPrimitive() ? el.getAsString() : String.valueOf(el);
      names.add(name);
      if (find("eulas", "name", name, false) == null) unknown.add(name);
    }
    if (!unknown.isEmpty()) throw new ApiError(400, "Unknown EULA name(s): " + String.join(", ", unknown));
    accepted(c.userId()).addAll(names);
    return ok(200, unacceptedEulas(c.userId()));
  }

  private Set<String> accepted(String userId) {
    return acceptedEulas.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet());
  }

  private Reply eulaPage(Call c) {
    JsonObject eula = find("eulas", "name", c.path().group(1), false);
    if (eula == null) throw new ApiError(404, "No EULA named " + c.path().group(1) + ".");
    String title = html(str(eula, "title"));
    StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
        .append(title).append("</title></head>\n<body><h1>").append(title).append("</h1>\n");
    for (String paragraph : str(eula, "text").split("\n\\s*\n")) {
      page.append("<p>").append(html(paragraph)).append("</p>\n");
    }
    return new Reply(200, "text/html; charset=utf-8", page.append("</body></html>\n").toString());
  }

  // ---------------------------------------------------------------- helpers

  private JsonObject location(String id) {
    for (JsonObject loc : locations) if (id.equals(str(loc, "id"))) return loc;
    return null;
  }

  private void requireMember(String userId, String orgId) {
    for (JsonElement id : find("users", "id", userId, false).getAsJsonArray("organizations")) {
      if (id.getAsString().equals(orgId)) return;
    }
    throw new ApiError(403, "You do not belong to organization " + orgId + ".");
  }

  private static boolean hasPermission(JsonObject o, String permission) {
    return o != null && o.get("permissions") instanceof JsonArray permissions
        && permissions.contains(new JsonPrimitive(permission));
  }

  /** The first object in the data file's array whose string member key equals value. */
  private JsonObject find(String array, String key, String value, boolean ignoreCase) {
    for (JsonElement el : data.getAsJsonArray(array)) {
      String v = str(el.getAsJsonObject(), key);
      if (ignoreCase ? value.equalsIgnoreCase(v) : value.equals(v)) return el.getAsJsonObject();
    }
    return null;
  }

  /** String value of a member, or null when absent, JSON null or not a primitive. */
  private static String str(JsonObject o, String key) {
    JsonElement el = o == null ? null : o.get(key);
    return el == null || !el.isJsonPrimitive() ? null : el.getAsString();
  }

  private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

  private static void invalid(JsonArray v, String property, String message) {
    v.add(obj("property", property, "message", message));
  }

  /** JsonObject from key/value pairs (JsonElement, Number, Boolean or String); null values are left out. */
  private static JsonObject obj(Object... keysAndValues) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      String key = (String) keysAndValues[i];
      Object value = keysAndValues[i + 1];
      if (value instanceof JsonElement element) o.add(key, element);
      else if (value instanceof Number number) o.addProperty(key, number);
      else if (value instanceof Boolean bool) o.addProperty(key, bool);
      else if (value != null) o.addProperty(key, value.toString());
    }
    return o;
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    try {
      for (String part : raw == null ? new String[0] : raw.split("&")) {
        int i = part.indexOf('=');
        String key = i < 0 ? part : part.substring(0, i), value = i < 0 ? "" : part.substring(i + 1);
        if (!part.isEmpty()) q.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
      }
    } catch (IllegalArgumentException e) {
      throw new ApiError(400, "Malformed query string.");
    }
    return q;
  }

  private static Reply ok(int status, JsonElement payload) {
    return new Reply(status, JSON, GSON.toJson(obj("data", payload)));
  }

  private static Reply error(int status, String message, JsonArray validations) {
    JsonObject error = obj("message", message, "validations", validations);
    return new Reply(status, JSON, GSON.toJson(obj("error", error)));
  }

  private static String html(String s) {
    if (s == null) return "";
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static String randomId() { return UUID.randomUUID().toString().replace("-", ""); }
}
