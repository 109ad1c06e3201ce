package com.wellato.standin.platform;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the platform's accounts service, a sign-in service, so a plain stand-in and not a
 * product: served at /accounts on the console's origin, it answers from its settings (users with
 * their passwords and accounts, the OAuth consumers of the console, the accounts UI and the
 * test-automation library):
 * <ul>
 * <li>the console's setup gate: api/v1_0/accounts/config answers 412 until an administrator signs
 * in at setup, then the URLs of the accounts API and sign-in, the tenant auth and workspace bases,
 * and the console's consumer key and secret;</li>
 * <li>OAuth 1.0a: oauth/request_token, the oauth/authorize sign-in form (or its JSON POST with
 * provider=userstore) and oauth/access_token, each token and secret made per request; signatures are
 * not checked, the consumer key is;</li>
 * <li>the API for a signed request: api/v1_0/whoami, accounts/, POST users, accounts/{guid}/proxies
 * (POST adds one, DELETE proxies/{proxy_guid} removes one) and /vpns; accounts/ and the proxies also
 * for a claims token in X-Kony-Authorization;</li>
 * <li>the users of an account, accounts/{guid}/users: listed, added with a role (they then sign in
 * as the settings' users do) and removed, users/{user_guid}; and the registration of an environment,
 * POST accounts/{guid}/environments;</li>
 * <li>for a claims token, the environments of an account, accounts/{guid}/environments, and one of
 * them, environments/{guid}, with the base URLs of their runtimes (see EnvironmentStandIn);</li>
 * <li>the publish API of those environments, a server that commands other machines: services
 * (kept with their definitions and libraries, and handed to the environment's services runtime),
 * the server war built from what it is sent, custom apps and the sync feature, each request
 * answered with its status (and services/{name} the service deployed); it also takes an access
 * token in X-Kony-Authorization; the start of a publish or unpublish of an app
 * (environments/{guid}/publish) goes to the console's public publish API;</li>
 * <li>the session manager's ping and logout, signed or with the access token in Authorization;</li>
 * <li>login, the claims-token issuer: a token for the user of the signed whoami it is sent, or of the
 * userid and password;</li>
 * <li>health_check.</li>
 * </ul>
 */
public class AccountsStandIn extends PlatformStandIn {

    private static final long serialVersionUID = 1L;
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private volatile boolean setUp;
    /** request token -> oauth_token_secret, consumer, callback and, once signed in, user and verifier */
    private final Map<String, JSONObject> requestTokens = new ConcurrentHashMap<String, JSONObject>();
    /** access token -> oauth_token_secret and user (primary_email) */
    private final Map<String, JSONObject> accessTokens = new ConcurrentHashMap<String, JSONObject>();
    /** primary_email -> last selected account id and last sign-in */
    private final Map<String, JSONObject> userState = new ConcurrentHashMap<String, JSONObject>();

    @Override
    protected void answer(String method, String path, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String route = method + " " + path;
        if (route.equals("GET /health_check")) {
            sendJson(response, 200, new JSONObject().put("status", "passed"));
        } else if (route.equals("GET /api/v1_0/accounts/config")) {
            config(request, response);
        } else if (route.equals("GET /setup")) {
            form(response, 200, "Set up the console", request.getContextPath() + "/setup", "redirect",
                    request.getParameter("redirect"), null);
        } else if (route.equals("POST /setup")) {
            setUp(request, response);
        } else if (route.equals("POST /oauth/request_token")) {
            requestToken(request, response);
        } else if (path.equals("/oauth/authorize")) {
            authorize(method, request, response);
        } else if (route.equals("POST /oauth/access_token")) {
            accessToken(request, response);
        } else if (route.equals("POST /login")) {
            login(request, response);
        } else if (path.equals("/ping") || path.equals("/logout")) {
            session(path, request, response);
        } else if (path.startsWith("/api/v1_0/")) {
            api(route.replaceFirst(" /api/v1_0", " "), request, response);
        } else {
            sendError(response, 404, "No such resource: " + path);
        }
    }

    private void config(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!setUp) {
            sendError(response, 412, "The console is not set up: an administrator signs in at "
                    + request.getContextPath() + "/setup");
            return;
        }
        String origin = origin(request);
        JSONObject console = settings.getJSONObject("console");
        sendJson(response, 200, new JSONObject()
                .put("accounts_api_url", origin + request.getContextPath() + "/api/v1_0/")
                .put("accounts_auth_url", origin + request.getContextPath())
                .put("tenant_auth_url", origin + "/auth")
                .put("waas_base_url", origin + "/workspace")
                .put("portal_consumer_key", console.getString("consumer_key"))
                .put("portal_consumer_secret", console.getString("consumer_secret")));
    }

    private void setUp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String redirect = request.getParameter("redirect");
        if (user(request.getParameter("primary_email"), request.getParameter("password")) == null) {
            form(response, 401, "Set up the console", request.getContextPath() + "/setup", "redirect", redirect,
                    "Wrong email or password.");
            return;
        }
        setUp = true;
        response.sendRedirect(redirect != null && redirect.startsWith("/") ? redirect : "/console/");
    }

    private void requestToken(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, String> oauth = oauthParameters(request);
        // Only the consumer key is looked up; oauth_signature is never recomputed here or on later
        // signed requests, unlike an OAuth 1.0a provider, which checks each signature against the
        // consumer and token secrets.
        if (consumerSecret(oauth.get("oauth_consumer_key")) == null) {
            send(response, 401, "text/plain", "oauth_problem=consumer_key_unknown");
            return;
        }
        String token = UUID.randomUUID().toString();
        JSONObject entry = new JSONObject().put("secret", UUID.randomUUID().toString())
                .put("consumer", oauth.get("oauth_consumer_key")).put("callback", oauth.get("oauth_callback"));
        requestTokens.put(token, entry);
        send(response, 200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret="
                + entry.getString("secret") + "&oauth_callback_confirmed=true");
    }

    /** The sign-in form for a request token; its POST, as a form or as JSON, signs the user in. */
    private void authorize(String method, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String action = request.getContextPath() + "/oauth/authorize";
        boolean json = String.valueOf(request.getContentType()).startsWith("application/json");
        JSONObject posted = json ? new JSONObject(body(request)) : null;
        String token = json ? posted.optString("oauth_token") : request.getParameter("oauth_token");
        JSONObject entry = token == null ? null : requestTokens.get(token);
        if (entry == null) {
            sendError(response, 400, "Unknown or used request token");
        } else if (method.equals("GET")) {
            form(response, 200, "Sign in", action, "oauth_token", token, null);
        } else {
            JSONObject user = json ? user(posted.optString("primary_email"), posted.optString("password"))
                    : user(request.getParameter("primary_email"), request.getParameter("password"));
            if (user == null && json) {
                sendError(response, 401, "Wrong email or password");
            } else if (user == null) {
                form(response, 401, "Sign in", action, "oauth_token", token, "Wrong email or password.");
            } else {
                String verifier = UUID.randomUUID().toString();
                entry.put("user", user.getString("primary_email")).put("verifier", verifier);
                userState(user).put("last_logged_on", now());
                JSONObject ui = settings.getJSONObject("accounts_ui");
                String uiToken = newAccessToken(user);
                Cookie cookie = new Cookie("oauth", URLEncoder.encode(new JSONObject()
                        .put("consumer_key", ui.getString("consumer_key"))
                        .put("consumer_secret", ui.getString("consumer_secret")).put("oauth_token", uiToken)
                        .put("oauth_token_secret", accessTokens.get(uiToken).getString("secret")).toString(), "UTF-8"));
                cookie.setPath("/");
                response.addCookie(cookie);
                String callback = entry.getString("callback");
                String redirect = callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token
                        + "&oauth_verifier=" + verifier;
                if (json) {
                    sendJson(response, 200, new JSONObject().put("redirect_url", redirect));
                } else {
                    response.sendRedirect(redirect);
                }
            }
        }
    }

    private void accessToken(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, String> oauth = oauthParameters(request);
        JSONObject entry = requestTokens.get(String.valueOf(oauth.get("oauth_token")));
        // The oauth_verifier sent with this request is never compared with the one stored at
        // sign-in. An OAuth 1.0a provider checks it before it gives out an access token.
        if (entry == null || !entry.has("user") || !entry.getString("consumer").equals(oauth.get("oauth_consumer_key"))) {
            send(response, 401, "text/plain", "oauth_problem=permission_denied");
            return;
        }
        requestTokens.remove(oauth.get("oauth_token"));
        String token = newAccessToken(user(entry.getString("user")));
        send(response, 200, "application/x-www-form-urlencoded",
                "oauth_token=" + token + "&oauth_token_secret=" + accessTokens.get(token).getString("secret"));
    }

    /**
     * The claims-token issuer: {userid, whoami}, whoami being a signed GET of whoami as an OAuth
     * header, or {userid, password}.
     */
    private void login(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject posted = new JSONObject(body(request));
        JSONObject entry = accessTokens.get(String.valueOf(headerParameters(posted.optString("whoami")).get("oauth_token")));
        JSONObject user = posted.has("password") ? user(posted.optString("userid"), posted.getString("password"))
                : entry == null ? null : user(entry.getString("user"));
        String userid = posted.optString("userid");
        if (user == null || userid.isEmpty()
                || !(userid.equalsIgnoreCase(user.getString("primary_email")) || userid.equals(user.optString("login_user_id")))) {
            sendError(response, 401, "The whoami token or password is not valid for user " + userid);
            return;
        }
        sendJson(response, 200, new JSONObject().put("claims_token", issueClaimsToken(user))
                .put("refresh_token", UUID.randomUUID().toString()));
    }

    /** The session manager: ping keeps the signed-in session; logout ends it (slo=true: all the user's tokens). */
    private void session(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String token = accessToken(request);
        JSONObject entry = token == null ? null : accessTokens.get(token);
        if (entry == null) {
            sendError(response, 401, "Not signed in");
            return;
        }
        if (path.equals("/logout")) {
            accessTokens.remove(token);
            if ("true".equals(request.getParameter("slo"))) {
                for (Iterator<JSONObject> i = accessTokens.values().iterator(); i.hasNext();) {
                    if (i.next().getString("user").equals(entry.getString("user"))) {
                        i.remove();
                    }
                }
            }
        }
        sendJson(response, 200, new JSONObject());
    }

    private void api(String route, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String token = accessToken(request);
        JSONObject user = token != null && accessTokens.containsKey(token) ? user(accessTokens.get(token).getString("user")) : null;
        JSONObject claims = claims(request.getHeader("X-Kony-Authorization"));
        if (user == null && claims != null) {
            user = user(claims.getString("primary_email"));
        }
        JSONObject byAccessToken = accessTokens.get(String.valueOf(request.getHeader("X-Kony-Authorization")));
        if (user == null && byAccessToken != null) {
            user = user(byAccessToken.getString("user"));
        }
        if (user == null) {
            sendError(response, 401, "Not signed in");
            return;
        }
        String[] parts = route.split("/");
        if (route.equals("GET /whoami")) {
            JSONObject whoami = new JSONObject(user.toString());
            whoami.remove("password");
            JSONArray accounts = new JSONArray();
            for (JSONObject account : accounts(user)) {
                accounts.put(new JSONObject().put("account_id", account.getString("account_id"))
                        .put("account_guid", account.getString("account_guid")));
            }
            JSONObject state = userState(user);
            sendJson(response, 200, whoami.put("accounts", accounts)
                    .put("last_selected_account_id", state.optString("last_selected_account_id", user.getJSONArray("accounts").getString(0)))
                    .put("last_logged_on", state.optString("last_logged_on", now())));
        } else if (route.equals("GET /accounts/") || route.equals("GET /accounts")) {
            JSONArray accounts = new JSONArray();
            String origin = origin(request);
            for (JSONObject account : accounts(user)) {
                accounts.put(new JSONObject().put("account_id", account.getString("account_id"))
                        .put("account_guid", account.getString("account_guid")).put("name", account.getString("name"))
                        .put("url", origin + "/console/?account_guid=" + account.getString("account_guid"))
                        .put("auth_url", origin + "/auth/" + account.getString("account_id"))
                        .put("workspace_url", origin + "/workspace/" + account.getString("workspace"))
                        .put("is_owner", true).put("is_admin", true).put("is_member", true));
            }
            sendJson(response, 200, accounts);
        } else if (route.equals("POST /users")) {
            JSONObject posted = new JSONObject(body(request));
            userState(user).put("last_selected_account_id", posted.getString("last_selected_account_id"));
            sendJson(response, 200, new JSONObject());
        } else if (parts.length >= 4 && parts[1].equals("accounts") && (parts[3].equals("proxies") || parts[3].equals("vpns"))) {
            for (JSONObject account : accounts(user)) {
                if (account.getString("account_guid").equals(parts[2])) {
                    proxies(parts, account, request, response);
                    return;
                }
            }
            sendError(response, 404, "No account " + parts[2] + " for this user");
        } else if (route.startsWith("GET /accounts/") && parts.length == 4 && parts[3].equals("environments")
                || route.startsWith("GET /environments/") && parts.length == 3) {
            environments(user, parts, origin(request), response);
        } else if (parts.length >= 4 && parts[1].equals("accounts") && parts[3].equals("users")
                || route.startsWith("POST /accounts/") && parts.length == 4 && parts[3].equals("environments")) {
            members(route, parts, user, request, response);
        } else if (parts.length > 3 && (parts[1].equals("environments") || parts[3].equals("environments"))) {
            publishApi(user, route, request, response);
        } else {
            sendError(response, 404, "No such resource: " + route);
        }
    }

    /** The environments of one of the user's accounts (by guid), or one of them (environments/{guid}). */
    private void environments(JSONObject user, String[] parts, String origin, HttpServletResponse response)
            throws IOException {
        JSONArray environments = new JSONArray();
        for (JSONObject account : accounts(user)) {
            for (Object environment : account.optJSONArray("environments") == null ? new JSONArray()
                    : account.getJSONArray("environments")) {
                JSONObject described = EnvironmentStandIn.describe((JSONObject) environment, origin);
                if (parts[1].equals("environments") && described.getString("environment_guid").equals(parts[2])) {
                    sendJson(response, 200, described);
                    return;
                } else if (parts[1].equals("accounts") && account.getString("account_guid").equals(parts[2])) {
                    environments.put(described);
                }
            }
        }
        if (parts[1].equals("environments")) {
            sendError(response, 404, "No environment " + parts[2] + " for this user");
        } else {
            sendJson(response, 200, environments);
        }
    }

    /**
     * The users of one of the user's accounts: GET lists them with their roles, POST adds one
     * (email, password, first_name, last_name, role; 409 for a known email), DELETE users/{user_guid}
     * takes one out of the account. POST environments registers an environment (name, host_name and
     * the base_urls of its features) with the account.
     */
    private void members(String route, String[] parts, JSONObject user, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        JSONObject account = null;
        for (JSONObject each : accounts(user)) {
            account = each.getString("account_guid").equals(parts[2]) ? each : account;
        }
        if (account == null) {
            sendError(response, 404, "No account " + parts[2] + " for this user");
            return;
        }
        String id = account.getString("account_id");
        synchronized (settings) {
            if (parts[3].equals("environments")) {
                JSONObject posted = new JSONObject(body(request));
                JSONObject environment = new JSONObject().put("environment_guid", UUID.randomUUID().toString())
                        .put("name", posted.getString("name")).put("host_name", posted.getString("host_name"))
                        .put("features", new JSONArray(posted.optJSONObject("base_urls", new JSONObject()).keySet()));
                account.put("environments", account.optJSONArray("environments", new JSONArray()).put(environment));
                sendJson(response, 201, EnvironmentStandIn.describe(environment, origin(request)));
            } else if (route.startsWith("GET ") && parts.length == 4) {
                JSONArray users = new JSONArray();
                for (Object member : settings.getJSONArray("users")) {
                    if (((JSONObject) member).getJSONArray("accounts").toList().contains(id)) {
                        users.put(member((JSONObject) member));
                    }
                }
                sendJson(response, 200, new JSONObject().put("users", users));
            } else if (route.startsWith("POST ") && parts.length == 4) {
                JSONObject posted = new JSONObject(body(request));
                if (user(posted.optString("email")) != null) {
                    sendError(response, 409, "A user with the email " + posted.optString("email") + " already exists");
                    return;
                }
                JSONObject member = new JSONObject().put("primary_email", posted.getString("email"))
                        .put("password", posted.getString("password")).put("first_name", posted.optString("first_name"))
                        .put("last_name", posted.optString("last_name")).put("role", posted.optString("role", "Member"))
                        .put("user_guid", UUID.randomUUID().toString()).put("accounts", new JSONArray().put(id));
                settings.getJSONArray("users").put(member);
                sendJson(response, 201, member(member));
            } else if (route.startsWith("DELETE ") && parts.length == 5) {
                for (Object member : settings.getJSONArray("users")) {
                    List<Object> ids = ((JSONObject) member).getJSONArray("accounts").toList();
                    if (((JSONObject) member).getString("user_guid").equals(parts[4]) && ids.remove(id)) {
                        ((JSONObject) member).put("accounts", new JSONArray(ids));
                        sendJson(response, 200, new JSONObject());
                        return;
                    }
                }
                sendError(response, 404, "No user " + parts[4] + " in account " + parts[2]);
            } else {
                sendError(response, 404, "No such resource: " + route);
            }
        }
    }

    /** A user of an account as the users list answers it; the settings' users are its owners. */
    private static JSONObject member(JSONObject user) {
        return new JSONObject().put("user_guid", user.getString("user_guid")).put("email", user.getString("primary_email"))
                .put("first_name", user.optString("first_name")).put("last_name", user.optString("last_name"))
                .put("role", user.optString("role", "Owner"));
    }

    /** A sign-in form with the field ids primary_email and password, one hidden field and an optional error. */
    private static void form(HttpServletResponse response, int status, String title, String action, String hiddenName,
            String hiddenValue, String error) throws IOException {
        send(response, status, "text/html", "<!DOCTYPE html>\n<html><head><title>" + title + "</title></head><body>\n<h1>"
                + title + "</h1>\n" + (error == null ? "" : "<p id=\"error\">" + error + "</p>\n")
                + "<form method=\"post\" action=\"" + action + "\">\n"
                + "<input type=\"hidden\" name=\"" + hiddenName + "\" value=\""
                + StringEscapeUtils.escapeHtml(hiddenValue == null ? "" : hiddenValue) + "\">\n"
                + "<label>Email <input id=\"primary_email\" name=\"primary_email\" type=\"email\"></label>\n"
                + "<label>Password <input id=\"password\" name=\"password\" type=\"password\"></label>\n"
                + "<button type=\"submit\">Sign in</button>\n</form>\n</body></html>\n");
    }

    private String newAccessToken(JSONObject user) {
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, new JSONObject().put("secret", UUID.randomUUID().toString())
                .put("user", user.getString("primary_email")));
        return token;
    }

    /** The access token of a request: the oauth_token of its OAuth header, or the raw Authorization header. */
    private static String accessToken(HttpServletRequest request) throws UnsupportedEncodingException {
        String authorization = request.getHeader("Authorization");
        if (authorization == null) {
            return null;
        }
        // A signed request counts as the token's user from its oauth_token alone. The signature,
        // timestamp and nonce in the header are not checked here, as an OAuth 1.0a provider would
        // check them.
        return authorization.startsWith("OAuth ") ? oauthParameters(request).get("oauth_token") : authorization;
    }

    private static Map<String, String> oauthParameters(HttpServletRequest request) throws UnsupportedEncodingException {
        return headerParameters(String.valueOf(request.getHeader("Authorization")));
    }

    private static Map<String, String> headerParameters(String header) throws UnsupportedEncodingException {
        Map<String, String> parameters = new HashMap<String, String>();
        for (Matcher m = OAUTH_PARAM.matcher(header); m.find();) {
            parameters.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        return parameters;
    }

    private String consumerSecret(String consumerKey) {
        for (String consumer : new String[] { "console", "accounts_ui", "test_automation" }) {
            if (settings.getJSONObject(consumer).getString("consumer_key").equals(consumerKey)) {
                return settings.getJSONObject(consumer).getString("consumer_secret");
            }
        }
        return null;
    }

    private JSONObject user(String email, String password) {
        JSONObject user = user(email);
        return user != null && user.getString("password").equals(password) ? user : null;
    }

    private JSONObject user(String email) {
        for (Object user : settings.getJSONArray("users")) {
            if (((JSONObject) user).getString("primary_email").equalsIgnoreCase(String.valueOf(email))) {
                return (JSONObject) user;
            }
        }
        return null;
    }

    private JSONObject userState(JSONObject user) {
        String email = user.getString("primary_email");
        userState.putIfAbsent(email, new JSONObject());
        return userState.get(email);
    }

    /** An account's proxies or vpns: GET lists them, POST adds a proxy (with a proxy_guid), DELETE proxies/{guid} removes one. */
    private void proxies(String[] parts, JSONObject account, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!account.has(parts[3])) {
            account.put(parts[3], new JSONArray());
        }
        JSONArray list = account.getJSONArray(parts[3]);
        String method = parts[0].trim();
        if (parts.length == 4 && method.equals("GET")) {
            sendJson(response, 200, list);
        } else if (parts.length == 4 && method.equals("POST") && parts[3].equals("proxies")) {
            JSONObject proxy = new JSONObject(body(request)).put("proxy_guid", UUID.randomUUID().toString());
            list.put(proxy);
            sendJson(response, 200, proxy);
        } else if (parts.length == 5 && method.equals("DELETE") && parts[3].equals("proxies")) {
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).optString("proxy_guid").equals(parts[4])) {
                    sendJson(response, 200, list.remove(i));
                    return;
                }
            }
            sendError(response, 404, "No proxy " + parts[4]);
        } else {
            sendError(response, 404, "No such resource: " + String.join("/", parts));
        }
    }

    private List<JSONObject> accounts(JSONObject user) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (Object account : settings.getJSONArray("accounts")) {
            for (Object id : user.getJSONArray("accounts")) {
                if (((JSONObject) account).getString("account_id").equals(id)) {
                    found.add((JSONObject) account);
                }
            }
        }
        return found;
    }

    /**
     * What the publish API holds for one environment: the services it was sent (by name), their
     * definitions (the serviceconfig zip's entries, each under its service's folder) and custom
     * libraries, the status of each request, the custom apps, and the sync feature's interceptor.
     */
    private static final class Published {
        final Map<String, JSONObject> services = new LinkedHashMap<String, JSONObject>();
        final Map<String, byte[]> definitions = new TreeMap<String, byte[]>();
        final Map<String, byte[]> libraries = new TreeMap<String, byte[]>();
        final Map<String, String> requests = new HashMap<String, String>();
        final Map<String, JSONObject> applications = new LinkedHashMap<String, JSONObject>();
        byte[] interceptor;
    }

    /** environment guid -> what was published to it */
    private final Map<String, Published> published = new ConcurrentHashMap<String, Published>();

    /**
     * The publish API of the environments of the user's accounts, environments/{guid}/... (and
     * accounts/{guid}/environments/{guid}/applications/{id}): services, custom apps and the sync
     * feature, each request answered at once with its status; the services deployed go to the
     * environment's services runtime. 404 for an environment the user has not.
     */
    private void publishApi(JSONObject user, String route, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String method = route.substring(0, route.indexOf(' '));
        String[] parts = route.substring(route.indexOf(' ') + 2).split("/");
        String account = parts[0].equals("accounts") ? parts[1] : null;
        parts = account == null ? parts : Arrays.copyOfRange(parts, 2, parts.length);
        JSONObject environment = null;
        for (JSONObject each : accounts(user)) {
            if (account == null || each.getString("account_guid").equals(account)) {
                JSONObject found = EnvironmentStandIn.environment(new JSONObject().put("accounts", new JSONArray().put(each)), parts[1]);
                environment = found == null ? environment : found;
            }
        }
        if (environment == null) {
            sendError(response, 404, "No environment " + parts[1] + " for this user");
            return;
        }
        if (account == null && route.matches("POST /environments/[^/]+/(un)?publish")) {
            consolePublish(user, parts[1], parts[2], request, response);
            return;
        }
        published.putIfAbsent(parts[1], new Published());
        Published held = published.get(parts[1]);
        String rest = method + " " + StringUtils.join(Arrays.copyOfRange(parts, 2, parts.length), '/');
        List<?> features = environment.getJSONArray("features").toList();
        synchronized (held) {
            if (rest.equals("POST services") && "DELETE".equalsIgnoreCase(request.getHeader("X-HTTP-Method-Override"))) {
                unpublishServices(environment, held, request, response);
            } else if (rest.equals("POST services")) {
                publishServices(environment, held, request, response);
            } else if (rest.equals("POST services/download")) {
                serverWar(held, request, response);
            } else if (rest.matches("GET (services|applications)/[^/]+/status")) {
                String status = rest.startsWith("GET services/") ? held.requests.get(parts[3])
                        : held.applications.containsKey(parts[3]) ? held.applications.get(parts[3]).getString("status") : null;
                if (status == null) {
                    sendError(response, 404, "No request " + parts[3] + " in environment " + parts[1]);
                } else {
                    sendJson(response, 200, new JSONObject().put("status", status));
                }
            } else if (rest.matches("GET services/[^/]+") && held.services.containsKey(parts[3])) {
                sendJson(response, 200, new JSONObject(held.services.get(parts[3]).toString()).put("status", "deployed"));
            } else if (rest.matches("GET features/[^/]+/publishable")) {
                if (features.contains(parts[3])) {
                    sendJson(response, 200, new JSONObject().put("publishable",
                            EnvironmentStandIn.status(environment, parts[3]).equals("provisioned") ? "True" : "False"));
                } else {
                    sendError(response, 406, "The feature " + parts[3] + " is not provisioned in environment " + parts[1]);
                }
            } else if (!features.contains("sync") && rest.matches("\\w+ features/sync.*")) {
                sendError(response, 404, "The feature sync is not provisioned in environment " + parts[1]);
            } else if (rest.equals("GET features/sync/status")) {
                sendJson(response, 200, new JSONObject().put("status", EnvironmentStandIn.status(environment, "sync")));
            } else if (rest.equals("POST features/sync") || rest.equals("DELETE features/sync")) {
                held.interceptor = method.equals("POST") ? parts(request).get("interceptor") : null;
                sendJson(response, 202, new JSONObject().put("name", request.getParameter("name")));
            } else if (rest.equals("POST applications")) {
                publishApplication(held, parts[1], request, response);
            } else if (rest.matches("DELETE applications/[^/]+") && account != null) {
                if (held.applications.remove(parts[3]) == null) {
                    sendError(response, 404, "No application " + parts[3] + " in environment " + parts[1]);
                } else {
                    sendJson(response, 200, new JSONObject());
                }
            } else {
                sendError(response, 404, "No such resource: " + route);
            }
        }
    }

    /**
     * The start of a publish or unpublish of an app ({app_id, action}) to an environment: handed to
     * the public publish API of the console of the environment's account, whose answer comes back as
     * it is, with the console's session cookie; the steps go on at the answer's self link.
     */
    private void consolePublish(JSONObject user, String environment, String operation, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        JSONObject sent = new JSONObject(body(request));
        String account = null;
        for (JSONObject each : accounts(user)) {
            if (EnvironmentStandIn.environment(new JSONObject().put("accounts", new JSONArray().put(each)), environment) != null) {
                account = each.getString("account_guid");
            }
        }
        HttpPost post = new HttpPost(origin(request) + "/console/api/v1/environments/" + environment + "/" + operation
                + "?account_guid=" + account + "&app_id=" + URLEncoder.encode(sent.optString("app_id"), "UTF-8")
                + "&action=" + URLEncoder.encode(sent.optString("action", "start"), "UTF-8"));
        post.addHeader("X-Kony-Authorization", request.getHeader("X-Kony-Authorization"));
        post.addHeader("Accept", "application/json");
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpResponse answer = client.execute(post);
            for (Header cookie : answer.getHeaders("Set-Cookie")) {
                response.addHeader("Set-Cookie", cookie.getValue());
            }
            send(response, answer.getStatusLine().getStatusCode(), "application/json", EntityUtils.toString(answer.getEntity()));
        }
    }

    /**
     * Services: multipart serviceconfig (a zip, a folder per service), customlib (a zip of jars) and
     * json ({services: [{service_id, name, description, api_version, jars}], deploy: "false"?}).
     * 202 with the request's services_guid; unless deploy is "false", the environment's services go
     * to its runtime, and the request's status tells whether the runtime took them.
     */
    private void publishServices(JSONObject environment, Published held, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        Map<String, byte[]> parts = parts(request);
        JSONObject sent = parts.containsKey("json") ? new JSONObject(new String(parts.get("json"), "UTF-8")) : null;
        if (sent == null || sent.optJSONArray("services") == null || !parts.containsKey("serviceconfig")) {
            sendError(response, 400, "A publish of services needs the parts serviceconfig and json with its services");
            return;
        }
        for (Object service : sent.getJSONArray("services")) {
            remove(held, ((JSONObject) service).getString("name"));
            held.services.put(((JSONObject) service).getString("name"), (JSONObject) service);
        }
        held.definitions.putAll(unzip(parts.get("serviceconfig")));
        held.libraries.putAll(unzip(parts.get("customlib")));
        boolean deploy = !"false".equals(sent.optString("deploy"));
        String guid = UUID.randomUUID().toString();
        held.requests.put(guid, !deploy || handOver(environment, held, request) ? "deployed" : "deploy_failed");
        sendJson(response, 202, new JSONObject().put("services_guid", guid));
    }

    /** The DELETE of services: {services: [{id, api_version}]}, ?deploy=false; 202 with the request's services_guid. */
    private void unpublishServices(JSONObject environment, Published held, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        for (Object service : new JSONObject(body(request)).getJSONArray("services")) {
            remove(held, ((JSONObject) service).getString("id"));
        }
        boolean deploy = !"false".equals(request.getParameter("deploy"));
        String guid = UUID.randomUUID().toString();
        held.requests.put(guid, !deploy || handOver(environment, held, request) ? "removed" : "remove_failed");
        sendJson(response, 202, new JSONObject().put("services_guid", guid));
    }

    private static void remove(Published held, String name) {
        held.services.remove(name);
        held.definitions.keySet().removeIf(entry -> entry.startsWith(name + "/"));
    }

    /**
     * Hands the environment's services to its services runtime at its base URL, as the server
     * that deploys them does: the definitions as a serviceconfig zip and the custom libraries as a
     * customlib zip, under the request's claims token. Answers whether the runtime took them.
     */
    private boolean handOver(JSONObject environment, Published held, HttpServletRequest request) throws IOException {
        String server = EnvironmentStandIn.describe(environment, origin(request)).getJSONObject("base_urls").optString("server");
        if (server.isEmpty()) {
            return false;
        }
        HttpPost post = new HttpPost(server + "/api/v1/services");
        post.addHeader("X-Kony-Authorization", request.getHeader("X-Kony-Authorization"));
        post.setEntity(MultipartEntityBuilder.create()
                .addBinaryBody("serviceconfig", zip(held.definitions), ContentType.APPLICATION_OCTET_STREAM, "serviceconfig.zip")
                .addBinaryBody("customlib", zip(held.libraries), ContentType.APPLICATION_OCTET_STREAM, "customlib.zip").build());
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            return client.execute(post).getStatusLine().getStatusCode() == 200;
        }
    }

    /**
     * The server war of the services it is sent (multipart json: services and deletedServices, and
     * customlib): their definitions that the environment holds under WEB-INF/services, the
     * libraries under WEB-INF/lib, and the json it was built from as META-INF/services.json.
     */
    private void serverWar(Published held, HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, byte[]> parts = parts(request);
        if (!parts.containsKey("json")) {
            sendError(response, 400, "The server war needs the part json");
            return;
        }
        JSONObject sent = new JSONObject(new String(parts.get("json"), "UTF-8"));
        Map<String, byte[]> war = new TreeMap<String, byte[]>();
        war.put("META-INF/services.json", sent.toString(2).getBytes("UTF-8"));
        for (Object service : sent.optJSONArray("services") == null ? new JSONArray() : sent.getJSONArray("services")) {
            for (Map.Entry<String, byte[]> entry : held.definitions.entrySet()) {
                if (entry.getKey().startsWith(((JSONObject) service).getString("name") + "/")) {
                    war.put("WEB-INF/services/" + entry.getKey(), entry.getValue());
                }
            }
        }
        for (Map.Entry<String, byte[]> library : unzip(parts.get("customlib")).entrySet()) {
            war.put("WEB-INF/lib/" + library.getKey(), library.getValue());
        }
        sendBytes(response, "application/octet-stream", zip(war));
    }

    /**
     * A custom app: multipart war, appconfig and json {name, app_id, description}; 202 with its
     * Location. With overwrite=false, 400 when the environment has an app of that name.
     */
    private void publishApplication(Published held, String environment, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        Map<String, byte[]> parts = parts(request);
        JSONObject sent = parts.containsKey("json") ? new JSONObject(new String(parts.get("json"), "UTF-8")) : null;
        if (sent == null || !parts.containsKey("war") || sent.optString("name").isEmpty()) {
            sendError(response, 400, "A custom app needs the parts war and json with its name");
            return;
        }
        for (JSONObject other : held.applications.values()) {
            if (other.getString("name").equals(sent.getString("name")) && "false".equals(request.getParameter("overwrite"))) {
                sendError(response, 400, "An application named " + sent.getString("name") + " is in this environment");
                return;
            }
        }
        String id = UUID.randomUUID().toString();
        held.applications.put(id, sent.put("war_size", parts.get("war").length).put("status", "deployed"));
        response.setHeader("Location", origin(request) + request.getContextPath() + "/api/v1_0/environments/" + environment
                + "/applications/" + id);
        sendJson(response, 202, new JSONObject().put("app_guid", id));
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
