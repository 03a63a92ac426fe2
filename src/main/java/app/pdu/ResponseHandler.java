/*
 * Turns SNMP replies from the relay units into state on the controller's ConfigStore objects. Each
 * callback first finds the unit by the sender's address through controller.findUnitIndex and
 * indexes controller.units with the result, so the address has to belong to a known unit.
 * handleMessage matches every returned varbind against fixed OID strings and writes voltages,
 * alarm and error counts, per-socket currents, states and labels. The static helpers setLineState,
 * nextOnState and nextOffState decide the state values. handleTimeout clears the responded flag
 * that handleMessage sets, and handleError reacts to a single status code.
 */
package app.pdu;

import snmp.Message;
import snmp.PduHandler;
import snmp.SnmpTarget;
import snmp.VarBind;

import java.net.InetAddress;

import javax.swing.JOptionPane;

/**
 * Receives replies, errors and timeouts for the SNMP requests sent to the relay units and copies
 * reported values into the matching ConfigStore in the controller's units array.
 */
public final class ResponseHandler implements PduHandler
{
    /**
     * Source of the units array and the address lookup used by every callback; it is only assigned
     * in the constructor.
     */
    private IrmsToolsFrame controller;

    public ResponseHandler(IrmsToolsFrame controller)
    {
        this.controller = controller;
    }

    public final void handleError(int errorStatus, int errorIndex, InetAddress inetaddress)
    {
        // The unit is looked up before the switch, so even ignored status codes still go through
        // findUnitIndex.
        ConfigStore relayconfig = controller.units[controller.findUnitIndex(inetaddress)];
        switch(errorStatus)
        {
        // Only status 16 is handled; the dialog is parented on the unit's ConfigStore, which
        // therefore has to be a Component. Any other status returns without effect.
        case 16:
            JOptionPane.showInputDialog(relayconfig, "Secure SNMP or SET community", "Password requested", JOptionPane.ERROR_MESSAGE);
            break;
        }
    }

    public final void handleMessage(Message message, SnmpTarget snmptarget)
    {
        // Marks the unit as reachable before any parsing, so a reply counts as a response even if
        // every varbind in it then fails to parse.
        ConfigStore relayconfig = controller.units[controller.findUnitIndex(snmptarget.address)];
        relayconfig.responded = true;
        // Replies on a target that uses the write community only print a console line; none of
        // their varbinds are copied into the unit, whose fields keep their old values.
        if (snmptarget.community.equals(IrmsToolsFrame.snmpWriteCommunity))
        {
            System.out.println("Comando eseguito");
            return;
        }
        snmptarget.address.getHostAddress();
        // Copy each reported value into the unit's fields, keyed by OID
        for (VarBind varbind : message.pdu.varBinds)
            try
            {
                // Each varbind is compared as a dotted OID string, and one that matches none of
                // the constants has no effect. A parse failure such as a non-numeric value lands
                // in the catch below and skips only that varbind, so fields already written from
                // earlier varbinds keep their new values.
                String s1 = varbind.oid.getOid().toString();
                // This branch has no continue, so the remaining comparisons still run for the
                // alarm OID, but none of them can match it.
                if (s1.equals("1.3.6.1.4.1.5491.5.1.1.6.0"))
                    relayconfig.alarmCode = Integer.parseInt(varbind.value.value.toString());
                if (s1.equals("1.3.6.1.4.1.5491.5.1.1.7.0"))
                {
                    relayconfig.errorCount = Integer.parseInt(varbind.value.value.toString());
                    continue;
                }
                // Line A flag: 1 sets state 1 (Blackout A); 0 returns to state 0 only when the
                // current state is 1, so clearing A never hides a state 2 or 3 set by another OID.
                // Varbinds are handled in reply order, so a reply carrying both line flags as 1
                // ends in whichever state its later varbind sets.
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.5.1.0"))
                {
                    if (Integer.parseInt(varbind.value.value.toString()) == 1)
                        setLineState(relayconfig, 1);
                    if (Integer.parseInt(varbind.value.value.toString()) == 0 && relayconfig.state == 1)
                        setLineState(relayconfig, 0);
                    continue;
                }
                // Same rule for line B with state 2: a 0 clears only the state that line B itself
                // set.
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.5.2.0"))
                {
                    if (Integer.parseInt(varbind.value.value.toString()) == 1)
                        setLineState(relayconfig, 2);
                    if (Integer.parseInt(varbind.value.value.toString()) == 0 && relayconfig.state == 2)
                        setLineState(relayconfig, 0);
                    continue;
                }
                // Voltages arrive in tenths and are cut to whole volts by integer division, for
                // example 2317 becomes 231.
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.5.5.0"))
                {
                    relayconfig.voltageA = Integer.parseInt(varbind.value.value.toString()) / 10;
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.5.6.0"))
                {
                    relayconfig.voltageB = Integer.parseInt(varbind.value.value.toString()) / 10;
                    continue;
                }
                // Above 100 the reading raises state 3 only from state 0, so an active blackout
                // takes priority; below 100 it clears only state 3. A value of exactly 100 changes
                // nothing, which holds the current state steady at the threshold.
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.5.7.0"))
                {
                    if (Integer.parseInt(varbind.value.value.toString()) > 100 && relayconfig.state == 0)
                        setLineState(relayconfig, 3);
                    else
                    if (Integer.parseInt(varbind.value.value.toString()) < 100 && relayconfig.state == 3)
                        setLineState(relayconfig, 0);
                    continue;
                }
                // The last arc 1 to 8 of these OIDs selects outputs[0] to outputs[7], so outputs
                // must hold at least eight entries. Values are tenths of an ampere kept as float,
                // so 57 gives 5.7.
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.1.1"))
                {
                    relayconfig.outputs[0].current = (float)Integer.parseInt(varbind.value.value.toString()) / 10F;
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.1.2"))
                {
                    relayconfig.outputs[1].current = (float)Integer.parseInt(varbind.value.value.toString()) / 10F;
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.1.3"))
                {
                    relayconfig.outputs[2].current = (float)Integer.parseInt(varbind.value.value.toString()) / 10F;
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.1.4"))
                {
                    relayconfig.outputs[3].current = (float)Integer.parseInt(varbind.value.value.toString()) / 10F;
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.1.5"))
                {
                    relayconfig.outputs[4].current = (float)Integer.parseInt(varbind.value.value.toString()) / 10F;
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.1.6"))
                {
                    relayconfig.outputs[5].current = (float)Integer.parseInt(varbind.value.value.toString()) / 10F;
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.1.7"))
                {
                    relayconfig.outputs[6].current = (float)Integer.parseInt(varbind.value.value.toString()) / 10F;
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.1.8"))
                {
                    relayconfig.outputs[7].current = (float)Integer.parseInt(varbind.value.value.toString()) / 10F;
                    continue;
                }
                // These eight OIDs pass the reported flag and the socket's current state to
                // nextOnState, so the result depends on what earlier varbinds in the same reply
                // already set.
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.3.1"))
                {
                    relayconfig.outputs[0].state = nextOnState(Integer.parseInt(varbind.value.value.toString()), relayconfig.outputs[0].state);
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.3.2"))
                {
                    relayconfig.outputs[1].state = nextOnState(Integer.parseInt(varbind.value.value.toString()), relayconfig.outputs[1].state);
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.3.3"))
                {
                    relayconfig.outputs[2].state = nextOnState(Integer.parseInt(varbind.value.value.toString()), relayconfig.outputs[2].state);
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.3.4"))
                {
                    relayconfig.outputs[3].state = nextOnState(Integer.parseInt(varbind.value.value.toString()), relayconfig.outputs[3].state);
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.3.5"))
                {
                    relayconfig.outputs[4].state = nextOnState(Integer.parseInt(varbind.value.value.toString()), relayconfig.outputs[4].state);
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.3.6"))
                {
                    relayconfig.outputs[5].state = nextOnState(Integer.parseInt(varbind.value.value.toString()), relayconfig.outputs[5].state);
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.3.7"))
                {
                    relayconfig.outputs[6].state = nextOnState(Integer.parseInt(varbind.value.value.toString()), relayconfig.outputs[6].state);
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.3.8"))
                {
                    relayconfig.outputs[7].state = nextOnState(Integer.parseInt(varbind.value.value.toString()), relayconfig.outputs[7].state);
                    continue;
                }
                // The .4 group goes through nextOffState; when a socket's .3 varbind comes earlier
                // in the reply, its result is the state nextOffState receives here.
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.4.1"))
                {
                    relayconfig.outputs[0].state = nextOffState(Integer.parseInt(varbind.value.value.toString()), relayconfig.outputs[0].state);
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.4.2"))
                {
                    relayconfig.outputs[1].state = nextOffState(Integer.parseInt(varbind.value.value.toString()), relayconfig.outputs[1].state);
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.4.3"))
                {
                    relayconfig.outputs[2].state = nextOffState(Integer.parseInt(varbind.value.value.toString()), relayconfig.outputs[2].state);
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.4.4"))
                {
                    relayconfig.outputs[3].state = nextOffState(Integer.parseInt(varbind.value.value.toString()), relayconfig.outputs[3].state);
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.4.5"))
                {
                    relayconfig.outputs[4].state = nextOffState(Integer.parseInt(varbind.value.value.toString()), relayconfig.outputs[4].state);
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.4.6"))
                {
                    relayconfig.outputs[5].state = nextOffState(Integer.parseInt(varbind.value.value.toString()), relayconfig.outputs[5].state);
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.4.7"))
                {
                    relayconfig.outputs[6].state = nextOffState(Integer.parseInt(varbind.value.value.toString()), relayconfig.outputs[6].state);
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.4.8"))
                {
                    relayconfig.outputs[7].state = nextOffState(Integer.parseInt(varbind.value.value.toString()), relayconfig.outputs[7].state);
                    continue;
                }
                // Labels are stored as the value's string form without parsing, so unlike the
                // numeric branches they cannot throw a NumberFormatException.
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.6.1"))
                {
                    relayconfig.outputs[0].label = varbind.value.value.toString();
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.6.2"))
                {
                    relayconfig.outputs[1].label = varbind.value.value.toString();
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.6.3"))
                {
                    relayconfig.outputs[2].label = varbind.value.value.toString();
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.6.4"))
                {
                    relayconfig.outputs[3].label = varbind.value.value.toString();
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.6.5"))
                {
                    relayconfig.outputs[4].label = varbind.value.value.toString();
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.6.6"))
                {
                    relayconfig.outputs[5].label = varbind.value.value.toString();
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.6.7"))
                {
                    relayconfig.outputs[6].label = varbind.value.value.toString();
                    continue;
                }
                if (s1.equals("1.3.6.1.4.1.5491.5.1.2.6.6.8"))
                    relayconfig.outputs[7].label = varbind.value.value.toString();
            }
            catch(Exception exception)
            {
                System.out.println("Resphandler:");
                // The failure is printed and the loop moves on to the next varbind.
                exception.printStackTrace();
            }

        relayconfig.responded = true;
    }

    /**
     * Stores the line state and its status text: 0 is lines OK, 1 and 2 a blackout on line A or B,
     * 3 a phase shift. Any other number is stored in state but leaves statusText as it was.
     */
    public static void setLineState(ConfigStore relayconfig, int state)
    {
        relayconfig.state = state;
        switch(state)
        {
        case 1:
            relayconfig.statusText = "Blackout A";
            break;

        case 2:
            relayconfig.statusText = "Blackout B";
            break;

        case 3:
            relayconfig.statusText = "Phase shift";
            break;

        case 0:
            relayconfig.statusText = "Input lines OK";
            break;
        }
    }

    public final void handleTimeout(Message message, InetAddress inetaddress)
    {
        ConfigStore relayconfig = controller.units[controller.findUnitIndex(inetaddress)];
        // Clears the flag that handleMessage sets, so the unit reads as unreachable until its next
        // reply.
        relayconfig.responded = false;
        // Logs the request id and the OID of each varbind in the unanswered request; a failure on
        // one varbind is printed and the loop continues with the next.
        System.out.println("Request number " + message.pdu.requestId + " timed out:");
        for (VarBind varbind : message.pdu.varBinds)
            try
            {
                String s1 = varbind.oid.getOid().toString();
                System.out.println("Requested varbind: " + s1 + " / " + varbind.oid.getOid());
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }

    }

    /**
     * Nothing is held open by this handler, so there is nothing to release.
     */
    public final void close()
    {
    }

    // Derives a socket state from a reported flag and the current state
    public static int nextOnState(int flag, int state)
    {
        // Flag 1 always yields 0; any other flag moves state 0 to 1 and keeps every other state.
        // For example nextOnState(0, 0) is 1, nextOnState(0, 2) is 2 and nextOnState(1, 2) is 0.
        if(flag == 1)
            return 0;
        if(state == 0)
        {
            return 1;
        } else
        {
            return state;
        }
    }

    // Derives a socket state from a reported flag and the current state
    public static int nextOffState(int flag, int state)
    {
        // Only two transitions exist: flag 0 turns 2 into 1, and flag 1 turns 1 into 2. Every
        // other pair returns the state unchanged, e.g. nextOffState(1, 0) is 0 and nextOffState(0,
        // 1) is 1.
        if(flag == 0 && state == 2)
            return 1;
        if(flag == 1 && state == 1)
            return 2;
        else
            return state;
    }
}
