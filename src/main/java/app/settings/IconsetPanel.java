/*
 * Lets the user pick one of six icon themes with mutually exclusive radio buttons and stores the
 * choice as a string under section "Java common", key "Icontheme", of jupsmon.ini. reset reads the
 * key and selects the button whose string matches; refresh maps the selected button back to its
 * string and saves the file. The iconThemes order must match the button order used in both
 * methods. Read or write failures show an error dialog instead of propagating.
 */
package app.settings;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import app.ui.BasePanel;
import app.config.IniFile;

/**
 * Pannello generale che racchiude le scelte grafiche.
 */

public final class IconsetPanel extends BasePanel {

	@Override
	public final String getName() {
		return "Iconset";
	}

	/**
	 * Stored value for each button, in the same order as the buttons below and the checks in
	 * refresh and reset.
	 */
	private static final String[] iconThemes = { "clip", "experience",
		"SoftXP", "Basic", "Impact", "XP" };

	/**
	 * The group lets at most one theme button be selected at a time.
	 */
	private ButtonGroup themeGroup = new ButtonGroup();

	private JRadioButton clipButton = new JRadioButton("Clip");

	private JRadioButton experienceButton = new JRadioButton("Experience");

	private JRadioButton softXpButton = new JRadioButton("Soft XP");

	private JRadioButton basicButton = new JRadioButton("Basic");

	private JRadioButton impactButton = new JRadioButton("Impact");

	private JRadioButton xpButton = new JRadioButton("XP");

	/**
	 * Kept between calls: if no button is selected when refresh runs, the value last read or saved
	 * is written again.
	 */
	private String theme;

	IconsetPanel() {

		themeGroup.add(clipButton);
		themeGroup.add(experienceButton);
		themeGroup.add(softXpButton);
		themeGroup.add(basicButton);
		themeGroup.add(impactButton);
		themeGroup.add(xpButton);

		// Si occupa di descrivere il layout

		final FormLayout layout = new FormLayout("370,130");

		final DefaultFormBuilder builder = new DefaultFormBuilder(layout); // Crea
		// il
		// generatore
		// in
		// accordo
		// con
		// il
		// layout
		// precedente

		builder.setDefaultDialogBorder();

		// The buttons go into the two-column layout in this order.
		builder.append(clipButton);
		builder.append(experienceButton);
		builder.append(softXpButton);
		builder.append(basicButton);
		builder.append(impactButton);
		builder.append(xpButton);

		add(builder.getPanel());

	}

	@Override
	public final void refresh() { 

		try {

			// Loaded from the same file it is saved to below.
			final IniFile file = new IniFile("jupsmon.ini");

			if (clipButton.isSelected())
				theme = iconThemes[0];
			if (experienceButton.isSelected())
				theme = iconThemes[1];
			if (softXpButton.isSelected())
				theme = iconThemes[2];
			if (basicButton.isSelected())
				theme = iconThemes[3];
			if (impactButton.isSelected())
				theme = iconThemes[4];
			if (xpButton.isSelected())
				theme = iconThemes[5];

			// Only this key is set before saving.
			file.setValue("Java common", "Icontheme", theme);

			file.save("jupsmon.ini", " Java section");

		} catch (final IOException ec) {
			JOptionPane.showMessageDialog(this,
			"Error in saving config file", "PowerNETGuard",
			JOptionPane.ERROR_MESSAGE);
		}

	}

	@Override
	public final void reset() {
		try {

			final IniFile file = new IniFile("jupsmon.ini");

			// A stored value matching none of the six strings leaves the current selection
			// unchanged.
			theme = file.getValue("Java common", "Icontheme");

			// A missing key selects the default theme, the first one.
			if (theme == null)
				theme = iconThemes[0];

			// The match is case-sensitive, so the stored text must equal the array entry exactly.
			if (theme.equals(iconThemes[0]))
				clipButton.setSelected(true);

			if (theme.equals(iconThemes[1]))
				experienceButton.setSelected(true);

			if (theme.equals(iconThemes[2]))
				softXpButton.setSelected(true);

			if (theme.equals(iconThemes[3]))
				basicButton.setSelected(true);

			if (theme.equals(iconThemes[4]))
				impactButton.setSelected(true);

			if (theme.equals(iconThemes[5]))
				xpButton.setSelected(true);

		} catch (final IOException ec) {

			JOptionPane.showMessageDialog(this,
			"Error in loading config file", "PowerNETGuard",
			JOptionPane.ERROR_MESSAGE);
		}
	}
}
