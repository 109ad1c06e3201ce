/*
 * Answers the listed API Gateway reads and a test invocation from the JSON it is given. It checks
 * each request's Signature Version 4 signature with the AWS SDK's signer. Unlike API Gateway, it
 * ignores paging parameters such as limit and position and answers each list in a single page.
 */
package com.wellato.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import software.amazon.awssdk.http.ContentStreamProvider;
import software.amazon.awssdk.http.SdkHttpMethod;
import software.amazon.awssdk.http.SdkHttpRequest;
import software.amazon.awssdk.http.auth.aws.signer.AwsV4FamilyHttpSigner;
import software.amazon.awssdk.http.auth.aws.signer.AwsV4HttpSigner;
import software.amazon.awssdk.http.auth.spi.signer.HttpSigner;
import software.amazon.awssdk.identity.spi.AwsCredentialsIdentity;

/**
 * Stand-in for the Amazon API Gateway management API, which can't be had here: the reads that
 * com.wellato.apigateway makes through the AWS SDK, answered from the one key pair and the REST APIs it
 * is given. Each API is {"id", "name", "description", "stages": [...], "resources": [{"id", "path",
 * "resourceMethods": {"GET": {method}}}], "models": [{"name", "contentType", "schema"}]}, in the
 * management API's JSON. Every request must be signed (AWS Signature Version 4) with the key pair; the
 * AWS SDK's signer checks the signature. A test invocation of a method (POST to it) answers the
 * application/json template of its MOCK integration's "200" response.
 */
public class APIGatewayStandIn extends StandInServer {

    private static final Pattern AUTHORIZATION = Pattern.compile(
            "AWS4-HMAC-SHA256 Credential=([^/]+)/[^/]+/([^/]+)/([^/]+)/aws4_request, ?SignedHeaders=([^,]+), ?Signature=(\\w+)");

    private final String accessKeyId;
    private final String secretKey;
    private final JSONArray apis;

    public APIGatewayStandIn(String accessKeyId, String secretKey, JSONArray apis) {
        this.accessKeyId = accessKeyId;
        this.secretKey = secretKey;
        this.apis = apis;
    }

    @Override
    protected void answer(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher signature = AUTHORIZATION.matcher(authorization == null ? "" : authorization);
        if (!signature.matches() || !signature.group(1).equals(accessKeyId)) {
            error(exchange, 403, "UnrecognizedClientException", "The security token included in the request is invalid.");
            return;
        }
        byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
        if (!signature.group(5).equals(sign(exchange, body, signature.group(2), signature.group(3), signature.group(4)))) {
            error(exchange, 403, "InvalidSignatureException", "The request signature we calculated does not match the signature you provided.");
            return;
        }
        // /restapis[/{api}/(stages|resources[/{resource}/methods/{method}]|models/{model})]
        String[] parts = exchange.getRequestURI().getPath().split("/");
        JSONObject api = parts.length > 2 ? find(apis, "id", parts[2]) : null;
        if (parts.length == 2 && parts[1].equals("restapis")) {
            send(exchange, 200, new JSONObject().put("item", apis).toString());
        } else if (api != null && parts.length == 4 && api.has(parts[3])) {
            send(exchange, 200, new JSONObject().put("item", api.getJSONArray(parts[3])).toString());
        } else if (api != null && parts.length == 7 && parts[3].equals("resources") && find(api.getJSONArray("resources"), "id", parts[4]) != null
                && find(api.getJSONArray("resources"), "id", parts[4]).getJSONObject("resourceMethods").has(parts[6])) {
            JSONObject method = find(api.getJSONArray("resources"), "id", parts[4]).getJSONObject("resourceMethods").getJSONObject(parts[6]);
            JSONObject mock = method.optJSONObject("methodIntegration") == null ? null : method.getJSONObject("methodIntegration");
            if (!exchange.getRequestMethod().equals("POST")) {
                send(exchange, 200, method.toString());
            } else if (mock == null || !mock.optString("type").equals("MOCK")) {
                error(exchange, 400, "BadRequestException", "The method has no MOCK integration to invoke");
            } else {
                // The MOCK integration's response template is sent back as written, whereas API
                // Gateway evaluates it as a mapping template when it tests a method.
                send(exchange, 200, new JSONObject().put("status", 200).put("latency", 0).put("log", "MOCK integration")
                        .put("body", mock.getJSONObject("integrationResponses").getJSONObject("200").getJSONObject("responseTemplates")
                        .getString("application/json")).toString());
            }
        } else if (api != null && parts.length == 5 && parts[3].equals("models") && find(api.getJSONArray("models"), "name", parts[4]) != null) {
            send(exchange, 200, find(api.getJSONArray("models"), "name", parts[4]).toString());
        } else {
            error(exchange, 404, "NotFoundException", "Invalid identifier specified");
        }
    }

    /** The signature of the request as the SDK's signer makes it with the secret key, over the headers that were signed and the body. */
    private String sign(HttpExchange exchange, byte[] body, String region, String service, String signedHeaders) {
        String query = exchange.getRequestURI().getRawQuery();
        SdkHttpRequest.Builder request = SdkHttpRequest.builder()
                .method(SdkHttpMethod.fromValue(exchange.getRequestMethod()))
                .uri(URI.create("http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath()
                        + (query == null ? "" : "?" + query)));
        for (String name : signedHeaders.split(";")) {
            request.putHeader(name, exchange.getRequestHeaders().get(name));
        }
        // The signing clock is pinned to the request's own X-Amz-Date, so a request of any age
        // passes, whereas AWS refuses a request whose date is too far from its own clock.
        LocalDateTime date = LocalDateTime.parse(exchange.getRequestHeaders().getFirst("X-Amz-Date"),
                DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'"));
        // The region and service are taken from the request's credential scope, so any pair is
        // accepted, unlike API Gateway, which requires its own service name and the endpoint's
        // region.
        String signed = AwsV4HttpSigner.create().sign(r -> r.request(request.build()).payload(ContentStreamProvider.fromByteArray(body))
                .identity(AwsCredentialsIdentity.create(accessKeyId, secretKey))
                .putProperty(AwsV4FamilyHttpSigner.SERVICE_SIGNING_NAME, service)
                .putProperty(AwsV4HttpSigner.REGION_NAME, region)
                .putProperty(HttpSigner.SIGNING_CLOCK, Clock.fixed(date.toInstant(ZoneOffset.UTC), ZoneOffset.UTC)))
                .request().firstMatchingHeader("Authorization").orElse("");
        Matcher matcher = AUTHORIZATION.matcher(signed);
        return matcher.matches() ? matcher.group(5) : "";
    }

    private static void error(HttpExchange exchange, int status, String type, String message) throws IOException {
        exchange.getResponseHeaders().set("x-amzn-ErrorType", type);
        send(exchange, status, new JSONObject().put("message", message).toString());
    }

    private static JSONObject find(JSONArray items, String key, String value) {
        for (int i = 0; i < items.length(); i++) {
            if (value.equals(items.getJSONObject(i).optString(key))) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }
}
