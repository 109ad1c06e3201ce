package com.wellato.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.json.JSONObject;

/**
 * Stand-in helper, not a product: starts the stand-ins for the third-party back ends when the
 * start's Jetty starts the context that names this listener (stubs/backends), each on this machine's
 * loopback address at the port of its settings (the context parameter "settings", a path from the
 * context's folder), and stops them with it.
 */
public class BackEndStandIns implements ServletContextListener {

    private final List<StandInServer> servers = new ArrayList<StandInServer>();

    /** The stand-in of that name in the settings (salesforce, sap, anypoint or apigateway), not started. */
    public static StandInServer create(String name, JSONObject settings) {
        if (name.equals("salesforce")) {
            return new SalesforceStandIn(settings);
        } else if (name.equals("sap")) {
            return new SAPGatewayStandIn(settings.getString("header_prefix"), settings.getString("user"),
                    settings.getString("password"), settings.getString("caller_id"), settings.getJSONObject("metadata"));
        } else if (name.equals("anypoint")) {
            return new AnypointStandIn(settings.getString("username"), settings.getString("password"), settings.getJSONArray("apis"));
        } else if (name.equals("apigateway")) {
            return new APIGatewayStandIn(settings.getString("access_key_id"), settings.getString("secret_key"), settings.getJSONArray("apis"));
        }
        throw new IllegalArgumentException("No back-end stand-in is named " + name);
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        ServletContext context = event.getServletContext();
        File file = new File(context.getRealPath("/"), context.getInitParameter("settings"));
        try {
            JSONObject settings = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (String name : settings.keySet()) {
                if (!name.startsWith("_")) {
                    servers.add(create(name, settings.getJSONObject(name)).start(settings.getJSONObject(name).getInt("port")));
                    context.log("The " + name + " stand-in answers at " + servers.get(servers.size() - 1).getUrl());
                }
            }
        } catch (IOException e) {
            contextDestroyed(event);
            throw new IllegalStateException("Cannot start the back-end stand-ins of " + file, e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        for (StandInServer server : servers) {
            server.close();
        }
        servers.clear();
    }
}
