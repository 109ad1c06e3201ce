package com.wellato.sd.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.wellato.mbaas.designer.formom.HttpHeadersForm;

import org.json.JSONArray;
import org.junit.Test;

public class ServiceDefinitionSerializationTest {

	/** Every field, nested ones included, of what was read back equals what was written. */
	private static void assertReadBackEquals(Object built, Object readBack) {
		Gson gson = new Gson();
		assertEquals(gson.toJson(built), gson.toJson(readBack));
	}

	@Test
	public void operationWithTheConsoleHeadersReadsBackEqual() throws Exception {
		HttpHeadersForm headersForm = new HttpHeadersForm();
		headersForm.populateOM(new JSONArray("[{\"id\":\"Authorization\",\"testValue\":\"t1\",\"description\":\"token\"},"
				+ "{\"id\":\"X-Tenant\",\"scope\":\"session\",\"defaultValue\":\"acme\",\"sourceValue\":\"tenant\"}]"));
		Service service = new Service();
		service.setId("getOrders");
		service.setServiceType("jsonConnector");
		service.setEndpoint("orders");
		service.setServiceConfig(new ServiceConfig());
		ConfigParam preprocessor = new ConfigParam();
		preprocessor.setName("preprocessorname");
		service.getServiceConfig().getServiceConfig().add(preprocessor);
		ConfigParam orchestrated = new ConfigParam();
		orchestrated.setName("service");
		orchestrated.setValue("getOrders");
		orchestrated.setAppid("app1");
		orchestrated.setApiVersion("1.0");
		service.getServiceConfig().getServiceConfig().add(orchestrated);
		service.setServiceInput(new ServiceInput());
		headersForm.populateOM(service.getServiceInput(), true);
		Param passNull = new Param();
		passNull.setName("id");
		passNull.setPassNull(true);
		Dataset orders = new Dataset();
		orders.setId("orders");
		orders.getParams().add(passNull);
		orders.getRecords().add(new Record());
		service.getServiceInput().getDatasets().add(orders);
		service.setServiceOutput(new ServiceOutput());

		Service readBack = OperationDeserializer.deserializeOperation(OperationSerializer.serialize(service).toByteArray());

		assertReadBackEquals(service, readBack);
		HttpHeadersForm reloaded = new HttpHeadersForm();
		assertTrue(reloaded.populateForm(readBack.getServiceInput().getHeaders()));
		JSONArray headers = new JSONArray();
		reloaded.populateHeadersJSON(headers);
		assertEquals("acme", headers.getJSONObject(1).getString("defaultValue"));
		assertEquals("app1", readBack.getConfigParam("service").getAppid());
	}

	@Test
	public void endpointReadsBackEqualWithAMutableConfig() throws Exception {
		Endpoint endpoint = new Endpoint();
		endpoint.setName("orders");
		endpoint.setType(EndpointType.SOAP);
		endpoint.setUrl("http://localhost:8080/orders");
		endpoint.setEncryptSecureInfo(true);
		endpoint.getConfig().put("ignorehttpproxy", "true");
		endpoint.getConfig().put("wsdlFileName", null);

		Endpoint readBack = EndpointDeserializer.deserializeEndpoint(EndpointSerializer.serialize(endpoint).toByteArray());

		assertReadBackEquals(endpoint, readBack);
		assertTrue(readBack.getConfig().containsKey("wsdlFileName"));
		readBack.getConfig().put("identityProvider", "idp");
	}

	@Test
	public void unknownEndpointTypeIsRefused() {
		try {
			EndpointType.valueOf("FTP");
			fail("unknown endpoint type accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
