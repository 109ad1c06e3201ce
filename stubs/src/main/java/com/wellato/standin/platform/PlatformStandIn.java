package com.wellato.standin.platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Stand-in helper, not a product: the base of the platform's stand-in servers in stubs/platform,
 * each a servlet in a context of its own on the console's Jetty. It reads the stand-ins' shared
 * settings (the context parameter "settings", a path from the context's folder), hands each request
 * to the stand-in with its path inside the context, and makes and checks the claims tokens that the
 * accounts stand-in issues: the payload in base64url, a dot, and its HMAC-SHA256 under the settings'
 * token_secret, so every stand-in can check them.
 */
public abstract class PlatformStandIn extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected JSONObject settings;

    @Override
    public void init() throws ServletException {
        File file = new File(getServletContext().getRealPath("/"), getServletContext().getInitParameter("settings"));
        try {
            settings = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ServletException("Cannot read the stand-in settings " + file, e);
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
        answer(request.getMethod(), path, request, response);
    }

    /** Answers one request; path is the part after the context path, starting with "/". */
    protected abstract void answer(String method, String path, HttpServletRequest request, HttpServletResponse response)
            throws IOException;

    /** scheme://host:port that the request came to: the console's origin. */
    protected static String origin(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
    }

    protected static String body(HttpServletRequest request) throws IOException {
        return IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
    }

    protected static void send(HttpServletResponse response, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        response.setStatus(status);
        response.setContentType(contentType + ";charset=UTF-8");
        response.setContentLength(bytes.length);
        response.getOutputStream().write(bytes);
    }

    protected static void sendJson(HttpServletResponse response, int status, Object json) throws IOException {
        send(response, status, "application/json", json.toString());
    }

    protected static void sendError(HttpServletResponse response, int status, String message) throws IOException {
        sendJson(response, status, new JSONObject().put("message", message));
    }

    protected static void sendBytes(HttpServletResponse response, String contentType, byte[] bytes) throws IOException {
        response.setStatus(200);
        response.setContentType(contentType);
        response.setContentLength(bytes.length);
        response.getOutputStream().write(bytes);
    }

    /** The parts of a multipart request by name; empty for another body. */
    protected static Map<String, byte[]> parts(HttpServletRequest request) throws IOException {
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        if (String.valueOf(request.getContentType()).startsWith("multipart/")) {
            try {
                for (Part part : request.getParts()) {
                    parts.put(part.getName(), IOUtils.toByteArray(part.getInputStream()));
                }
            } catch (ServletException e) {
                throw new IOException(e);
            }
        }
        return parts;
    }

    /** The files of a zip by name (none for null); folders left out. */
    protected static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new TreeMap<String, byte[]>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip == null ? new byte[0] : zip));
        for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
            if (!entry.isDirectory()) {
                entries.put(entry.getName(), IOUtils.toByteArray(in));
            }
        }
        return entries;
    }

    /** A zip of the files by name; a null file is left out. */
    protected static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            if (entry.getValue() != null) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        zip.close();
        return bytes.toByteArray();
    }

    /** A claims token for the user, good for an hour; exp is in epoch milliseconds. */
    protected JSONObject issueClaimsToken(JSONObject user) {
        long exp = System.currentTimeMillis() + 3600 * 1000L;
        JSONObject payload = new JSONObject().put("user_guid", user.getString("user_guid"))
                .put("primary_email", user.getString("primary_email")).put("exp", exp)
                .put("jti", UUID.randomUUID().toString());
        String encoded = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("value", encoded + "." + sign(encoded)).put("exp", exp);
    }

    /** The payload of a claims token that the accounts stand-in issued and that has not expired, or null. */
    protected JSONObject claims(String token) {
        int dot = token == null ? -1 : token.indexOf('.');
        if (dot < 0 || !MessageDigest.isEqual(sign(token.substring(0, dot)).getBytes(StandardCharsets.UTF_8),
                token.substring(dot + 1).getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(token.substring(0, dot)),
                StandardCharsets.UTF_8));
        return payload.getLong("exp") > System.currentTimeMillis() ? payload : null;
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(settings.getString("token_secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
