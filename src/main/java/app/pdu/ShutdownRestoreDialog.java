/*
 * Lets the user pick which of eight outputs to switch, then sends one write command with a
 * shutdown delay and a restore delay over the owner's serial connection. The constructor waits for
 * the cell image to load, then buildLayout places a black strip of eight clickable cells above the
 * input fields. Each cell starts from the owner's output state for relayIndex. Pressing a cell
 * makes getRelayState recompute the bit mask and its hex label; OK checks the delays, folds the
 * unit into the restore value and sends the mask with them.
 */
package app.pdu;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.galberio.nsio.IrmsSerialProtocol;

public final class ShutdownRestoreDialog extends JDialog {
	
	private JPanel inputPanel = new JPanel();
	private JLabel shutdownLabel = new JLabel();
	private JLabel stateLabel = new JLabel();
	JTextField shutdownField = new JTextField();
	private JLabel restoreLabel = new JLabel();
	JTextField restoreField = new JTextField();
	JComboBox unitCombo = new JComboBox();
	private JButton okButton = new JButton();
	private JButton cancelButton = new JButton();
	private JPanel relayPanel = new JPanel();
	private RelayCell[] relayCells = new RelayCell[8];
	int relayIndex;
	Image cellImage;

	public ShutdownRestoreDialog(Frame parent, String title, boolean modal, int relayIndex) {
		super(parent, title, true);
		// Blocks until the image is loaded so the cells can draw it on their first paint; a
		// failure is only printed.
		MediaTracker tracker = new MediaTracker(this);
		cellImage = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/img/io/iec.gif"));
		tracker.addImage(cellImage, 0);
    try {
      tracker.waitForAll();
    } catch (Exception e) {
    	e.printStackTrace();
    }

		// Must be set before buildLayout, which reads it to choose the unit whose output states
		// seed the cells.
		this.relayIndex = relayIndex;
		try {
			buildLayout();
			pack();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void buildLayout() throws Exception {
		inputPanel.setLayout(null);
		getContentPane().setLayout(null);
		
		inputPanel.setBounds(new Rectangle(-20, 78, 398, 194));
		shutdownLabel.setText("Time to shutdown");
		shutdownLabel.setBounds(new Rectangle(53, 21, 112, 21));
		shutdownField.setBounds(new Rectangle(175, 21, 90, 21));
		restoreLabel.setText("Time to restore");
		restoreLabel.setBounds(new Rectangle(53, 65, 112, 24));
		restoreField.setBounds(new Rectangle(175, 65, 92, 21));
		unitCombo.setBounds(new Rectangle(290, 65, 90, 21));
		unitCombo.addItem("sec.");
		unitCombo.addItem("min.");
		okButton.setBounds(new Rectangle(70, 130, 100, 30));
		okButton.setText("OK");
		okButton.addActionListener(
			new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					try {
			    	int shutdown = Integer.parseInt(shutdownField.getText());
			    	int restore = Integer.parseInt(restoreField.getText());
			    	// Out-of-range numbers go down the same path as unparsable text, so the user
			    	// sees one range message for both.
			    	if (shutdown < 0 || restore < 0 || shutdown > 65534 || restore > 32767)
			    		throw new NumberFormatException();

			    	// high bit marks the restore time as minutes
			    	if (unitCombo.getSelectedIndex() > 0)
			    		restore += 32768;
			    	// Example: 10 with "min." selected sends 32778, and 10 with "sec." sends 10.
			    	// The 32767 cap keeps a typed number from setting the minutes bit by itself.
			    	IrmsSerialProtocol serial = ((IrmsToolsFrame)getOwner()).connection;
			    	try {
							// Send errors are printed and not shown to the user, and the dialog
							// stays open after a send.
							serial.sendSync(serial.buildWriteCommand(relayIndex, getRelayState(), shutdown, restore));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
				} catch (NumberFormatException nfe) {
					JOptionPane.showMessageDialog(getOwner(),
							new String[]{"Shutdown must be between 0 and 65534",
					    			 "Restore must be between 0 and 32767"},
					    			 "IRMSTools", JOptionPane.ERROR_MESSAGE);
				}
				}
			});
		cancelButton.setBounds(new Rectangle(270, 130, 100, 30));
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(
			new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
		relayPanel.setBackground(Color.black);
		relayPanel.setLayout(null);
		relayPanel.setBounds(new Rectangle(50, 30, 300, 30));
		stateLabel.setBounds(280, 5, 24, 16);
		stateLabel.setBackground(Color.green);
		stateLabel.setForeground(Color.white);
		relayPanel.add(stateLabel);
		for (int i = 0; i < 8; i++) {
			// The owner must be an IrmsToolsFrame whose units[relayIndex] has at least eight
			// outputs. Each output's state picks the cell's colour and whether the cell can be
			// toggled.
			relayCells[i] = new RelayCell(((IrmsToolsFrame)getOwner()).units[relayIndex].outputs[i].state);
			relayCells[i].setBounds(15 + i * 30, 5, 24, 16);
			relayPanel.add(relayCells[i]);
		}
		inputPanel.add(restoreField, null);
		inputPanel.add(restoreLabel, null);
		inputPanel.add(shutdownLabel, null);
		inputPanel.add(shutdownField, null);
		inputPanel.add(unitCombo, null);
		inputPanel.add(okButton, null);
		inputPanel.add(cancelButton, null);
		getContentPane().add(relayPanel, null);
		getContentPane().add(inputPanel, null);
	}

	// builds the bit mask of selected relays and shows it in hex
	final byte getRelayState() {
		byte rc = 0;
		// Cell i ends up at bit i, because the loop starts at cell 7 and shifts left before adding
		// each cell. Example: cells 0 and 2 on give binary 101, shown as 5.
		for (int i = 7; i > -1; i--) {
			rc <<= 1;
			if (relayCells[i].on)
				rc++;		
		}
  	// When cell 7 is on the byte is negative and widens with ffffff in front. Example: cells 7 and
  	// 0 give ffffff81, which is trimmed to 81.
  	String s = Integer.toHexString(rc);
  	if (s.length() > 2)
  		s = s.substring(s.length() - 2, s.length());
		stateLabel.setText(s);
		repaint();
		return rc;
	}

	private final class RelayCell extends JComponent {
		private Color color;
		private boolean on = false; 
		
		/**
		 * State 0 gives a grey cell that never toggles, state 1 a green cell and state 2 a light
		 * blue one.
		 */
		RelayCell(final int colorIndex) {
			switch (colorIndex) {
			case 0:
				color = new Color(150, 150, 150);
				break;
			case 1:
				color = new Color(0, 240, 0);
				break;
			case 2:
				color = new Color(150, 150, 240);
				break;
			}
			
			addMouseListener(
					new MouseListener() {
						public final void mousePressed(MouseEvent e) {
							if (colorIndex != 0)
								on = !on;
							// A grey cell does not toggle, but pressing it still refreshes the
							// mask label.
							getRelayState();
							repaint();
						}
						public final void mouseReleased(MouseEvent e) {}
						public final void mouseClicked(MouseEvent e) {}
						public final void mouseExited(MouseEvent e) {}
						public final void mouseEntered(MouseEvent e) {}
			});
		}
		
		/**
		 * An on cell is filled white and any other cell with its state colour; the image is then
		 * drawn over it, scaled to 24 by 16.
		 */
		public final void paint(Graphics g) {
			if (on)
				g.setColor(Color.white);
			else
				g.setColor(color);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(cellImage, 0, 0, 24, 16, this);
		}
	}

}
