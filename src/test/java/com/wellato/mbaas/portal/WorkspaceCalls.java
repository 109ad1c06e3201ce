package com.wellato.mbaas.portal;

import java.io.IOException;

import javax.servlet.http.HttpSession;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The workspace's own calls, as a user makes them beside the console: to the signed-in session's
 * workspace_url, with its claims token.
 */
public final class WorkspaceCalls {

    private final String base;
    private final String token;

    public WorkspaceCalls(HttpSession session) {
        // Both values are read once here; a later change to the session does not reach this
        // instance.
        base = (String) session.getAttribute("workspace_url");
        token = (String) session.getAttribute("accounts_token");
    }

    /** A multipart request of field names and values (a String, or a byte[] sent as a file); answers its JSON. */
    public JSONObject multipart(String method, String path, Object... fields) throws IOException {
        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        // Fields come in name and value pairs: an odd count throws at fields[i + 1], and a value
        // that is neither a String nor a byte[] throws ClassCastException.
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] instanceof byte[]) {
                // The file name of the part is the field's own name, e.g. "content".
                entity.addBinaryBody((String) fields[i], (byte[]) fields[i + 1], ContentType.APPLICATION_OCTET_STREAM,
                        (String) fields[i]);
            } else {
                entity.addTextBody((String) fields[i], (String) fields[i + 1]);
            }
        }
        // The answer is decoded as UTF-8 and must be a JSON object.
        return new JSONObject(new String(send(RequestBuilder.create(method).setEntity(entity.build()), path), "UTF-8"));
    }

    /** A request with the body as it is (or none); answers the body of the 200 it must get. */
    public byte[] send(String method, String path, byte[] body) throws IOException {
        // A null body sends the request with no entity.
        return send(RequestBuilder.create(method).setEntity(body == null ? null : new ByteArrayEntity(body)), path);
    }

    private byte[] send(RequestBuilder request, String path) throws IOException {
        // Each request gets its own client, which is closed even when the request fails.
        CloseableHttpClient client = HttpClients.createDefault();
        try {
            HttpResponse response = client.execute(request.setUri(base + "/" + path)
                    .addHeader("X-Kony-Authorization", token).build());
            // The body is read before the status is checked so that a failure's message carries
            // it.
            byte[] body = EntityUtils.toByteArray(response.getEntity());
            // Any status other than 200, even 201 or 204, counts as a failure.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException(request.getMethod() + " " + path + " answered " + response.getStatusLine() + ": "
                        + new String(body, "UTF-8"));
            }
            return body;
        } finally {
            client.close();
        }
    }
}
