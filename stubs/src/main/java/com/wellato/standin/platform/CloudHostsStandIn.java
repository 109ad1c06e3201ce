package com.wellato.standin.platform;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Stand-in for the host names of the platform's services, not a product: served at the root of the
 * console's origin. In the cloud each service has a host of its own, and the test-automation
 * library derives them from its settings: the accounts service at the root of its accounts URL
 * (api/v1_0, oauth), the accounts' own auth at accounts.auth, an account's auth at {account}.auth
 * (on-premise at {account} beside accounts), its workspace at {account}.workspace, and the console
 * of an on-premise install at mfconsole. Here each of those names is the first path segment, and
 * the request is handed (a forward to another context of the same server) to the stand-in that
 * serves it, so the library and the console reach the same stand-ins; mfconsole redirects to the
 * console. An environment's host name (its services runtime and sync console) and
 * {host name}.logic (its logic server) go to the environment stand-in.
 */
public class CloudHostsStandIn extends PlatformStandIn {

    private static final long serialVersionUID = 1L;

    @Override
    protected void answer(String method, String path, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String[] parts = path.split("/", 3);
        String host = parts.length > 1 ? parts[1] : "";
        String rest = parts.length > 2 ? "/" + parts[2] : "";
        String tenant = host.replaceFirst("\\.auth$", "");
        if (host.equals("api") || host.equals("oauth")) {
            forward("/accounts", path, request, response);
        } else if (host.equals("accounts.auth")) {
            forward("/accounts", rest, request, response);
        } else if (isAccount(tenant)) {
            forward("/auth", "/" + tenant + rest, request, response);
        } else if (host.endsWith(".workspace")) {
            forward("/workspace", path, request, response);
        } else if (runtime(host, rest) != null) {
            forward("/env", runtime(host, rest), request, response);
        } else if (host.equals("mfconsole")) {
            response.sendRedirect("/console" + rest + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
        } else {
            sendError(response, 404, "No such host: " + host);
        }
    }

    private void forward(String context, String path, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        try {
            getServletContext().getContext(context).getRequestDispatcher(path).forward(request, response);
        } catch (ServletException e) {
            throw new IOException(e);
        }
    }

    /**
     * The path at the environment stand-in of a runtime host: an environment's host name for its
     * services runtime (services/, admin/) and sync console (syncconsole), {host name}.logic for its
     * logic server; null for another host.
     */
    private String runtime(String host, String rest) {
        for (Object account : settings.getJSONArray("accounts")) {
            for (Object each : ((JSONObject) account).getJSONArray("environments")) {
                JSONObject environment = (JSONObject) each;
                String at = "/" + environment.getString("environment_guid");
                if (host.equals(environment.getString("host_name") + ".logic")) {
                    return at + "/logic" + rest;
                } else if (host.equals(environment.getString("host_name"))) {
                    return at + (rest.startsWith("/syncconsole") ? "/sync" : "/server") + rest;
                }
            }
        }
        return null;
    }

    private boolean isAccount(String accountId) {
        for (Object account : settings.getJSONArray("accounts")) {
            if (((JSONObject) account).getString("account_id").equals(accountId)) {
                return true;
            }
        }
        return false;
    }
}
