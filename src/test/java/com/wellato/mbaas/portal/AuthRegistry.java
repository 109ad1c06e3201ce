package com.wellato.mbaas.portal;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.mock.web.MockHttpSession;

/**
 * Registers an app in the auth service of a signed-in session as a publish does: the bulk import
 * of the app of an environment with its services, under the session's claims token.
 */
public final class AuthRegistry {

    /** The first environment of the stand-ins' first account. */
    public static final String DEVELOPMENT = "e0000000-0000-4000-8000-000000000001";

    private AuthRegistry() {
    }

    /** Answers the app as the auth service lists it (appid, appkey, appsecret, ...). */
    public static JSONObject register(MockHttpSession session, String baseid, String envguid, JSONArray svcs)
            throws IOException {
        String authUrl = (String) session.getAttribute("authService_url");
        String token = (String) session.getAttribute("accounts_token");
        // publish_meta is JSON held as a string inside the JSON. publish_id is left empty.
        JSONObject app = new JSONObject().put("baseid", baseid).put("envguid", envguid).put("displayname", baseid)
                .put("publish_id", "").put("publish_status", "published").put("publish_meta", "{\"confirm\":true}")
                .put("svcs", svcs);
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(authUrl + "/api/v1/import");
            // The token goes into the Authorization header as it is, with no scheme prefix.
            post.addHeader("Authorization", token);
            post.setEntity(new StringEntity(new JSONObject().put("apps", new JSONArray().put(app)).toString(),
                    ContentType.APPLICATION_JSON));
            // The import answer is consumed unread so the client can reuse its connection. Its
            // status is not checked, so a failed import only shows up as missing content below.
            EntityUtils.consume(client.execute(post).getEntity());
            // baseid and envguid go into the query unencoded, so they must contain only characters
            // that are valid in a URL.
            HttpGet get = new HttpGet(authUrl + "/api/v1/apps?baseid=" + baseid + "&envguid=" + envguid);
            get.addHeader("Authorization", token);
            // Answers the first app listed for this baseid and envguid. If none is listed,
            // getJSONObject throws a JSONException.
            return new JSONObject(EntityUtils.toString(client.execute(get).getEntity())).getJSONArray("content")
                    .getJSONObject(0);
        }
    }

    /** Makes an identity provider in the auth service as the test-automation library does; answers its URL. */
    public static String provider(MockHttpSession session, String name, String type) throws IOException {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(session.getAttribute("authService_url") + "/api/v1/providers");
            post.addHeader("Authorization", (String) session.getAttribute("accounts_token"));
            // A multipart form whose config is an empty JSON object.
            post.setEntity(MultipartEntityBuilder.create().addTextBody("name", name).addTextBody("type", type)
                    .addTextBody("config", "{}").build());
            return new JSONObject(EntityUtils.toString(client.execute(post).getEntity())).getString("self");
        }
    }

    /** A service association as the publish sends it, at the environment's services runtime. */
    public static JSONObject service(ConsoleWebApp app, String name, String type, String envguid) {
        // Only an ObjectService gets the data/v1/ segment:
        // origin/env/<envguid>/server/services/data/v1/<name>. Every other type gets
        // origin/env/<envguid>/server/services/<name>.
        return new JSONObject().put("name", name).put("type", type).put("version", "1.0").put("serviceconfig", "{}")
                .put("userid", "user1").put("serviceurl", app.platform.origin + "/env/" + envguid + "/server/services/"
                        + (type.equals("ObjectService") ? "data/v1/" : "") + name);
    }
}
