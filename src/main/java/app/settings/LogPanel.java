/*
 * Keeps one flag per alarm level saying whether that level is logged; the combo box picks a level
 * and the check box shows and edits that level's flag. refresh hands the array to
 * config.trapEnabled and writes it to ConfigLog.xml, and reset reads it back. The static
 * loadConfig fills an AlarmConfig from the same file without building the panel.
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
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import app.ui.AlarmConfig;
import app.ui.BasePanel;

/**
 * Pannello che indica per ogni livello di allarme se scriverlo nel log.
 */

public final class LogPanel extends BasePanel {

	private AlarmConfig config;

	private JCheckBox logCheckBox;

	/**
	 * Indexed by the combo box position; sized for six levels.
	 */
	boolean[] loggedLevels = new boolean[6];

	@Override
	public final String getName() {
		return "Log";
	}

	LogPanel(AlarmConfig config) {

		this.config = config;

		final JComboBox levelBox = new JComboBox(AlarmConfig.alarmNames); // Sceglie

		// il
		// livello
		// di
		// allarme
		levelBox.addActionListener(new ActionListener() {
			// Switching level shows the stored flag for the newly chosen level.
			public final void actionPerformed(final ActionEvent e) {

				logCheckBox.setSelected(loggedLevels[levelBox.getSelectedIndex()]);

			}
		});

		logCheckBox =
		new JCheckBox(ResourceBundle.getBundle("i18n/ManagerBundle").getString("logthis"));
		logCheckBox.addActionListener(new ActionListener() {
			public final void actionPerformed(final ActionEvent e) {

				// Ticking the box changes only the flag of the level currently shown.
				loggedLevels[levelBox.getSelectedIndex()] = logCheckBox.isSelected();

			}
		});

		// colonna, vuota,colonna,colonna,espansione mancante

		final FormLayout layout = new FormLayout("200,10,190,100");
		final DefaultFormBuilder builder = new DefaultFormBuilder(layout);

		builder.setDefaultDialogBorder();

		builder.append(ResourceBundle.getBundle("i18n/ManagerBundle").getString("alarmlevel"), levelBox);
		builder.append(logCheckBox, 3);

		add(builder.getPanel());
	}

	@Override
	public final void refresh() {
		// config receives the same array object, so later check box edits are visible through
		// config.trapEnabled even before the next save.
		config.trapEnabled = loggedLevels;

		try {
			final XMLEncoder e =
			new XMLEncoder(new BufferedOutputStream(new FileOutputStream("ConfigLog.xml")));

			e.writeObject(loggedLevels);

			e.close();
		} catch (FileNotFoundException e1) {
			// Only a file that cannot be opened is caught; it is printed and nothing is written.
			e1.printStackTrace();
		}

	}

	public static void loadConfig(AlarmConfig config) {

		try {
			final XMLDecoder d =
			new XMLDecoder(new BufferedInputStream(new FileInputStream("ConfigLog.xml")));
			// On any failure config.trapEnabled keeps its previous value.
			config.trapEnabled = (boolean[]) d.readObject();
			d.close();

		} catch (final Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	public final void reset() {

		try {
			final XMLDecoder d =
			new XMLDecoder(new BufferedInputStream(new FileInputStream("ConfigLog.xml")));
			loggedLevels = (boolean[]) d.readObject();
			logCheckBox.setSelected(loggedLevels[0]);
			// Shares the loaded array with config, as refresh does.
			config.trapEnabled = loggedLevels;
			d.close();

		} catch (final Exception e) {

			e.printStackTrace();
		}
	}
}
