/*
 * Contract for fetching a code string and the current identity from the Identity server; both
 * results are optional, so an empty value replaces failures.
 */
package ch.dorvovex.mycloud.desktop.client.identity;

import ch.dorvovex.mycloud.desktop.client.api.IdentityMeResponse;

import java.util.Optional;

public interface IdentityCommandService {

    Optional<String> getCode();

    Optional<IdentityMeResponse> me();
}
