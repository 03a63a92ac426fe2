/*
 * After each key release, reformats a text field's content into upper-case five-character groups
 * joined by dashes, capped at 29 characters.
 */
package license;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.text.JTextComponent;

public final class SerialKeyFormatter extends KeyAdapter {
	@Override
	public void keyReleased(KeyEvent e) {
		if(e.getKeyCode() == KeyEvent.VK_LEFT) return;
		if(e.getKeyCode() == KeyEvent.VK_RIGHT) return;
		if(e.getKeyCode() == KeyEvent.VK_BACK_SPACE) return;

		JTextComponent component = (JTextComponent)e.getSource();
		String text = component.getText().toUpperCase();

		text = text.replaceAll("-","");

		String s = "";

		// For example, ab12cd34ef gives AB12C-D34EF-, since a full group leaves a trailing dash.
		// The 29-character cap fits five groups and four dashes.
		while(text.length() > 4) {
			s = s + text.substring(0,5) + '-';

			text = text.substring(5);
		}

		s = s + text;

		if(s.length() > 29) {
			s = s.substring(0,29);
		}

		component.setText(s);
	}
}
