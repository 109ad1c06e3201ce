package com.wellato.mbaas.portal;

import java.io.File;
import java.io.FileFilter;
import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The platform's stand-in servers as the start serves them: each folder of stubs/platform a context
 * of that name (its WEB-INF/web.xml; ROOT the root), here on an embedded Jetty on a free port of localhost.
 */
public final class PlatformStandIns {

    public final Server server;
    public final int port;
    public final String origin;

    public PlatformStandIns() throws Exception {
        // a console that has not read the accounts config yet, as on a new machine
        for (String property : new String[] { "CONSOLE_CONFIG_SETUP_DONE", "KONY_ACCOUNT_API_BASE_URL",
                "KONY_ACCOUNT_UI_BASE_URL", "ACCOUNTS_AUTH_URL", "TRUST_AUTH_URL", "WAAS_BASE_URL" }) {
            // These properties are global to the JVM, so clearing them makes each instance start
            // unconfigured even when an earlier test in the same run set them.
            System.clearProperty(property);
        }
        // Port 0 lets the system pick a free port; the real port is known only after start and is
        // read back below.
        server = new Server(new InetSocketAddress("localhost", 0));
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        // The path is relative to the working directory; listFiles answers null when the folder is
        // missing, and the loop then throws.
        for (File folder : new File("stubs/platform").listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        })) {
            WebAppContext context = new WebAppContext(folder.getPath(),
                    folder.getName().equals("ROOT") ? "/" : "/" + folder.getName());
            // Classes are looked up in the test's class path before each folder's WEB-INF.
            context.setParentLoaderPriority(true);
            contexts.addHandler(context);
        }
        server.setHandler(contexts);
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        origin = "http://localhost:" + port;
    }

    public void stop() {
        try {
            server.stop();
        } catch (Exception e) {
            // stop() declares no checked exception, so a failure to stop is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
