/*
 * Runs the client side of an external login: it takes a redirect URL, pulls out the authorization
 * code, exchanges it for an access token, then fetches the user's identity. initExternalLoginFlow
 * hands the URL to externalLogin, which cleans the code, calls getTokenFromCode and then
 * bearerTokenFound. bearerTokenFound re-initializes the shared background HTTP client with the
 * token before calling the identity endpoint, and it publishes the logged-in event. Failures end
 * up in handleExceptionDuringExternalLogin, which sends the user back to the welcome screen with
 * the exception message. A two-letter lang parameter in the URL can also switch the stored user
 * language after a successful login.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.login;

import ch.dorvovex.mycloud.desktop.client.api.GetTokenFromCodeResponse;
import ch.dorvovex.mycloud.desktop.client.api.IdentityMeResponse;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.httpclient.BackgroundHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.httpclient.ClientHttpUtils;
import ch.dorvovex.mycloud.desktop.client.security.BearerTokenUtils;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.setting.UserLanguage;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * External Login Flow
 *
 * Get Access Token from Request and retrieve User Info
 *
 */
@Controller()
public class LoginHelperController {

	private static final Logger LOG = LoggerFactory.getLogger(LoginHelperController.class);

	@Autowired
	private ApplicationEventPublisher applicationEventPublisher;

	@Autowired
	private SerializerUtils serializerUtils;

	@Autowired
	private BackgroundHttpClientProvider backgroundHttpClientProvider;

	@Autowired
	private ClientHttpUtils clientHttpUtils;

	@Autowired
	private RuntimeClientSettings runtimeClientSettings;

	@Autowired
	private SettingsProvider settingsProvider;

	/**
	 * Externer Login mit URL statt code
	 * @param data with HashMap with url
	 */
	public void initExternalLoginFlow(Map<String, Object> data) {
		// Only a map holding the key "url" starts the flow; a null map, or a map without that key,
		// only logs a warning and publishes no screen change.
		if (data != null && data.containsKey("url")) {

			LOG.info("Login external login detected");
			// The value is cast to String, so a value of any other type throws ClassCastException
			// here, before externalLogin's try block is reached.
			String url = (String)data.get("url");
			externalLogin(url);
		} else {
			LOG.warn("Login external data map not detected");
		}
	}

	/**
	 * Extracts the code from the redirect url, exchanges it for a token and logs the user in.
	 *
	 * @param url redirect url containing the code
	 */
	protected void externalLogin(String url) {
		String codeFromRedirectFragment = getCodeFromRedirectFragmentExternal(url);
		String langFragment = null;
		// A null or empty code stops the flow and returns to the welcome screen, with the reason
		// stored under "error".
		if (StringUtils.isEmpty(codeFromRedirectFragment)) {
			LOG.error("Login code not found in redirect url: {}", url);

			Map<String, Object> data = new HashMap<>();
			data.put("error", "Login code not found in redirect url");
			applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.WELCOME, data);
			return;
		}
		try {
			LOG.debug("call ST1  codeFromRedirectFragment: {}", codeFromRedirectFragment);
			// Drops one trailing double quote, so abc" becomes abc; only the last character is
			// checked.
			if (codeFromRedirectFragment.endsWith("\"")) {
				codeFromRedirectFragment = codeFromRedirectFragment.substring(0, codeFromRedirectFragment.length() - 1);
				LOG.debug("call removed last codeFromRedirectFragment: {}", codeFromRedirectFragment);
			}
			// Only %20 is translated, to "+"; other percent escapes in the code are left
			// unchanged.
			if (codeFromRedirectFragment.contains("%20")) {
				codeFromRedirectFragment = codeFromRedirectFragment.replaceAll("%20", "+");
				LOG.info("call removed %20 codeFromRedirectFragment: {}", codeFromRedirectFragment);
			}
			// The language is read from the whole url; the code was cut at the first "&".
			if (url.contains("lang=")) {
				langFragment = getUrlQueryParameterValue(url, "lang");
				LOG.debug("langFragment  langFragment: {}", langFragment);
			}
			// A 401 throws into the catch below; any other status other than 200 yields an empty
			// token, which skips login and the language change without any screen change.
			String tokenFromCode = getTokenFromCode(codeFromRedirectFragment);
			if (!tokenFromCode.isEmpty()) {
				bearerTokenFound(tokenFromCode);
				LOG.info("EXIT LOGIN flow exitLanguage: {}", langFragment);
				// getSettingsLanguage returns lowercase, so "de" is compared against "de" rather
				// than "DE"; a null current language counts as different.
				if (StringUtils.isNotEmpty(langFragment) && langFragment.length() == 2 && !langFragment.equals(getSettingsLanguage())) {
					LOG.debug("CHANGE LANGUAGE FROM {} TO: {}", getSettingsLanguage(), langFragment);
					// valueOf throws IllegalArgumentException for a two-letter code with no
					// matching constant; that reaches the catch below after the logged-in event
					// has already been published.
					UserLanguage newLanguage = UserLanguage.valueOf(langFragment.toUpperCase());
					settingsProvider.update(settings -> settings.setUserLanguage(newLanguage));
				}

				applicationEventPublisher.publishUserClickEvent("broker/login", "action_login_success");
			}

			LOG.debug("externalLogin after checks");

		} catch (Exception e) {
			LOG.error("Exception caught - externalLogin: {}", e.getMessage());
			handleExceptionDuringExternalLogin(e);
		}
	}

	protected String getCodeFromRedirectFragmentNormalLogin(String redirectQueryWithCode) {
		try {
			URI uri = new URI(redirectQueryWithCode);
			// The fragment is used only when the query is empty, so a redirect that carries the
			// code after "#" is still read.
			String query = StringUtils.isEmpty(uri.getQuery()) ? uri.getFragment() : uri.getQuery();
			LOG.info("getCodeFromRedirectFragment query: {} decode: {}", query, redirectQueryWithCode);

			MultiValueMap<String, String> params = UriComponentsBuilder.newInstance().query(query).build().getQueryParams();
			LOG.debug("getCodeFromRedirectFragment params size: {} params: {}", params.size(), params);
			String value = params.getFirst("code");

			if(StringUtils.isNotEmpty(value)) {
				return value;
			}

			LOG.error("Login Code not found in redirect: {}", redirectQueryWithCode);
		} catch (URISyntaxException e) {
			LOG.error("Redirect login url malformed: {} URISyntaxException: {}", redirectQueryWithCode, e.getMessage());
		}
		// Null means either no non-empty "code" parameter was found or the URI could not be
		// parsed.
		return null;
	}

	/**
	 * Uses a plain substring search instead of URI parsing, so it works on strings that are not
	 * valid URIs; the value runs from the first "code=" up to the next "&" or to the end.
	 */
	static String getCodeFromRedirectFragmentExternal(String redirectQueryWithCode) {
		try {
			LOG.info("getCodeFromRedirectFragment redirectQuery: {}", redirectQueryWithCode);
			int codeIndex = redirectQueryWithCode.indexOf("code=");
			if (codeIndex != -1) {
				String code = redirectQueryWithCode.substring(codeIndex + "code=".length());
				int ampIndex = code.indexOf("&");
				if (ampIndex != -1) {
					code = code.substring(0, ampIndex);
				}
				LOG.debug("getCodeFromRedirectFragment3 return code: {}", code);
				return code;
			}
			LOG.info("Login Code not found in redirect: ");
		} catch (Exception e) {
			LOG.error("Redirect login url malformed: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Fetch access token from the identity server
	 * @param code authorization code
	 * @return the access token, or an empty string for an unexpected status code
	 */
	protected String getTokenFromCode(String code) throws Exception {
		LOG.debug("getTokenFromCode: {}", code);
		CloseableHttpClient httpClient = backgroundHttpClientProvider.get();

		String identityServerGetTokenFromCodeURI = runtimeClientSettings.getIdentityServerGetTokenFromCodeURI();
		UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(identityServerGetTokenFromCodeURI);
		String uri = uriComponentsBuilder.toUriString();

		HttpPost httpPost = new HttpPost(uri);

		// Must be set on the request before it is executed.
		clientHttpUtils.setTimeoutsForLongRequest(httpPost);

		if(httpClient == null) {
			LOG.info("httpClient == null");
		}
		if(clientHttpUtils == null) {
			LOG.info("clientHttpUtils == null");
		}
		httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");

		List<NameValuePair> nvps = new ArrayList<>();
		nvps.add(new BasicNameValuePair("grant_type", "authorization_code"));
		nvps.add(new BasicNameValuePair("code",code));
		// Sends grant_type=authorization_code and the code as a UTF-8 form body; a "+" in the code
		// is form-encoded again here.
		httpPost.setEntity(new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
		LOG.debug("getTokenFromCode before execute: {}", code);

		try (CloseableHttpResponse httpResponse = clientHttpUtils.execute(httpClient, httpPost)) {
			LOG.debug("- execute: {}", code);
			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();

			LOG.info("Call to {} returned HTTP status code {}", uri, statusCode);

			// The body is deserialized into GetTokenFromCodeResponse, and only its access_token is
			// returned.
			if(statusCode == 200) {
				InputStream responseBody = httpResponse.getEntity().getContent();
				GetTokenFromCodeResponse getTokenFromCodeResponse = serializerUtils.toObject(responseBody, GetTokenFromCodeResponse.class);

				return getTokenFromCodeResponse.access_token;

			}
			else if(statusCode == 401) {
				throw new Exception("Login failed - invalid credentials getToken 401");
			}

		} catch (Exception e) {
			LOG.info("getTokenFromCode Exception : {}", e.getMessage());
			throw e;
		}
		// This point is reached only for statuses other than 200 and 401.
		return "";
	}

	protected void bearerTokenFound(String bearerToken) throws Exception {
		LOG.info("BearerToken: {}", BearerTokenUtils.maskBearerToken(bearerToken));

		// init runs before get, so the client used for the identity request is the one obtained
		// after initialization with this token.
		backgroundHttpClientProvider.init(bearerToken);
		String identityServerMeURI = runtimeClientSettings.getIdentityServerMeURI();
		CloseableHttpClient httpClient = backgroundHttpClientProvider.get();

		try (CloseableHttpResponse httpResponse = clientHttpUtils.execute(httpClient, new HttpGet(identityServerMeURI))) {
			InputStream responseBody = httpResponse.getEntity().getContent();
			IdentityMeResponse identityMeResponse = serializerUtils.toObject(responseBody, IdentityMeResponse.class);
			// The event carries both the raw token and the parsed identity response.
			applicationEventPublisher.publishUserLoggedInEvent(bearerToken, identityMeResponse);
		}catch (Exception e) {
			LOG.error("Exception caught - bearerTokenFound: {}", e.getMessage());
			throw e;
		}
	}

	private void handleExceptionDuringExternalLogin(Throwable throwable) {
		if (throwable == null) {
			LOG.error("Throwable was null");
			return;
		}
		// An "Unknown host" message adds a log entry with the stack trace; the screen change below
		// happens for every non-null throwable.
		if("Unknown host".equals(throwable.getMessage())) {
			LOG.error("Login failed - there seems to be no internet connection", throwable);
		}
		Map<String, Object> data = new HashMap<>();
		data.put("error", throwable.getMessage());
		LOG.info("handleExceptionDuringExternalLogin data:{} ", data);
		applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.WELCOME, data);
	}

	public String getSettingsLanguage() {
		if (settingsProvider != null && settingsProvider.get() != null && settingsProvider.get().getUserLanguage() != null) {
			// Lowercases the enum name, e.g. DE becomes "de"; null is returned when the provider,
			// the settings or the language is missing.
			return StringUtils.lowerCase(settingsProvider.get().getUserLanguage().toString());
		}
		return null;
	}

	public String getUrlQueryParameterValue(String url, String paramName) {
		String value = "";
		try {
			// Parses the URI's query into decoded name/value pairs and keeps the first pair with a
			// matching name; the fragment is not searched.
			Optional<NameValuePair> startLine = URLEncodedUtils.parse(new URI(url), StandardCharsets.UTF_8)
					.stream().filter(pair -> paramName.equals(pair.getName())).findFirst();

			// An absent parameter, and a malformed URL, both give "" rather than null.
			value = startLine.isPresent() ? startLine.get().getValue() : "";
		} catch (URISyntaxException e) {
			LOG.warn("parameter not found url: url: {} e: {}", url, e.getMessage());
		}
		return value;
	}

}
