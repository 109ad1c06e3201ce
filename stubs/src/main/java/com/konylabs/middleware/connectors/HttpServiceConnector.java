/*
 * Part of the stand-in for the middleware runtime's connectors (com.konylabs.middleware), which no
 * registry serves: calls an operation's URL over HTTP. $name placeholders in the URL take the inputs,
 * and the request template is rendered with Velocity over them; the operation's other inputs go in
 * the query (GET, DELETE) or as a form body. The request headers are sent, with the operation's
 * basic or NTLM credentials, the ProxyUtil proxy unless ignorehttpproxy is "true", and sockettimeout
 * in milliseconds. The subclass turns the response body into the result by the outputs' paths, an
 * empty body into an empty result; session-scoped outputs also go into the request's session.
 */
package com.konylabs.middleware.connectors;

import com.konylabs.middleware.common.EncryptDecryptText;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.exceptions.ConnectorException;
import com.konylabs.middleware.registry.vo.Service;
import com.konylabs.middleware.registry.vo.ServiceParam;
import com.konylabs.middleware.session.Session;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.VelocityException;

public abstract class HttpServiceConnector implements Connector {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$(\\w+)");

    /** The result the outputs read from the response body. */
    protected abstract Result toResult(String body, List<ServiceParam> outputs) throws Exception;

    protected String getMethod(Service service) {
        String method = service.getConfig().get("http.method");
        return StringUtils.isBlank(method) ? "GET" : method.toUpperCase();
    }

    /** The media type of a request body made from the template. */
    protected abstract String getContentType(Service service);

    /** Adds what the connector's protocol needs to the request. */
    protected void prepare(RequestBuilder builder, Service service) throws ConnectorException {
    }

    public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
            throws Exception {
        Map<String, String> config = service.getConfig();
        String type = service.getConnectorType();
        Map<String, Object> inputs = request.getInputs();
        Set<String> used = new HashSet<String>();
        if (StringUtils.isBlank(config.get("endpointUrl"))) {
            throw new ConnectorException(ConnectorException.INVALID_SERVICE, type, "The operation has no URL", null);
        }
        String url = substitute(config.get("endpointUrl"), service, inputs, used, true);
        String body = null;
        if (service.getRequestTemplate() != null) {
            substitute(service.getRequestTemplate(), service, inputs, used, false);
            VelocityContext context = new VelocityContext();
            for (String name : used) {
                context.put(name, inputs.get(name));
            }
            StringWriter out = new StringWriter();
            try {
                Velocity.evaluate(context, out, service.getId(), service.getRequestTemplate());
            } catch (VelocityException e) {
                throw new ConnectorException(ConnectorException.INVALID_SERVICE, type, "The request template is not valid: " + e.getMessage(), e);
            }
            body = out.toString();
        }
        List<NameValuePair> others = new ArrayList<NameValuePair>();
        for (ServiceParam input : service.getInputs()) {
            Object value = inputs.get(input.getName());
            if (!used.contains(input.getName()) && value instanceof String) {
                others.add(new BasicNameValuePair(input.getName(), (String) value));
            }
        }

        String method = getMethod(service);
        RequestBuilder builder;
        try {
            builder = RequestBuilder.create(method).setUri(url);
        } catch (IllegalArgumentException e) {
            throw new ConnectorException(ConnectorException.INVALID_SERVICE, type, "Invalid URL " + url, e);
        }
        if ("GET".equals(method) || "DELETE".equals(method) || "HEAD".equals(method)) {
            if (!others.isEmpty()) {
                builder.setUri(url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(others, "UTF-8"));
            }
        } else {
            builder.setEntity(body != null ? new StringEntity(body, ContentType.create(getContentType(service), "UTF-8")) : new UrlEncodedFormEntity(others, "UTF-8"));
        }
        for (Map.Entry<String, Object> header : request.getHeaders().entrySet()) {
            if (header.getValue() != null) {
                builder.setHeader(header.getKey(), header.getValue().toString());
            }
        }
        prepare(builder, service);
        HttpUriRequest httpRequest = builder.setConfig(requestConfig(config)).build();

        String text;
        int status;
        CloseableHttpClient client = HttpClientBuilder.create().setDefaultCredentialsProvider(credentials(service)).build();
        try {
            HttpResponse httpResponse = client.execute(httpRequest);
            status = httpResponse.getStatusLine().getStatusCode();
            String encoding = StringUtils.defaultIfEmpty(config.get("responseEncoding"), "UTF-8");
            text = httpResponse.getEntity() == null ? "" : EntityUtils.toString(httpResponse.getEntity(), encoding);
        } catch (IOException e) {
            throw new ConnectorException(ConnectorException.BACKEND_FAILURE, type,
                    "Could not reach the back end at " + httpRequest.getURI() + ": " + e.getMessage(), e);
        } finally {
            client.close();
        }
        response.setResponse(text);
        Result result;
        try {
            result = text.isEmpty() ? new Result() : toResult(text, service.getOutputs());
        } catch (Exception e) {
            throw new ConnectorException(ConnectorException.BACKEND_FAILURE, type, "The back end answered HTTP "
                    + status + " with a body that could not be read: " + e.getMessage(), e);
        }
        storeSessionOutputs(result, service, request.getSession());
        return result;
    }

    /** Puts the top-level params that the operation sends to the session into the session. */
    public static void storeSessionOutputs(Result result, Service service, Session session) {
        Map<String, Param> params = result.getParamsMap();
        for (ServiceParam output : service.getOutputs()) {
            if ("session".equals(output.getTarget()) && params.containsKey(output.getName())) {
                session.setAttribute(output.getName(), params.get(output.getName()).getValue());
            }
        }
    }

    /** Replaces each $name of a known string input with its value, URL-encoded for encoded inputs in a URL. */
    private static String substitute(String text, Service service, Map<String, Object> inputs, Set<String> used,
            boolean url) throws Exception {
        Set<String> encoded = new HashSet<String>();
        for (ServiceParam input : service.getInputs()) {
            if (input.isEncode()) {
                encoded.add(input.getName());
            }
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            Object value = inputs.get(name);
            if (!(value instanceof String)) {
                matcher.appendReplacement(out, Matcher.quoteReplacement(matcher.group()));
                continue;
            }
            used.add(name);
            String replacement = url && encoded.contains(name) ? URLEncoder.encode((String) value, "UTF-8") : (String) value;
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static RequestConfig requestConfig(Map<String, String> config) {
        RequestConfig.Builder builder = RequestConfig.custom();
        if (StringUtils.isNumeric(config.get("sockettimeout")) && !config.get("sockettimeout").isEmpty()) {
            builder.setSocketTimeout(Integer.parseInt(config.get("sockettimeout")));
        }
        if (!"true".equalsIgnoreCase(config.get("ignorehttpproxy")) && StringUtils.isNotBlank(ProxyUtil.PROXY_HOST)) {
            builder.setProxy(new HttpHost(ProxyUtil.PROXY_HOST, Integer.parseInt(ProxyUtil.PROXY_PORT)));
        }
        return builder.build();
    }

    private static CredentialsProvider credentials(Service service) {
        Map<String, String> config = service.getConfig();
        CredentialsProvider provider = new BasicCredentialsProvider();
        String mode = config.get("server.auth.mode");
        if (StringUtils.isNotBlank(mode) && config.get("userid") != null) {
            String password = config.get("pwd");
            if (service.isPasswordEncrypted()) {
                password = EncryptDecryptText.decryptText(password);
            }
            provider.setCredentials(AuthScope.ANY, "ntlm".equalsIgnoreCase(mode)
                    ? new NTCredentials(config.get("userid"), password, config.get("server.auth.host"),
                            config.get("server.auth.ntlm.domain"))
                    : new UsernamePasswordCredentials(config.get("userid"), password));
        }
        if (!"true".equalsIgnoreCase(config.get("ignorehttpproxy")) && StringUtils.isNotBlank(ProxyUtil.PROXY_HOST)
                && ProxyUtil.PROXY_USERID != null) {
            AuthScope scope = new AuthScope(ProxyUtil.PROXY_HOST, Integer.parseInt(ProxyUtil.PROXY_PORT));
            provider.setCredentials(scope, "NTLM".equals(ProxyUtil.PROXY_AUTHENTICATION_MODE_VALUE)
                    ? new NTCredentials(ProxyUtil.PROXY_USERID, ProxyUtil.PROXY_PWD, ProxyUtil.PROXY_HOST,
                            ProxyUtil.PROXY_NTLM_DOMAIN_VALUE)
                    : new UsernamePasswordCredentials(ProxyUtil.PROXY_USERID, ProxyUtil.PROXY_PWD));
        }
        return provider;
    }
}
