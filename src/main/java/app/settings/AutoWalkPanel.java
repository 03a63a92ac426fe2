/*
 * Lets the user choose how often the automatic walk runs, either as a number of minutes or as a
 * number of days, plus a delay in seconds. It stores them as the System autowalk and delay entries
 * of the ini file. The two radio buttons share a group, and their listeners enable only the
 * spinner that belongs to the chosen mode. reset loads the stored interval and picks the mode from
 * its size; refresh converts the chosen spinner back to milliseconds and saves.
 */
package app.settings;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import app.ui.BasePanel;
import app.config.IniFile;

/**
 * Settings panel for auto walk settings.
 */
public final class AutoWalkPanel extends BasePanel
{
    AutoWalkPanel()
    {
        // Delay in seconds starts at 3 and ranges from 0 to 3600 in steps of 1; reset falls back
        // to the same 3 when a stored value can't be parsed.
        delaySpinner.setModel(new SpinnerNumberModel(3, 0, 3600, 1));
        dailyButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent evt)
            {
                dailyDaysSpinner.setEnabled(true);
                weeklyMinutesSpinner.setEnabled(false);
            }
        });

        weeklyButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent evt)
            {
                dailyDaysSpinner.setEnabled(false);
                weeklyMinutesSpinner.setEnabled(true);
            }
        });
        // Day count, from 1 to 1400. It is multiplied by 86400000 ms on save, in long: 25 days
        // already exceed Integer.MAX_VALUE.
        dailyDaysSpinner.setModel(new SpinnerNumberModel(7, 1, 1400, 1));
        // Minutes count, starting at 720 (twelve hours) and limited to 1400. refresh multiplies it
        // by 60000 in int arithmetic, which holds since 1400 × 60000 = 84,000,000.
        weeklyMinutesSpinner.setModel(new SpinnerNumberModel(12 * 60, 0, 1400, 1));

        // Grouping keeps the two modes exclusive, so refresh writes at most one autowalk value; if
        // neither button is selected, autowalk is not written at all.
        buttonGroup.add(dailyButton);
        buttonGroup.add(weeklyButton);

        FormLayout layout = new FormLayout("200,10,50,240");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.setDefaultDialogBorder();
        builder.append(weeklyButton, weeklyMinutesSpinner);
        builder.append(dailyButton, dailyDaysSpinner);
        builder.append(secondsLabel, delaySpinner);
        add(builder.getPanel());
    }

    @Override
    public final String getName()
    {
        return "Auto walk";
    }

    private ButtonGroup buttonGroup = new ButtonGroup();
    private JRadioButton dailyButton =
        new JRadioButton(ResourceBundle.getBundle("i18n/ManagerBundle").getString("awdaily"));
    private JRadioButton weeklyButton =
        new JRadioButton(ResourceBundle.getBundle("i18n/ManagerBundle").getString("awweekly"));

    JSpinner dailyDaysSpinner = new JSpinner();
    JSpinner weeklyMinutesSpinner = new JSpinner();
    private JLabel secondsLabel =
        new JLabel(ResourceBundle.getBundle("i18n/ManagerBundle").getString("awsecond"));
    private JSpinner delaySpinner = new JSpinner();

    @Override
    public final void refresh()
    {
        try
        {
            IniFile ini = new IniFile("jupsmon.ini");

            // The interval is saved in milliseconds: 720 minutes gives 720 × 60000 = 43,200,000.
            if (weeklyButton.isSelected())
            {
                ini.setValue("System", "autowalk", ((Integer)weeklyMinutesSpinner.getValue()).intValue() * 60000);
            }

            if (dailyButton.isSelected())
            {
                // Days go through a long multiply and are stored as a decimal string: 7 days gives
                // 604,800,000 ms.
                ini.setValue("System", "autowalk", Long.toString(((Integer)dailyDaysSpinner.getValue()).intValue() * 86400000L));
            }

            ini.setValue("System", "delay", ((Integer)delaySpinner.getValue()).intValue());

            ini.save("jupsmon.ini", " Multi-platform section");
        }
        catch (IOException ioe)
        {
            JOptionPane.showMessageDialog(this, "Error in saving config file", "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
        }        
    }

    @Override
    public final void reset()
    {
        try
        {
            IniFile ini = new IniFile("jupsmon.ini");

            // A missing or non-numeric autowalk entry throws NumberFormatException here, which
            // skips the mode selection and both spinners and ends in the delay fallback below.
            long interval = Long.parseLong(ini.getValue("System", "autowalk"));
            // Intervals under one day (86,400,000 ms) load in minutes mode, e.g. 43,200,000 /
            // 60000 = 720. Longer ones load in days mode, e.g. 604,800,000 / 86400000 = 7, with
            // any remainder truncated.
            if (interval < 86400000)
            {
                weeklyButton.setSelected(true);
                // Enabled states are set directly because setSelected does not fire the buttons'
                // action listeners.
                dailyDaysSpinner.setEnabled(false);
                weeklyMinutesSpinner.setEnabled(true);
                weeklyMinutesSpinner.setValue((int)(interval / 60000));
            }
            else
            {
                dailyButton.setSelected(true);
                dailyDaysSpinner.setEnabled(true);
                weeklyMinutesSpinner.setEnabled(false);
                dailyDaysSpinner.setValue((int)(interval / 86400000));
            }
                
            int delay = Integer.parseInt(ini.getValue("System", "delay"));
            delaySpinner.setValue(delay);
        }
        catch (IOException ioe)
        {
            JOptionPane.showMessageDialog(this, "Error in loading config file", "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
        }
        catch (NumberFormatException nfe)
        {
            // Reached when either stored value fails to parse; only the delay goes back to its
            // default, and the mode controls keep whatever state they had.
            delaySpinner.setValue(3);
        }
    }
}
