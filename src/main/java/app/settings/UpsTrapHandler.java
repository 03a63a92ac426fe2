/*
 * Turns SNMP responses from a UPS or outlet unit into updates on a shared MonitorContext, and
 * restarts polling and writes log entries when a request fails or times out. handleMessage walks
 * each variable binding. It matches the OID against standard UPS table columns first, then against
 * a set of vendor OIDs, and calls the matching manager setter. The phase caches, the line-count
 * flags and the alarm bookkeeping in indexFlags and retryCount persist across responses, and
 * close() resets only the alarm part. Alarm rows, unit-state bindings and outlet-current bindings
 * end in dispatchStatus, which computes one severity and applies it to every device registered at
 * the responding address and port.
 */
package app.settings;

import Venus.UPSnmp;
import app.config.ThemedFrame;
import app.pdu.ConfigStore;
import app.ui.AlarmConfig;
import snmp.Message;
import snmp.PduHandler;
import snmp.SnmpTarget;
import snmp.VarBind;
import ups.UpsOidTable;

import java.net.InetAddress;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

public final class UpsTrapHandler implements PduHandler {
	/**
	 * One flag per alarm slot, 25 in all, set when an alarm row reports that slot. It is passed to
	 * clearAlarm and setAlarms and read by dispatchStatus to compute severity. Within this class
	 * only close() replaces it.
	 */
	private boolean[] indexFlags = new boolean[25];

	/**
	 * Counts empty-table alarm replies and also every in-range alarm row, so earlier alarms bring
	 * the eighth-reply threshold closer. Only close() resets it.
	 */
	private int retryCount = 0;

	private MonitorContext manager;

	/**
	 * Each line count is reduced to whether it equals 3. Both flags start false and feed
	 * updatePhases.
	 */
	private boolean threeInputLines = false;

	private boolean threeOutputLines = false;

	/**
	 * Last reported value per phase for load, output voltage and bypass voltage. Each stays 0
	 * until its own binding arrives, because every setter takes all three phases at once.
	 */
	private int outputLoad1;

	private int outputLoad2;

	private int outputLoad3;

	private int outputVoltage1;

	private int outputVoltage2;

	private int outputVoltage3;

	private int bypassPhase1;

	private int bypassPhase2;

	private int bypassPhase3;

	public UpsTrapHandler(MonitorContext manager) {
		this.manager = manager;
	}

	/**
	 * An error response ends this exchange, so polling is restarted here just as handleTimeout does
	 * after a timeout.
	 */
	public final void handleError(int status, int index, InetAddress ipAddress) {
		System.out.println("err status " + status);
		System.out.println("err index " + index);
		this.manager.startPolling();
	}

	public final void handleMessage(Message message, SnmpTarget target) {

		System.out.println("RICEVUTO:" + target.address);

		// Polling stays stopped while a response is processed; handleError and handleTimeout
		// restart it.
		this.manager.stopPolling();

		// Each binding is handled inside its own try, so a parse failure on one binding is printed
		// and the loop moves to the next. Only the alarm-table early return ends the whole
		// message.
		for (VarBind variable : message.pdu.varBinds) {
			try {
				// Example: a binding for 1.3.6.1.2.1.33.1.1.1.0 yields oidColumn
				// 1.3.6.1.2.1.33.1.1.1. An OID with no dot makes substring throw, and the catch
				// below absorbs it.
				String oid = variable.oid.getOid().toString();
				// the OID without its trailing ".n" instance suffix
				String oidColumn = oid.substring(0, oid.lastIndexOf('.'));
				// Scalar objects and alarm rows are matched on oidColumn; the other table cells
				// below are matched on the full oid.
				if (oidColumn.equals("1.3.6.1.2.1.33.1.1.1")) {
					this.manager.setManufacturer(variable.value.value.toString());
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.1.2")) {
					this.manager.setModel(variable.value.value.toString());
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.1.3")) {
					this.manager.setFirmware(variable.value.value.toString());
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.1.4")) {
					this.manager.setAgentSoftware(variable.value.value.toString());
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.1.5")) {
					this.manager.setUpsName(variable.value.value.toString());
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.1.6")) {
					this.manager.setAttachedDevices(variable.value.value.toString());
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.2.1")) {
					// Integer columns are parsed as long and then narrowed to int. Text that is
					// not a whole number throws, and only this binding is skipped.
					this.manager.setBatteryStatus(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.2.2")) {
					this.manager.setSecondsOnBattery(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.2.3")) {
					this.manager.setAutonomy(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.2.4")) {
					this.manager.setBatteryLevel(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.2.5")) {
					// Float.parseFloat accepts decimal text such as 13.5 as well as plain
					// integers.
					this.manager.setBatteryVoltage(Float.parseFloat(variable.value.value.toString()));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.2.6")) {
					this.manager.setBatteryCurrent(Float.parseFloat(variable.value.value.toString()));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.2.7")) {
					this.manager.setBatteryTemperature(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.3.2")) {

					// A line count of 3 sets threeInputLines, and any other value clears it. The
					// combined state is then recomputed from both flags.
					int status = ((int) Long.parseLong(variable.value.value.toString()));

					if (status == 3) {
						this.threeInputLines = true;
					} else {
						this.threeInputLines = false;
					}

					this.updatePhases();
				} else if (oid.equals("1.3.6.1.2.1.33.1.3.3.1.2.1")) {
					this.manager.setInputFrequency(Float.parseFloat(variable.value.value.toString()));
				} else if (oid.equals("1.3.6.1.2.1.33.1.3.3.1.3.1")) {
					this.manager.setInputVoltage(((int) Long.parseLong(variable.value.value.toString())), 0);
				} else if (oid.equals("1.3.6.1.2.1.33.1.3.3.1.3.2")) {
					this.manager.setInputVoltage(((int) Long.parseLong(variable.value.value.toString())), 1);
				} else if (oid.equals("1.3.6.1.2.1.33.1.3.3.1.3.3")) {
					this.manager.setInputVoltage(((int) Long.parseLong(variable.value.value.toString())), 2);
				} else if (oid.equals("1.3.6.1.2.1.33.1.3.3.1.4.1")) {
					this.manager.setInputCurrent(Float.parseFloat(variable.value.value.toString()));
				} else if (oid.equals("1.3.6.1.2.1.33.1.3.3.1.5.1")) {
					this.manager.setInputPower(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.4.3")) {
					// Same rule as the input line count: 3 sets the flag, anything else clears it,
					// and the combined phase count is then recomputed.
					int status = ((int) Long.parseLong(variable.value.value.toString()));
					if (status == 3) {
						this.threeOutputLines = true;
					} else {
						this.threeOutputLines = false;
					}
					this.updatePhases();
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.4.2")) {
					this.manager.setOutputFrequency(Float.parseFloat(variable.value.value.toString()));
				} else if (oid.equals("1.3.6.1.2.1.33.1.4.4.1.2.1")) {
					// The three output voltages are cached in fields so that one binding per phase
					// can update the display. Each call passes the new value together with the
					// last-known values of the other two phases.
					this.manager.setOutputVoltage(outputVoltage1 = (int) Long.parseLong(variable.value.value.toString()),
							outputVoltage2, outputVoltage3);
				} else if (oid.equals("1.3.6.1.2.1.33.1.4.4.1.2.2")) {
					this.manager.setOutputVoltage(outputVoltage1, outputVoltage2 = (int) Long.parseLong(variable.value.value
							.toString()), outputVoltage3);
				} else if (oid.equals("1.3.6.1.2.1.33.1.4.4.1.2.3")) {
					this.manager.setOutputVoltage(outputVoltage1, outputVoltage2, outputVoltage3 = (int) Long.parseLong(variable.value.value
							.toString()));
				} else if (oid.equals("1.3.6.1.2.1.33.1.4.4.1.5.1")) {
					// Example: if phase 1 load = 40 arrives and then phase 3 load = 55, the calls
					// are setLoadPercent(40, 0, 0) and then setLoadPercent(40, 0, 55).
					this.manager.setLoadPercent(outputLoad1 = (int) Long.parseLong(variable.value.value.toString()),
							outputLoad2, outputLoad3);
				} else if (oid.equals("1.3.6.1.2.1.33.1.4.4.1.5.2")) {
					this.manager.setLoadPercent(outputLoad1, outputLoad2 = (int) Long.parseLong(variable.value.value
							.toString()), outputLoad3);
				} else if (oid.equals("1.3.6.1.2.1.33.1.4.4.1.5.3")) {
					this.manager.setLoadPercent(outputLoad1, outputLoad2, outputLoad3 = (int) Long.parseLong(variable.value.value
							.toString()));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.5.1")) {
					this.manager.setBypassFrequency(Float.parseFloat(variable.value.value.toString()));
				} else if (oid.equals("1.3.6.1.2.1.33.1.5.3.1.2.1")) {
					this.manager.setBypassVoltage(bypassPhase1 = (int) Long.parseLong(variable.value.value.toString()),
							bypassPhase2, bypassPhase3);
				} else if (oid.equals("1.3.6.1.2.1.33.1.5.3.1.2.2")) {
					this.manager.setBypassVoltage(bypassPhase1, bypassPhase2 = (int) Long.parseLong(variable.value.value
							.toString()), bypassPhase3);
				} else if (oid.equals("1.3.6.1.2.1.33.1.5.3.1.2.3")) {
					this.manager.setBypassVoltage(bypassPhase1, bypassPhase2, bypassPhase3 = (int) Long.parseLong(variable.value.value
							.toString()));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.8.1")) {
					this.manager.setShutdownType(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.8.2")) {
					this.manager.setShutdownAfterDelay(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.8.3")) {
					this.manager.setStartupAfterDelay(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.8.4")) {
					this.manager.setRebootWithDuration(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.8.5")) {
					this.manager.setAutoRestart(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.9.5")) {
					this.manager.setOutputVA(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.9.6")) {
					this.manager.setOutputPower(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.6.1")) {
					// Status 0 polls the first device at this address and port only when that
					// device already holds an alarm. Any nonzero status polls it unconditionally.
					int status = ((int) Long.parseLong(variable.value.value.toString()));

					if (status == 0) {
						if (this.findEntry(target.address, target.port).hasAlarm()) {
							Venus.UPSnmp.pollNode(this.findEntry(target.address, target.port));
						}
					} else {
						Venus.UPSnmp.pollNode(this.findEntry(target.address, target.port));
					}
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.6.2.1.2")) {
					String alarmOid = variable.value.value.toString();

					// An all-zero value means the alarm table is empty. The first 8 such replies
					// are ignored and only counted. After that, every slot still raised that this
					// walk has not flagged gets its alarm-end action once, and the status is
					// re-dispatched.
					if (alarmOid.equals("0.0.0.0.0.0.0.0.0.0.0")) {

						// This return leaves handleMessage entirely, so any later bindings in the
						// same message, and the dirty flag set below, are skipped.
						if (retryCount < 8) {
							retryCount++;
							return;
						}

						// Slots 0 through 24 are checked. For each slot, clearAlarm decides from
						// indexFlags whether the alarm-end action is due.
						for (int slot = 0; slot < 25; slot++) {
							if (this.manager.clearAlarm(this.indexFlags, slot)) {
								Venus.UPSnmp.runAlarmEnd(this.findEntry(target.address, target.port), slot);
							}
						}

						this.dispatchStatus(target);
						return;
					}
					// Characters from position 21 on are read as the slot number. A value of 21
					// characters or fewer throws and is caught. Numbers outside 0..24 are ignored
					// and change no state.
					int index = Integer.parseInt(alarmOid.substring(21));
					if (index >= 0 && index < this.indexFlags.length) {
						// runAlarmAction fires only when raiseAlarm reports a change. The slot
						// flag is still set and retryCount still increased on every in-range row,
						// repeats included.
						if (this.manager.raiseAlarm(index)) {
							Venus.UPSnmp.runAlarmAction(this.findEntry(target.address, target.port), index, false);
						}

						this.indexFlags[index] = true;
						this.retryCount++;
						this.dispatchStatus(target);
					}

				}
				// Reached by every binding that did not return early, matched or not, so any
				// response marks the trap info dirty.
				ConfigStore trapInfo = manager.getTrapInfo();
				trapInfo.dirty = true;
				// Vendor OIDs are tested with independent ifs instead of joining the chain above,
				// so each one is checked for every binding.
				if (oid.equals("1.3.6.1.4.1.5491.5.1.1.3.0")) {
					String model = variable.value.value.toString();
					// A description without the text "Network card" applies the selected device's
					// write community to the panel two levels above trapInfo. Otherwise that panel
					// is unlocked unless secureSnmp is set. The description is stored in both
					// cases.
					if (model.indexOf("Network card") == -1) {
						((IrmsPanel) trapInfo.getParent().getParent()).setCommunity(this.manager.getSelectedDevice().writeCommunity);
					}						 else if (!ThemedFrame.secureSnmp) {
						((IrmsPanel) trapInfo.getParent().getParent()).unlock();
					}
					this.manager.setUnitDescription(model);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.1.6.0")) {
					trapInfo.alarmCode = Integer.parseInt(variable.value.value.toString());
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.1.7.0")) {
					trapInfo.errorCount = Integer.parseInt(variable.value.value.toString());
				}
				

				// A value of 1 sets state 1. A value of 0 returns the state to 0 only from state
				// 1, so a 0 here never clears state 2 or 3. Status is re-dispatched whatever the
				// value.
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.5.1.0")) {

					if (Integer.parseInt(variable.value.value.toString()) == 1) {
						this.manager.setUnitState(1);
					}

					if (Integer.parseInt(variable.value.value.toString()) == 0 && trapInfo.state == 1) {
						this.manager.setUnitState(0);
					}

					this.dispatchStatus(target);
				}
				// Same pattern as the block above, for state 2.
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.5.2.0")) {

					if (Integer.parseInt(variable.value.value.toString()) == 1) {
						this.manager.setUnitState(2);
					}

					if (Integer.parseInt(variable.value.value.toString()) == 0 && trapInfo.state == 2) {
						this.manager.setUnitState(0);
					}

					this.dispatchStatus(target);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.5.5.0")) {
					// The raw value is divided by 10 using integer division, so 2317 becomes 231.
					this.manager.setLineVoltage((Integer.parseInt(variable.value.value
							.toString()) / 10), 0, true);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.5.6.0")) {
					this.manager.setLineVoltage((Integer.parseInt(variable.value.value
							.toString()) / 10), 1, true);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.5.7.0")) {

					// Thresholds at 100. Example: 120 moves state 0 to 3, and 95 moves state 3
					// back to 0. Exactly 100 changes nothing, and states 1 and 2 are never changed
					// here.
					if (Integer.parseInt(variable.value.value.toString()) > 100 && trapInfo.state == 0) {
						this.manager.setUnitState(3);
					} else if (Integer.parseInt(variable.value.value.toString()) < 100 && trapInfo.state == 3) {
						this.manager.setUnitState(0);
					}

					this.dispatchStatus(target);

				}

				// Each of the eight outlet-current OIDs stores the raw current at index 0..7. It
				// also stores a load of current*10/3 using integer division, so 7 gives 70/3 = 23.
				// Status is then re-dispatched.
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.1.1")) {
					this.manager.setOutletCurrent(0, Integer.parseInt(variable.value.value.toString()));
					this.manager.setOutletLoad(Integer.parseInt(variable.value.value
							.toString())
							* 10 / 3, 0);
					this.dispatchStatus(target);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.1.2")) {
					this.manager.setOutletCurrent(1, Integer.parseInt(variable.value.value.toString()));
					this.manager.setOutletLoad(Integer.parseInt(variable.value.value
							.toString())
							* 10 / 3, 1);
					this.dispatchStatus(target);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.1.3")) {
					this.manager.setOutletCurrent(2, Integer.parseInt(variable.value.value.toString()));
					this.manager.setOutletLoad(Integer.parseInt(variable.value.value
							.toString())
							* 10 / 3, 2);
					this.dispatchStatus(target);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.1.4")) {
					this.manager.setOutletCurrent(3, Integer.parseInt(variable.value.value.toString()));
					this.manager.setOutletLoad(Integer.parseInt(variable.value.value
							.toString())
							* 10 / 3, 3);
					this.dispatchStatus(target);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.1.5")) {
					this.manager.setOutletCurrent(4, Integer.parseInt(variable.value.value.toString()));
					this.manager.setOutletLoad(Integer.parseInt(variable.value.value
							.toString())
							* 10 / 3, 4);
					this.dispatchStatus(target);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.1.6")) {
					this.manager.setOutletCurrent(5, Integer.parseInt(variable.value.value.toString()));
					this.manager.setOutletLoad(Integer.parseInt(variable.value.value
							.toString())
							* 10 / 3, 5);
					this.dispatchStatus(target);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.1.7")) {
					this.manager.setOutletCurrent(6, Integer.parseInt(variable.value.value.toString()));
					this.manager.setOutletLoad(Integer.parseInt(variable.value.value
							.toString())
							* 10 / 3, 6);
					this.dispatchStatus(target);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.1.8")) {
					this.manager.setOutletCurrent(7, Integer.parseInt(variable.value.value.toString()));
					this.manager.setOutletLoad(Integer.parseInt(variable.value.value
							.toString())
							* 10 / 3, 7);
					this.dispatchStatus(target);
				}

				// The on-state, off-state and label rows follow the same layout: the final OID
				// number 1..8 maps to outlet index 0..7, and none of them dispatches status.
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.3.1")) {
					this.manager.setOutletOnState(0, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.3.2")) {
					this.manager.setOutletOnState(1, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.3.3")) {
					this.manager.setOutletOnState(2, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.3.4")) {
					this.manager.setOutletOnState(3, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.3.5")) {
					this.manager.setOutletOnState(4, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.3.6")) {
					this.manager.setOutletOnState(5, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.3.7")) {
					this.manager.setOutletOnState(6, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.3.8")) {
					this.manager.setOutletOnState(7, Integer.parseInt(variable.value.value.toString()));
				}

				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.4.1")) {
					this.manager.setOutletOffState(0, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.4.2")) {
					this.manager.setOutletOffState(1, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.4.3")) {
					this.manager.setOutletOffState(2, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.4.4")) {
					this.manager.setOutletOffState(3, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.4.5")) {
					this.manager.setOutletOffState(4, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.4.6")) {
					this.manager.setOutletOffState(5, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.4.7")) {
					this.manager.setOutletOffState(6, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.4.8")) {
					this.manager.setOutletOffState(7, Integer.parseInt(variable.value.value.toString()));
				}

				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.6.1")) {
					this.manager.setSlotLabel(0, variable.value.value.toString());
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.6.2")) {
					this.manager.setSlotLabel(1, variable.value.value.toString());
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.6.3")) {
					this.manager.setSlotLabel(2, variable.value.value.toString());
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.6.4")) {
					this.manager.setSlotLabel(3, variable.value.value.toString());
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.6.5")) {
					this.manager.setSlotLabel(4, variable.value.value.toString());
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.6.6")) {
					this.manager.setSlotLabel(5, variable.value.value.toString());
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.6.7")) {
					this.manager.setSlotLabel(6, variable.value.value.toString());
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.6.8")) {
					this.manager.setSlotLabel(7, variable.value.value.toString());
				}

			} catch (Exception e) {
				System.out.println("Resphandler:");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Restarts polling first. It then logs a timestamp and a line carrying the request id between
	 * two bundle texts, reports lost communication for the address to the main manager, and logs
	 * each requested OID with its table name.
	 */
	public final void handleTimeout(Message request, InetAddress address) {

		this.manager.startPolling();

		this.manager.logMessage(DateFormat.getDateTimeInstance().format(new Date()));
		this.manager.logMessage(ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap5") + " "
				+ request.pdu.requestId + " "
				+ ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap6"));

		UPSnmp.mainManager.handleCommLost(address);

		// Each binding has its own try, so one failed name lookup does not stop the rest of the
		// log.
		for (VarBind v : request.pdu.varBinds) {
			try {
				String oid = v.oid.value.toString();
				this.manager.logMessage(ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap7") + " "
						+ UpsOidTable.nameForOid(oid) + " / " + v.oid.value);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Resets only the alarm bookkeeping. The phase caches and line-count flags keep their values.
	 */
	public final void close() {
		this.indexFlags = new boolean[25];
		this.retryCount = 0;
	}

	/**
	 * Pushes the alarm flags to the view only when the active device's title equals the
	 * responder's IP text. It then picks one severity, applies it to every device at the
	 * responder's address and port, and refreshes the view.
	 */
	private void dispatchStatus(SnmpTarget target) {
		if (this.manager.getActiveDevice() != null && this.manager.getActiveDevice().title.equals(target.address.getHostAddress())) {
			this.manager.setAlarms(this.indexFlags);
		}
		InetAddress init = target.address;
		int slot = target.port;
		int severity;
		
		// Checks run in order. An active selected device gives 9, and a node of type 11 with an
		// active trap alarm gives 3. Otherwise the result is the highest configured severity among
		// the raised slots, starting from 1.
		if (manager.getSelectedDevice().active) {
			severity = 9;
		} else if (this.manager.getSelectedDevice().nodeType == 11 && this.manager.getTrapInfo().isAlarmActive()) {
			severity = 3;
		} else {
			severity = 1;
			for (int j = 1; j < 25; j++) {
				if (this.indexFlags[j]) {
					// j - 1 << 1 parses as (j - 1) << 1, so slot 3 looks up key 4. The loop starts
					// at 1, so slot 0 never affects severity.
					severity = Math.max(AlarmConfig.severityOf(j - 1 << 1), severity);
				}
			}
		}
		for (DeviceNode v : this.manager.getDevicesAt(init, slot)) {
			v.setStatus(severity);
		}
		this.manager.refreshView();
	}

	/**
	 * Returns the first device registered at the given address and port. The alarm branches call
	 * this for the device they act on.
	 */
	private DeviceNode findEntry(InetAddress address, int port) {
		return this.manager.getDevicesAt(address, port).firstElement();
	}

	/**
	 * Called after either line count arrives, and a count not yet received leaves its flag false.
	 * So a first reply carrying only an input count of 3 gives 3, even if the output also has
	 * three lines.
	 */
	private void updatePhases() {
		// Three input and output lines give 4, three input lines only give 3, and everything else
		// gives 1, which includes the case where only the output has three lines.
		if (this.threeInputLines && this.threeOutputLines) {
			this.manager.setPhases(4);
		} else if (this.threeInputLines && !this.threeOutputLines) {
			this.manager.setPhases(3);
		} else {
			this.manager.setPhases(1);
		}
	}
}
