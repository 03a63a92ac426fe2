package app.ui;

import app.settings.MonitorContext;

import java.util.Iterator;
import java.util.Vector;

import org.jdesktop.swingx.auth.LoginService;

/**
 * Authenticates the login.
 *
 */
public final class LoginAuthenticator extends LoginService {

    /*
     * Class data.
     */
    private Vector<UserAccount> users;
    private MonitorContext    sessionHandler;

    /**
     * Construct Authenticator.
     * @param users the list of managed users and admins
     * @param sessionHandler the session listener
     */
    public LoginAuthenticator(final Vector<UserAccount> users, final MonitorContext sessionHandler) {
        this.users = users;
        this.sessionHandler = sessionHandler;
    }

    /*
     * Verifies the login and checks if the given credentials are right.
     * If so, passes the matching account to the session handler.
     */
    public final boolean authenticate(final String username, final char[] password, final String server) throws Exception {

        Iterator<UserAccount> it;
        UserAccount           ua;

        // The first enabled account whose name and password both match wins, as in the web login;
        // any later account with the same credentials is never reached.
        it = users.iterator();
        while (it.hasNext()) {
            ua = it.next();
            // The comparison fails with an exception if an account name is null, and the server
            // argument is never used.
            if (ua.name.equals(username) && new String(ua.password).equals(new String(password)) && ua.enabled) {
                // The matching account goes to the session handler before true is returned, so a
                // failed login never changes the handler.
                sessionHandler.setListener(ua);
                return true;
            }
        }
        return false;
    }
}
