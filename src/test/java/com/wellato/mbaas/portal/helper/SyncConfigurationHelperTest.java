package com.wellato.mbaas.portal.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.wellato.sync.syncconfig.SyncConfiguration;
import com.wellato.sync.syncconfig.SyncScope;
import com.wellato.sync.util.SyncScopeHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * The sync configuration as the sync controller reads, edits, writes back and validates it.
 */
public class SyncConfigurationHelperTest {

	private static byte[] syncConfig() throws IOException {
		return IOUtils.toByteArray(SyncConfigurationHelperTest.class.getResourceAsStream("syncconfig.xml"));
	}

	private static JSONObject firstScope(SyncConfiguration config) throws IOException {
		return new JSONObject(SyncConfigurationHelper.objectMapper().writeValueAsString(
				config.getSyncScopes().getSyncScope().get(0)));
	}

	@Test
	public void relationshipRemovedFromTheScopeStaysRemovedWhenWrittenBack() throws Exception {
		SyncConfiguration config = SyncConfigurationHelper.deserialize(new ByteArrayInputStream(syncConfig()));
		JSONObject scope = firstScope(config);
		SyncConfigurationHelper.deleteRelationship("Item", "Order", scope, "OneToMany", true,
				new JSONArray("[{SourceObjectAttribute:itemId,TargetObjectAttribute:id}]"));
		config.getSyncScopes().getSyncScope().set(0, SyncScopeHelper.getprunedSyncScope(scope));

		String xml = SyncConfigurationHelper.serialize(config, new MockHttpSession()).toString("UTF-8");
		SyncScope written = SyncConfigurationHelper.deserialize(new ByteArrayInputStream(xml.getBytes("UTF-8")))
				.getSyncScopes().getSyncScope().get(0);
		assertTrue(SyncConfigurationHelper.getSyncObject(written, "Order").getRelationships().getOneToMany().isEmpty());
		assertEquals("Order", SyncConfigurationHelper.getSyncObject(written, "Item").getRelationships().getManyToOne()
				.get(0).getTargetObject());
		// the operation param that took the related collection goes with the relationship
		assertFalse(xml.contains("<SourceValue>Item</SourceValue>"));
		assertTrue(xml.contains("<SourceValue>id</SourceValue>"));
		assertTrue(xml.contains("<UpdatedDateTime>"));
	}

	@Test
	public void relationsOfAnObjectAreTheAttributePathsAlongItsRelationships() throws Exception {
		JSONObject scope = firstScope(SyncConfigurationHelper.deserialize(new ByteArrayInputStream(syncConfig())));
		// as the console's UI sends objects that generatesyncobjects made
		scope.getJSONArray("SyncObject").getJSONObject(0).getJSONObject("SyncAttributes").getJSONArray("SyncAttribute")
				.getJSONObject(0).put("isKey", true);
		JSONObject request = new JSONObject().put("syncscope", scope.toString()).put("objectname", "Order");
		assertEquals(new TreeSet<String>(Arrays.asList("Item.id", "Item.qty", "Item.Order.id", "Item.Order.itemId")),
				SyncConfigurationHelper.generateRelations(request));
	}

	@Test
	public void configurationThatBreaksTheSchemaIsInvalid() throws Exception {
		final byte[][] content = { syncConfig() };
		HttpServer workspace = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		workspace.createContext("/apps/orders/sync/content", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, content[0].length);
				exchange.getResponseBody().write(content[0]);
				exchange.close();
			}
		});
		workspace.start();
		try {
			MockHttpSession session = new MockHttpSession();
			session.setAttribute("workspace_url", "http://localhost:" + workspace.getAddress().getPort());
			StringBuffer errors = new StringBuffer();
			assertTrue(new SyncConfigurationHelper().validateSyncConfiguration(session, errors, "orders"));
			assertEquals("", errors.toString());

			content[0] = new String(syncConfig(), "UTF-8").replace("COLLECTION", "TABLE").getBytes("UTF-8");
			assertFalse(new SyncConfigurationHelper().validateSyncConfiguration(session, errors, "orders"));
			assertTrue(errors.toString(), errors.toString().contains("'TABLE'"));
		} finally {
			workspace.stop(0);
		}
	}
}
