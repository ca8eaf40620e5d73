/*
 * Holds numeric HTTP status codes and the clientid key string; the private constructor prevents
 * instances.
 */
package ch.dorvovex.mycloud.desktop.client.api;

public final class RestConstants {
	public static final int REQUEST_ENTITY_TOO_LARGE = 413;
    public static final int HTTP_UPGRADE_REQUIRED = 426;
	public static final int HTTP_INSUFFICIENT_STORAGE = 507;

	public static final String CLIENTID = "clientid";
	
	private RestConstants() {
	}

}
