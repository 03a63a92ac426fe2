package app.layout;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;

public final class WindowUtils {

	/* CENTRA UNA FINESTRA RISPETTO ALLO SCHERMO SENZA TENERE CONTO DELLE BARRE DEL SISTEM OPERATIVO */

	public static void centerWindow(Window w, int winWidth, int winHeight) {

		Dimension win = new Dimension(winWidth, winHeight);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

		// Integer division; a window bigger than the screen gets a negative origin.
		w.setBounds(
				(screen.width - win.width) / 2,
				(screen.height - win.height) / 2,
				win.width,
				win.height);

	}

	/* RITORNA TRUE SE IL MOUSE VIENE PREMUTO SULL'AREA DALL'UTENTE	*/
	public static boolean isInside(MouseEvent e, int x, int y, int width, int height) {

		//controlla in corrispondenza di quali aree `e stato premuto il MOUSE
		if(e.getX() > x && e.getX() < x + width
				&& e.getY() > y && e.getY() < y + height)
			return true;
		else
			return false;
	}

}
