package ch.dorvovex.mycloud.desktop.client.security;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Util class for extracting the bearer token and masking it
 */
public final class BearerTokenUtils {

    /**
     * Also works as a marker: a string ending in these seven characters counts as already masked.
     */
    private static final String BEARER_TOKEN_REDACTION = "XXXXXXX";

    private static final int BEARER_TOKEN_LOGGABLE_CHARS = 7;

    // prevents class construction
    private BearerTokenUtils() {
    }

    /**
     * Mask the bearer token so only the first few characters of it are visible for debugging but it becomes
     * unusable for malicious intentions
     *
     * @param bearerToken token to mask
     * @return masked token
     */
    public static String maskBearerToken(String bearerToken) {
        // Tokens of seven characters or fewer would be shown in full by the prefix rule, so they
        // are replaced entirely; null and empty get the same result.
        if (StringUtils.isEmpty(bearerToken) || bearerToken.length() <= BEARER_TOKEN_LOGGABLE_CHARS) {
            return BEARER_TOKEN_REDACTION;
        }

        // Without this check, masking twice would append a second redaction.
        if (isAlreadyMasked(bearerToken)) {
            return bearerToken;
        }

        // For example "abcdefghijk" becomes "abcdefgXXXXXXX".
        return bearerToken.substring(0, BEARER_TOKEN_LOGGABLE_CHARS) + BEARER_TOKEN_REDACTION;
    }

    private static boolean isAlreadyMasked(String bearerToken) {
        // Safe to take the substring because the length is already known to be above seven.
        String last7Characters = bearerToken.substring(bearerToken.length() - BEARER_TOKEN_LOGGABLE_CHARS);
        return BEARER_TOKEN_REDACTION.equals(last7Characters);
    }

    /**
     * Mask the bearer token in a JSON so only the first few characters of it are visible for debugging
     * but it becomes unusable for malicious intentions. This only works if the bearer token is present in the
     * JSON as a {bearerTokenFieldName} property
     *
     * @param json                 whole JSON request content with the bearer token
     * @param bearerTokenFieldName name of the JSON property holding the bearer token
     * @return the masked JSON request content
     */
    public static String maskBearerTokenInJSON(String json, String bearerTokenFieldName) {
        // Null and empty input are returned unchanged.
        if (json == null || json.isEmpty()) {
            return json;
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode jsonNode = mapper.readTree(json);
            traverseAndMask(jsonNode, bearerTokenFieldName);
            return mapper.writeValueAsString(jsonNode);
        } catch (JsonProcessingException e) {
            // If the text is not valid JSON, a regex fallback masks only the first match.
            return maskBearerTokenInStringWithJson(json, bearerTokenFieldName);
        }
    }

    private static void traverseAndMask(JsonNode root, String bearerTokenFieldName) {

        if (root.isObject()) {
            Iterator<String> fieldNames = root.fieldNames();
            //while there is a next element
            while (fieldNames.hasNext()) {
                // Replacing the value of an existing key through put does not change the key set
                // while it is being iterated. The matching value is not searched further, so
                // tokens nested below it are not visited.
                String fieldName = fieldNames.next();
                //if the fieldName holds our desired String
                if (fieldName.equals(bearerTokenFieldName)) {
                    //mask the value
                    String fieldValue = root.get(fieldName).asText();
                    ((ObjectNode) root).put(fieldName, maskBearerToken(fieldValue));
                } else {
                    //traverse the Node
                    JsonNode fieldValue = root.get(fieldName);
                    traverseAndMask(fieldValue, bearerTokenFieldName);
                }
            }
        } else if (root.isArray()) {
            // Array elements are walked as well, so tokens inside objects held in lists are masked
            // too.
            ArrayNode arrayNode = (ArrayNode) root;
            for (int i = 0; i < arrayNode.size(); i++) {
                JsonNode arrayElement = arrayNode.get(i);
                traverseAndMask(arrayElement, bearerTokenFieldName);
            }
        }
    }

    public static String maskBearerTokenInStringWithJson(String textWithBearerToken,
                                                         String bearerTokenFieldName) {
        // Matches only the compact form "name":"value" with no space after the colon. The field
        // name is not quoted, so regex characters in it keep their meaning.
        String regex = "\"" + bearerTokenFieldName + "\":\"(.+?)\"";

        Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(textWithBearerToken);

        if (matcher.find() && matcher.groupCount() == 1) {
            String bt = matcher.group(1);
            // Every occurrence of the token text in the string is replaced, not just the one
            // inside the matched field.
            return textWithBearerToken.replace(bt, maskBearerToken(bt));
        }
        return textWithBearerToken;
    }

}
