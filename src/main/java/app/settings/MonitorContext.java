package app.settings;

import java.net.InetAddress;
import java.util.Vector;

import app.pdu.ConfigStore;
import app.ui.UserAccount;
import snmp.ManagedObject;

/**
 * Access to manager (UPSnmp) components.
 */
public interface MonitorContext
{
    /**
     * Callbacks from the settings and trap code into the manager, which owns the devices, log and
     * dialogs. Outlet methods take an index chosen by the caller.
     */
    void setOutletOffState(int outlet, int value);

    void setOutletOnState(int outlet, int value);

    void setSlotLabel(int slotIndex, String label);

    /**
     * Takes the outlet index first and the value second; setOutletLoad takes them in the opposite
     * order.
     */
    void setOutletCurrent(int outlet, int tenthsOfAmpere);

    void setUnitState(int state);

    /**
     * getCurrentDevice, getSelectedDevice and getActiveDevice are separate calls; the last returns
     * a ManagedObject, not a DeviceNode.
     */
    public DeviceNode getCurrentDevice();

    public void clearDevices();

    public void addDevice(DeviceNode device);

    public void logMessage(String msg);

    public void refreshView();

    /**
     * Returns the devices at an address filtered by port. getDevicesFor returns all of them,
     * and the trap code calls firstElement on the result.
     */
    public Vector<DeviceNode> getDevicesAt(InetAddress address, int port);

    public Vector<DeviceNode> getDevicesFor(InetAddress address);

    public void startPolling();

    public void stopPolling();

    /**
     * Takes a whole flag array, while raiseAlarm works on a single slot.
     */
    public void setAlarms(boolean flags[]);

    public ManagedObject getActiveDevice();

    public boolean raiseAlarm(int slot);

    /**
     * Tests one entry of a flag array selected by slot.
     */
    public boolean clearAlarm(boolean flags[], int slot);

    public void setManufacturer(String manufacturer);

    public void setModel(String model);

    public void setFirmware(String firmware);

    public void setAgentSoftware(String agent);

    public void setUpsName(String name);

    public void setAttachedDevices(String devices);

    public void setBatteryStatus(int status);

    public void setSecondsOnBattery(int seconds);

    public void setAutonomy(int minutes);

    public void setBatteryLevel(int val);

    public void setBatteryVoltage(float val);

    public void setBatteryCurrent(float val);

    public void setBatteryTemperature(int val);

    public void setInputFrequency(float val);

    public void setInputCurrent(float val);

    public void setInputPower(int val);

    public void setOutputFrequency(float val);

    /**
     * Output voltage, load percent and bypass voltage each take all three phases in one call, in
     * phase order.
     */
    public void setOutputVoltage(int phase1, int phase2, int phase3);

    public void setLoadPercent(int phase1, int phase2, int phase3);

    public void setBypassFrequency(float val);

    public void setBypassVoltage(int phase1, int phase2, int phase3);

    public void setOutputVA(int val);

    public void setOutputPower(int val);

    /**
     * Input voltage is set one phase per call, with the value before the phase index.
     */
    public void setInputVoltage(int value, int phase);

    public void setShutdownType(int val);

    public void setShutdownAfterDelay(int val);

    public void setStartupAfterDelay(int val);

    public void setRebootWithDuration(int val);

    public void setAutoRestart(int val);

    /**
     * The trap code passes the agent address, then the estimated remaining minutes and the
     * seconds on battery.
     */
    public void trapOnBattery(String agent, Number minutesRemaining, Number secondsOnBattery);

    public void trapAlarmEntryAdded(String agent);

    public void trapAlarmEntryRemoved(String agent);

    public void setPhases(int phases);

    /**
     * Holds per-channel load and limits plus the over-temperature channel, which the trap handler
     * updates in place.
     */
    public ConfigStore getTrapInfo();

    public DeviceNode getSelectedDevice();

    public void setUnitDescription(String description);

    /**
     * Value first, then the line index; each caller chooses plot for its own reading.
     */
    public void setLineVoltage(int value, int line, boolean plot);

    /**
     * Value first, outlet index second: the reverse of setOutletCurrent and the other outlet
     * setters.
     */
    public void setOutletLoad(int value, int outlet);

    public void setListener(UserAccount listener);

    /**
     * Reports whether the manager is currently running.
     */
    public boolean isRunning();
}
