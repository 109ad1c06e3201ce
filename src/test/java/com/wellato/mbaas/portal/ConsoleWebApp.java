package com.wellato.mbaas.portal;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.result.MockMvcResultMatchers;
import org.springframework.test.web.servlet.setup.DefaultMockMvcBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts the console the way the container does from src/main/webapp/WEB-INF/web.xml: its context
 * parameters, its listeners, its filters in mapping order and the dispatcher servlet's Spring
 * context, with MockMvc in place of the servlet container. Requests take the /console prefix and
 * come to the origin of the platform's stand-ins, as in the start where both share a Jetty; signIn
 * signs a user in through the real filters. A class rule: it starts both before the class's tests
 * and stops them after.
 */
public final class ConsoleWebApp extends ExternalResource {

    /**
     * Every request must set this context path, or MockMvc will not split the console's URLs into
     * context and servlet path.
     */
    public static final String CONTEXT_PATH = "/console";

    public MockServletContext servletContext;
    public WebApplicationContext dispatcherContext;
    public MockMvc mockMvc;
    public PlatformStandIns platform;
    private final List<ServletContextListener> contextListeners = new ArrayList<ServletContextListener>();

    @Override
    protected void before() throws Exception {
        platform = new PlatformStandIns();
        // Paths are relative to the working directory, so the tests must run from the module root.
        Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/webapp/WEB-INF/web.xml"));
        servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.setContextPath(CONTEXT_PATH);
        // Context parameters are added first so the listeners can read them when they initialize.
        for (Element param : elements(webXml.getDocumentElement(), "context-param")) {
            servletContext.addInitParameter(text(param, "param-name"), text(param, "param-value"));
        }
        final List<ServletRequestListener> requestListeners = new ArrayList<ServletRequestListener>();
        for (Element listener : elements(webXml.getDocumentElement(), "listener")) {
            // Listeners are created in web.xml order. Each needs a public no-argument constructor.
            Object instance = Class.forName(text(listener, "listener-class")).newInstance();
            if (instance instanceof ServletContextListener) {
                ((ServletContextListener) instance).contextInitialized(new ServletContextEvent(servletContext));
                // Kept so that after() can destroy them in reverse order.
                contextListeners.add((ServletContextListener) instance);
            }
            if (instance instanceof ServletRequestListener) {
                requestListeners.add((ServletRequestListener) instance);
            }
        }

        // Only the first servlet in web.xml is set up, and its first init-param is taken as the
        // config location.
        Element servlet = elements(webXml.getDocumentElement(), "servlet").get(0);
        XmlWebApplicationContext dispatcher = new XmlWebApplicationContext();
        // The root context that a listener put into the servlet context becomes the parent, so the
        // dispatcher's beans can use the root's beans.
        dispatcher.setParent((WebApplicationContext) servletContext
                .getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE));
        dispatcher.setServletContext(servletContext);
        // The same namespace DispatcherServlet derives from the servlet name.
        dispatcher.setNamespace(text(servlet, "servlet-name") + "-servlet");
        dispatcher.setConfigLocation(text(elements(servlet, "init-param").get(0), "param-value"));
        dispatcher.refresh();
        dispatcherContext = dispatcher;

        DefaultMockMvcBuilder<?> builder = MockMvcBuilders.webAppContextSetup(dispatcher);
        // what the container does around each request for the request listeners
        builder.addFilters(new Filter() {
            public void init(javax.servlet.FilterConfig config) {
            }

            public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                    throws IOException, ServletException {
                ((MockHttpServletRequest) request).setServerPort(platform.port);
                ((MockHttpServletRequest) request).setLocalPort(platform.port);
                ServletRequestEvent event = new ServletRequestEvent(servletContext, request);
                for (ServletRequestListener listener : requestListeners) {
                    listener.requestInitialized(event);
                }
                try {
                    // as the container does, a header without a value is left out (MockHttpServletResponse refuses it)
                    chain.doFilter(request, new HttpServletResponseWrapper((HttpServletResponse) response) {
                        @Override
                        public void addHeader(String name, String value) {
                            if (value != null) {
                                super.addHeader(name, value);
                            }
                        }
                    });
                } finally {
                    // Runs in finally, so requestDestroyed follows every requestInitialized even
                    // when the chain throws.
                    for (ServletRequestListener listener : requestListeners) {
                        listener.requestDestroyed(event);
                    }
                }
            }

            public void destroy() {
            }
        });
        // The filter-mapping order sets the chain order. A filter mapped twice is created twice,
        // and a declared but unmapped filter is never created. Each mapping needs a url-pattern,
        // and only its first one is used.
        for (Element mapping : elements(webXml.getDocumentElement(), "filter-mapping")) {
            String name = text(mapping, "filter-name");
            for (Element declared : elements(webXml.getDocumentElement(), "filter")) {
                if (name.equals(text(declared, "filter-name"))) {
                    Filter filter = (Filter) Class.forName(text(declared, "filter-class")).newInstance();
                    MockFilterConfig config = new MockFilterConfig(servletContext, name);
                    for (Element param : elements(declared, "init-param")) {
                        config.addInitParameter(text(param, "param-name"), text(param, "param-value"));
                    }
                    filter.init(config);
                    builder.addFilter(filter, text(mapping, "url-pattern"));
                }
            }
        }
        mockMvc = builder.build();
    }

    /** The console's setup by an administrator at the accounts stand-in, if its config still answers 412. */
    public void setUp() throws IOException {
        // Redirects are off so the 412 and the Location headers are seen as they are.
        CloseableHttpClient browser = HttpClients.custom().disableRedirectHandling().build();
        try {
            // Setup runs only while the config answers 412. Any other status leaves the console as
            // it is.
            if (browser.execute(new HttpGet(platform.origin + "/accounts/api/v1_0/accounts/config"))
                    .getStatusLine().getStatusCode() == 412) {
                browser.execute(signInForm(platform.origin + "/accounts/setup", "redirect", "/console/", user())).close();
            }
        } finally {
            browser.close();
        }
    }

    /**
     * Signs the stand-ins' first user in as a browser does, once the console is set up: the console's
     * redirect to the accounts sign-in with a request token, the sign-in form, and the callback into
     * the console. Answers the signed-in session, which has seen the apps page.
     */
    public MockHttpSession signIn() throws Exception {
        setUp();
        CloseableHttpClient browser = HttpClients.custom().disableRedirectHandling().build();
        try {
            MockHttpSession session = new MockHttpSession(servletContext);
            String authorize = mockMvc.perform(get("/console/").contextPath(CONTEXT_PATH).session(session))
                    .andReturn().getResponse().getRedirectedUrl();
            // Takes everything after oauth_token=, so the token must be the last parameter of the
            // URL.
            String token = authorize.substring(authorize.indexOf("oauth_token=") + "oauth_token=".length());
            HttpResponse signedIn = browser.execute(signInForm(authorize, "oauth_token", token, user()));
            // The accounts sign-in answers with a redirect whose Location is the console's
            // callback.
            String callback = signedIn.getFirstHeader("Location").getValue();
            String back = mockMvc.perform(get(callback).contextPath(CONTEXT_PATH).session(session))
                    .andReturn().getResponse().getRedirectedUrl();
            // Fails unless the final page is the apps view, so a returned session has completed
            // the sign-in.
            mockMvc.perform(get(back).contextPath(CONTEXT_PATH).session(session))
                    .andExpect(MockMvcResultMatchers.view().name("apps"));
            return session;
        } finally {
            browser.close();
        }
    }

    /** The console's answer to a request of the session, with Accept: application/json. */
    public MockHttpServletResponse perform(MockHttpSession session, MockHttpServletRequestBuilder request) throws Exception {
        return mockMvc.perform(request.contextPath(CONTEXT_PATH).session(session).accept(MediaType.APPLICATION_JSON))
                .andReturn().getResponse();
    }

    /** The console's JSON answer to a request of the session. */
    public JSONObject call(MockHttpSession session, MockHttpServletRequestBuilder request) throws Exception {
        return new JSONObject(perform(session, request).getContentAsString());
    }

    /** The first user of the stand-ins' settings, with the password it signs in with. */
    public static JSONObject user() throws IOException {
        return new JSONObject(FileUtils.readFileToString(new File("stubs/platform/settings.json"), "UTF-8"))
                .getJSONArray("users").getJSONObject(0);
    }

    /** The POST of a sign-in form of the accounts stand-in, filled in with the user's email and password. */
    public static HttpPost signInForm(String url, String hiddenName, String hiddenValue, JSONObject user)
            throws IOException {
        HttpPost post = new HttpPost(url);
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        fields.add(new BasicNameValuePair(hiddenName, hiddenValue));
        fields.add(new BasicNameValuePair("primary_email", user.getString("primary_email")));
        fields.add(new BasicNameValuePair("password", user.getString("password")));
        post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
        return post;
    }

    /** Closes the Spring contexts as the container does on shutdown, and stops the stand-ins. */
    @Override
    protected void after() {
        ((XmlWebApplicationContext) dispatcherContext).close();
        // Runs after the dispatcher context, the child, is closed. Listeners are destroyed in
        // reverse order of initialization.
        for (int i = contextListeners.size() - 1; i >= 0; i--) {
            contextListeners.get(i).contextDestroyed(new ServletContextEvent(servletContext));
        }
        platform.stop();
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> found = new ArrayList<Element>();
        // Matches descendants at any depth, not just direct children. The parser is not
        // namespace-aware, so the match is on the tag name as written.
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    private static String text(Element parent, String tag) {
        // The first match's text, trimmed. A missing tag throws a NullPointerException.
        return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
    }
}
