/*
 * Stands in for the cloud service (identity: token, me, code, logout). A plain stand-in, not a
 * rebuilt identity service and not the real one.
 */
package ch.dorvovex.mycloud.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** BASE/identity: POST /token, GET /me, GET /code, POST /logout. */
@RestController
@RequestMapping("/identity")
public class IdentityController {

    public static final String PRIMARY_EDITION = "Dorvovex::myCloud::Edition::Free";

    private final Accounts accounts;
    private final BearerAuth auth;

    public IdentityController(Accounts accounts, BearerAuth auth) {
        this.accounts = accounts;
        this.auth = auth;
    }

    /** Form grant_type=authorization_code&amp;code=...; 401 for an unknown code. */
    @PostMapping("/token")
    public ResponseEntity<Map<String, Object>> token(@RequestParam(name = "grant_type", required = false) String grantType,
                                                     @RequestParam(name = "code", required = false) String code) {
        String token = "authorization_code".equals(grantType) ? accounts.exchangeCode(code) : null;
        if (token == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Map.of("error", "invalid_grant"));
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("access_token", token);
        body.put("expires_in", Long.toString(accounts.expiresIn(token)));
        body.put("token_type", "Bearer");
        return ResponseEntity.ok(body);
    }

    @GetMapping("/me")
    public ResponseEntity<Map<String, Object>> me(HttpServletRequest request) {
        Accounts.Account a = auth.require(request);
        long storageLimit = accounts.storageLimit(a);
        long maxFileSize = accounts.maxFileSize(a);

        Map<String, Object> subscription = new LinkedHashMap<>();
        subscription.put("Name", "Free");
        subscription.put("Identifier", "Dorvovex::myCloud::Subscription::Free");
        subscription.put("StorageLimit", storageLimit);
        subscription.put("IsDowngradable", false);
        subscription.put("MaxFileSize", maxFileSize);

        List<Map<String, Object>> features = new ArrayList<>();
        for (String f : accounts.features(a)) {
            features.add(Map.of("Identifier", f));
        }
        Map<String, Object> edition = new LinkedHashMap<>();
        edition.put("Identifier", PRIMARY_EDITION);
        edition.put("Type", "primary");
        edition.put("Features", features);
        edition.put("UnlimitedPhotos", false);
        edition.put("MaxFileSize", maxFileSize);
        edition.put("StorageLimit", storageLimit);
        edition.put("Free", true);
        edition.put("MaxRetentionTrashDays", 30L);

        Map<String, Object> me = new LinkedHashMap<>();
        me.put("Identifier", a.identifier);
        me.put("FirstName", a.firstName);
        me.put("LastName", a.lastName);
        me.put("UserName", a.userName);
        me.put("Email", a.email);
        me.put("EmailConfirmed", true);
        me.put("PhoneNumber", "");
        me.put("PhoneNumberConfirmed", false);
        me.put("TermsAccepted", true);
        me.put("AnalyticsIdentifier", a.analyticsIdentifier);
        me.put("Subscription", subscription);
        me.put("Editions", List.of(edition));
        return ResponseEntity.ok().header("X-Mycloud-Server", "Identity").body(me);
    }

    /** A one-time code for the web hand-off (BASE/web/sso?code=...). */
    @GetMapping("/code")
    public Map<String, String> code(HttpServletRequest request) {
        Accounts.Account a = auth.require(request);
        return Map.of("code", accounts.newCode(a.userName));
    }

    /** Ends the bearer token; 401 if it was not valid. */
    @PostMapping("/logout")
    public ResponseEntity<Void> logout(HttpServletRequest request) {
        String token = BearerAuth.token(request);
        boolean valid = token != null && accounts.revokeToken(token);
        return ResponseEntity.status(valid ? HttpStatus.OK : HttpStatus.UNAUTHORIZED).build();
    }
}
