package com.wellato.standin.platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

/**
 * Stand-in for the platform's auth (identity) service, not a product: a small working replacement
 * served at /auth on the console's origin, where the accounts stand-in's auth_url of an account,
 * <origin>/auth/{account_id}, points. It keeps, in memory and per tenant (the account id after
 * /auth), an app registry:
 * <ul>
 * <li>api/v1/import: creates or updates apps (by baseid and envguid, with an app key and secret made
 * for each), their service associations (svcs) and resources (groups, rolens, resns,
 * role_permissions); with X-HTTP-Method-Override: DELETE it removes apps, app_svcs and resources.
 * 409 when another app of the environment has the same name; 400 while another publish holds the
 * app;</li>
 * <li>api/v1/apps?baseid&amp;envguid (404 when there is none; or ?type&amp;name&amp;envguid: the apps that use a service) and
 * PUT api/v1/apps/{appid}?publish_id, the publish lock: 400 while another publish holds it (one in
 * progress, or one done and not confirmed), else it takes the lock and the status and meta;</li>
 * <li>api/v1/apps/{appid}/services (list, POST, DELETE /{name}?type) and api/v1/appservices, the
 * associations across apps;</li>
 * <li>api/v1/providers: identity providers, created by a multipart POST, listed as JSON (with
 * $filter on providerType or providerName), one of them as XML or, for Accept: application/json,
 * as JSON;</li>
 * <li>appconfig: the service document of the app whose key and secret come in X-kony-App-Key and
 * X-kony-App-Secret, its object services with the metadata_url of the environment's runtime, and
 * integsvc, the runtime URL of each integration service by name (a service URL that is a path is
 * one on the origin);</li>
 * <li>login: an app user's sign-in, for the app of that key and secret, anonymous or, with
 * ?provider={name} of a provider of type basic, as a userstore user ({userid, password}); it
 * answers a claims token;</li>
 * <li>api/v1/users: the tenant's userstore users (POST {userid, password}, GET ?userid=);
 * api/v1/apps also takes a POST of one app (JSON, with its appid), GET and DELETE of one;
 * api/v1/providers/{authguid} a DELETE; PUT api/v1/proxies/{proxy_guid} keeps the tenant's copy of
 * an account proxy (form fields).</li>
 * </ul>
 * Every call but appconfig and login takes a claims token of the accounts stand-in (Authorization or
 * X-Kony-Authorization) of a user of the tenant's account.
 */
public class AuthStandIn extends PlatformStandIn {

    private static final long serialVersionUID = 1L;
    private static final Pattern FILTER = Pattern.compile("(providerType|providerName) eq '([^']*)'");
    private static final String[] RESOURCES = { "groups:groupid", "rolens:roleNsId", "resns:resnsid",
            "role_permissions:roleid" };

    /** tenant -> "apps" (appid -> app), "providers" (authguid -> provider) and each resource kind */
    private final Map<String, JSONObject> tenants = new ConcurrentHashMap<String, JSONObject>();

    @Override
    protected void answer(String method, String path, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String[] parts = path.split("/", 3);
        String tenantId = parts.length > 1 ? parts[1] : "";
        String rest = parts.length > 2 ? "/" + parts[2] : "/";
        if (!isAccount(tenantId)) {
            sendError(response, 404, "No tenant " + tenantId);
            return;
        }
        JSONObject tenant = tenant(tenantId);
        synchronized (tenant) {
            if (rest.equals("/appconfig") && method.equals("GET")) {
                appConfig(tenant, request, response);
            } else if (rest.equals("/login") && method.equals("POST")) {
                login(tenant, request, response);
            } else if (!signedIn(tenantId, request)) {
                sendError(response, 401, "A claims token of a user of account " + tenantId + " is required");
            } else if (rest.equals("/api/v1/import") && method.equals("POST")) {
                JSONObject posted = new JSONObject(body(request));
                if ("DELETE".equalsIgnoreCase(request.getHeader("X-HTTP-Method-Override"))) {
                    remove(tenant, posted, response);
                } else {
                    importApps(tenant, posted, response);
                }
            } else if (rest.startsWith("/api/v1/users")) {
                userstore(tenant, method, request, response);
            } else if (rest.equals("/api/v1/apps") && method.equals("POST")) {
                JSONObject sent = new JSONObject(body(request));
                if (tenant.getJSONObject("apps").has(sent.optString("appid"))) {
                    sendError(response, 409, "App " + sent.getString("appid") + " exists");
                    return;
                }
                JSONObject app = newApp(tenant.getJSONObject("apps"), sent);
                for (String key : sent.keySet()) {
                    app.put(key, sent.get(key));
                }
                sendJson(response, 201, record(app.put("updatedat", now())));
            } else if (rest.equals("/api/v1/appservices") && method.equals("GET")) {
                appServices(tenant, request, response);
            } else if (rest.equals("/api/v1/apps") || rest.startsWith("/api/v1/apps/")) {
                apps(tenant, method, rest.substring("/api/v1/apps".length()), request, response);
            } else if (rest.startsWith("/api/v1/providers")) {
                providers(tenant, method, rest.substring("/api/v1/providers".length()), request, response);
            } else if (rest.startsWith("/api/v1/proxies/") && method.equals("PUT")) {
                proxy(tenant, rest.substring("/api/v1/proxies/".length()), request, response);
            } else {
                sendError(response, 404, "No such resource: " + method + " " + rest);
            }
        }
    }

    /** The tenant's copy of an account proxy, as its form fields; a PUT replaces it. */
    private void proxy(JSONObject tenant, String id, HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject proxy = new JSONObject().put("proxy_guid", id);
        for (Map.Entry<String, String[]> field : request.getParameterMap().entrySet()) {
            proxy.put(field.getKey(), field.getValue()[0]);
        }
        if (!tenant.has("proxies")) {
            tenant.put("proxies", new JSONObject());
        }
        tenant.getJSONObject("proxies").put(id, proxy);
        sendJson(response, 200, proxy);
    }

    private void importApps(JSONObject tenant, JSONObject posted, HttpServletResponse response) throws IOException {
        JSONObject apps = tenant.getJSONObject("apps");
        JSONArray sent = posted.optJSONArray("apps") == null ? new JSONArray() : posted.getJSONArray("apps");
        for (Object item : sent) {
            JSONObject app = (JSONObject) item;
            JSONObject stored = stored(apps, app);
            for (String id : apps.keySet()) {
                JSONObject other = apps.getJSONObject(id);
                if (!app.isNull("displayname") && other.getString("envguid").equals(app.optString("envguid"))
                        && other.getString("displayname").equals(app.getString("displayname"))
                        && !other.getString("baseid").equals(app.optString("baseid"))) {
                    sendError(response, 409, "Another app named " + app.getString("displayname") + " is in environment "
                            + app.optString("envguid"));
                    return;
                }
            }
            if (stored != null && held(stored) && !app.isNull("publish_id")
                    && !stored.getString("publish_id").equals(app.getString("publish_id"))) {
                sendError(response, 400, "Another publish holds app " + stored.getString("appid"));
                return;
            }
        }
        for (Object item : sent) {
            JSONObject app = (JSONObject) item;
            JSONObject stored = stored(apps, app);
            stored = stored == null ? newApp(apps, app) : stored;
            for (String key : app.keySet()) {
                if (!key.equals("svcs") && !key.equals("appid") && !app.isNull(key)) {
                    stored.put(key, app.get(key));
                }
            }
            for (Object svc : app.optJSONArray("svcs") == null ? new JSONArray() : app.getJSONArray("svcs")) {
                associate(stored, (JSONObject) svc);
            }
            stored.put("updatedat", now());
        }
        for (String resource : RESOURCES) {
            String[] kind = resource.split(":");
            for (Object item : posted.optJSONArray(kind[0]) == null ? new JSONArray() : posted.getJSONArray(kind[0])) {
                tenant.getJSONObject(kind[0]).put(((JSONObject) item).optString(kind[1], UUID.randomUUID().toString()), item);
            }
        }
        sendJson(response, 200, new JSONObject().put("message", "Imported"));
    }

    /** The DELETE override of import: apps (by appid, or baseid and envguid), app_svcs and resources. */
    private void remove(JSONObject tenant, JSONObject posted, HttpServletResponse response) throws IOException {
        JSONObject apps = tenant.getJSONObject("apps");
        for (Object item : posted.optJSONArray("apps") == null ? new JSONArray() : posted.getJSONArray("apps")) {
            JSONObject app = (JSONObject) item;
            JSONObject stored = !app.isNull("appid") ? apps.optJSONObject(app.getString("appid"))
                    : find(apps, app.optString("baseid"), app.optString("envguid"));
            if (stored != null) {
                apps.remove(stored.getString("appid"));
            }
        }
        for (Object item : posted.optJSONArray("app_svcs") == null ? new JSONArray() : posted.getJSONArray("app_svcs")) {
            JSONObject app = (JSONObject) item;
            JSONObject stored = find(apps, app.optString("baseid"), app.optString("envguid"));
            for (Object svc : stored == null ? new JSONArray() : app.getJSONArray("svcs")) {
                dissociate(stored, ((JSONObject) svc).getString("name"), ((JSONObject) svc).getString("type"));
            }
        }
        for (String resource : RESOURCES) {
            String[] kind = resource.split(":");
            for (Object item : posted.optJSONArray(kind[0]) == null ? new JSONArray() : posted.getJSONArray(kind[0])) {
                tenant.getJSONObject(kind[0]).remove(((JSONObject) item).optString(kind[1]));
            }
        }
        sendJson(response, 200, new JSONObject().put("message", "Deleted"));
    }

    private void apps(JSONObject tenant, String method, String path, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        JSONObject apps = tenant.getJSONObject("apps");
        String[] parts = path.split("/");
        if (method.equals("GET") && parts.length <= 1) {
            JSONArray content = new JSONArray();
            for (String id : apps.keySet()) {
                JSONObject app = apps.getJSONObject(id);
                if (matches(app, "baseid", request) && matches(app, "envguid", request)
                        && (request.getParameter("name") == null
                                || service(app, request.getParameter("name"), request.getParameter("type")) != null)) {
                    content.put(record(app));
                }
            }
            if (content.length() == 0 && request.getParameter("baseid") != null) {
                sendError(response, 404, "No app of base id " + request.getParameter("baseid"));
            } else {
                sendJson(response, 200, new JSONObject().put("count", content.length()).put("content", content));
            }
            return;
        }
        JSONObject app = apps.optJSONObject(parts[1]);
        if (app == null) {
            sendError(response, 404, "No app " + parts[1]);
        } else if (parts.length == 2 && method.equals("GET")) {
            sendJson(response, 200, record(app));
        } else if (parts.length == 2 && method.equals("DELETE")) {
            apps.remove(parts[1]);
            sendJson(response, 200, new JSONObject().put("message", "Deleted"));
        } else if (parts.length == 2 && method.equals("PUT")) {
            JSONObject update = new JSONObject(body(request));
            if (held(app) && !app.getString("publish_id").equals(request.getParameter("publish_id"))) {
                sendError(response, 400, "The publish lock of app " + parts[1] + " is held by another publish");
                return;
            }
            app.put("publish_id", String.valueOf(request.getParameter("publish_id")));
            for (String key : new String[] { "publish_status", "publish_meta" }) {
                if (update.has(key)) {
                    app.put(key, update.getString(key));
                }
            }
            sendJson(response, 200, record(app.put("updatedat", now())));
        } else if (parts.length == 3 && parts[2].equals("services") && method.equals("GET")) {
            JSONArray found = new JSONArray();
            for (Object svc : app.getJSONArray("svcs")) {
                if (request.getParameter("type") == null || request.getParameter("type").equals(((JSONObject) svc).getString("type"))) {
                    found.put(svc);
                }
            }
            sendJson(response, 200, found);
        } else if (parts.length == 3 && parts[2].equals("services") && method.equals("POST")) {
            JSONObject svc = new JSONObject(body(request));
            associate(app, svc);
            sendJson(response, 201, svc);
        } else if (parts.length == 4 && parts[2].equals("services") && method.equals("DELETE")) {
            if (dissociate(app, parts[3], request.getParameter("type"))) {
                sendJson(response, 200, new JSONObject().put("message", "Deleted"));
            } else {
                sendError(response, 404, "App " + parts[1] + " has no service " + parts[3]);
            }
        } else {
            sendError(response, 404, "No such resource: " + method + " " + path);
        }
    }

    /** The services of a type and of the names asked for, each with the apps of an environment that use it. */
    private void appServices(JSONObject tenant, HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, JSONObject> found = new LinkedHashMap<String, JSONObject>();
        List<String> names = Arrays.asList(String.valueOf(request.getParameter("svcname")).split(","));
        JSONObject apps = tenant.getJSONObject("apps");
        for (String id : apps.keySet()) {
            JSONObject app = apps.getJSONObject(id);
            if (!matches(app, "envguid", request)) {
                continue;
            }
            for (Object item : app.getJSONArray("svcs")) {
                JSONObject svc = (JSONObject) item;
                if (names.contains(svc.getString("name")) && svc.getString("type").equals(request.getParameter("svctype"))) {
                    String key = svc.getString("name") + "/" + svc.optString("version");
                    if (!found.containsKey(key)) {
                        found.put(key, new JSONObject().put("name", svc.getString("name")).put("type", svc.getString("type"))
                                .put("version", svc.optString("version")).put("apps", new JSONArray()));
                    }
                    found.get(key).getJSONArray("apps").put(new JSONObject().put("appid", id));
                }
            }
        }
        sendJson(response, 200, new JSONArray(found.values()));
    }

    private void providers(JSONObject tenant, String method, String path, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        JSONObject providers = tenant.getJSONObject("providers");
        String origin = origin(request) + request.getContextPath() + "/" + request.getPathInfo().split("/")[1];
        if (path.isEmpty() && method.equals("POST")) {
            JSONObject provider = new JSONObject().put("authguid", UUID.randomUUID().toString());
            Map<String, byte[]> parts = parts(request);
            if (parts.isEmpty()) {
                sendError(response, 400, "A multipart body is required");
                return;
            }
            for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                provider.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
            }
            providers.put(provider.getString("authguid"), provider);
            sendJson(response, 201, document(provider, origin));
        } else if (path.isEmpty() && method.equals("GET")) {
            Matcher filter = FILTER.matcher(String.valueOf(request.getParameter("$filter")));
            boolean filtered = filter.find();
            JSONArray found = new JSONArray();
            for (String id : providers.keySet()) {
                JSONObject provider = providers.getJSONObject(id);
                if (!filtered || provider.optString(filter.group(1).equals("providerType") ? "type" : "name").equals(filter.group(2))) {
                    found.put(document(provider, origin));
                }
            }
            sendJson(response, 200, found);
        } else if (method.equals("DELETE") && providers.remove(path.substring(1)) != null) {
            sendJson(response, 200, new JSONObject().put("message", "Deleted"));
        } else if (method.equals("GET") && providers.has(path.substring(1))) {
            JSONObject provider = document(providers.getJSONObject(path.substring(1)), origin);
            if (String.valueOf(request.getHeader("Accept")).contains("application/json")) {
                sendJson(response, 200, provider);
            } else {
                provider.put("_links", new JSONObject().put("self", new JSONObject().put("href", provider.remove("self"))));
                send(response, 200, "application/xml", "<authProviderDTOes>"
                        + XML.toString(provider, "providerconf") + "</authProviderDTOes>");
            }
        } else {
            sendError(response, 404, "No such provider: " + path);
        }
    }

    /** The service document of the app with the key and secret of the request. */
    private void appConfig(JSONObject tenant, HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject apps = tenant.getJSONObject("apps");
        for (String id : apps.keySet()) {
            JSONObject app = apps.getJSONObject(id);
            if (app.getString("appkey").equals(request.getHeader("X-kony-App-Key"))
                    && app.getString("appsecret").equals(request.getHeader("X-kony-App-Secret"))) {
                JSONObject services = new JSONObject();
                JSONObject integration = new JSONObject();
                for (Object item : app.getJSONArray("svcs")) {
                    JSONObject svc = (JSONObject) item;
                    String url = svc.optString("serviceurl").startsWith("/") ? origin(request) + svc.getString("serviceurl")
                            : svc.optString("serviceurl");
                    if (svc.getString("type").equals("ObjectService")) {
                        services.put(svc.getString("name"), new JSONObject().put("type", "objectsvc").put("version", svc.optString("version"))
                                .put("url", url).put("metadata_url", url.replace("/services/data/", "/services/metadata/")));
                    } else if (svc.getString("type").equals("Integration") || svc.getString("type").equals("Orchestration")) {
                        services.put(svc.getString("name"), new JSONObject().put("type", "integsvc")
                                .put("version", svc.optString("version")).put("url", url));
                        integration.put(svc.getString("name"), url);
                    }
                }
                sendJson(response, 200, new JSONObject().put("appId", id).put("baseId", app.getString("baseid"))
                        .put("name", app.getString("displayname")).put("services_meta", services).put("integsvc", integration)
                        .put("selflink", origin(request) + request.getRequestURI()));
                return;
            }
        }
        sendJson(response, 401, new JSONObject().put("errmsg", "Unknown app key or secret").put("opstatus", 401));
    }

    /**
     * An app user's sign-in: the app of the request's key and secret, and, for ?provider={name}, a
     * userstore user of the tenant through that provider, which is of type basic. Answers a claims
     * token for the user (anonymous without a provider); 401 for an unknown app or a wrong user.
     */
    private void login(JSONObject tenant, HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject app = null;
        for (String id : tenant.getJSONObject("apps").keySet()) {
            JSONObject each = tenant.getJSONObject("apps").getJSONObject(id);
            if (each.getString("appkey").equals(request.getHeader("X-Kony-App-Key"))
                    && each.getString("appsecret").equals(request.getHeader("X-Kony-App-Secret"))) {
                app = each;
            }
        }
        String name = request.getParameter("provider");
        String body = body(request);
        JSONObject credentials = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        String userid = credentials.optString("userid");
        JSONObject provider = null;
        for (String id : tenant.getJSONObject("providers").keySet()) {
            JSONObject each = tenant.getJSONObject("providers").getJSONObject(id);
            provider = each.optString("name").equals(name) ? each : provider;
        }
        JSONObject users = userstore(tenant);
        if (app == null) {
            sendJson(response, 401, new JSONObject().put("message", "Invalid App Credentials").put("opstatus", 401));
        } else if (name != null && (provider == null || !provider.optString("type").equals("basic")
                || !users.has(userid) || !users.getJSONObject(userid).getString("password").equals(credentials.optString("password")))) {
            sendJson(response, 401, new JSONObject().put("message", "Invalid credentials for provider " + name).put("opstatus", 401));
        } else {
            JSONObject user = new JSONObject().put("user_guid", name == null ? "anonymous" : userid)
                    .put("primary_email", name == null ? "" : userid);
            sendJson(response, 200, new JSONObject().put("claims_token", issueClaimsToken(user))
                    .put("refresh_token", UUID.randomUUID().toString()).put("provider", name == null ? "anonymous" : name)
                    .put("profile", new JSONObject().put("userid", user.getString("primary_email"))));
        }
    }

    /** The tenant's userstore users: POST {userid, password} adds one (409 if known), GET ?userid= finds one. */
    private void userstore(JSONObject tenant, String method, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        JSONObject users = userstore(tenant);
        String userid = request.getParameter("userid");
        if (method.equals("POST")) {
            JSONObject user = new JSONObject(body(request));
            if (users.has(user.optString("userid"))) {
                sendError(response, 409, "User " + user.optString("userid") + " exists");
                return;
            }
            users.put(user.getString("userid"), user);
            sendJson(response, 201, new JSONObject().put("userid", user.getString("userid")));
        } else if (method.equals("GET") && userid == null) {
            JSONArray found = new JSONArray();
            for (String id : users.keySet()) {
                found.put(new JSONObject().put("userid", id));
            }
            sendJson(response, 200, found);
        } else if (method.equals("GET") && users.has(userid)) {
            sendJson(response, 200, new JSONObject().put("userid", userid));
        } else {
            sendError(response, 404, "No user " + userid);
        }
    }

    private static JSONObject userstore(JSONObject tenant) {
        if (!tenant.has("userstore")) {
            tenant.put("userstore", new JSONObject());
        }
        return tenant.getJSONObject("userstore");
    }

    /** A new app of the registry, with an app key and secret of its own; its appid is the one sent, or a new one. */
    private static JSONObject newApp(JSONObject apps, JSONObject sent) {
        String appid = sent.optString("appid", UUID.randomUUID().toString());
        JSONObject app = new JSONObject().put("appid", appid).put("baseid", sent.optString("baseid"))
                .put("envguid", sent.optString("envguid")).put("displayname", sent.optString("baseid"))
                .put("publish_id", "").put("publish_status", "").put("publish_meta", "{}")
                .put("appkey", UUID.randomUUID().toString().replace("-", ""))
                .put("appsecret", UUID.randomUUID().toString().replace("-", "")).put("svcs", new JSONArray());
        apps.put(appid, app);
        return app;
    }

    /** The app an import names: by its appid, or by its baseid and envguid. */
    private static JSONObject stored(JSONObject apps, JSONObject app) {
        return apps.has(app.optString("appid")) ? apps.getJSONObject(app.getString("appid"))
                : find(apps, app.optString("baseid"), app.optString("envguid"));
    }

    private static void associate(JSONObject app, JSONObject svc) {
        dissociate(app, svc.getString("name"), svc.getString("type"));
        app.getJSONArray("svcs").put(svc);
    }

    private static boolean dissociate(JSONObject app, String name, String type) {
        for (Iterator<Object> i = app.getJSONArray("svcs").iterator(); i.hasNext();) {
            JSONObject svc = (JSONObject) i.next();
            if (svc.getString("name").equals(name) && (type == null || svc.getString("type").equals(type))) {
                i.remove();
                return true;
            }
        }
        return false;
    }

    /** Whether a publish holds the app's lock: one in progress, or one done that is not confirmed yet. */
    private static boolean held(JSONObject app) {
        String status = app.optString("publish_status");
        return status.equals("inprogress") || (status.equals("published") || status.equals("unpublished"))
                && !new JSONObject(app.optString("publish_meta", "{}")).optBoolean("confirm", true);
    }

    private static JSONObject service(JSONObject app, String name, String type) {
        for (Object svc : app.getJSONArray("svcs")) {
            if (((JSONObject) svc).getString("name").equals(name) && (type == null || ((JSONObject) svc).getString("type").equals(type))) {
                return (JSONObject) svc;
            }
        }
        return null;
    }

    private static JSONObject find(JSONObject apps, String baseid, String envguid) {
        for (String id : apps.keySet()) {
            JSONObject app = apps.getJSONObject(id);
            if (app.getString("baseid").equals(baseid) && app.getString("envguid").equals(envguid)) {
                return app;
            }
        }
        return null;
    }

    private static boolean matches(JSONObject app, String key, HttpServletRequest request) {
        return request.getParameter(key) == null || request.getParameter(key).equals(app.optString(key));
    }

    /** An app as the apps list answers it: its fields as strings, without the associations. */
    private static JSONObject record(JSONObject app) {
        JSONObject record = new JSONObject();
        for (String key : app.keySet()) {
            if (!key.equals("svcs")) {
                record.put(key, app.get(key) instanceof String ? app.get(key) : String.valueOf(app.get(key)));
            }
        }
        return record;
    }

    private static JSONObject document(JSONObject provider, String origin) {
        JSONObject document = new JSONObject(provider.toString());
        document.put("url", origin + "/login?provider=" + provider.optString("name"));
        return document.put("self", origin + "/api/v1/providers/" + provider.getString("authguid"));
    }

    private JSONObject tenant(String tenantId) {
        JSONObject tenant = new JSONObject().put("apps", new JSONObject()).put("providers", new JSONObject());
        for (String resource : RESOURCES) {
            tenant.put(resource.split(":")[0], new JSONObject());
        }
        tenants.putIfAbsent(tenantId, tenant);
        return tenants.get(tenantId);
    }

    private boolean isAccount(String accountId) {
        for (Object account : settings.getJSONArray("accounts")) {
            if (((JSONObject) account).getString("account_id").equals(accountId)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the request's claims token is good and its user has the tenant's account. */
    private boolean signedIn(String tenantId, HttpServletRequest request) {
        JSONObject claims = claims(request.getHeader("Authorization"));
        claims = claims == null ? claims(request.getHeader("X-Kony-Authorization")) : claims;
        for (Object user : claims == null ? new JSONArray() : settings.getJSONArray("users")) {
            if (((JSONObject) user).getString("primary_email").equalsIgnoreCase(claims.getString("primary_email"))) {
                return ((JSONObject) user).getJSONArray("accounts").toList().contains(tenantId);
            }
        }
        return false;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
