package com.wellato.mbaas.portal;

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
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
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
 * context, with MockMvc in place of the servlet container. Requests take the /console prefix.
 */
public final class ConsoleWebApp {

    public static final String CONTEXT_PATH = "/console";

    public final MockServletContext servletContext;
    public final WebApplicationContext dispatcherContext;
    public final MockMvc mockMvc;
    private final List<ServletContextListener> contextListeners = new ArrayList<ServletContextListener>();

    public ConsoleWebApp() throws Exception {
        Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/webapp/WEB-INF/web.xml"));
        servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.setContextPath(CONTEXT_PATH);
        for (Element param : elements(webXml.getDocumentElement(), "context-param")) {
            servletContext.addInitParameter(text(param, "param-name"), text(param, "param-value"));
        }
        final List<ServletRequestListener> requestListeners = new ArrayList<ServletRequestListener>();
        for (Element listener : elements(webXml.getDocumentElement(), "listener")) {
            Object instance = Class.forName(text(listener, "listener-class")).newInstance();
            if (instance instanceof ServletContextListener) {
                ((ServletContextListener) instance).contextInitialized(new ServletContextEvent(servletContext));
                contextListeners.add((ServletContextListener) instance);
            }
            if (instance instanceof ServletRequestListener) {
                requestListeners.add((ServletRequestListener) instance);
            }
        }

        Element servlet = elements(webXml.getDocumentElement(), "servlet").get(0);
        XmlWebApplicationContext dispatcher = new XmlWebApplicationContext();
        dispatcher.setParent((WebApplicationContext) servletContext
                .getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE));
        dispatcher.setServletContext(servletContext);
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
                ServletRequestEvent event = new ServletRequestEvent(servletContext, request);
                for (ServletRequestListener listener : requestListeners) {
                    listener.requestInitialized(event);
                }
                try {
                    chain.doFilter(request, response);
                } finally {
                    for (ServletRequestListener listener : requestListeners) {
                        listener.requestDestroyed(event);
                    }
                }
            }

            public void destroy() {
            }
        });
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

    /** Closes the Spring contexts as the container does on shutdown. */
    public void stop() {
        ((XmlWebApplicationContext) dispatcherContext).close();
        for (int i = contextListeners.size() - 1; i >= 0; i--) {
            contextListeners.get(i).contextDestroyed(new ServletContextEvent(servletContext));
        }
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> found = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    private static String text(Element parent, String tag) {
        return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
    }
}
