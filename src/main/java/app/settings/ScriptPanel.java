/*
 * Gives each alarm level an enable flag and a script path; the combo box picks a level, and the
 * check box, path field and browse button edit that level's entries. A test button runs the text
 * in the path field as a command. refresh hands both arrays to config and writes them to
 * ConfigScript.xml, flags first then paths; reset and the static loadConfig read them back in that
 * same order.
 */
package app.settings;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import app.ui.AlarmConfig;
import app.ui.BasePanel;

/**
 * Pannello che associa a ogni livello di allarme uno script da eseguire.
 */

public final class ScriptPanel extends BasePanel {

	private AlarmConfig config;

	private JCheckBox scriptCheckBox;

	private JTextField scriptPathField = new JTextField();

	private JComboBox levelBox;

	boolean[] enabledScripts = new boolean[6];
	/**
	 * Entries start null until a path is typed, chosen or loaded.
	 */
	String[] scriptPaths = new String[6];

	@Override
	public final String getName() {
		return "Script";
	}

	ScriptPanel(AlarmConfig config) {

		this.config = config;

		JButton browse = new JButton(ResourceBundle.getBundle("i18n/ManagerBundle").getString("apri"));
		browse.addActionListener(new ActionListener() {
			public final void actionPerformed(final ActionEvent e) {
				final JFileChooser f = new JFileChooser();
				// Only an approved choice fills the field; setting the text fires the document
				// listener, which stores the path for the current level.
				if (f.showOpenDialog(ScriptPanel.this) == JFileChooser.APPROVE_OPTION)

					scriptPathField.setText(f.getSelectedFile().getAbsolutePath());

			}
		});

		levelBox = new JComboBox(AlarmConfig.alarmNames); // Sceglie

		// il
		// livello
		// di
		// allarme
		levelBox.addActionListener(new ActionListener() {
			// setText fires the document listener below, which writes the text back into
			// scriptPaths at the new index; a null entry comes back as an empty string.
			public final void actionPerformed(final ActionEvent e) {

				scriptCheckBox.setSelected(enabledScripts[levelBox.getSelectedIndex()]);
				scriptPathField.setText(scriptPaths[levelBox.getSelectedIndex()]);

			}
		});

		scriptCheckBox =
			new JCheckBox(ResourceBundle.getBundle("i18n/ManagerBundle").getString("script"));
		scriptCheckBox.addActionListener(new ActionListener() {
			public final void actionPerformed(final ActionEvent e) {

				enabledScripts[levelBox.getSelectedIndex()] = scriptCheckBox.isSelected();

			}
		});

		// All three callbacks copy the whole field text into the current level's slot, so each
		// keystroke updates it.
		scriptPathField.getDocument().addDocumentListener(new DocumentListener() {

			public void insertUpdate(DocumentEvent e) {

				scriptPaths[levelBox.getSelectedIndex()] = scriptPathField.getText();
			}

			public void removeUpdate(DocumentEvent e) {

				scriptPaths[levelBox.getSelectedIndex()] = scriptPathField.getText();
			}

			public void changedUpdate(DocumentEvent e) {
				scriptPaths[levelBox.getSelectedIndex()] = scriptPathField.getText();

			}
		});

			JButton testButton = new JButton(ResourceBundle.getBundle("i18n/ups").getString("test1"));
			testButton.addActionListener(new ActionListener() {
				public final void actionPerformed(final ActionEvent e) {
					try {
						// A command that cannot be started is ignored without any message.
						Runtime.getRuntime().exec(scriptPathField.getText());
					} catch (IOException e1) {

					}
				}
			});

			// Six columns; the level combo spans three of them.
			final FormLayout layout = new FormLayout("200,10,90,10,90,100");
			final DefaultFormBuilder builder = new DefaultFormBuilder(layout);

			builder.setDefaultDialogBorder();

			builder.append(ResourceBundle.getBundle("i18n/ManagerBundle").getString("alarmlevel"), levelBox, 3);
			builder.append(scriptCheckBox);
			builder.append(scriptPathField);
			builder.append(browse);
			builder.append("");
			builder.append("");
			builder.append(testButton);

			add(builder.getPanel());
	}

	@Override
	public final void refresh() {
		// Same array objects, not copies, so later edits reach config at once.
		config.execEnabled = enabledScripts;
		config.execCommands = scriptPaths;

			try {
				final XMLEncoder e = new XMLEncoder(
						new BufferedOutputStream(new FileOutputStream("ConfigScript.xml")));

				// This write order defines the read order in reset and loadConfig.
				e.writeObject(enabledScripts);
				e.writeObject(scriptPaths);

				e.close();

			} catch (FileNotFoundException e1) {
				e1.printStackTrace();

			}

	}

	public static void loadConfig(AlarmConfig config) {
		try {
			final XMLDecoder d = new XMLDecoder(
					new BufferedInputStream(new FileInputStream("ConfigScript.xml")));
			// If the second read fails, execEnabled is already replaced while execCommands keeps
			// its old value.
			config.execEnabled = (boolean[]) d.readObject();
			config.execCommands = (String[]) d.readObject();
			d.close();

		} catch (final Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	public final void reset() {

		try {
			final XMLDecoder d = new XMLDecoder(
					new BufferedInputStream(new FileInputStream("ConfigScript.xml")));
			// Replacing these arrays leaves earlier references held by config pointing at the old
			// ones until the assignments below.
			enabledScripts = (boolean[]) d.readObject();
			scriptPaths = (String[]) d.readObject();
			// The check box and path show the level the combo box shows.
			scriptCheckBox.setSelected(enabledScripts[levelBox.getSelectedIndex()]);
			scriptPathField.setText(scriptPaths[levelBox.getSelectedIndex()]);
			config.execEnabled = enabledScripts;
			config.execCommands = scriptPaths;
			d.close();
		} catch (final Exception e) {

			e.printStackTrace();
		}
	}
}
