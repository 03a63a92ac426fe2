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
     * dialogs. Slot methods take an index chosen by the caller.
     */
    void setSlotValue(int slotIndex, int value);

    void setSlotLimit(int slotIndex, int limit);

    void setSlotLabel(int slotIndex, String label);

    void setSlotFlag(int slotIndex, int newMode);

    void setCount(int count);

    public DeviceNode getCurrentDevice();

    public void clearDevices();

    public void addDevice(DeviceNode device);

    public void logMessage(String msg);

    public void refreshView();

    /**
     * Returns the devices at an address filtered by community. getDevicesFor returns all of them,
     * and the trap code calls firstElement on the result.
     */
    public Vector<DeviceNode> getDevicesAt(InetAddress address, int community);

    public Vector<DeviceNode> getDevicesFor(InetAddress address);

    public void startPolling();

    public void stopPolling();

    public void setFlags(boolean flags[]);

    public ManagedObject getConfig();

    public boolean isSlotEnabled(int slotIndex);

    /**
     * Tests one entry of a flag array selected by what.
     */
    public boolean checkFlags(boolean flags[], int what);

    public void showError(String msg);

    public void showWarning(String msg);

    public void showInfo(String msg);

    public void setDialogTitle(String title);

    public void setHeader(String header);

    public void setFooter(String footer);

    public void setIntervalSeconds(int seconds);

    public void setTimeoutValue(int val);

    public void setRetryCount(int val);

    public void setPort(int val);

    public void setThreshold(float val);

    public void setLowThreshold(float val);

    public void setMode(int val);

    public void setHighThreshold(float val);

    public void setScale(float val);

    public void setLevel(int val);

    public void setRatio(float val);

    public void setRange(int upper, int lower, int type);

    public void setOffset(int lookup, int index, int val);

    public void setGain(float val);

    public void setWindow(int lower, int upper, int type);

    public void setPriority(int val);

    public void setChannel(int val);

    public void setSlotPair(int index, int pairState);

    public void setSpeed(int val);

    public void setBaudRate(int val);

    public void setDataBits(int val);

    public void setParity(int val);

    public void setStopBits(int val);

    /**
     * The trap code passes the agent address as type, then the estimated remaining minutes and the
     * seconds on battery.
     */
    public void showBatteryStats(String type, Number duration, Number load);

    public void showEnterpriseInfo(String type);

    public void showAgentInfo(String info);

    public void setGenericTrap(int type);

    /**
     * Holds per-channel load and limits plus the over-temperature channel, which the trap handler
     * updates in place.
     */
    public ConfigStore getTrapInfo();

    public DeviceNode getSelectedDevice();

    public void showNotice(String msg);

    public void setSlotEnabled(int slotIndex, int flag, boolean isEnabled);

    public void setSlotOrder(int slotIndex, int toSlotPosition);

    public void setListener(UserAccount listener);

    /**
     * Reports whether the manager is currently running.
     */
    public boolean isRunning();
}
