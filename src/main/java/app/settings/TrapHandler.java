/*
 * Turns incoming SNMP v1 trap PDUs into log lines and device updates through a MonitorContext.
 * Standard generic traps 0 to 5 are only logged. Enterprise-specific traps are sorted by
 * enterprise OID into three groups: one logged as known, one handled in detail, and the rest
 * logged as unknown. In the handled group, devices of node type 11 get per-channel overload and
 * over-temperature tracking in the shared trap info, and other devices get their status set and
 * the battery or alarm-table callbacks. findDevice takes the first device the context returns for
 * the agent address, while applyStatus updates every device at that address.
 */
package app.settings;

import Venus.UPSnmp;

import java.net.InetAddress;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;

import snmp.TrapPdu;
import snmp.VarBind;

public final class TrapHandler
{
    private MonitorContext context;

    public TrapHandler(MonitorContext callbacks)
    {
        context = callbacks;
    }

    /**
     * Synchronized, so traps arriving on several threads are handled one at a time; this keeps
     * this handler's log lines together and serializes its reads and writes of the shared trap
     * info.
     */
    @SuppressWarnings("unchecked")
	public final synchronized void handleTrap(TrapPdu pdu)
    {
        String enterprise = pdu.enterprise.toString();
        // The dotted form of the first four address elements, used both in log messages and for
        // the name lookup below.
        String agent      = pdu.agentAddress[0] + "." + pdu.agentAddress[1] + "." + pdu.agentAddress[2] + "." + pdu.agentAddress[3];
        int generic       = pdu.genericTrap;
        int specific      = pdu.specificTrap;
        long timestamp    = pdu.timeStamp;

        // Stamps the log with the local time of receipt, not the PDU's timestamp.
        context.logMessage(
            DateFormat.getDateTimeInstance().format(new Date()));

        // Generic codes 0 to 5 each log one localized message; every other code is treated as
        // enterprise-specific.
        switch (generic)
        {
            case 0:
                context.logMessage(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap8") +
                    " " + agent);
                break;
            case 1:
                context.logMessage(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap9") +
                    " " + agent);
                break;
            case 2:
                context.logMessage(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap10") +
                    " " + agent);
                break;
            case 3:
                context.logMessage(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap11") +
                    " " + agent);
                break;
            case 4:
                context.logMessage(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap12") +
                    " " + agent);
                break;
            case 5:
                context.logMessage(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap13") +
                    " " + agent);
                break;
            default:
                if (enterprise.equals("1.3.6.1.4.1.5491") ||
                    enterprise.equals("1.3.6.1.4.1.5491.1"))
                {
                    context.logMessage(
                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap14") +
                        " " + agent + ".");
                }
                else if (enterprise.equals("1.3.6.1.2.1.33.2") ||
                    enterprise.equals("1.3.6.1.4.1.5491.8"))
                {
                    context.logMessage(
                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap16"));
                    context.logMessage("enterprise:" + enterprise);
                    context.logMessage("agent: " + agent);
                    context.logMessage("generic: " + generic);
                    context.logMessage("specific: " + specific);
                    context.logMessage("timestamp: " + timestamp);

                    try
                    {
                        // Any exception in this block is printed, and handling then continues with
                        // the specific-code switch below. Such failures include a failed address
                        // lookup, an empty device list, too few variable bindings or an unexpected
                        // value type.
                        if (findDevice(InetAddress.getByName(agent)).nodeType == 11)
                        {
                            // the third variable binding carries the zero-based channel index
                            int channel = ((Long)((VarBind)pdu.varBinds.toArray()[2]).value.value).intValue();
                            // Only codes 2 to 5 index outputs, so only they are range-checked; a
                            // bad channel logs its one-based number and ends handling. With 4
                            // outputs, channel 4 logs 5 and returns.
                            if (specific >= 2 && specific <= 5 &&
                                (channel < 0 || channel >= context.getTrapInfo().outputs.length))
                            {
                                context.logMessage("channel index out of range: " + (channel + 1));
                                return;
                            }
                            switch (specific)
                            {
                                case 1:
                                    context.logMessage("IRMS cold start");
                                    break;
                                case 2:
                                    context.logMessage(
                                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap23") +
                                        " " + (channel + 1) + " " + 
                                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap24"));
                                    // The alarm action runs only on entering overload. With a
                                    // limit of 10.0 and a current of 8.0 it runs and current
                                    // becomes 10.3, so a repeated overload trap sees 10.3 > 10.0
                                    // and skips it.
                                    if (context.getTrapInfo().outputs[channel].current <= context.getTrapInfo().outputs[channel].overloadLimit)
                                        UPSnmp.runAlarmAction(findDevice(InetAddress.getByName(agent)), 48, true);
                                    context.getTrapInfo().outputs[channel].current = context.getTrapInfo().outputs[channel].overloadLimit + 0.3f;
                                    break;
                                case 3:
                                    context.logMessage(
                                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap23") +
                                        " " + (channel + 1) + " " + 
                                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap25"));
                                    // Setting current just below the limit (9.9 for a limit of
                                    // 10.0) re-arms the overload action for the next code 2 trap.
                                    context.getTrapInfo().outputs[channel].current = context.getTrapInfo().outputs[channel].overloadLimit - 0.1f;
                                    break;
                                case 4:
                                    context.logMessage(
                                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap26") +
                                        " " + (channel+1) + " " + 
                                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap27"));
                                    // overTempChannel holds the one-based channel in
                                    // over-temperature, 0 meaning none, so the action runs only
                                    // when that channel changes; code 5 clears it.
                                    if (context.getTrapInfo().overTempChannel != (channel+1))
                                        UPSnmp.runAlarmAction(findDevice(InetAddress.getByName(agent)), 49, true);
                                    context.getTrapInfo().overTempChannel = channel+1;
                                    break;
                                case 5:
                                    context.logMessage(
                                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap26") +
                                        " " + (channel+1) + " " + 
                                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap25"));
                                    context.getTrapInfo().overTempChannel = 0;
                                    break;
                            }

                            // Status 3 goes to every device at the agent address while the trap
                            // info reports an active alarm, otherwise status 1.
                            int status = context.getTrapInfo().isAlarmActive() ? 3 : 1;
                            applyStatus(InetAddress.getByName(agent), status);
                            // The value of the second variable binding is shown as the trap text.
                            UPSnmp.showStatus(
                                agent,
                                ResourceBundle.getBundle("i18n/ManagerBundle").getString("receivedtrap") + " " +
                                agent + ":\n" +
                                ((VarBind)pdu.varBinds.toArray()[1]).value.value);

                            // Returning skips the specific-code switch below, which serves only
                            // the other node types.
                            return;
                        }
                        else
                        {
                            // Other device types get status 3 for every trap in this group, before
                            // the code-specific callbacks.
                            applyStatus(
                                InetAddress.getByName(agent),
                                3);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Code 1 passes the third and fourth bindings as numbers to trapOnBattery;
                    // codes 3 and 4 report alarm-table entries added and removed; code 2 and any
                    // other code do nothing further.
                    switch (specific)
                    {
                        case 1:
                            context.logMessage("Estimated min. remaining: " + pdu.varBinds.elementAt(2).value.value);
                            context.logMessage("Seconds on battery: " + pdu.varBinds.elementAt(3).value.value);
                            context.trapOnBattery(
                                agent,
                                (Number)pdu.varBinds.elementAt(2).value.value,
                                (Number)pdu.varBinds.elementAt(3).value.value);
                            break;
                        case 2:
                            break;
                        case 3:
                            context.trapAlarmEntryAdded(agent);
                            break;
                        case 4:
                            context.trapAlarmEntryRemoved(agent);
                            break;
                    }
                }
                else
                {
                    // Traps from any other enterprise are only logged with the agent and the
                    // enterprise OID.
                    context.logMessage(
                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap15") +
                        " " + agent + ", " + enterprise + ".");
                }
        }
    }

    /**
     * Sets the same status on every device the context lists for the address; an empty list
     * changes nothing.
     */
    private void applyStatus(InetAddress address, int status)
    {
        @SuppressWarnings("unchecked")
		Vector<DeviceNode> devices = context.getDevicesFor(address);
        for (DeviceNode node : devices)
        {
            node.setStatus(status);
        }
    }

    /**
     * Returns the first device listed for the address. firstElement throws NoSuchElementException
     * when none is listed, which the catch in handleTrap prints.
     */
    @SuppressWarnings("unchecked")
	private DeviceNode findDevice(InetAddress address)
    {
        Vector<DeviceNode> matchingDevices = context.getDevicesFor(address);
        return matchingDevices.firstElement();
    }
}
