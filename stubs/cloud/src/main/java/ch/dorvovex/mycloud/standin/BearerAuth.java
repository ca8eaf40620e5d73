/*
 * Stands in for the cloud service (all backends): resolves the signed-in user of a request from
 * its "Authorization: Bearer ..." header. Not the real service.
 */
package ch.dorvovex.mycloud.standin;

import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * {@link #user} gives the account or null (the desktop backend then answers
 * AUTHORIZATION_FAILED); {@link #require} throws Unauthorized, which every controller turns into
 * HTTP 401.
 */
@Component
public class BearerAuth {

    /** Thrown by require(); answered with 401. */
    public static class Unauthorized extends RuntimeException {
        public Unauthorized() {
            super("unauthorized");
        }
    }

    @RestControllerAdvice
    static class Advice {
        @ExceptionHandler(Unauthorized.class)
        ResponseEntity<Map<String, String>> unauthorized() {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Map.of("message", "unauthorized"));
        }
    }

    private final Accounts accounts;

    public BearerAuth(Accounts accounts) {
        this.accounts = accounts;
    }

    /** The bearer token of the request, or null. */
    public static String token(HttpServletRequest request) {
        String h = request.getHeader("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String t = h.substring(7).trim();
        return t.isEmpty() || "null".equals(t) ? null : t;
    }

    /** The signed-in account, or null for a missing, unknown or expired token. */
    public Accounts.Account user(HttpServletRequest request) {
        return accounts.byToken(token(request));
    }

    /** The signed-in account; otherwise Unauthorized (HTTP 401). */
    public Accounts.Account require(HttpServletRequest request) {
        Accounts.Account a = user(request);
        if (a == null) {
            throw new Unauthorized();
        }
        return a;
    }
}
