/*
 * Builds and shows a modal registration dialog that collects a name, a company and a serial, and
 * checks them when OK is pressed. The constructor does all the work: it creates the components,
 * wires the two button listeners, lays everything out with the org.jdesktop GroupLayout, attaches
 * the serial formatter, centres the window and shows it. An accepted serial goes into the static
 * ThemedFrame.defaultBrandName and, with the name and company, to
 * UserManagerDialog.setRegistration. A rejected one only produces an error box.
 */
package license;

import app.config.LicenseKey;
import app.config.ThemedFrame;
import app.layout.WindowUtils;
import app.ui.UserManagerDialog;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;

public final class LicenseDialog extends JDialog {
	private ThemedFrame license = null;
	private JButton okButton;
	private JButton demoButton;
	private JLabel nameLabel, companyLabel, numberLabel;
	private JTextField nameField, companyField, serialField;

	public LicenseDialog(Frame owner, ThemedFrame license, boolean modal) {
		super(owner, true);

		this.license = license;

		nameLabel = new JLabel();
		companyLabel = new JLabel();
		numberLabel = new JLabel();
		nameField = new JTextField();
		companyField = new JTextField();
		serialField = new JTextField();
		okButton = new JButton();
		demoButton = new JButton();

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		nameLabel.setText("Name");
		companyLabel.setText("Company");
		numberLabel.setText(ResourceBundle.getBundle("i18n/ManagerBundle")
				.getString("numlic"));

		okButton.setText("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The condition below relies on && binding tighter than ||, so it reads as
				// (built-in key and none of the three files exist) or isValidForYear(name,
				// company, serial). A serial that passes isValidForYear is therefore accepted
				// whether or not the files exist. The text is compared with the dashes that the
				// formatter inserted.
				String numlic = serialField.getText();

				// the built-in key is accepted only while none of these files exist
				if(numlic.equals(new String(LicenseKey.getDefaultKey())) &&
						(new File("users.p7c")).exists() == false &&
						(new File("event.log")).exists() == false &&
						(new File("Registration.der")).exists() == false ||
						LicenseKey.isValidForYear(
						nameField.getText(),
						companyField.getText(),
						numlic)) {
					// The accepted serial goes into a static field of ThemedFrame, so it is shared
					// with every reader of that field rather than kept in this dialog.
					ThemedFrame.defaultBrandName = numlic;

					UserManagerDialog.setRegistration(nameField.getText(),
							companyField.getText(),
							serialField.getText());
				} else {
					JOptionPane.showMessageDialog(LicenseDialog.this,
							ResourceBundle.getBundle("i18n/ManagerBundle").
							getString("wronglic"),
							"PowerNETGuard", JOptionPane.ERROR_MESSAGE);
				}

				// This runs after both branches, so a rejected serial also closes the dialog
				// instead of leaving it open for another try.
				dispose();
			}
		});
		demoButton.setText("Demo");
		demoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// This only fills the field; nothing is checked until OK is pressed. setText fires
				// no key event, so SerialKeyFormatter does not run on this text.
				serialField.setText("NW834-S2Z5G-7EG42-DDF89-43UPX");
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The labels sit in a 133-pixel column that may stretch, and the three fields are fixed at
		// their 275-pixel preferred width. On the bottom row, Demo and OK are split by a preferred
		// 218-pixel gap that can grow, so extra width pushes them apart.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup(GroupLayout.LEADING)
					.add(layout.createSequentialGroup()
						.add(numberLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 133, Short.MAX_VALUE)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(serialField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 275, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
					.add(layout.createSequentialGroup()
						.add(layout.createParallelGroup(GroupLayout.LEADING)
							.add(nameLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 133, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
							.add(companyLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 133, Short.MAX_VALUE))
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(layout.createParallelGroup(GroupLayout.TRAILING)
							.add(companyField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 275, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
							.add(nameField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 275, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
					.add(GroupLayout.TRAILING, layout.createSequentialGroup()
						.add(demoButton)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 218, Short.MAX_VALUE)
						.add(okButton)))
				.addContainerGap())
		);

		// Each label and its field share one baseline-aligned row, followed by the buttons. The
		// final container gap may grow, so extra height collects at the bottom.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(nameLabel)
					.add(nameField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(companyLabel)
					.add(companyField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(numberLabel)
					.add(serialField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(okButton)
					.add(demoButton))
				.addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		pack();

		serialField.addKeyListener(new SerialKeyFormatter());

		nameField.setFont(new Font("Courier", Font.PLAIN, 15));
		companyField.setFont(new Font("Courier", Font.PLAIN, 15));
		serialField.setFont(new Font("Courier", Font.PLAIN, 15));

		WindowUtils.centerWindow(this, getPreferredSize().width,
				getPreferredSize().height);

		// The dialog was created modal, so this call blocks until dispose() runs or the window is
		// closed. The constructor returns only then.
		setVisible(true);
	}
}
