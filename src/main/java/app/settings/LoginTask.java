/*
 * Shows the SwingX login dialog over the frame's maintenance panel, checking entries against
 * UserManagerDialog's users through a LoginAuthenticator.
 */
package app.settings;

import org.jdesktop.swingx.JXLoginPane;

import app.ui.LoginAuthenticator;
import app.ui.UserManagerDialog;

final class LoginTask implements Runnable
{
	private UpsManagerFrame frame;
	
	LoginTask(UpsManagerFrame frame)
	{
		this.frame = frame;
	}
	
	public final void run()
	{
		JXLoginPane.showLoginDialog(frame.maintenancePanel, new LoginAuthenticator(UserManagerDialog.getUsers(), frame));
	}
}
