/*
 * Tests how sync scopes survive a round trip between XML, JSON and the sync controller. Each test
 * starts from the syncconfig.xml resource, which SyncConfigurationHelper deserializes. firstScope
 * turns scope 0 into JSON with the helper's own ObjectMapper, and callController sends that JSON
 * to the controller under the session signed in once per class. The returned payload is pruned by
 * SyncScopeHelper, put back into the config and serialized to XML for checking. Other tests call
 * deleteAttributeFromRelationship directly, ask the controller for relation paths, and run
 * validateSyncConfiguration against a local HTTP server whose served bytes are swapped mid-test.
 */
package com.wellato.mbaas.portal.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.wellato.mbaas.portal.ConsoleWebApp;
import com.wellato.sync.syncconfig.SyncConfiguration;
import com.wellato.sync.syncconfig.SyncScope;
import com.wellato.sync.util.SyncScopeHelper;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The sync configuration as the sync controller edits it, and as the helper writes it back and validates it.
 */
public class SyncConfigurationHelperTest {

	@ClassRule
	public static final ConsoleWebApp app = new ConsoleWebApp();
	/**
	 * Shared by every controller call; set once in start.
	 */
	private static MockHttpSession signedIn;

	@BeforeClass
	public static void start() throws Exception {
		signedIn = app.signIn();
	}

	/**
	 * The resource is read anew on each call, so every test edits its own copy.
	 */
	private static byte[] syncConfig() throws IOException {
		return IOUtils.toByteArray(SyncConfigurationHelperTest.class.getResourceAsStream("syncconfig.xml"));
	}

	/**
	 * The scope is written with the helper's ObjectMapper and reparsed, so keys such as SyncObject
	 * and Relationships appear as that mapper names them.
	 */
	private static JSONObject firstScope(SyncConfiguration config) throws IOException {
		return new JSONObject(SyncConfigurationHelper.objectMapper().writeValueAsString(
				config.getSyncScopes().getSyncScope().get(0)));
	}

	/** Calls the sync controller at the console's /projects/{p}/sync path; answers its OperationResult. */
	private static JSONObject callController(MockHttpServletRequestBuilder request, JSONObject body) throws Exception {
		// Each request gets the console context path, the signed-in session and a JSON body, and
		// the response is parsed as an OperationResult.
		String response = app.mockMvc.perform(request.contextPath("/console").session(signedIn).contentType(MediaType.APPLICATION_JSON)
				.content(body.toString())).andReturn().getResponse().getContentAsString();
		JSONObject result = new JSONObject(response);
		// Every call must report success; the raw response is the failure message, so a failing
		// call shows the controller's answer.
		assertTrue(response, result.getJSONObject("operationResultState").getBoolean("success"));
		return result;
	}

	@Test
	public void scopeEditedThroughTheControllerKeepsTheEditWhenWrittenBack() throws Exception {
		SyncConfiguration config = SyncConfigurationHelper.deserialize(new ByteArrayInputStream(syncConfig()));
		// Deletes Order's OneToMany to Item whose attributes map itemId to id; the payload is the
		// edited scope as a JSON string.
		String scope = callController(delete("/console/projects/orders/sync/syncscopeentity"), new JSONObject()
				.put("type", "relationship").put("syncconfig", firstScope(config).toString()).put("objectname", "Order")
				.put("targetobject", "Item").put("relationshiptype", "OneToMany").put("cascade", true)
				.put("relationattributelist", new JSONArray("[{SourceObjectAttribute:itemId,TargetObjectAttribute:id}]")))
				.getString("payload");
		// The pruned scope replaces scope 0, so the serialize below writes the edit.
		config.getSyncScopes().getSyncScope().set(0, SyncScopeHelper.getprunedSyncScope(new JSONObject(scope)));

		String xml = SyncConfigurationHelper.serialize(config, new MockHttpSession()).toString("UTF-8");
		SyncScope written = SyncConfigurationHelper.deserialize(new ByteArrayInputStream(xml.getBytes("UTF-8")))
				.getSyncScopes().getSyncScope().get(0);
		// Only Order's side goes: Order has no OneToMany left, while Item keeps its ManyToOne back
		// to Order.
		assertTrue(SyncConfigurationHelper.getSyncObject(written, "Order").getRelationships().getOneToMany().isEmpty());
		assertEquals("Order", SyncConfigurationHelper.getSyncObject(written, "Item").getRelationships().getManyToOne()
				.get(0).getTargetObject());
		// the operation param that took the related collection goes with the relationship
		assertFalse(xml.contains("<SourceValue>Item</SourceValue>"));
		// The param whose source value was Item is dropped, while the one with source value id
		// stays.
		assertTrue(xml.contains("<SourceValue>id</SourceValue>"));
		// Serializing stamps an UpdatedDateTime.
		assertTrue(xml.contains("<UpdatedDateTime>"));

		// removing a whole object from the scope
		scope = callController(delete("/console/projects/orders/sync/syncscopeentity"), new JSONObject()
				.put("type", "object").put("syncconfig", scope).put("objectname", "Item")).getString("payload");
		// Removing Item leaves one sync object, so scope 0 held Order and Item before.
		config.getSyncScopes().getSyncScope().set(0, SyncScopeHelper.getprunedSyncScope(new JSONObject(scope)));
		xml = SyncConfigurationHelper.serialize(config, new MockHttpSession()).toString("UTF-8");
		assertEquals(1, SyncConfigurationHelper.deserialize(new ByteArrayInputStream(xml.getBytes("UTF-8")))
				.getSyncScopes().getSyncScope().get(0).getSyncObject().size());
		// No GlobalName for Item remains anywhere in the written XML.
		assertFalse(xml.contains("<GlobalName>Item</GlobalName>"));
	}

	@Test
	public void droppingOneOfTwoRelationshipsToATargetKeepsTheOperationsReferenceToIt() throws Exception {
		JSONObject scope = firstScope(SyncConfigurationHelper.deserialize(new ByteArrayInputStream(syncConfig())));
		JSONObject order = scope.getJSONArray("SyncObject").getJSONObject(0);
		// Order's OneToMany relationships to Item, edited in place below.
		JSONArray toItem = order.getJSONObject("Relationships").getJSONArray("OneToMany");
		// A copy of the first relationship, mapping id to qty instead, gives Order two
		// relationships to Item.
		toItem.put(new JSONObject(toItem.getJSONObject(0).toString()).put("RelationshipAttribute",
				new JSONArray("[{SourceObjectAttribute:id,TargetObjectAttribute:qty}]")));
		// Removing source attribute itemId drops only the relationship that uses it, leaving one.
		// The operation param with source value Item survives because the id-to-qty relationship
		// still targets Item.
		SyncConfigurationHelper.deleteAttributeFromRelationship(order.getJSONObject("Relationships"), "OneToMany", "itemId", "Order",
				scope, SyncConfigurationHelper.SOURCE_ATTRIBUTE);
		assertEquals(1, toItem.length());
		assertTrue(order.toString(), order.toString().contains("\"SourceValue\":\"Item\""));
	}

	@Test
	public void relationsOfAnObjectAreTheAttributePathsAlongItsRelationships() throws Exception {
		JSONObject scope = firstScope(SyncConfigurationHelper.deserialize(new ByteArrayInputStream(syncConfig())));
		// as the console's UI sends objects that generatesyncobjects made
		scope.getJSONArray("SyncObject").getJSONObject(0).getJSONObject("SyncAttributes").getJSONArray("SyncAttribute")
				.getJSONObject(0).put("isKey", true);
		// The controller answers, for Order in the given scope, a list of attribute paths.
		JSONArray relations = callController(post("/console/projects/orders/sync/relationships"),
				new JSONObject().put("syncscope", scope.toString()).put("objectname", "Order")).getJSONArray("payload");
		// The list holds Item's own attributes id and qty, plus the paths back through Item to
		// Order's attributes id and itemId.
		assertEquals("[\"Item.Order.id\",\"Item.Order.itemId\",\"Item.id\",\"Item.qty\"]", relations.toString());
	}

	@Test
	public void configurationThatBreaksTheSchemaIsInvalid() throws Exception {
		// A one-element array lets the anonymous handler, which can only capture effectively final
		// locals, serve bytes replaced later in the test.
		final byte[][] content = { syncConfig() };
		// Port 0 binds a free port, which is read back below.
		HttpServer workspace = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		workspace.createContext("/apps/orders/sync/content", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The declared length equals the byte count, so the whole config is sent in one
				// response.
				exchange.sendResponseHeaders(200, content[0].length);
				exchange.getResponseBody().write(content[0]);
				exchange.close();
			}
		});
		workspace.start();
		try {
			MockHttpSession session = new MockHttpSession();
			// workspace_url points the helper at the local server, whose /apps/orders/sync/content
			// path serves the config of project orders.
			session.setAttribute("workspace_url", "http://localhost:" + workspace.getAddress().getPort());
			StringBuffer errors = new StringBuffer();
			// The unchanged config validates, and nothing is appended to errors.
			assertTrue(new SyncConfigurationHelper().validateSyncConfiguration(session, errors, "orders"));
			assertEquals("", errors.toString());

			// Replacing COLLECTION with TABLE breaks the schema; the reused, still empty buffer
			// then names 'TABLE'.
			content[0] = new String(syncConfig(), "UTF-8").replace("COLLECTION", "TABLE").getBytes("UTF-8");
			assertFalse(new SyncConfigurationHelper().validateSyncConfiguration(session, errors, "orders"));
			assertTrue(errors.toString(), errors.toString().contains("'TABLE'"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			workspace.stop(0);
		}
	}
}
