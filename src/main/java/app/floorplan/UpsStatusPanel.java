/*
 * Fixed-position panel showing six identity values of a UPS beside their captions, plus four
 * status lamps for power source, battery, load and alarms. Each setter either replaces one value
 * label or switches one GaugePanel through setStatus, passing a bundle caption, a level and an
 * icon. In this class the level is 0 for normal states, 1 for on-battery or low battery, and 2 for
 * overload, depleted, unknown or alarm.
 */
package app.floorplan;

import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import app.ui.GaugePanel;

public final class UpsStatusPanel extends JPanel {
    /**
     * Icons and the bundle are field initializers, which run before the constructor body, so they
     * are ready when it calls setStatus.
     */
    private ImageIcon plugIcon=new ImageIcon(getClass().getResource("/img/48/plug.png"));
    private ImageIcon batteryIcon=new ImageIcon(getClass().getResource("/img/48/battery.png"));
    private ImageIcon batteryOkIcon=new ImageIcon(getClass().getResource("/img/48/battery_ok.png"));
    private ImageIcon batteryWarningIcon=new ImageIcon(getClass().getResource("/img/48/battery_warning.png"));
    private ImageIcon batteryDeleteIcon=new ImageIcon(getClass().getResource("/img/48/battery_delete.png"));
    private ImageIcon checkIcon=new ImageIcon(getClass().getResource("/img/48/check.png"));
    private ImageIcon warningIcon=new ImageIcon(getClass().getResource("/img/48/warning.png"));
    private ImageIcon weightIcon=new ImageIcon(getClass().getResource("/img/48/weight2.png"));
    private ResourceBundle messages=ResourceBundle.getBundle("i18n/ManagerBundle");
    private JLabel manufacturerValue;
    private JLabel modelValue;
    private JLabel firmwareValue;
    private JLabel agentValue;
    private JLabel nameValue;
    private JLabel devicesValue;
    private JLabel manufacturerCaption;
    private JLabel modelCaption;
    private JLabel firmwareCaption;
    private JLabel agentCaption;
    private JLabel nameCaption;
    private JLabel devicesCaption;
    private GaugePanel powerLamp;
    private GaugePanel batteryLamp;
    private GaugePanel loadLamp;
    private GaugePanel alarmLamp;

    public UpsStatusPanel() {
        manufacturerValue=new JLabel();
        modelValue=new JLabel();
        firmwareValue=new JLabel();
        agentValue=new JLabel();
        nameValue=new JLabel();
        devicesValue=new JLabel();
        manufacturerCaption=new JLabel();
        modelCaption=new JLabel();
        firmwareCaption=new JLabel();
        agentCaption=new JLabel();
        nameCaption=new JLabel();
        devicesCaption=new JLabel();
        powerLamp=new GaugePanel();
        batteryLamp=new GaugePanel();
        loadLamp=new GaugePanel();
        alarmLamp=new GaugePanel();
        // Null layout: every child below is placed with setBounds, captions at x 10 and values at
        // x 210, in rows 30 px apart starting at y 20.
        setLayout(null);
        manufacturerCaption.setText(messages.getString("upsman"));
        add(manufacturerCaption);
        manufacturerCaption.setBounds(10, 20, 200, 20);
        // "???" stays until the matching setter is called.
        manufacturerValue.setText("???");
        add(manufacturerValue);
        manufacturerValue.setBounds(210, 20, 200, 20);
        modelCaption.setText(messages.getString("model"));
        add(modelCaption);
        modelCaption.setBounds(10, 50, 200, 20);
        modelValue.setText("???");
        add(modelValue);
        modelValue.setBounds(210, 50, 200, 20);
        firmwareCaption.setText(messages.getString("firmver"));
        add(firmwareCaption);
        firmwareCaption.setBounds(10, 80, 200, 20);
        firmwareValue.setText("???");
        add(firmwareValue);
        firmwareValue.setBounds(210, 80, 200, 20);
        agentCaption.setText(messages.getString("agsw"));
        add(agentCaption);
        agentCaption.setBounds(10, 110, 200, 20);
        agentValue.setText("???");
        add(agentValue);
        agentValue.setBounds(210, 110, 200, 20);
        nameCaption.setText(messages.getString("nam"));
        add(nameCaption);
        nameCaption.setBounds(10, 140, 200, 20);
        nameValue.setText("???");
        add(nameValue);
        nameValue.setBounds(210, 140, 200, 20);
        devicesCaption.setText(messages.getString("attdev"));
        add(devicesCaption);
        devicesCaption.setBounds(10, 170, 200, 20);
        devicesValue.setText("???");
        add(devicesValue);
        devicesValue.setBounds(210, 170, 200, 20);
        // Initial lamp states equal what setPowerOnBattery(false), setBatteryStatus(2),
        // setLoadOverload(false) and setAlarms with no set flag produce.
        powerLamp.setStatus(messages.getString("online"), 0, plugIcon);
        add(powerLamp);
        // Lamps sit in a 2 by 2 block at x 10 and 200, y 230 and 300.
        powerLamp.setBounds(10, 230, 150, 50);
        batteryLamp.setStatus(messages.getString("BatteryOK"), 0, batteryOkIcon);
        add(batteryLamp);
        batteryLamp.setBounds(200, 230, 150, 50);
        loadLamp.setStatus(messages.getString("loadok"), 0, checkIcon);
        add(loadLamp);
        loadLamp.setBounds(10, 300, 150, 50);
        alarmLamp.setStatus(messages.getString("Normal"), 0, checkIcon);
        add(alarmLamp);
        alarmLamp.setBounds(200, 300, 150, 50);
        setPreferredSize(new Dimension(360, 350));
    }

    /**
     * Each of these setters replaces the text of one value label and leaves the lamps alone.
     */
    public final void setManufacturer(String s) {
        manufacturerValue.setText(s);
    }

    public final void setModel(String s) {
        modelValue.setText(s);
    }

    public final void setFirmware(String s) {
        firmwareValue.setText(s);
    }

    public final void setAgentSoftware(String s) {
        agentValue.setText(s);
    }

    public final void setUpsName(String s) {
        nameValue.setText(s);
    }

    public final void setAttachedDevices(String s) {
        devicesValue.setText(s);
    }

    /**
     * Code 2 is OK, 3 low and 4 depleted; any other value, e.g. 0 or 1, shows unknown at level 2
     * with the warning icon.
     */
    public final void setBatteryStatus(int i) {
        switch(i) {
            case 2:
                batteryLamp.setStatus(messages.getString("BatteryOK"), 0, batteryOkIcon);
                return;

            case 3:
                batteryLamp.setStatus(messages.getString("BatteryLow"), 1, batteryWarningIcon);
                return;

            case 4:
                batteryLamp.setStatus(messages.getString("BatteryDepleted"), 2, batteryDeleteIcon);
                return;
        }
        batteryLamp.setStatus(messages.getString("unknown"), 2, warningIcon);
    }

    /**
     * Switches both caption and icon together, so the lamp never shows the battery icon with the
     * online text.
     */
    public final void setPowerOnBattery(boolean flag) {
        if (flag) {
            powerLamp.setStatus(messages.getString("onbat"), 1, batteryIcon);
        } else {
            powerLamp.setStatus(messages.getString("online"), 0, plugIcon);
        }
    }

    public final void setLoadOverload(boolean flag) {
        if (flag) {
            loadLamp.setStatus(messages.getString("Overload"), 2, weightIcon);
        } else {
            loadLamp.setStatus(messages.getString("loadok"), 0, checkIcon);
        }
    }

    /**
     * Scans from index 0, unlike AlarmPanel.setAlarmStates, and stops at the first set flag; an
     * empty or all-false array shows Normal.
     */
    public final void setAlarms(boolean flags[]) {
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                alarmLamp.setStatus(messages.getString("Alarm"), 2, warningIcon);
                return;
            }
        }

        alarmLamp.setStatus(messages.getString("Normal"), 0, checkIcon);
    }
}
