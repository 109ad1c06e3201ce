/*
 * Handles one POST that moves a logic package from the workspace to an environment's logic server.
 * It first fetches the package bytes from the workspace, and stops there if that fetch fails. Only
 * then does it look up the environment's logic base URL through the accounts helper. It posts the
 * bytes to that URL as a multipart upload and relays the logic server's body and status. The
 * session must already hold "accounts_token" and "workspace_url".
 */
package com.wellato.mbaas.portal.controller;

import com.wellato.mbaas.designer.helper.AccountsAPIHelper;
import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.mbaas.portal.util.RestUtil;

import javax.servlet.http.HttpSession;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Publishes a logic (Node.js) package of the workspace to an environment: the package's content,
 * read from the workspace, goes to the environment's logic server (its base URL "logic"), whose
 * answer comes back as it is; the publish status is then the logic server's.
 */
@Controller
@RequestMapping("/logic/{packageId}/environments")
public class LogicController {

	/**
	 * The helper is created once per controller instance, so all requests that this controller
	 * serves share it.
	 */
	private AccountsAPIHelper accountsAPIHelper = new AccountsAPIHelper();

	@RequestMapping(value = "/{environmentName}/publish", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<String> publishPackage(@PathVariable("packageId") String packageId,
			@RequestParam("environmentId") String environmentGuid, HttpSession httpSession) throws Exception {
		// The same token authorizes both calls: the workspace fetch, and the X-Kony-Authorization
		// header on the publish.
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		// For example, packageId "orders" gives workspace_url + "/nodejs/orders/content".
		HttpResponse content = ServicesHelper.getHttpResponse(httpSession.getAttribute("workspace_url") + "/nodejs/" + packageId
				+ "/content", claimsToken);
		HttpHeaders headers = new HttpHeaders();
		// Both replies are labelled JSON, whatever body the workspace or the logic server returns.
		headers.setContentType(MediaType.APPLICATION_JSON);
		// Any status other than exactly 200 (201 or 204 included) ends the call here, with the
		// workspace's body and status passed through; no environment lookup is made.
		if (content.getStatusLine().getStatusCode() != 200) {
			return new ResponseEntity<String>(RestUtil.getContentAsStringSafe(content), headers,
					HttpStatus.valueOf(content.getStatusLine().getStatusCode()));
		}
		String logicServer = accountsAPIHelper.getEnvironment(ServicesHelper.fillSessionState(httpSession), environmentGuid)
				.getJSONObject(AccountsAPIHelper.BASE_URLS).getString("logic");
		HttpPost publish = new HttpPost(logicServer + "/logicadmin/api/v1/publish");
		publish.addHeader("X-Kony-Authorization", claimsToken);
		// The bytes come from the same workspace response checked above, sent as part "content"
		// named packageId + ".zip" (for example "orders.zip"), with packageId again as text part
		// "name".
		publish.setEntity(MultipartEntityBuilder.create().addBinaryBody("content", RestUtil.getContentAsBytesSafe(content),
				ContentType.APPLICATION_OCTET_STREAM, packageId + ".zip").addTextBody("name", packageId).build());
		// A new client is built for each publish, and the finally block closes it whether execute
		// returns or throws.
		CloseableHttpClient client = HttpClients.createDefault();
		try {
			HttpResponse answer = client.execute(publish);
			// HttpStatus.valueOf throws IllegalArgumentException for a status code Spring's enum
			// does not define.
			return new ResponseEntity<String>(RestUtil.getContentAsStringSafe(answer), headers,
					HttpStatus.valueOf(answer.getStatusLine().getStatusCode()));
		} finally {
			client.close();
		}
	}
}
