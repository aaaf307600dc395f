/*
 * Stand-in for the waste portal web service, for the app's tests and start command. It is not the
 * real service: a small HTTP server on 127.0.0.1 (port chosen at start) that answers every action
 * the app posts to its web-service base URL, and Google geocoding, from its own data file
 * (/portal-data.json on the class path) and from what was posted to it. It keeps devices,
 * registrations, reports and orders in memory. It takes no payments: every payment stays unpaid.
 * It calls nothing but itself.
 */
package stub.portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Serves HTTP on the loopback interface through four contexts. The api handler parses each POST
 * body as JSON and passes it to handle, which runs under the instance lock, records the body under
 * its action name and dispatches to one handler per action. Each handler wraps its answer in the
 * ok or fail envelope, and the envelope is always sent with HTTP 200. A body that does not parse,
 * or a handler that throws, becomes an INVALID failure. GET requests to an action are served as
 * pages instead. Orders, reports and payments share one nextId counter. The orders list is read
 * back by daysLeft and bulkTotal to enforce the reorder limits and the free bulk quota. start must
 * run before baseUrl, geocodeUrl or neighbourhoodUrl, because host is set only there.
 */
public class PortalServer {
    public static final int OK = 107;
    public static final int UNKNOWN_ACTION = 100;
    public static final int INVALID = 101;
    public static final int NOT_FOUND = 104;
    public static final int LIMIT_REACHED = 105;
    public static final int PAYMENT_REQUIRED = 183;
    /** Payment status of an order: 5 unpaid, 6 paid. This stand-in never sets 6. */
    public static final int UNPAID = 5;
    public static final int PAID = 6;

    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter DMY_SLASH = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final String NO_DUE_DATE = "0001-01-01T00:00:00";
    private static final String[] ADDRESS_KEYS = {"UniqueId", "Street", "City", "HouseNumber", "HouseLetter",
            "HouseNumberAddition", "HouseNumberIndication", "ZipCode", "Community", "AddressType"};

    private final JsonObject data;
    private final Map<String, List<JsonObject>> received = new LinkedHashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final Map<String, JsonObject> registrations = new LinkedHashMap<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final List<JsonObject> orders = new ArrayList<>();
    private final Map<String, JsonObject> payments = new LinkedHashMap<>();
    private int nextId = 1000;
    private HttpServer server;
    private ExecutorService executor;
    private String host;

    public PortalServer() {
        try (InputStream in = PortalServer.class.getResourceAsStream("/portal-data.json")) {
            if (in == null) {
                throw new IllegalStateException("portal-data.json is not on the class path");
            }
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Binds 127.0.0.1 on a free port. Its threads are daemons, so they never hold the JVM. */
    public synchronized PortalServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portal-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/api/", this::api);
        server.createContext("/geocode/json", this::geocode);
        server.createContext("/pages/", this::page);
        server.createContext("/files/", this::file);
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        // The dispatcher thread inherits the daemon flag of the thread that starts the server.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The web-service base URL; the app appends the action name. */
    public String baseUrl() {
        return host + "/api/";
    }

    /** The geocoding URL; the app appends "?address=...&key=...". */
    public String geocodeUrl() {
        return host + "/geocode/json";
    }

    /** The neighbourhood web page. */
    public String neighbourhoodUrl() {
        return host + "/api/neighbourhood";
    }

    /** The bodies posted to an action, oldest first. */
    public synchronized List<JsonObject> received(String action) {
        return new ArrayList<>(received.getOrDefault(action, Collections.emptyList()));
    }

    /** Registered devices by device token (AddDevice bodies). */
    public synchronized Map<String, JsonObject> devices() {
        return new LinkedHashMap<>(devices);
    }

    /** Server-notification registrations by device token (RegisterServerNotification bodies). */
    public synchronized Map<String, JsonObject> registrations() {
        return new LinkedHashMap<>(registrations);
    }

    /** Accepted reports: the posted body plus the given "ID". */
    public synchronized List<JsonObject> reports() {
        return new ArrayList<>(reports);
    }

    /**
     * Accepted orders, kept live: the posted body plus "ID", "_action" (the action that made it),
     * "_created" (yyyy-MM-dd) and, for payable and bulk orders, "externalOrderCode", "_total" and
     * "status" (payment status, always UNPAID here).
     */
    public synchronized List<JsonObject> orders() {
        return new ArrayList<>(orders);
    }

    // ---------------------------------------------------------------- HTTP

    private void api(HttpExchange ex) throws IOException {
        String action = ex.getRequestURI().getPath().substring("/api/".length());
        if ("GET".equals(ex.getRequestMethod())) {
            page(ex, action);
            return;
        }
        if (action.endsWith("/")) {
            action = action.substring(0, action.length() - 1);
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject answer;
        try {
            JsonObject req = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            answer = handle(action, req);
        } catch (RuntimeException e) {
            answer = fail(INVALID, "Invalid request: " + e.getMessage());
        }
        send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void geocode(HttpExchange ex) throws IOException {
        String address = "";
        // Only the address parameter is read, so a request with any key, or with none, gets
        // answers here. Google's Geocoding API instead answers REQUEST_DENIED when the key is
        // missing or not valid.
        String query = ex.getRequestURI().getRawQuery();
        for (String part : query == null ? new String[0] : query.split("&")) {
            if (part.startsWith("address=")) {
                address = decode(part.substring("address=".length()));
            }
        }
        // Matching is exact after norm lowercases the text and drops every character that is not a
        // letter or digit. For example, "Main Street 5B, Town" gives "mainstreet5b" and "town",
        // which matches a data-file address with street Main Street, number 5, letter B and city
        // Town. Everything after the first comma is taken as the city, so "Main Street 5, 1234 AB
        // Town" compares "1234abtown" with the city and finds nothing. Google would match that
        // text, and it also answers misspelt or partial addresses with partial_match results.
        String[] parts = address.split(",", 2);
        String streetAndNumber = norm(parts[0]);
        String city = parts.length > 1 ? norm(parts[1]) : "";
        JsonArray results = new JsonArray();
        for (JsonObject a : list("addresses")) {
            String street = norm(s(a, "Street") + s(a, "HouseNumber"));
            boolean streetMatches = streetAndNumber.equals(street) || streetAndNumber.equals(street + norm(s(a, "HouseLetter")));
            if (streetMatches && (city.isEmpty() || city.equals(norm(s(a, "City"))))) {
                JsonObject location = new JsonObject();
                location.addProperty("lat", a.get("lat").getAsDouble());
                location.addProperty("lng", a.get("lng").getAsDouble());
                JsonObject geometry = new JsonObject();
                geometry.add("location", location);
                // Every match is reported with ROOFTOP precision. Google also returns
                // RANGE_INTERPOLATED, GEOMETRIC_CENTER or APPROXIMATE, depending on how exactly it
                // located the address.
                geometry.addProperty("location_type", "ROOFTOP");
                // A result holds only formatted_address and geometry. Google's results also carry
                // address_components, place_id and types, which are absent here.
                JsonObject result = new JsonObject();
                result.addProperty("formatted_address", s(a, "Street") + " " + s(a, "HouseNumber") + s(a, "HouseLetter")
                        + ", " + s(a, "ZipCode") + " " + s(a, "City") + ", Nederland");
                result.add("geometry", geometry);
                results.add(result);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        // The status is OK or ZERO_RESULTS and nothing else. A missing address is matched like any
        // other text, where Google refuses it with INVALID_REQUEST. Google's other statuses, such
        // as OVER_QUERY_LIMIT, never appear.
        answer.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void page(HttpExchange ex) throws IOException {
        page(ex, ex.getRequestURI().getPath().substring("/pages/".length()));
    }

    private void page(HttpExchange ex, String name) throws IOException {
        String content;
        synchronized (this) {
            if (name.startsWith("pay/") && payments.containsKey(name.substring(4))) {
                JsonObject payment = payments.get(name.substring(4));
                content = "<h2>Betaling " + s(payment, "id") + "</h2><p>" + s(payment, "description") + ": &euro; "
                        + String.format(java.util.Locale.ROOT, "%.2f", payment.get("amount").getAsDouble())
                        + "</p><p>Status: open. Deze testomgeving neemt geen betalingen aan.</p><p><a href=\""
                        + s(payment.getAsJsonObject("links"), "redirectUrl") + "\">Terug naar de app</a></p>";
            } else if (name.equals("payment-return")) {
                content = "<p>Terug naar de app.</p>";
            } else if (data.getAsJsonObject("pages").has(name)) {
                content = s(data.getAsJsonObject("pages"), name);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + content + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A plain picture in one colour, for the news photo URLs. */
    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        JsonObject files = data.getAsJsonObject("files");
        if (!files.has(name)) {
            send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(s(files, name)));
        g.fillRect(0, 0, 320, 180);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    // ---------------------------------------------------------------- actions

    private synchronized JsonObject handle(String action, JsonObject req) {
        received.computeIfAbsent(action, k -> new ArrayList<>()).add(req);
        switch (action) {
            case "CheckAppVersion": return checkAppVersion(req);
            case "GetConfigurations": return ok(new JsonObject(), copy("configurations"));
            case "CheckNeighbourHoodAddress": return checkNeighbourhood(req);
            case "GetAddress": return getAddress(req);
            case "ListCategories": return listCategories(req);
            case "GetContainerDates": return getContainerDates(req);
            case "GetContainerLocations": return getContainerLocations(req);
            case "ListDistrictContainers": return listDistrictContainers(req);
            case "GetContainerDetails": return getContainerDetails(req);
            case "ListContainersOnAddress": return listContainersOnAddress(req);
            case "GetLitterCategory": return getLitterCategory(req);
            case "FetchCitizenReportTypes": return fetchTypes(list("citizenReportTypes"), null);
            case "FetchOrderTypes": return fetchOrderTypes(req);
            case "SendOrderRequest": return sendOrderRequest(req);
            case "AddReport": return addReport(req);
            case "GetPushMessages": return getPushMessages(req);
            case "ListNews": return listNews();
            case "AddDevice": return addDevice(req);
            case "DeleteDevice": return removeFrom(devices, req, "Device not registered");
            case "RegisterServerNotification": return registerServerNotification(req);
            case "UnregisterServerNotification": return removeFrom(registrations, req, "Device not registered");
            case "SendTestSNMessage": return registrations.containsKey(s(req, "deviceToken"))
                    ? ok(new JsonObject(), new JsonArray()) : fail(NOT_FOUND, "Device not registered");
            case "SendSNAcknowledge": return sendAcknowledge(req);
            case "AddEvent": return ok(new JsonObject(), new JsonArray());
            case "GetPayableCompanySettings": return ok(new JsonObject(), copy("prices"));
            case "GetLitterPickUpDate": return getBulkPickupDates(req);
            case "GetOrderPrice": return getOrderPrice(req);
            case "SaveBulkLitterOrder": return saveBulkLitterOrder(req);
            case "GetTextilePickUpDate": return getTextilePickupDate(req);
            case "SendTextileOrder": return sendTextileOrder(req);
            case "ListContainerActions": return listContainerActions(req);
            case "SavePayableOrder": return savePayableOrder(req);
            case "CallMollie": return callMollie(req);
            case "UpdateMollieID": return updateMollieId(req);
            case "ShowBulkOrderStatus": return showOrderStatus(req);
            case "GetInformationScreenInfo": return ok(data.get("informationScreen"), new JsonArray());
            case "GetAdvertorialItem": return getAdvertorial();
            default: return fail(UNKNOWN_ACTION, "Unknown action: " + action);
        }
    }

    private JsonObject checkAppVersion(JsonObject req) {
        int[] asked = {i(req, "major", 0), i(req, "minor", 0), i(req, "patch", 0)};
        JsonObject answer = new JsonObject();
        answer.addProperty("text", "");
        answer.addProperty("mandatory", false);
        answer.addProperty("storeUrl", "");
        for (JsonObject v : list("appVersions")) {
            if (s(v, "osType").equalsIgnoreCase(s(req, "osType")) && compareVersion(asked, s(v, "version")) < 0) {
                answer.addProperty("text", s(v, "text"));
                answer.addProperty("mandatory", compareVersion(asked, s(v, "minimumVersion")) < 0);
                answer.addProperty("storeUrl", host + "/pages/store");
            }
        }
        return ok(answer, new JsonArray());
    }

    private JsonObject checkNeighbourhood(JsonObject req) {
        for (JsonObject a : findAddresses(req, "zipCode")) {
            if (a.get("neighbourhood").getAsBoolean()) {
                return ok(new JsonObject(), new JsonArray());
            }
        }
        return fail(NOT_FOUND, "Address is not in a neighbourhood");
    }

    private JsonObject getAddress(JsonObject req) {
        JsonArray found = new JsonArray();
        for (JsonObject a : findAddresses(req, "postCode")) {
            found.add(addressJson(a));
        }
        return found.size() > 0 ? ok(new JsonObject(), found) : fail(NOT_FOUND, "Address not found", found);
    }

    private JsonObject listCategories(JsonObject req) {
        String type = s(req, "reportType").isEmpty() ? "PUBLICSPACE" : s(req, "reportType");
        JsonObject all = data.getAsJsonObject("categories");
        JsonArray result = new JsonArray();
        if (all.has(type)) {
            for (JsonElement e : all.getAsJsonArray(type)) {
                JsonObject category = e.getAsJsonObject().deepCopy();
                category.addProperty("reportType", type);
                JsonArray subs = array(category, "subCategories");
                for (JsonElement sub : subs) {
                    completeSubCategory(sub.getAsJsonObject());
                    for (JsonElement subSub : array(sub.getAsJsonObject(), "subCategories")) {
                        completeSubCategory(subSub.getAsJsonObject());
                    }
                }
                result.add(category);
            }
        }
        return ok(new JsonObject(), result);
    }

    /** Fills the keys the app needs present (some of its classes keep no defaults). */
    private void completeSubCategory(JsonObject sub) {
        for (String key : new String[]{"description", "categoryID"}) {
            if (!sub.has(key)) {
                sub.addProperty(key, "");
            }
        }
        if (!sub.has("_timeLimit")) {
            sub.add("_timeLimit", JsonNull.INSTANCE);
        }
        if (sub.has("url")) {
            sub.addProperty("url", absolute(s(sub, "url")));
        }
        array(sub, "subCategories");
    }

    private JsonObject getContainerDates(JsonObject req) {
        JsonObject address = addressById(s(req, "uniqueAddressID"));
        if (address == null) {
            return fail(NOT_FOUND, "Address not found");
        }
        LocalDate from;
        LocalDate to;
        try {
            from = LocalDate.parse(s(req, "startDate"));
            to = LocalDate.parse(s(req, "endDate"));
        } catch (RuntimeException e) {
            return fail(INVALID, "startDate and endDate must be yyyy-MM-dd");
        }
        Map<String, JsonArray> byCode = new LinkedHashMap<>();
        for (JsonElement rule : data.getAsJsonObject("routes").getAsJsonArray(s(address, "route"))) {
            for (LocalDate date : occurrences(rule.getAsJsonObject(), from, to)) {
                byCode.computeIfAbsent(s(rule.getAsJsonObject(), "code"), k -> new JsonArray()).add(date + "T00:00:00");
            }
        }
        JsonArray result = new JsonArray();
        for (Map.Entry<String, JsonArray> e : byCode.entrySet()) {
            JsonObject type = new JsonObject();
            type.addProperty("_pickupTypeText", e.getKey());
            type.add("pickupDates", e.getValue());
            result.add(type);
        }
        return ok(new JsonObject(), result);
    }

    private JsonObject getContainerLocations(JsonObject req) {
        String community = s(req, "Community");
        JsonArray result = new JsonArray();
        for (JsonObject c : list("containerLocations")) {
            if (community.isEmpty() || community.equalsIgnoreCase(s(c, "community"))) {
                JsonObject location = c.deepCopy();
                location.remove("community");
                JsonObject filter = new JsonObject();
                filter.addProperty("communities", s(c, "community"));
                JsonArray filters = new JsonArray();
                filters.add(filter);
                location.add("filter", filters);
                result.add(location);
            }
        }
        return ok(new JsonObject(), result);
    }

    /** The container locations within the configured radius, nearest first. */
    private JsonObject listDistrictContainers(JsonObject req) {
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(s(req, "latitude"));
            lng = Double.parseDouble(s(req, "longitude"));
        } catch (NumberFormatException e) {
            return fail(INVALID, "latitude and longitude must be numbers");
        }
        double radius = data.getAsJsonObject("settings").get("districtRadiusMeters").getAsDouble();
        List<JsonObject> near = new ArrayList<>();
        for (JsonObject c : list("containerLocations")) {
            if (distance(lat, lng, c) <= radius) {
                near.add(c);
            }
        }
        near.sort((a, b) -> Double.compare(distance(lat, lng, a), distance(lat, lng, b)));
        JsonArray result = new JsonArray();
        for (JsonObject c : near) {
            result.add(locationJson(c));
        }
        return ok(new JsonObject(), result);
    }

    /** Looks the container up by its ID only: the app shifts the coordinates it sends. */
    private JsonObject getContainerDetails(JsonObject req) {
        for (JsonObject c : list("containerLocations")) {
            if (s(c, "ID").equals(s(req, "containerID").trim())) {
                JsonArray result = new JsonArray();
                result.add(locationJson(c));
                return ok(new JsonObject(), result);
            }
        }
        return fail(NOT_FOUND, "Container not found");
    }

    private JsonObject listContainersOnAddress(JsonObject req) {
        JsonObject address = addressById(s(req, "uniqueAddressID"));
        if (address == null) {
            return fail(NOT_FOUND, "Address not found");
        }
        JsonArray result = new JsonArray();
        for (JsonElement e : address.getAsJsonArray("containers")) {
            JsonObject c = e.getAsJsonObject();
            result.add(containerJson(s(c, "id"), s(c, "code"), wasteType(s(c, "code"), "container") + " " + s(c, "volume") + " liter"));
        }
        return ok(new JsonObject(), result);
    }

    private JsonObject getLitterCategory(JsonObject req) {
        JsonArray result = new JsonArray();
        for (JsonObject c : list("litterCategories")) {
            boolean forCity = !c.has("cities");
            for (JsonElement city : c.has("cities") ? c.getAsJsonArray("cities") : new JsonArray()) {
                forCity |= city.getAsString().equalsIgnoreCase(s(req, "city").trim());
            }
            if (forCity) {
                JsonObject category = c.deepCopy();
                category.remove("cities");
                result.add(category);
            }
        }
        return ok(new JsonObject(), result);
    }

    private JsonObject fetchOrderTypes(JsonObject req) {
        JsonObject address = addressById(s(req, "uniqueID"));
        if (address == null) {
            return fail(NOT_FOUND, "Address not found");
        }
        return fetchTypes(list("orderTypes"), address);
    }

    /** Order types with the days left before each can be ordered again at the address. */
    private JsonObject fetchTypes(List<JsonObject> types, JsonObject address) {
        JsonArray result = new JsonArray();
        for (JsonObject t : types) {
            JsonObject type = t.deepCopy();
            type.addProperty("dayLeft", address == null ? "0"
                    : Integer.toString(daysLeft(address, t, null)));
            if ("CONTAINERPICKUP".equals(s(t, "typeName"))) {
                JsonArray wasteTypes = new JsonArray();
                for (String code : containerCodes(address)) {
                    JsonObject w = new JsonObject();
                    w.addProperty("_wasteType", code);
                    w.addProperty("_daysLeft", daysLeft(address, t, code));
                    wasteTypes.add(w);
                }
                type.add("_availableWasteTypes", wasteTypes);
                type.addProperty("dayLeft", "0");
            }
            result.add(type);
        }
        return ok(new JsonObject(), result);
    }

    private JsonObject sendOrderRequest(JsonObject req) {
        JsonObject address = addressById(s(req, "uniqueID"));
        if (address == null) {
            return fail(NOT_FOUND, "Address not found");
        }
        JsonObject type = null;
        for (JsonObject t : list("orderTypes")) {
            if (s(t, "ID").equals(s(req, "orderType"))) {
                type = t;
            }
        }
        if (type == null) {
            return fail(INVALID, "Unknown order type");
        }
        String wasteType = null;
        if ("CONTAINERPICKUP".equals(s(type, "typeName"))) {
            wasteType = s(req, "wasteType");
            if (!containerCodes(address).contains(wasteType)) {
                return fail(INVALID, "No such container at this address");
            }
        }
        int left = daysLeft(address, type, wasteType);
        if (left > 0) {
            return fail(LIMIT_REACHED, "Already ordered; possible again in " + left + " days");
        }
        JsonObject order = store(req, "SendOrderRequest");
        return ok(idData(order), new JsonArray());
    }

    private JsonObject addReport(JsonObject req) {
        String category = s(req, "categoryID").trim();
        if (s(req, "reportType").isEmpty() || s(req, "subReportType").isEmpty() || s(req, "description").isEmpty()
                || category.isEmpty() || category.equals("-") || category.equals("-1")) {
            return fail(INVALID, "reportType, subReportType, description and categoryID are required");
        }
        try {
            Base64.getDecoder().decode(s(req, "pictureBase64").replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            return fail(INVALID, "pictureBase64 is not Base64");
        }
        JsonObject report = req.deepCopy();
        report.addProperty("ID", nextId++);
        reports.add(report);
        return ok(idData(report), new JsonArray());
    }

    private JsonObject getPushMessages(JsonObject req) {
        String zip = zip(s(req, "zipCode"));
        String last = s(req, "lastDate").replace(' ', 'T');
        LocalDate today = LocalDate.now();
        JsonArray result = new JsonArray();
        for (JsonObject m : list("pushMessages")) {
            boolean forZip = !m.has("zipCodes");
            for (JsonElement z : m.has("zipCodes") ? m.getAsJsonArray("zipCodes") : new JsonArray()) {
                forZip |= zip(z.getAsString()).equals(zip);
            }
            String date = today.minusDays(i(m, "daysAgo", 0)) + "T08:00:00";
            String due = m.has("dueInDays") ? today.plusDays(i(m, "dueInDays", 0)) + "T07:00:00" : NO_DUE_DATE;
            String shown = m.has("dueInDays") ? due : date;
            if (forZip && (last.length() < 10 || shown.compareTo(last) > 0)) {
                JsonObject message = new JsonObject();
                message.addProperty("ID", s(m, "ID"));
                message.addProperty("date", date);
                message.addProperty("messageText", s(m, "messageText"));
                message.addProperty("dueDateTimeDateTimeFormat", due);
                result.add(message);
            }
        }
        return ok(new JsonObject(), result);
    }

    private JsonObject listNews() {
        JsonArray result = copy("news");
        for (JsonElement e : result) {
            JsonObject news = e.getAsJsonObject();
            if (news.has("PhotoFilePath") && !news.get("PhotoFilePath").isJsonNull()) {
                news.addProperty("PhotoFilePath", absolute(s(news, "PhotoFilePath")));
            }
        }
        return ok(new JsonObject(), result);
    }

    private JsonObject addDevice(JsonObject req) {
        if (s(req, "deviceToken").isEmpty()) {
            return fail(INVALID, "deviceToken is required");
        }
        devices.put(s(req, "deviceToken"), req);
        return ok(new JsonObject(), new JsonArray());
    }

    private JsonObject registerServerNotification(JsonObject req) {
        if (s(req, "deviceToken").isEmpty() || !s(req, "time").matches("\\d{1,2}:\\d{2}")) {
            return fail(INVALID, "deviceToken and time (HH:mm) are required");
        }
        if (addressById(s(req, "addressUnique")) == null) {
            return fail(NOT_FOUND, "Address not found");
        }
        registrations.put(s(req, "deviceToken"), req);
        return ok(new JsonObject(), new JsonArray());
    }

    private JsonObject removeFrom(Map<String, JsonObject> map, JsonObject req, String notFound) {
        return map.remove(s(req, "deviceToken")) != null ? ok(new JsonObject(), new JsonArray()) : fail(NOT_FOUND, notFound);
    }

    private JsonObject sendAcknowledge(JsonObject req) {
        String token = s(req, "deviceToken");
        if (!devices.containsKey(token) && !registrations.containsKey(token)) {
            return fail(NOT_FOUND, "Device not registered");
        }
        return ok(new JsonObject(), new JsonArray());
    }

    /** Bulk pickup dates, one work order per asked item in the asked order. */
    private JsonObject getBulkPickupDates(JsonObject req) {
        if (addressById(s(req, "addressUniqueId")) == null) {
            return fail(NOT_FOUND, "Address not found");
        }
        JsonObject service = service("bulkLitter");
        List<LocalDate> dates = occurrences(service, windowStart(service), windowEnd(service));
        JsonArray items = req.has("itemUnique") && req.get("itemUnique").isJsonArray() ? req.getAsJsonArray("itemUnique") : null;
        JsonArray workOrders = new JsonArray();
        if (items == null) {
            workOrders.add(workOrder("", dates, "WO-BULK-", service));
        } else {
            for (JsonElement item : items) {
                String unique = item.getAsString();
                boolean known = bulkPrice(unique) != null;
                workOrders.add(workOrder(unique, known ? dates : Collections.emptyList(), "WO-BULK-", service));
            }
        }
        JsonObject list = new JsonObject();
        list.addProperty("itemUnique", items != null && items.size() > 0 ? items.get(0).getAsString() : "");
        list.add("workOrderList", workOrders);
        JsonArray result = new JsonArray();
        result.add(list);
        return ok(new JsonObject(), result);
    }

    /** Payment is required once the address has used its free bulk orders of this year. */
    private JsonObject getOrderPrice(JsonObject req) {
        String error = checkBulkOrder(req);
        if (error != null) {
            return fail(INVALID, error);
        }
        double total = bulkTotal(req);
        boolean pay = total > 0;
        JsonObject answer = ok(priceData(total, pay), new JsonArray());
        JsonObject message = new JsonObject();
        message.addProperty("messageCode", pay ? PAYMENT_REQUIRED : OK);
        message.addProperty("text", pay ? "Uw gratis ophaalbeurten zijn op; hieraan zijn kosten verbonden." : "Gratis");
        answer.add("userMessage", message);
        return answer;
    }

    private JsonObject saveBulkLitterOrder(JsonObject req) {
        String error = checkBulkOrder(req);
        if (error != null) {
            return fail(INVALID, error);
        }
        double total = bulkTotal(req);
        JsonObject order = store(req, "SaveBulkLitterOrder");
        makePayable(order, total);
        return ok(orderData(order), new JsonArray());
    }

    private String checkBulkOrder(JsonObject req) {
        if (addressById(s(req, "addressUniqueId")) == null) {
            return "Address not found";
        }
        JsonArray lines = array(req, "orderDetails");
        if (lines.size() == 0) {
            return "orderDetails is empty";
        }
        JsonObject service = service("bulkLitter");
        Set<String> offered = workOrderIds("WO-BULK-", occurrences(service, windowStart(service), windowEnd(service)));
        for (JsonElement e : lines) {
            JsonObject line = e.getAsJsonObject();
            if (!s(line, "itemUniqueID").isEmpty() && bulkPrice(s(line, "itemUniqueID")) == null) {
                return "Unknown item " + s(line, "itemUniqueID");
            }
            if (!s(line, "workOrderID").isEmpty() && !offered.contains(s(line, "workOrderID"))) {
                return "Pickup date not available: " + s(line, "workOrderID");
            }
        }
        return null;
    }

    private double bulkTotal(JsonObject req) {
        int free = data.getAsJsonObject("settings").get("bulkFreeOrdersPerYear").getAsInt();
        int year = LocalDate.now().getYear();
        int used = 0;
        for (JsonObject o : orders) {
            if (s(o, "_action").equals("SaveBulkLitterOrder") && s(o, "addressUniqueId").equals(s(req, "addressUniqueId"))
                    && LocalDate.parse(s(o, "_created")).getYear() == year) {
                used++;
            }
        }
        if (used < free) {
            return 0;
        }
        double total = 0;
        for (JsonElement e : array(req, "orderDetails")) {
            JsonObject line = e.getAsJsonObject();
            String price = bulkPrice(s(line, "itemUniqueID"));
            total += number(price == null ? "0" : price) * Math.max(1, i(line, "quantity", 1));
        }
        return total;
    }

    private JsonObject getTextilePickupDate(JsonObject req) {
        JsonObject address = addressById(s(req, "addressUniqueId"));
        if (address == null) {
            return fail(NOT_FOUND, "Address not found");
        }
        JsonObject service = service("textile");
        JsonObject list = new JsonObject();
        list.addProperty("itemUnique", s(req, "orderType"));
        JsonArray workOrders = new JsonArray();
        workOrders.add(workOrder(s(req, "orderType"), textileDates(address), "WO-TEX-", service));
        list.add("workOrderList", workOrders);
        JsonArray result = new JsonArray();
        result.add(list);
        return ok(new JsonObject(), result);
    }

    /** Success is told only by the top-level "ID" (0 when refused). */
    private JsonObject sendTextileOrder(JsonObject req) {
        JsonObject address = addressById(s(req.getAsJsonObject("owner"), "uniqueID"));
        String error = null;
        if (address == null) {
            error = "Address not found";
        } else if (!workOrderIds("WO-TEX-", textileDates(address)).contains(s(req, "workOrderID"))
                || !s(req, "workOrderID").equals("WO-TEX-" + s(req, "pickupDate").replace("-", ""))) {
            error = "Pickup date not available";
        } else if (s(req, "latitude").isEmpty() || s(req, "longitude").isEmpty()) {
            error = "latitude and longitude are required";
        }
        JsonObject answer = error == null ? ok(idData(store(req, "SendTextileOrder")), new JsonArray()) : fail(INVALID, error);
        answer.addProperty("ID", error == null ? answer.getAsJsonObject("data").get("ID").getAsInt() : 0);
        return answer;
    }

    private JsonObject listContainerActions(JsonObject req) {
        JsonObject address = addressById(s(req, "addressUnique"));
        JsonArray types = new JsonArray();
        JsonArray workOrders = new JsonArray();
        if (address != null) {
            for (JsonObject t : list("containerTypes")) {
                JsonObject type = t.deepCopy();
                String code = s(t, "WasteShortCode");
                type.addProperty("ContainerCode", s(t, "Volume") + wasteType(code, "short"));
                type.addProperty("Description", wasteType(code, "container") + " " + s(t, "Volume") + " liter");
                JsonArray present = new JsonArray();
                for (JsonElement e : address.getAsJsonArray("containers")) {
                    JsonObject c = e.getAsJsonObject();
                    if (s(c, "code").equals(code) && s(c, "volume").equals(s(t, "Volume"))) {
                        JsonObject p = new JsonObject();
                        p.addProperty("ContainerID", s(c, "id"));
                        p.addProperty("Number", s(c, "id"));
                        p.addProperty("Date", LocalDate.parse(s(c, "placed")).format(DMY));
                        present.add(p);
                    }
                }
                type.add("PresentContainers", present);
                types.add(type);
            }
            JsonObject service = service("containerChange");
            for (LocalDate date : occurrences(service, windowStart(service), windowEnd(service))) {
                JsonObject w = new JsonObject();
                w.addProperty("WorkorderUnique", "WO-CC-" + date.format(YMD));
                w.addProperty("Date", date.format(DMY));
                workOrders.add(w);
            }
        }
        JsonObject actions = new JsonObject();
        actions.add("ContainerTypes", types);
        actions.add("WorkOrders", workOrders);
        JsonArray result = new JsonArray();
        result.add(actions);
        return address != null ? ok(new JsonObject(), result) : fail(NOT_FOUND, "Address not found", result);
    }

    private JsonObject savePayableOrder(JsonObject req) {
        String type = s(req, "orderType");
        if (!type.equals("CARD_REQUEST") && !type.equals("CHANGE_CONTAINER_REQUEST")) {
            return fail(INVALID, "Unknown orderType");
        }
        if (addressById(s(req, "addressUniqueId")) == null) {
            return fail(NOT_FOUND, "Address not found");
        }
        JsonArray lines = array(req, "orderDetails");
        if (lines.size() == 0) {
            return fail(INVALID, "orderDetails is empty");
        }
        if (type.equals("CHANGE_CONTAINER_REQUEST")) {
            JsonObject service = service("containerChange");
            if (!workOrderIds("WO-CC-", occurrences(service, windowStart(service), windowEnd(service))).contains(s(req, "workOrderID"))) {
                return fail(INVALID, "Pickup date not available");
            }
        }
        double total = 0;
        for (JsonElement e : lines) {
            JsonObject line = e.getAsJsonObject();
            total += number(s(line, "price")) * Math.max(1, i(line, "quantity", 1));
        }
        JsonObject order = store(req, "SavePayableOrder");
        makePayable(order, total);
        return ok(orderData(order), new JsonArray());
    }

    private JsonObject callMollie(JsonObject req) {
        JsonObject order = orderById(i(req, "BulkLitterOrdersID", -1));
        if (order == null || !order.has("_total")) {
            return fail(NOT_FOUND, "Order not found");
        }
        if (order.get("_total").getAsDouble() <= 0) {
            return fail(INVALID, "Nothing to pay");
        }
        String id = "tr_stub" + (nextId++);
        JsonObject links = new JsonObject();
        // The app's return link for the order's kind (RESTCallMollie asks for the mobile URL scheme).
        String kind = s(order, "_action").equals("SaveBulkLitterOrder") ? "bulklitter"
                : s(order, "orderType").equals("CARD_REQUEST") ? "card" : "containerchange";
        links.addProperty("redirectUrl", "com.taldania.meerlanden://payment/" + kind + "?ExternalOrderCode=" + s(order, "externalOrderCode"));
        links.addProperty("webhookUrl", "");
        links.addProperty("paymentUrl", host + "/pages/pay/" + id);
        JsonObject payment = new JsonObject();
        payment.addProperty("id", id);
        payment.addProperty("mode", "test");
        payment.addProperty("profileId", "pfl_stub");
        payment.addProperty("description", "Bestelling " + s(order, "externalOrderCode"));
        payment.addProperty("amount", order.get("_total").getAsDouble());
        payment.addProperty("status", "open");
        payment.add("links", links);
        payment.addProperty("_orderId", order.get("ID").getAsInt());
        payments.put(id, payment);
        JsonObject answer = payment.deepCopy();
        answer.remove("_orderId");
        return ok(answer, new JsonArray());
    }

    private JsonObject updateMollieId(JsonObject req) {
        JsonObject payment = payments.get(s(req, "mollieID"));
        JsonObject order = orderById(i(req, "BulkLitterOrdersID", -1));
        if (payment == null || order == null || payment.get("_orderId").getAsInt() != order.get("ID").getAsInt()) {
            return fail(NOT_FOUND, "Payment not found for this order");
        }
        order.addProperty("mollieID", s(req, "mollieID"));
        return ok(new JsonObject(), new JsonArray());
    }

    private JsonObject showOrderStatus(JsonObject req) {
        for (JsonObject order : orders) {
            if (order.has("externalOrderCode") && s(order, "externalOrderCode").equals(s(req, "ExternalOrderCode"))) {
                JsonObject status = new JsonObject();
                status.addProperty("ID", order.get("ID").getAsInt());
                status.addProperty("status", order.get("status").getAsInt());
                status.addProperty("externalOrderCode", s(order, "externalOrderCode"));
                status.addProperty("invoiceNumber", s(order, "invoiceNumber"));
                status.addProperty("paymentStatus", order.get("status").getAsInt() == PAID ? "paid" : "open");
                JsonArray result = new JsonArray();
                result.add(status);
                return ok(new JsonObject(), result);
            }
        }
        return fail(NOT_FOUND, "Order not found");
    }

    private JsonObject getAdvertorial() {
        JsonObject ad = data.getAsJsonObject("advertorial");
        JsonObject answer = new JsonObject();
        answer.addProperty("ID", ad.get("ID").getAsInt());
        answer.addProperty("AdText", s(ad, "AdText"));
        answer.addProperty("EndDate", LocalDate.now().plusDays(i(ad, "validDays", 0)).format(DMY_SLASH));
        return ok(answer, new JsonArray());
    }

    // ---------------------------------------------------------------- envelope and storage

    /** status, messageCode, data and dataList are always present; errorCode never is. */
    private static JsonObject ok(JsonElement data, JsonArray dataList) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", true);
        answer.addProperty("messageCode", OK);
        answer.add("data", data);
        answer.add("dataList", dataList);
        return answer;
    }

    private static JsonObject fail(int code, String message) {
        return fail(code, message, new JsonArray());
    }

    private static JsonObject fail(int code, String message, JsonArray dataList) {
        JsonObject answer = ok(new JsonObject(), dataList);
        answer.addProperty("status", false);
        answer.addProperty("messageCode", code);
        JsonObject userMessage = new JsonObject();
        userMessage.addProperty("messageCode", code);
        userMessage.addProperty("text", message);
        answer.add("userMessage", userMessage);
        return answer;
    }

    private JsonObject store(JsonObject req, String action) {
        JsonObject order = req.deepCopy();
        order.addProperty("ID", nextId++);
        order.addProperty("_action", action);
        order.addProperty("_created", LocalDate.now().toString());
        orders.add(order);
        return order;
    }

    private static void makePayable(JsonObject order, double total) {
        order.addProperty("externalOrderCode", "ORD-" + order.get("ID").getAsInt());
        order.addProperty("invoiceNumber", "INV-" + order.get("ID").getAsInt());
        order.addProperty("_total", total);
        order.addProperty("status", UNPAID);
    }

    private static JsonObject orderData(JsonObject order) {
        JsonObject answer = idData(order);
        answer.addProperty("status", order.get("status").getAsInt());
        answer.addProperty("externalOrderCode", s(order, "externalOrderCode"));
        answer.addProperty("PaymentReceiptID", "");
        answer.addProperty("paymentStatus", Integer.toString(order.get("status").getAsInt()));
        answer.addProperty("paymentReceiptUrl", "");
        answer.addProperty("invoiceNumber", s(order, "invoiceNumber"));
        return answer;
    }

    private static JsonObject idData(JsonObject stored) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ID", stored.get("ID").getAsInt());
        return answer;
    }

    private static JsonObject priceData(double total, boolean pay) {
        JsonObject answer = new JsonObject();
        answer.addProperty("totalPrice", total);
        answer.addProperty("paymentRequired", pay);
        return answer;
    }

    private JsonObject orderById(int id) {
        for (JsonObject o : orders) {
            if (o.get("ID").getAsInt() == id) {
                return o;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- data helpers

    private List<JsonObject> list(String key) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(key)) {
            result.add(e.getAsJsonObject());
        }
        return result;
    }

    private JsonArray copy(String key) {
        return data.getAsJsonArray(key).deepCopy();
    }

    private JsonObject service(String name) {
        return data.getAsJsonObject("services").getAsJsonObject(name);
    }

    private JsonObject addressById(String unique) {
        for (JsonObject a : list("addresses")) {
            if (s(a, "UniqueId").equals(unique)) {
                return a;
            }
        }
        return null;
    }

    /** Matches postcode (spaces and case ignored) and house number; letter and additions when sent. */
    private List<JsonObject> findAddresses(JsonObject req, String zipKey) {
        List<JsonObject> found = new ArrayList<>();
        String zip = zip(s(req, zipKey));
        String number = s(req, "houseNumber").trim();
        for (JsonObject a : list("addresses")) {
            if (!zip.isEmpty() && zip.equals(zip(s(a, "ZipCode"))) && number.equals(s(a, "HouseNumber"))
                    && extraMatches(req, "houseLetter", a, "HouseLetter")
                    && extraMatches(req, "houseNumberAddition", a, "HouseNumberAddition")
                    && extraMatches(req, "houseNumberIndication", a, "HouseNumberIndication")) {
                found.add(a);
            }
        }
        return found;
    }

    private static boolean extraMatches(JsonObject req, String key, JsonObject address, String addressKey) {
        String asked = s(req, key).trim();
        return asked.isEmpty() || asked.equalsIgnoreCase(s(address, addressKey));
    }

    private static JsonObject addressJson(JsonObject a) {
        JsonObject address = new JsonObject();
        for (String key : ADDRESS_KEYS) {
            address.addProperty(key, s(a, key));
        }
        return address;
    }

    private List<String> containerCodes(JsonObject address) {
        List<String> codes = new ArrayList<>();
        for (JsonElement e : address.getAsJsonArray("containers")) {
            String code = s(e.getAsJsonObject(), "code");
            if (!codes.contains(code)) {
                codes.add(code);
            }
        }
        return codes;
    }

    /** Days until the order type (and waste type) may be ordered again at the address; 0 = now. */
    private int daysLeft(JsonObject address, JsonObject type, String wasteType) {
        LocalDate last = null;
        for (JsonObject o : orders) {
            if (s(o, "_action").equals("SendOrderRequest") && s(o, "uniqueID").equals(s(address, "UniqueId"))
                    && s(o, "orderType").equals(s(type, "ID")) && (wasteType == null || wasteType.equals(s(o, "wasteType")))) {
                last = LocalDate.parse(s(o, "_created"));
            }
        }
        if (last == null) {
            return 0;
        }
        long left = i(type, "dayLimit", 0) - ChronoUnit.DAYS.between(last, LocalDate.now());
        return (int) Math.max(0, left);
    }

    private String wasteType(String code, String key) {
        JsonObject types = data.getAsJsonObject("wasteTypes");
        return types.has(code) ? s(types.getAsJsonObject(code), key) : "";
    }

    private JsonObject containerJson(String unique, String code, String description) {
        JsonObject container = new JsonObject();
        container.addProperty("Unique", unique);
        container.addProperty("Code", code);
        container.addProperty("Description", description);
        container.addProperty("ReportCategory", wasteType(code, "forgotten"));
        container.addProperty("ReportCategoryFull", wasteType(code, "full"));
        container.addProperty("ReportCategoryMalfunction", wasteType(code, "malfunction"));
        return container;
    }

    private JsonObject locationJson(JsonObject c) {
        String code = s(c, "type");
        JsonArray containers = new JsonArray();
        containers.add(containerJson(s(c, "externalID"), code, wasteType(code, "container")));
        JsonObject spot = new JsonObject();
        spot.addProperty("Unique", "SPOT-" + s(c, "ID"));
        spot.addProperty("Code", code);
        spot.addProperty("WasteCode", s(c, "wasteTypeID"));
        spot.addProperty("Description", wasteType(code, "container") + " " + s(c, "containerNumber"));
        spot.add("ContainerList", containers);
        JsonArray spots = new JsonArray();
        spots.add(spot);
        JsonObject location = new JsonObject();
        location.addProperty("Unique", s(c, "externalID"));
        location.addProperty("Description", s(c, "containerNumber"));
        location.addProperty("LocationRemark", s(c, "locationRemark"));
        location.addProperty("Street", s(c, "street"));
        location.addProperty("HouseNumber", s(c, "houseNumber"));
        location.addProperty("City", s(c, "city"));
        location.addProperty("type", code.toLowerCase());
        location.addProperty("ReportCategory", wasteType(code, "full"));
        location.addProperty("Latitude", s(c, "latitude"));
        location.addProperty("Longitude", s(c, "longitude"));
        location.add("ContainerSpotList", spots);
        return location;
    }

    private String bulkPrice(String itemUnique) {
        for (JsonElement category : data.getAsJsonObject("categories").getAsJsonArray("BULKLITTER_REPORTS")) {
            for (JsonElement sub : category.getAsJsonObject().getAsJsonArray("subCategories")) {
                if (s(sub.getAsJsonObject(), "categoryID").equals(itemUnique)) {
                    return s(sub.getAsJsonObject(), "price");
                }
            }
        }
        return null;
    }

    private List<LocalDate> textileDates(JsonObject address) {
        JsonObject service = service("textile");
        List<LocalDate> dates = new ArrayList<>();
        for (JsonElement rule : data.getAsJsonObject("routes").getAsJsonArray(s(address, "route"))) {
            if (s(rule.getAsJsonObject(), "code").equals("TEXTILE")) {
                dates.addAll(occurrences(rule.getAsJsonObject(), windowStart(service), windowEnd(service)));
            }
        }
        return dates;
    }

    private static JsonObject workOrder(String item, List<LocalDate> dates, String prefix, JsonObject service) {
        JsonArray dateList = new JsonArray();
        JsonArray starts = new JsonArray();
        JsonArray ends = new JsonArray();
        JsonArray uniques = new JsonArray();
        for (LocalDate date : dates) {
            dateList.add(date.toString());
            starts.add(s(service, "startTime"));
            ends.add(s(service, "endTime"));
            uniques.add(prefix + date.format(YMD));
        }
        JsonObject workOrder = new JsonObject();
        workOrder.addProperty("itemUnique", item);
        workOrder.add("date", dateList);
        workOrder.add("startTimes", starts);
        workOrder.add("endTimes", ends);
        workOrder.add("workOrderUnique", uniques);
        return workOrder;
    }

    private static Set<String> workOrderIds(String prefix, List<LocalDate> dates) {
        Set<String> ids = new HashSet<>();
        for (LocalDate date : dates) {
            ids.add(prefix + date.format(YMD));
        }
        return ids;
    }

    private static LocalDate windowStart(JsonObject service) {
        return LocalDate.now().plusDays(i(service, "leadDays", 0));
    }

    private static LocalDate windowEnd(JsonObject service) {
        return LocalDate.now().plusWeeks(i(service, "weeks", 4));
    }

    /**
     * The dates of a rule within [from, to]: either its explicit "dates", or every "everyWeeks"
     * weeks on "weekday", counting from the first such weekday on or after "from".
     */
    static List<LocalDate> occurrences(JsonObject rule, LocalDate from, LocalDate to) {
        List<LocalDate> dates = new ArrayList<>();
        if (rule.has("dates")) {
            for (JsonElement e : rule.getAsJsonArray("dates")) {
                LocalDate date = LocalDate.parse(e.getAsString());
                if (!date.isBefore(from) && !date.isAfter(to)) {
                    dates.add(date);
                }
            }
            return dates;
        }
        int every = Math.max(1, i(rule, "everyWeeks", 1));
        LocalDate first = LocalDate.parse(s(rule, "from"))
                .with(TemporalAdjusters.nextOrSame(DayOfWeek.valueOf(s(rule, "weekday").toUpperCase())));
        LocalDate date = first;
        if (from.isAfter(first)) {
            long weeks = ChronoUnit.WEEKS.between(first, from);
            date = first.plusWeeks(weeks - weeks % every);
        }
        for (; !date.isAfter(to); date = date.plusWeeks(every)) {
            if (!date.isBefore(from)) {
                dates.add(date);
            }
        }
        return dates;
    }

    private static double distance(double lat, double lng, JsonObject c) {
        double lat2 = c.get("latitude").getAsDouble();
        double lng2 = c.get("longitude").getAsDouble();
        double dLat = Math.toRadians(lat2 - lat);
        double dLng = Math.toRadians(lng2 - lng);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static int compareVersion(int[] asked, String version) {
        String[] parts = version.split("\\.");
        for (int k = 0; k < asked.length; k++) {
            int part = k < parts.length ? Integer.parseInt(parts[k].trim()) : 0;
            if (asked[k] != part) {
                return Integer.compare(asked[k], part);
            }
        }
        return 0;
    }

    private String absolute(String path) {
        return path.startsWith("/") ? host + path : path;
    }

    /** The array under key, added empty when absent or null. */
    private static JsonArray array(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int i(JsonObject o, String key, int fallback) {
        String value = s(o, key).trim();
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return value.isEmpty() ? fallback : (int) number(value);
        }
    }

    private static double number(String value) {
        try {
            return Double.parseDouble(value.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String zip(String zip) {
        return zip.replaceAll("\\s", "").toUpperCase();
    }

    private static String norm(String text) {
        return text.toLowerCase().replaceAll("[^\\p{L}\\p{N}]", "");
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value.replace('+', ' ');
        }
    }
}
