/*
 * Offers the Swing look-and-feels as one group of radio buttons, each carrying its class name, and
 * stores the chosen class, an Aqua brushed-metal flag and a Substance theme name in the Java
 * common section of the ini file. reset reads those three values and selects the matching button.
 * It also disables any button whose class the system class loader can't load and attaches a
 * ThemeChangeListener to each button. That listener, and reset itself, enable the theme list only
 * for the Substance class and the brushed-metal box only for the Aqua class. refresh finds the
 * selected button and writes the values back.
 */
package app.settings;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import app.ui.BasePanel;
import app.config.IniFile;

public final class LookAndFeelPanel extends BasePanel
{
    /**
     * Every look-and-feel button must join this group: refresh and reset find buttons only by
     * walking the group, and both cast each element to LookAndFeelButton.
     */
    LookAndFeelPanel()
    {
        lookAndFeelGroup.add(windowsButton);
        lookAndFeelGroup.add(metalButton);
        lookAndFeelGroup.add(motifButton);
        lookAndFeelGroup.add(gtkButton);
        lookAndFeelGroup.add(macAquaButton);
        lookAndFeelGroup.add(office2003Button);
        lookAndFeelGroup.add(liquidButton);
        lookAndFeelGroup.add(officeXpButton);
        lookAndFeelGroup.add(compiereButton);
        lookAndFeelGroup.add(vs2005Button);
        lookAndFeelGroup.add(plasticButton);
        lookAndFeelGroup.add(plastic3DButton);
        lookAndFeelGroup.add(plasticXpButton);
        lookAndFeelGroup.add(napkinButton);
        lookAndFeelGroup.add(fhButton);
        lookAndFeelGroup.add(substanceButton);
        lookAndFeelGroup.add(syntheticaButton);
        lookAndFeelGroup.add(syntheticaBlackStarButton);
        lookAndFeelGroup.add(syntheticaBlackMoonButton);
        lookAndFeelGroup.add(acrylButton);

        FormLayout layout = new FormLayout("200,10,160,130");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.setDefaultDialogBorder();
        builder.append(windowsButton);
        builder.append(metalButton);
        builder.append(motifButton);
        builder.append(gtkButton);
        builder.append(macAquaButton);
        // The brushed-metal box is placed right after the Aqua button because it only applies to
        // that look-and-feel.
        builder.append(brushedMetalCheckBox);
        builder.append(office2003Button);
        builder.append(liquidButton);
        builder.append(officeXpButton);

        builder.append(napkinButton);
        builder.append(compiereButton);
        builder.append(vs2005Button);
        builder.append(plasticButton);
        builder.append(plastic3DButton);
        builder.append(plasticXpButton);
        builder.append(fhButton);

        builder.nextLine();
        builder.append(substanceButton);
        // The theme list follows the Substance button for the same reason; its entries are
        // THEME_NAMES.
        builder.append(themeComboBox);
        builder.append(syntheticaButton);
        builder.append(syntheticaBlackStarButton);
        builder.append(syntheticaBlackMoonButton);
        builder.append(acrylButton);

        add(builder.getPanel());
    }

    @Override
    public final String getName()
    {
        return "LookAndFeel";
    }

    /**
     * Theme names shown in the list. refresh stores the selected string as is, and reset selects
     * the entry equal to the stored one, so a stored name is restored only if it matches an entry
     * exactly.
     */
    private static final String[] THEME_NAMES =
    {
        "Aqua",
        "Barby Pink",
        "Bottle Green",
        "Brown",
        "Light Aqua",
        "Lime Green",
        "Orange",
        "Purple",
        "Raspberry",
        "Sun Glare",
        "Sunset",
        "Olive",
        "Sepia",
        "Steel Blue",
        "Terracotta",
        "Ebony",
        "Dark Violet",
        "Charcoal"
    };

    private ButtonGroup lookAndFeelGroup = new ButtonGroup();
    /**
     * Each button pairs its label with the fully qualified class name that is saved and checked
     * for availability; a class absent at run time leaves its button disabled after reset.
     */
    private LookAndFeelButton windowsButton = new LookAndFeelButton("Windows", "com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
    private LookAndFeelButton metalButton = new LookAndFeelButton("Metal", "javax.swing.plaf.metal.MetalLookAndFeel");
    private LookAndFeelButton motifButton = new LookAndFeelButton("CDE/Motif", "com.sun.java.swing.plaf.motif.MotifLookAndFeel");
    private LookAndFeelButton gtkButton = new LookAndFeelButton("GTK", "com.sun.java.swing.plaf.gtk.GTKLookAndFeel");

    private LookAndFeelButton macAquaButton = new LookAndFeelButton("Mac/Aqua", "apple.laf.AquaLookAndFeel");
    private LookAndFeelButton office2003Button = new LookAndFeelButton("Office 2003", "org.fife.plaf.Office2003.Office2003LookAndFeel");
    private LookAndFeelButton liquidButton = new LookAndFeelButton("Liquid", "com.birosoft.liquid.LiquidLookAndFeel");
    private LookAndFeelButton officeXpButton = new LookAndFeelButton("Office XP", "org.fife.plaf.OfficeXP.OfficeXPLookAndFeel");
    private LookAndFeelButton compiereButton = new LookAndFeelButton("Compiere", "org.compiere.plaf.CompiereLookAndFeel");
    private LookAndFeelButton vs2005Button = new LookAndFeelButton("VS 2005", "org.fife.plaf.VisualStudio2005.VisualStudio2005LookAndFeel");
    private LookAndFeelButton plasticButton = new LookAndFeelButton("Plastic", "com.jgoodies.looks.plastic.PlasticLookAndFeel");
    private LookAndFeelButton plastic3DButton = new LookAndFeelButton("Plastic 3D", "com.jgoodies.looks.plastic.Plastic3DLookAndFeel");
    private LookAndFeelButton plasticXpButton = new LookAndFeelButton("Plastic XP", "com.jgoodies.looks.plastic.PlasticXPLookAndFeel");
    private LookAndFeelButton napkinButton = new LookAndFeelButton("Napkin", "net.sourceforge.napkinlaf.NapkinLookAndFeel");
    private LookAndFeelButton fhButton = new LookAndFeelButton("Fh", "com.shfarr.ui.plaf.fh.FhLookAndFeel");

    /**
     * Enabled only while the Aqua class is selected; saved as brushMetal 1 or 0.
     */
    JCheckBox brushedMetalCheckBox = new JCheckBox("Brushed Metal");
    private LookAndFeelButton substanceButton = new LookAndFeelButton("Substance", "org.jvnet.substance.SubstanceLookAndFeel");
    private LookAndFeelButton syntheticaButton = new LookAndFeelButton("Synthetica", "de.javasoft.plaf.synthetica.SyntheticaStandardLookAndFeel");
    private LookAndFeelButton syntheticaBlackStarButton = new LookAndFeelButton("Synthetica BS", "de.javasoft.plaf.synthetica.SyntheticaBlackStarLookAndFeel");
    private LookAndFeelButton syntheticaBlackMoonButton = new LookAndFeelButton("Synthetica BM", "de.javasoft.plaf.synthetica.SyntheticaBlackMoonLookAndFeel");
    private LookAndFeelButton acrylButton = new LookAndFeelButton("Acryl", "com.jtattoo.plaf.acryl.AcrylLookAndFeel");
    
    /**
     * Enabled only while the Substance class is selected.
     */
    JComboBox themeComboBox = new JComboBox(THEME_NAMES);

    /**
     * Class name last loaded by reset or found selected by refresh; refresh keeps the earlier
     * value when no button is selected.
     */
    private String selectedClassName;
    /**
     * Theme name read by reset, used only to pick the matching list entry.
     */
    private String selectedTheme;

    /**
     * Radio button that remembers the look-and-feel class it stands for, so a selection in the
     * group can be mapped back to a class name.
     */
    final class LookAndFeelButton extends JRadioButton
    {
        String className;

        LookAndFeelButton(String name, String className)
        {
            super(name);
            this.className = className;
        }
    }

    /**
     * Attached to every look-and-feel button by reset. On a click it enables the theme list and
     * brushed-metal box only when the clicked button's class calls for them. It casts the event
     * source, so it must only listen to LookAndFeelButton instances.
     */
    final class ThemeChangeListener implements ActionListener
    {
        public final void actionPerformed(ActionEvent evt)
        {
            themeComboBox.setEnabled(((LookAndFeelButton)evt.getSource()).className.
                equals("org.jvnet.substance.SubstanceLookAndFeel"));

            brushedMetalCheckBox.setEnabled(((LookAndFeelButton)evt.getSource()).className.
                equals("apple.laf.AquaLookAndFeel"));
        }
    };

    @Override
    public final void refresh()
    {
        try
        {
            IniFile ini = new IniFile("jupsmon.ini");

            // The group keeps at most one button selected, so at most one class name is taken from
            // this walk.
            Enumeration elements = lookAndFeelGroup.getElements();
            while (elements.hasMoreElements())
            {
                LookAndFeelButton button = (LookAndFeelButton)elements.nextElement();
                if (button.isSelected())
                {
                    selectedClassName = button.className;
                }
            }

            ini.setValue("Java common", "Look&Feel", selectedClassName);
            // Written as 1 or 0, matching the string test in reset.
            ini.setValue("Java common", "brushMetal", (brushedMetalCheckBox.isSelected() ? 1 : 0));
            ini.setValue("Java common", "Theme", (String)themeComboBox.getSelectedItem());
            ini.save("jupsmon.ini", " Java section");
        }
        catch (IOException ioe)
        {
            JOptionPane.showMessageDialog(
                this, "Error in saving config file", "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public final void reset()
    {
        try
        {
            IniFile ini = new IniFile("jupsmon.ini");

            selectedClassName = ini.getValue("Java common", "Look&Feel");
            // Only the exact string 1 checks the box; any other stored value leaves it clear.
            brushedMetalCheckBox.setSelected(ini.getValue("Java common", "brushMetal").equals("1"));
            selectedTheme = ini.getValue("Java common", "Theme");

            ThemeChangeListener listener = new ThemeChangeListener();
            Enumeration elements = lookAndFeelGroup.getElements();
            while (elements.hasMoreElements())
            {
                LookAndFeelButton button = (LookAndFeelButton)elements.nextElement();
                // Buttons are matched by class name, so a stored class that no button carries
                // leaves every button unselected.
                if (selectedClassName.equals(button.className))
                {
                    button.setSelected(true);
                }
                else
                {
                    button.setSelected(false);
                }
                // A button is enabled only if its class loads. A stored class that can't be loaded
                // still gets its button selected, just disabled.
                button.setEnabled(isClassAvailable(button.className));
                // The listener only sets enabled states, so copies added by repeated resets all
                // lead to the same result.
                button.addActionListener(listener);
            }

            // If no entry equals the stored theme, the list keeps its current selection.
            for (int index = 0; index < themeComboBox.getItemCount(); index++)
            {
                if (themeComboBox.getItemAt(index).equals(selectedTheme))
                {
                    themeComboBox.setSelectedIndex(index);
                }
            }

            // Listeners run only on clicks, so the enabled states for the loaded selection are set
            // here directly.
            themeComboBox.setEnabled(selectedClassName.equals("org.jvnet.substance.SubstanceLookAndFeel"));
            brushedMetalCheckBox.setEnabled(selectedClassName.equals("apple.laf.AquaLookAndFeel"));
        }
        catch (IOException ioe)
        {
            JOptionPane.showMessageDialog(
                this, "Error in loading config file", "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Loads the class by name through the system class loader without creating an instance; any
     * Exception, such as ClassNotFoundException, counts as unavailable.
     */
    private static boolean isClassAvailable(String name)
    {
        try
        {
            ClassLoader.getSystemClassLoader().loadClass(name);
            return true;
        }
        catch (Exception ignored) {}
        return false;
    }
}
