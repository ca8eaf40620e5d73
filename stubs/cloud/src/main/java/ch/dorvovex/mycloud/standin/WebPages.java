/*
 * Stands in for the cloud service (web app pages used for sign-in). A plain stand-in, not the
 * real web app.
 */
package ch.dorvovex.mycloud.standin;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.http.HttpServletRequest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.HtmlUtils;

/**
 * BASE/web: /login?client=desktop[&amp;external=true][&amp;lang=xx] redirects, query kept, to
 * /login/password, which shows a form with a user-name field; its submit redirects to
 * /web/callback?code=&lt;code&gt;, or with external=true to the hand-off
 * my-cloud-desktop://login?code=&lt;code&gt;[&amp;lang=xx]. /login/success,
 * /callback, /terms and any other /web/** are plain pages; /sso?code=&amp;state= redeems a code
 * from /identity/code.
 */
@RestController
public class WebPages {

    private final Accounts accounts;

    public WebPages(Accounts accounts) {
        this.accounts = accounts;
    }

    /** The sign-in entry forwards to the form page, as the service's does (the client's web view shows on that later location). */
    @GetMapping("/web/login")
    public ResponseEntity<String> loginEntry(HttpServletRequest request) {
        String query = request.getQueryString();
        return ResponseEntity.status(HttpStatus.FOUND).location(URI.create(ServletUriComponentsBuilder.fromCurrentContextPath()
                .path("/web/login/password").toUriString() + (query == null ? "" : "?" + query))).build();
    }

    @GetMapping("/web/login/password")
    public ResponseEntity<String> login(@RequestParam(name = "external", required = false) String external,
                                        @RequestParam(name = "lang", required = false) String lang) {
        return html(HttpStatus.OK, loginForm(external, lang, null));
    }

    @PostMapping("/web/login/submit")
    public ResponseEntity<String> submit(@RequestParam(name = "username", required = false) String userName,
                                         @RequestParam(name = "external", required = false) String external,
                                         @RequestParam(name = "lang", required = false) String lang) {
        if (userName == null || userName.isBlank()) {
            return html(HttpStatus.BAD_REQUEST, loginForm(external, lang, "Please enter a user name."));
        }
        String code = accounts.newCode(userName);
        String target = "true".equals(external)
                ? "my-cloud-desktop://login?code=" + code + (lang == null || lang.isBlank() ? "" : "&lang=" + enc(lang))
                : ServletUriComponentsBuilder.fromCurrentContextPath().path("/web/callback").toUriString() + "?code=" + code;
        return ResponseEntity.status(HttpStatus.FOUND).location(URI.create(target)).build();
    }

    @GetMapping("/web/callback")
    public ResponseEntity<String> callback() {
        return html(HttpStatus.OK, page("Signed in", "<p>You are signed in. You can close this window.</p>"));
    }

    @GetMapping("/web/login/success")
    public ResponseEntity<String> success() {
        return html(HttpStatus.OK, page("Signed in", "<p>Sign-in complete.</p>"));
    }

    @GetMapping("/web/terms")
    public ResponseEntity<String> terms() {
        return html(HttpStatus.OK, page("Terms", "<p>Terms and conditions of the stand-in service.</p>"));
    }

    /** The web hand-off: redeems the code (one use) and shows who is signed in. */
    @GetMapping("/web/sso")
    public ResponseEntity<String> sso(@RequestParam(name = "code", required = false) String code) {
        String token = accounts.exchangeCode(code);
        Accounts.Account a = token == null ? null : accounts.byToken(token);
        if (a == null) {
            return html(HttpStatus.UNAUTHORIZED, page("Sign-in failed", "<p>The code is unknown or used.</p>"));
        }
        return html(HttpStatus.OK, page("Signed in", "<p>Signed in as <span id=\"user\">"
                + HtmlUtils.htmlEscape(a.userName) + "</span>.</p>"));
    }

    @GetMapping("/web/**")
    public ResponseEntity<String> other(HttpServletRequest request) {
        return html(HttpStatus.OK, page("My cloud", "<p>" + HtmlUtils.htmlEscape(request.getRequestURI()) + "</p>"));
    }

    private static String loginForm(String external, String lang, String error) {
        StringBuilder b = new StringBuilder();
        if (error != null) {
            b.append("<p id=\"error\">").append(HtmlUtils.htmlEscape(error)).append("</p>");
        }
        b.append("<form id=\"login\" method=\"post\" action=\"/web/login/submit\">")
                .append("<label for=\"username\">User name</label> ")
                .append("<input id=\"username\" name=\"username\" type=\"text\" autofocus> ")
                .append(hidden("external", external)).append(hidden("lang", lang))
                .append("<button id=\"submit\" type=\"submit\">Sign in</button></form>");
        return page("Sign in", b.toString());
    }

    private static String hidden(String name, String value) {
        return value == null ? "" : "<input type=\"hidden\" name=\"" + name + "\" value=\""
                + HtmlUtils.htmlEscape(value) + "\">";
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static ResponseEntity<String> html(HttpStatus status, String body) {
        return ResponseEntity.status(status).header(HttpHeaders.CACHE_CONTROL, "no-store")
                .contentType(new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8)).body(body);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
