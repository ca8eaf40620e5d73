/*
 * Checks the sign-in URL rules from RuntimeClientSettings against the redirects the cloud's login
 * pages really send, without starting the client UI. The first test collects four URLs (entry,
 * form, callback, terms) and needs each of the four state patterns to match exactly one of them.
 * The second test signs in twice, exchanges both codes through LoginHelperController, and checks
 * that a code used a second time is refused.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sign-in rules: which stand-in page each configured pattern recognises, and the codes read from its redirects. */
class LoginStateMatchingTest {

    /**
     * newHttpClient does not follow redirects by default, so redirect sees the 302 itself and
     * reads its Location.
     */
    private final HttpClient http = HttpClient.newHttpClient();

    @Test
    void eachLoginStatePatternMatchesExactlyItsOwnPage(@TempDir Path home) throws Exception {
        try (ClientAndCloud app = ClientAndCloud.start(home)) {
            RuntimeClientSettings settings = app.bean(RuntimeClientSettings.class);
            // As LoginController builds the first location.
            String entry = settings.getBaseLoginURI() + settings.getBaseLoginPath() + "&lang=de";
            String form = redirect(HttpRequest.newBuilder(URI.create(entry)).GET());
            // The Location sent after a plain submit for "ida"; it carries the code for the
            // web-view flow.
            String callback = signIn(settings, "ida", "");
            String terms = settings.getBaseLoginURI() + "/terms";
            // Row order of the results below: terms, first, second, third.
            List<String> patterns = List.of(settings.getIdentityBrokerTermsConditionStateStop(),
                settings.getIdentityFirstStateStop(), settings.getIdentitySecondStateStop(), settings.getIdentityThirdStateStop());

            // Entry matches only the first-state pattern, form only the second, callback only the
            // third, and terms only the terms pattern.
            assertEquals(List.of(false, true, false, false), matches(patterns, entry));
            assertEquals(List.of(false, false, true, false), matches(patterns, form));
            assertEquals(List.of(false, false, false, true), matches(patterns, callback));
            assertEquals(List.of(true, false, false, false), matches(patterns, terms));
        }
    }

    @Test
    void codesAndLanguageAreReadFromTheRedirectsAndRefusedCodesThrow(@TempDir Path home) throws Exception {
        try (ClientAndCloud app = ClientAndCloud.start(home)) {
            RuntimeClientSettings settings = app.bean(RuntimeClientSettings.class);
            LoginHelperController helper = app.bean(LoginHelperController.class);
            String callback = signIn(settings, "ida", "");
            // The extra parameters produce the hand-off redirect, whose lang=fr is read back
            // below.
            String handOff = signIn(settings, "ida", "&external=true&lang=fr");

            // The normal-login code is read by an instance method and the external code by a
            // static one. Both exchanges must yield tokens that the cloud maps back to ida.
            String webViewToken = helper.getTokenFromCode(helper.getCodeFromRedirectFragmentNormalLogin(callback));
            String handOffToken = helper.getTokenFromCode(LoginHelperController.getCodeFromRedirectFragmentExternal(handOff));
            assertEquals("ida", app.accounts().byToken(webViewToken).userName);
            assertEquals("ida", app.accounts().byToken(handOffToken).userName);
            assertEquals("fr", helper.getUrlQueryParameterValue(handOff, "lang"));
            // The stand-in answers 401 to a used code: the exchange throws, which both flows turn into their failure path.
            assertThrows(Exception.class, () -> helper.getTokenFromCode(
                LoginHelperController.getCodeFromRedirectFragmentExternal(handOff)));
        }
    }

    /** The redirect the stand-in's form sends after a submit with this user name. */
    private String signIn(RuntimeClientSettings settings, String userName, String extra) throws Exception {
        // The user name and extra are appended unencoded, so extra must begin with "&".
        return redirect(HttpRequest.newBuilder(URI.create(settings.getBaseLoginURI() + "/login/submit"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("username=" + userName + extra)));
    }

    private String redirect(HttpRequest.Builder request) throws Exception {
        HttpResponse<Void> response = http.send(request.build(), HttpResponse.BodyHandlers.discarding());
        // Any status other than 302 fails the test; a response without Location throws from
        // orElseThrow.
        assertEquals(302, response.statusCode());
        return response.headers().firstValue("Location").orElseThrow();
    }

    /** Per pattern, whether it matches exactly once, as LoginController counts. */
    private static List<Boolean> matches(List<String> patterns, String url) {
        // With MULTILINE, ^ and $ also match at line breaks. A count of 1 is required, so zero
        // matches and two or more matches both give false.
        return patterns.stream().map(p -> Pattern.compile(p, Pattern.MULTILINE).matcher(url).results().count() == 1).toList();
    }
}
