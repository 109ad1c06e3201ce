package com.wellato.qa.accounts;

import com.wellato.qa.common.TestException;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * An OAuth 1.0a consumer of the accounts service: it signs users in at the OAuth endpoints under
 * oauthBaseUrl ("request_token", "authorize?oauth_token=", "access_token") and calls the accounts
 * API under accountsBaseUrl + "api/v1_0/" for them.
 */
public class AccountsOAuthService {

	private final String accountsApiUrl;

	private final OAuthService service;

	public AccountsOAuthService(String accountsBaseUrl, String oauthBaseUrl, String consumerKey, String consumerSecret) {
		this.accountsApiUrl = withSlash(accountsBaseUrl) + "api/v1_0/";
		final String oauthUrl = withSlash(oauthBaseUrl);
		// The callback is fixed. The redirect to it is never followed; only its Location header is
		// read for the verifier.
		this.service = new ServiceBuilder().provider(new DefaultApi10a() {
			@Override
			public String getRequestTokenEndpoint() {
				return oauthUrl + "request_token";
			}

			@Override
			public String getAccessTokenEndpoint() {
				return oauthUrl + "access_token";
			}

			@Override
			public String getAuthorizationUrl(Token requestToken) {
				return oauthUrl + "authorize?oauth_token=" + requestToken.getToken();
			}
		}).apiKey(consumerKey).apiSecret(consumerSecret).callback("http://localhost/auth/").build();
	}

	/**
	 * Three-legged sign-in: a request token, the user's credentials posted to its authorization
	 * URL, then the access token, with the verifier of the redirect that approves it.
	 */
	public User login(String email, String password) throws IOException, TestException {
		Token requestToken = service.getRequestToken();
		HttpPost authorize = new HttpPost(service.getAuthorizationUrl(requestToken));
		authorize.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("primary_email", email),
				new BasicNameValuePair("password", password),
				new BasicNameValuePair("oauth_token", requestToken.getToken())), "UTF-8"));
		// Redirects are disabled so the 3xx answer stays visible and its Location, which carries
		// oauth_verifier, can be read.
		CloseableHttpClient client = HttpClients.custom().disableRedirectHandling().build();
		try {
			HttpResponse response = client.execute(authorize);
			int status = response.getStatusLine().getStatusCode();
			// Only 4xx and 5xx count as failure here. A 2xx or 3xx answer goes on to the token
			// exchange.
			if (status >= 400) {
				throw new TestException("Sign-in of " + email + " failed with " + status);
			}
			Header location = response.getFirstHeader("Location");
			String verifier = location == null ? null
					: StringUtils.substringBefore(StringUtils.substringAfter(location.getValue(), "oauth_verifier="), "&");
			return new User(this, service.getAccessToken(requestToken, new Verifier(StringUtils.defaultString(verifier))));
		} finally {
			// The client is closed even when the sign-in or the token exchange throws.
			client.close();
		}
	}

	/**
	 * Sends a signed request to the accounts API path and returns the body; any status but 2xx
	 * throws.
	 */
	String send(Token accessToken, Verb verb, String path, String jsonBody) throws TestException {
		OAuthRequest request = new OAuthRequest(verb, accountsApiUrl + path);
		request.addHeader("Accept", "application/json");
		// A null body sends neither a payload nor a Content-Type header.
		if (jsonBody != null) {
			request.addHeader("Content-Type", "application/json");
			request.addPayload(jsonBody);
		}
		service.signRequest(accessToken, request);
		Response response = request.send();
		// Integer division, so 200 through 299 pass: 204 / 100 = 2, while 302 / 100 = 3 throws.
		if (response.getCode() / 100 != 2) {
			throw new TestException(verb + " " + request.getUrl() + " failed with " + response.getCode() + ": "
					+ response.getBody());
		}
		return response.getBody();
	}

	static String withSlash(String url) {
		// url must not be null. "a" becomes "a/", and "a/" stays as it is.
		return url.endsWith("/") ? url : url + "/";
	}
}
