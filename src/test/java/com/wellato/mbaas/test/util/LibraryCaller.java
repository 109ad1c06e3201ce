package com.wellato.mbaas.test.util;

import com.wellato.mbaas.portal.ConsoleWebApp;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * What a caller of the test-automation library sets up beside ConsoleWebApp: the console set up and
 * served over HTTP on the stand-ins' origin too (the library's browser signs in there), and the
 * library's settings of src/test/resources pointing at that origin instead of the start's.
 */
final class LibraryCaller {

    private LibraryCaller() {
    }

    static void prepare(ConsoleWebApp app) throws Exception {
        app.setUp();
        WebAppContext console = new WebAppContext("src/main/webapp", ConsoleWebApp.CONTEXT_PATH);
        console.setParentLoaderPriority(true);
        ((ContextHandlerCollection) app.platform.server.getHandler()).addHandler(console);
        console.start();
        System.setProperty("TESTENV", settings(app, "testProperties.properties"));
        System.setProperty("ENVConfig", settings(app, "on-prem-env.properties"));
        AuthUtil.manageToken = null;
    }

    private static String settings(ConsoleWebApp app, String name) throws IOException {
        File file = new File("target", name);
        FileUtils.writeStringToFile(file, FileUtils.readFileToString(new File("src/test/resources", name), "UTF-8")
                .replace("http://localhost:8080", app.platform.origin), "UTF-8");
        return file.getPath();
    }
}
