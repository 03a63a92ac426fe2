/*
 * Checks that LoginAuthenticator accepts only an enabled account with a matching password, and
 * that cancelling PasswordDialog yields no password. A dynamic proxy stands in for MonitorContext:
 * it keeps the account passed to setListener in loggedIn and returns null for every call. A test
 * can then see which account a successful login handed over, or that no login got that far.
 */
package app.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JPasswordField;

import org.junit.Test;

import app.settings.MonitorContext;
import app.settings.SwingSupport;

public class LoginAuthenticatorTest {
    /**
     * JUnit makes a new instance per test, so this starts null in each one.
     */
    private UserAccount loggedIn;

    private LoginAuthenticator authenticator(Vector<UserAccount> users) {
        // the session handler only records the account handed to setListener
        MonitorContext context = (MonitorContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MonitorContext.class }, new InvocationHandler() {
                    // Returning null suits void methods; a proxied method returning a primitive
                    // would throw NullPointerException on unboxing.
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("setListener")) {
                            loggedIn = (UserAccount) args[0];
                        }
                        return null;
                    }
                });
        return new LoginAuthenticator(users, context);
    }

    @Test
    public void acceptsAUserWithTheRightPassword() throws Exception {
        Vector<UserAccount> users = new Vector<UserAccount>();
        users.add(new UserAccount("admin", "admin", true));
        UserAccount operator = new UserAccount("operator", "secret", false);
        // enabled is switched on by hand here; the guest in the next test, built the same way, is
        // left as constructed and is refused.
        operator.enabled = true;
        users.add(operator);

        assertTrue(authenticator(users).authenticate("operator", "secret".toCharArray(), null));
        // Identity, not equality: the authenticator must hand over the very account object from
        // the list.
        assertSame(operator, loggedIn);
    }

    @Test
    public void refusesAWrongPasswordAndADisabledUser() throws Exception {
        Vector<UserAccount> users = new Vector<UserAccount>();
        users.add(new UserAccount("admin", "admin", true));
        users.add(new UserAccount("guest", "guest", false));

        assertFalse(authenticator(users).authenticate("admin", "wrong".toCharArray(), null));
        assertFalse(authenticator(users).authenticate("guest", "guest".toCharArray(), null));
        // Still null, so neither refused login reached setListener.
        assertNull(loggedIn);
    }

    /** Cancel on the password prompt gives no password, though one was typed. */
    @Test
    public void cancelledPasswordPromptGivesNone() throws Exception {
        // Pre-filled, so a null afterward proves askPassword itself returned null.
        final String[] answer = { "typed" };
        // askPassword blocks while its modal prompt is open, so it runs off the test thread.
        Thread asker = new Thread(new Runnable() {
            public void run() {
                answer[0] = PasswordDialog.askPassword(null);
            }
        });
        asker.start();
        final PasswordDialog[] prompt = new PasswordDialog[1];
        SwingSupport.waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof PasswordDialog && w.isShowing())
                    prompt[0] = (PasswordDialog) w;
            return prompt[0] != null;
        }, 5000);
        // Typing and clicking happen on the event thread; the Cancel button is found by its
        // localized label.
        SwingSupport.onEdt(new Runnable() {
            public void run() {
                SwingSupport.find(prompt[0], JPasswordField.class).get(0).setText("secret");
                SwingSupport.button(prompt[0], ResourceBundle.getBundle("i18n/ups").getString("Cancel")).doClick();
            }
        });
        asker.join(5000);
        assertNull(answer[0]);
    }
}
