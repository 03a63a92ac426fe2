/*
 * Lets the user pick one of five Java runtime locales with radio buttons, and keeps the choice in
 * the "Java common" section of jupsmon.ini under the key Locale. The constructor groups the
 * buttons so that at most one is selected and lays them out in one column. reset reads the stored
 * value and selects the matching button. refresh writes the selected button's code back and saves
 * the file. Each button's label is the language's own name for itself, with its first letter
 * upper-cased.
 */
package app.settings;

import app.ui.BasePanel;
import app.config.IniFile;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.io.IOException;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

/**
  *  Section to alter the default locale setting (Java Runtime).
  */

public final class LanguagePanel extends BasePanel {

	@Override
	public final String getName() {
		return "Language";
	}

	/**
	 * Upper-cases only the first character and keeps the rest unchanged, e.g. "français" becomes
	 * "Français". The value must be at least one character long, since substring(0, 1) throws on
	 * an empty string.
	 */
	private static String capitalize (String value) {

		String initial = value.substring (0, 1);
		String remainder = value.substring (1, value.length());
		return initial.toUpperCase() + remainder;
	}

    private ButtonGroup group = new ButtonGroup();
    /**
     * Each label is the locale's display name in that same locale, so it reads the same whatever
     * the default locale is.
     */
    private JRadioButton english = new JRadioButton (capitalize(Locale.ENGLISH.getDisplayName (Locale.ENGLISH)));
    private JRadioButton italian = new JRadioButton (capitalize(Locale.ITALIAN.getDisplayName (Locale.ITALIAN)));
    private JRadioButton german = new JRadioButton (capitalize(Locale.GERMAN.getDisplayName (Locale.GERMAN)));
    /**
     * Spanish has no Locale constant, so a locale is built from the language code alone.
     */
    private JRadioButton spanish = new JRadioButton (capitalize(new Locale ("es", "").getDisplayName (new Locale ("es", ""))));
    private JRadioButton french = new JRadioButton (capitalize(Locale.FRENCH.getDisplayName (Locale.FRENCH)));

    LanguagePanel() {

        // Grouping makes the buttons exclusive: selecting one clears the others.
        this.group.add (this.english);
        this.group.add (this.italian);
        this.group.add (this.german);
        this.group.add (this.spanish);
        this.group.add (this.french);

        // One fixed-width column, so each append below fills one row.
        FormLayout layout = new FormLayout ("500");

        DefaultFormBuilder builder = new DefaultFormBuilder (layout);

        builder.setDefaultDialogBorder();

        builder.append (this.english);
        builder.append (this.italian);
	builder.append(this.german);
        builder.append (this.spanish);
        builder.append (this.french);

        add (builder.getPanel());
    }

    @Override
    public final void refresh() {

        try {

            IniFile iniFile = new IniFile ("jupsmon.ini");

            // The shared group lets at most one of these tests pass. If no button is selected, no
            // value is set but the file is still saved.
            if (this.english.isSelected()) {
            	iniFile.setValue ("Java common", "Locale", "en,UK");
        }
            if (this.italian.isSelected()) {
            	iniFile.setValue ("Java common", "Locale", "it,IT");
        }
	if (this.german.isSelected()) {
            	iniFile.setValue ("Java common", "Locale", "de,DE");
        }
           if (this.spanish.isSelected()) {
            	iniFile.setValue ("Java common", "Locale", "es,ES");
        }
        if (this.french.isSelected()) {
            	iniFile.setValue ("Java common", "Locale", "fr,FR");
        }

            iniFile.save ("jupsmon.ini", " Java section");
        }
        catch (IOException e) {
            // An IOException from loading or saving is only reported in a dialog and is not
            // retried.
            JOptionPane.showMessageDialog (this, "Error in saving config file", "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public final void reset() {

        try {

            // The comparisons below are literal, so they must match exactly the codes refresh
            // writes, e.g. "en,UK" for English.
            IniFile iniFile = new IniFile ("jupsmon.ini");

            // Any value not matched below, a missing key (null) too, selects French.
            if ("en,UK".equals (iniFile.getValue ("Java common", "Locale"))) {
                this.english.setSelected (true);
        }

            else if ("it,IT".equals (iniFile.getValue ("Java common", "Locale"))) {
                this.italian.setSelected (true);
        }
	else if ("de,DE".equals (iniFile.getValue ("Java common", "Locale"))) {
                this.german.setSelected (true);
        }
          else if ("es,ES".equals (iniFile.getValue ("Java common", "Locale"))) {
                this.spanish.setSelected (true);
        }
            else {
                this.french.setSelected (true);
            }
        }
        catch (IOException e) {
            // On a load failure the buttons keep whatever selection they had.
            JOptionPane.showMessageDialog (this, "Error in loading config file", "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
        }
    }
}
