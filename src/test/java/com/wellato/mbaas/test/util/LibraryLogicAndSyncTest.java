package com.wellato.mbaas.test.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.TestException;
import com.wellato.mbaas.portal.AuthRegistry;
import com.wellato.mbaas.portal.ConsoleWebApp;
import com.wellato.mbaas.portal.PublishableApp;
import com.wellato.mbaas.portal.WorkspaceCalls;
import com.wellato.test.util.LogicTestUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * The test-automation library's logic-package and sync jobs through its own entry points, with the
 * settings of src/test/resources (cloud): packages in the workspace and at the logic server of the
 * settings' logic cloud, and the sync client code of a published app.
 */
public class LibraryLogicAndSyncTest {

    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();

    @BeforeClass
    public static void start() throws Exception {
        LibraryCaller.prepareCloud(app);
    }

    /** A package imported into the workspace, published to the logic server through the console, unpublished and deleted. */
    @Test
    public void logicPackages() throws Exception {
        String name = "Orders" + System.nanoTime();
        // try-with-resources closes the zip, so the file is complete before it is imported.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File("target", name + ".zip")))) {
            zip.putNextEntry(new ZipEntry("index.js"));
            zip.write("module.exports = {};".getBytes("UTF-8"));
        }
        // Reads target/<name>.zip, the file just written.
        String id = new JSONObject(LogicTestUtils.importPackage("target", name)).getString("id");
        PublishableApp console = new PublishableApp(app, app.signIn());
        // The publish status at the logic server of the settings' logic cloud.
        String status = app.platform.origin + "/acme-dev.logic/logicadmin/api/v1/publishstatus";
        LogicTestUtils.publishPackage(id, AuthRegistry.DEVELOPMENT);
        // platform answers an array whose [1] is the body.
        assertEquals("PUBLISHED", new JSONObject(console.platform(status)[1]).getString("publishStatus"));
        LogicTestUtils.unPublishPackage();
        assertEquals("NOT_PUBLISHED", new JSONObject(console.platform(status)[1]).getString("publishStatus"));
        LogicTestUtils.deletePackage(id);
        try {
            // Deleting again throws, which proves the first delete took effect.
            LogicTestUtils.deletePackage(id);
            fail("a deleted package was deleted again");
        } catch (TestException e) {
            // gone
        }
    }

    /** The sync client code of a published app with a sync configuration, from the sync console and through the console. */
    @Test
    public void syncClientCode() throws Exception {
        MockHttpSession session = app.signIn();
        String appId = new PublishableApp(app, session).build("Synced" + System.nanoTime());
        // The sync configuration must exist before publishing, so that the published app has sync
        // client code.
        new WorkspaceCalls(session).send("PUT", "apps/" + appId + "/sync/meta", new JSONObject().put("id", appId).put("name", "Stock sync")
                .toString().getBytes("UTF-8"));
        assertEquals(appId, SyncUtils.getSyncAppId(appId));
        // UseMockMvc is on only for the publish, and removed in finally so the downloads below go
        // over HTTP.
        EnvConfigMgr.props.setProperty("UseMockMvc", "true");
        try {
            PublishUtils.publishApp(appId, session, app.mockMvc, 3, "acme-dev", AuthRegistry.DEVELOPMENT, app.servletContext);
        } finally {
            EnvConfigMgr.props.remove("UseMockMvc");
        }
        // The client code comes from the sync console here and through the console below, and both
        // zips carry platform-prefixed entries.
        SyncUtils.downloadSyncClientCodePlatform(appId, "target/sync-android.zip", "android");
        assertTrue(PublishableApp.unzip(FileUtils.readFileToByteArray(new File("target/sync-android.zip")))
                .containsKey("android/StockScope/Stock.json"));
        SyncUtils.downloadSyncClientCodePlatformThroughPortal(appId, "target/sync-ios.zip", "ios");
        assertTrue(PublishableApp.unzip(FileUtils.readFileToByteArray(new File("target/sync-ios.zip"))).containsKey("ios/StockScope/Stock.json"));
    }
}
