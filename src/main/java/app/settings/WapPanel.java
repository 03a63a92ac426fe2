package app.settings;

import app.ui.BasePanel;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;
import app.config.IniFile;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

/**
 * Settings page with a single WAP checkbox stored in the Network section of jupsmon.ini.
 */
public final class WapPanel extends BasePanel {
    @Override
    public final String getName() {
	return "WAP";
    }

    private JCheckBox wapCheckBox = new JCheckBox(ResourceBundle.getBundle(
	    "i18n/ManagerBundle").getString("enablewap"));

    WapPanel() {

	FormLayout layout = new FormLayout("500");
	DefaultFormBuilder builder = new DefaultFormBuilder(layout);

	builder.setDefaultDialogBorder();

	builder.append(this.wapCheckBox);

	this.add(builder.getPanel());

    }

    /**
     * Save new settings in the ini file.
     */
    @Override
    public final void refresh() {
	// Re-reads the file before setting the key, so other entries already saved in it are written
	// back unchanged.
	try {
	    IniFile ini = new IniFile("jupsmon.ini");
	    ini.setValue("Network", "WAP", this.wapCheckBox
		    .isSelected());
	    ini.save("jupsmon.ini", " Java section");
	} catch (IOException e) {
	    JOptionPane.showMessageDialog(this,
		    "Error in saving config file", "PowerNETGuard",
		    JOptionPane.ERROR_MESSAGE);
	}
    }
    /**
     * Reload the values from the ini file.
     */
    @Override
    public final void reset() {

	try {
	    IniFile ini = new IniFile("jupsmon.ini");
	    // Only the exact string "1" counts as enabled. If the key is missing, the result depends
	    // on what IniFile.getValue returns, which is not handled here.
	    this.wapCheckBox.setSelected(ini.getValue("Network", "WAP")
		    .equals("1"));
	} catch (IOException e) {
	    JOptionPane.showMessageDialog(this,
		    "Error in loading config file", "PowerNETGuard",
		    JOptionPane.ERROR_MESSAGE);
	}

    }
}
