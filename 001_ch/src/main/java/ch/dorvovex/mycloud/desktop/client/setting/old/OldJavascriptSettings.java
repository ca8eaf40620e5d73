/*
 * Shape of the legacy file that supplies language and user data; the migrator aborts when the user
 * block is missing.
 */
package ch.dorvovex.mycloud.desktop.client.setting.old;

public class OldJavascriptSettings {
    public String language;
    public User user;


    public static class User {
        public String token;
        public String lastName;
        public String firstName;
        public String userEmail;
        public String analyticsId;
    }
}
