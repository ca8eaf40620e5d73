package ch.dorvovex.mycloud.desktop.client.setting;

/**
 * The signed-in user's names and e-mail address as the identity server reported them; each stays
 * null until set.
 */
public class UserDetails {
    private String firstName;
    private String lastName;
    private String email;
    private String userName;

    /**
     * Each setter replaces one field and checks nothing. A partial update leaves the other fields
     * as they were, possibly still null.
     */
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
