/*
 * Checks that endpoints and operations built by the designer's forms survive a round trip through
 * their serializer and deserializer. Each round-trip test builds the object from form input,
 * writes it to bytes, reads it back and compares both through Gson's JSON of every field. It then
 * rebuilds a form from the read-back object and compares again, so the form-to-entity path and the
 * entity-to-form path must agree. A last test checks that the endpoint type enum refuses a name it
 * does not have.
 */
package com.wellato.sd.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.wellato.mbaas.designer.formom.EndpointForm;
import com.wellato.mbaas.designer.formom.OperationForm;
import com.wellato.mbaas.designer.helper.ServicesHelper;

import org.json.JSONObject;
import org.junit.Test;

public class ServiceDefinitionSerializationTest {

	/** Every field, nested ones included, of what was read back equals what was written. */
	private static void assertReadBackEquals(Object built, Object readBack) {
		// Comparing Gson output compares field values reflectively, so the entity classes need no
		// equals method, and a difference in any nested field fails the assertion.
		Gson gson = new Gson();
		assertEquals(gson.toJson(built), gson.toJson(readBack));
	}

	private static final ServicesHelper SERVICES = new ServicesHelper();

	/** A JSON endpoint as the console receives it in endpoint_info, through its designer form. */
	private static EndpointForm endpointForm() {
		return SERVICES.createForm(EndpointType.JSON, "orders", "http://localhost:9/orders",
				new JSONObject("{http_auth_mode:ntlm,userid:u1,pwd:secret,http_ntlm_host:h1,http_ntlm_domain:d1,"
						+ "use_proxy:true}"), null);
	}

	@Test
	public void endpointBuiltByTheFormReadsBackEqual() throws Exception {
		Endpoint endpoint = endpointForm().createEndpoint();

		Endpoint readBack = EndpointDeserializer.deserializeEndpoint(EndpointSerializer.serialize(endpoint).toByteArray());

		assertReadBackEquals(endpoint, readBack);
		assertEquals("d1", readBack.getConfig().get("server.auth.ntlm.domain"));
		// the form that the console rebuilds from the stored endpoint gives the same endpoint again
		assertReadBackEquals(endpoint, SERVICES.createForm(readBack).createEndpoint());
	}

	@Test
	public void operationBuiltByTheFormReadsBackEqual() throws Exception {
		EndpointForm endpointForm = endpointForm();
		JSONObject operation = new JSONObject("{name:getOrders,security:authenticated_app_user,"
				+ "operationconfig:{httpMethod:GET,endpointUrl:'http://localhost:9/orders',operationPath:'/open',sockettimeout:'30',preprocessorname:Pre},"
				+ "headers:[{id:Authorization,testValue:t1,description:token},{id:X-Tenant,scope:session,defaultValue:acme}],"
				+ "inputs:[{id:status,testValue:open,dataType:string,encode:true},{id:since,defaultValue:'2020-01-01',dataType:date}],"
				+ "outputs:[{id:orders,path:'$.orders',dataType:collection},"
				+ "{id:id,path:id,dataType:number,collectionID:orders},{id:total,path:total,collectionID:orders}]}");
		Service service = OperationForm.createOperationForm(endpointForm, operation).createService();

		Service readBack = OperationDeserializer.deserializeOperation(OperationSerializer.serialize(service).toByteArray());

		assertReadBackEquals(service, readBack);
		// The socket timeout is kept as the string "30", not converted to a number.
		assertEquals("30", readBack.getConfigParam("sockettimeout").getValue());
		assertEquals(2, readBack.getServiceOutput().getDatasets().get(0).getParams().size());
		// the form that the console rebuilds from the stored operation gives the same operation again
		assertReadBackEquals(service, OperationForm.createForm(endpointForm, readBack).createService());
	}

	@Test
	public void unknownEndpointTypeIsRefused() {
		try {
			// Enum valueOf throws IllegalArgumentException for a name that is not one of its
			// constants; reaching the next line fails the test.
			EndpointType.valueOf("FTP");
			fail("unknown endpoint type accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
