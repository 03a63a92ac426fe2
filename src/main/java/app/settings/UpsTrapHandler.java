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

/**
 * Handles SNMP responses and traps for one UPS monitor, turning each variable binding into a call
 * on the MonitorContext. indexFlags holds one flag per alarm slot (25), and retryCount counts
 * empty alarm-table replies; close() resets both.
 */
public final class UpsTrapHandler implements PduHandler {
	private boolean[] indexFlags = new boolean[25];

	private int retryCount = 0;

	private MonitorContext manager;

	private boolean alarmOne = false;

	private boolean alarmTwo = false;

	private int outputPhase1;

	private int outputPhase2;

	private int outputPhase3;

	private int inputPhase1;

	private int inputPhase2;

	private int inputPhase3;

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

		// Each binding is handled on its own. A parse failure or a missing device only prints a
		// stack trace, and the loop goes on with the next binding.
		for (VarBind variable : message.pdu.varBinds) {
			try {
				String oid = variable.oid.getOid().toString();
				// the OID without its trailing ".n" instance suffix
				String oidColumn = oid.substring(0, oid.lastIndexOf('.'));
				// Scalar objects and alarm rows are matched on oidColumn; the other table cells
				// below are matched on the full oid.
				if (oidColumn.equals("1.3.6.1.2.1.33.1.1.1")) {
					this.manager.showError(variable.value.value.toString());
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.1.2")) {
					this.manager.showWarning(variable.value.value.toString());
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.1.3")) {
					this.manager.showInfo(variable.value.value.toString());
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.1.4")) {
					this.manager.setDialogTitle(variable.value.value.toString());
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.1.5")) {
					this.manager.setHeader(variable.value.value.toString());
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.1.6")) {
					this.manager.setFooter(variable.value.value.toString());
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.2.1")) {
					this.manager.setIntervalSeconds(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.2.2")) {
					this.manager.setTimeoutValue(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.2.3")) {
					this.manager.setRetryCount(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.2.4")) {
					this.manager.setPort(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.2.5")) {
					this.manager.setThreshold(Float.parseFloat(variable.value.value.toString()));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.2.6")) {
					this.manager.setLowThreshold(Float.parseFloat(variable.value.value.toString()));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.2.7")) {
					this.manager.setMode(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.3.2")) {

					// A status of 3 sets the first alarm, and any other value clears it. The
					// combined state is then recomputed from both flags.
					int status = ((int) Long.parseLong(variable.value.value.toString()));

					if (status == 3) {
						this.alarmOne = true;
					} else {
						this.alarmOne = false;
					}

					this.updateAlarmState();
				} else if (oid.equals("1.3.6.1.2.1.33.1.3.3.1.2.1")) {
					this.manager.setHighThreshold(Float.parseFloat(variable.value.value.toString()));
				} else if (oid.equals("1.3.6.1.2.1.33.1.3.3.1.3.1")) {
					this.manager.setSlotPair(((int) Long.parseLong(variable.value.value.toString())), 0);
				} else if (oid.equals("1.3.6.1.2.1.33.1.3.3.1.3.2")) {
					this.manager.setSlotPair(((int) Long.parseLong(variable.value.value.toString())), 1);
				} else if (oid.equals("1.3.6.1.2.1.33.1.3.3.1.3.3")) {
					this.manager.setSlotPair(((int) Long.parseLong(variable.value.value.toString())), 2);
				} else if (oid.equals("1.3.6.1.2.1.33.1.3.3.1.4.1")) {
					this.manager.setScale(Float.parseFloat(variable.value.value.toString()));
				} else if (oid.equals("1.3.6.1.2.1.33.1.3.3.1.5.1")) {
					this.manager.setLevel(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.4.3")) {
					int status = ((int) Long.parseLong(variable.value.value.toString()));
					if (status == 3) {
						this.alarmTwo = true;
					} else {
						this.alarmTwo = false;
					}
					this.updateAlarmState();
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.4.2")) {
					this.manager.setRatio(Float.parseFloat(variable.value.value.toString()));
				} else if (oid.equals("1.3.6.1.2.1.33.1.4.4.1.2.1")) {
					// The three input values are cached in fields so that one binding per phase
					// can update the display. Each call passes the new value together with the
					// last-known values of the other two phases.
					this.manager.setRange(inputPhase1 = (int) Long.parseLong(variable.value.value.toString()),
							inputPhase2, inputPhase3);
				} else if (oid.equals("1.3.6.1.2.1.33.1.4.4.1.2.2")) {
					this.manager.setRange(inputPhase1, inputPhase2 = (int) Long.parseLong(variable.value.value
							.toString()), inputPhase3);
				} else if (oid.equals("1.3.6.1.2.1.33.1.4.4.1.2.3")) {
					this.manager.setRange(inputPhase1, inputPhase2, inputPhase3 = (int) Long.parseLong(variable.value.value
							.toString()));
				} else if (oid.equals("1.3.6.1.2.1.33.1.4.4.1.5.1")) {
					this.manager.setOffset(outputPhase1 = (int) Long.parseLong(variable.value.value.toString()),
							outputPhase2, outputPhase3);
				} else if (oid.equals("1.3.6.1.2.1.33.1.4.4.1.5.2")) {
					this.manager.setOffset(outputPhase1, outputPhase2 = (int) Long.parseLong(variable.value.value
							.toString()), outputPhase3);
				} else if (oid.equals("1.3.6.1.2.1.33.1.4.4.1.5.3")) {
					this.manager.setOffset(outputPhase1, outputPhase2, outputPhase3 = (int) Long.parseLong(variable.value.value
							.toString()));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.5.1")) {
					this.manager.setGain(Float.parseFloat(variable.value.value.toString()));
				} else if (oid.equals("1.3.6.1.2.1.33.1.5.3.1.2.1")) {
					this.manager.setWindow(bypassPhase1 = (int) Long.parseLong(variable.value.value.toString()),
							bypassPhase2, bypassPhase3);
				} else if (oid.equals("1.3.6.1.2.1.33.1.5.3.1.2.2")) {
					this.manager.setWindow(bypassPhase1, bypassPhase2 = (int) Long.parseLong(variable.value.value
							.toString()), bypassPhase3);
				} else if (oid.equals("1.3.6.1.2.1.33.1.5.3.1.2.3")) {
					this.manager.setWindow(bypassPhase1, bypassPhase2, bypassPhase3 = (int) Long.parseLong(variable.value.value
							.toString()));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.8.1")) {
					this.manager.setSpeed(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.8.2")) {
					this.manager.setBaudRate(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.8.3")) {
					this.manager.setDataBits(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.8.4")) {
					this.manager.setParity(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.8.5")) {
					this.manager.setStopBits(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.9.5")) {
					this.manager.setPriority(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.9.6")) {
					this.manager.setChannel(((int) Long.parseLong(variable.value.value.toString())));
				} else if (oidColumn.equals("1.3.6.1.2.1.33.1.6.1")) {
					// Zero polls the node only if it already has an alarm, and any other value
					// always polls it. The node is the first device registered at the sender's
					// address and port.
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
					// are ignored and only counted. After that, the flags are cleared, every slot
					// still raised gets its alarm-end action once, and the status is re-dispatched.
					if (alarmOid.equals("0.0.0.0.0.0.0.0.0.0.0")) {

						if (retryCount < 8) {
							retryCount++;
							// This return skips all remaining bindings in the message, not just
							// this one.
							return;
						}

						this.indexFlags = new boolean[25];
						for (int slot = 0; slot < 25; slot++) {
							if (this.manager.checkFlags(this.indexFlags, slot)) {
								Venus.UPSnmp.runAlarmEnd(this.findEntry(target.address, target.port), slot);
							}
						}

						this.dispatchStatus(target);
						return;
					}
					// The slot index is read from character 21 onward of the returned value.
					// Indices outside 0..24 are dropped without any action.
					int index = Integer.parseInt(alarmOid.substring(21));
					if (index >= 0 && index < this.indexFlags.length) {
						if (this.manager.isSlotEnabled(index)) {
							Venus.UPSnmp.runAlarmAction(this.findEntry(target.address, target.port), index, false);
						}

						// The slot is flagged even when its action is disabled, so it still counts
						// toward severity and later alarm-end handling.
						this.indexFlags[index] = true;
						// The same counter is used for the empty-reply grace, so a positive alarm
						// also brings the next empty reply closer to the limit of 8.
						this.retryCount++;
						this.dispatchStatus(target);
					}

				}
				// This is reached for every binding that did not return early, so the store is
				// marked dirty even when no enterprise OID below matches.
				ConfigStore trapInfo = manager.getTrapInfo();
				trapInfo.dirty = true;
				if (oid.equals("1.3.6.1.4.1.5491.5.1.1.3.0")) {
					String model = variable.value.value.toString();
					// A model string without "Network card" applies the selected device's write
					// community to the enclosing panel. A network card unlocks the panel only when
					// secure SNMP is off.
					if (model.indexOf("Network card") == -1) {
						((IrmsPanel) trapInfo.getParent().getParent()).setCommunity(this.manager.getSelectedDevice().writeCommunity);
					}						 else if (!ThemedFrame.secureSnmp) {
						((IrmsPanel) trapInfo.getParent().getParent()).unlock();
					}
					this.manager.showNotice(model);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.1.6.0")) {
					trapInfo.alarmCode = Integer.parseInt(variable.value.value.toString());
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.1.7.0")) {
					trapInfo.errorCount = Integer.parseInt(variable.value.value.toString());
				}
				

				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.5.1.0")) {

					// A value of 1 sets count 1. A value of 0 clears the count only if the current
					// alarm state is this same alarm, so it never clears an alarm raised by
					// another object.
					if (Integer.parseInt(variable.value.value.toString()) == 1) {
						this.manager.setCount(1);
					}

					if (Integer.parseInt(variable.value.value.toString()) == 0 && trapInfo.state == 1) {
						this.manager.setCount(0);
					}

					this.dispatchStatus(target);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.5.2.0")) {

					if (Integer.parseInt(variable.value.value.toString()) == 1) {
						this.manager.setCount(2);
					}

					if (Integer.parseInt(variable.value.value.toString()) == 0 && trapInfo.state == 2) {
						this.manager.setCount(0);
					}

					this.dispatchStatus(target);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.5.5.0")) {
					this.manager.setSlotEnabled((Integer.parseInt(variable.value.value
							.toString()) / 10), 0, true);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.5.6.0")) {
					this.manager.setSlotEnabled((Integer.parseInt(variable.value.value
							.toString()) / 10), 1, true);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.5.7.0")) {

					// Above 100 raises count 3 only from alarm state 0, and below 100 clears only
					// from state 3. Exactly 100 changes nothing.
					if (Integer.parseInt(variable.value.value.toString()) > 100 && trapInfo.state == 0) {
						this.manager.setCount(3);
					} else if (Integer.parseInt(variable.value.value.toString()) < 100 && trapInfo.state == 3) {
						this.manager.setCount(0);
					}

					this.dispatchStatus(target);

				}

				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.1.1")) {
					this.manager.setSlotFlag(0, Integer.parseInt(variable.value.value.toString()));
					// The order value is the raw value times 10, divided by 3 with integer
					// division; for example 7 gives 70 / 3 = 23.
					this.manager.setSlotOrder(Integer.parseInt(variable.value.value
							.toString())
							* 10 / 3, 0);
					this.dispatchStatus(target);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.1.2")) {
					this.manager.setSlotFlag(1, Integer.parseInt(variable.value.value.toString()));
					this.manager.setSlotOrder(Integer.parseInt(variable.value.value
							.toString())
							* 10 / 3, 1);
					this.dispatchStatus(target);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.1.3")) {
					this.manager.setSlotFlag(2, Integer.parseInt(variable.value.value.toString()));
					this.manager.setSlotOrder(Integer.parseInt(variable.value.value
							.toString())
							* 10 / 3, 2);
					this.dispatchStatus(target);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.1.4")) {
					this.manager.setSlotFlag(3, Integer.parseInt(variable.value.value.toString()));
					this.manager.setSlotOrder(Integer.parseInt(variable.value.value
							.toString())
							* 10 / 3, 3);
					this.dispatchStatus(target);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.1.5")) {
					this.manager.setSlotFlag(4, Integer.parseInt(variable.value.value.toString()));
					this.manager.setSlotOrder(Integer.parseInt(variable.value.value
							.toString())
							* 10 / 3, 4);
					this.dispatchStatus(target);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.1.6")) {
					this.manager.setSlotFlag(5, Integer.parseInt(variable.value.value.toString()));
					this.manager.setSlotOrder(Integer.parseInt(variable.value.value
							.toString())
							* 10 / 3, 5);
					this.dispatchStatus(target);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.1.7")) {
					this.manager.setSlotFlag(6, Integer.parseInt(variable.value.value.toString()));
					this.manager.setSlotOrder(Integer.parseInt(variable.value.value
							.toString())
							* 10 / 3, 6);
					this.dispatchStatus(target);
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.1.8")) {
					this.manager.setSlotFlag(7, Integer.parseInt(variable.value.value.toString()));
					this.manager.setSlotOrder(Integer.parseInt(variable.value.value
							.toString())
							* 10 / 3, 7);
					this.dispatchStatus(target);
				}

				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.3.1")) {
					this.manager.setSlotLimit(0, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.3.2")) {
					this.manager.setSlotLimit(1, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.3.3")) {
					this.manager.setSlotLimit(2, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.3.4")) {
					this.manager.setSlotLimit(3, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.3.5")) {
					this.manager.setSlotLimit(4, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.3.6")) {
					this.manager.setSlotLimit(5, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.3.7")) {
					this.manager.setSlotLimit(6, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.3.8")) {
					this.manager.setSlotLimit(7, Integer.parseInt(variable.value.value.toString()));
				}

				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.4.1")) {
					this.manager.setSlotValue(0, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.4.2")) {
					this.manager.setSlotValue(1, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.4.3")) {
					this.manager.setSlotValue(2, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.4.4")) {
					this.manager.setSlotValue(3, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.4.5")) {
					this.manager.setSlotValue(4, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.4.6")) {
					this.manager.setSlotValue(5, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.4.7")) {
					this.manager.setSlotValue(6, Integer.parseInt(variable.value.value.toString()));
				}
				if (oid.equals("1.3.6.1.4.1.5491.5.1.2.6.4.8")) {
					this.manager.setSlotValue(7, Integer.parseInt(variable.value.value.toString()));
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

	public final void handleTimeout(Message request, InetAddress address) {

		this.manager.startPolling();

		this.manager.logMessage(DateFormat.getDateTimeInstance().format(new Date()));
		this.manager.logMessage(ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap5") + " "
				+ request.pdu.requestId + " "
				+ ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap6"));

		UPSnmp.mainManager.handleCommLost(address);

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

	public final void close() {
		this.indexFlags = new boolean[25];
		this.retryCount = 0;
	}

	/**
	 * Pushes the alarm flags to the current config when it belongs to this sender, then gives
	 * every device at the sender's address and port one severity.
	 */
	private void dispatchStatus(SnmpTarget target) {
		if (this.manager.getConfig() != null && this.manager.getConfig().title.equals(target.address.getHostAddress())) {
			this.manager.setFlags(this.indexFlags);
		}
		InetAddress init = target.address;
		int slot = target.port;
		int severity;
		
		// The checks run in priority order: an active selected device gives 9, a node of type 11
		// with a warning gives 3, and otherwise the highest severity of the flagged slots is used,
		// never below 1.
		if (manager.getSelectedDevice().active) {
			severity = 9;
		} else if (this.manager.getSelectedDevice().nodeType == 11 && this.manager.getTrapInfo().isAlarmActive()) {
			severity = 3;
		} else {
			severity = 1;
			// Slot 0 is skipped. Slot j is looked up at (j - 1) << 1, because subtraction binds
			// tighter than shift; for example, j = 3 gives 4.
			for (int j = 1; j < 25; j++) {
				if (this.indexFlags[j]) {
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
	 * Takes the first device at that address and port. firstElement throws if there is none, and
	 * the handler's catch block absorbs that.
	 */
	private DeviceNode findEntry(InetAddress address, int port) {
		return (DeviceNode) this.manager.getDevicesAt(address, port).firstElement();
	}

	private void updateAlarmState() {
		// Both alarms give 4, only the first gives 3, and everything else gives 1, which includes
		// the case where only the second alarm is set.
		if (this.alarmOne && this.alarmTwo) {
			this.manager.setGenericTrap(4);
		} else if (this.alarmOne && !this.alarmTwo) {
			this.manager.setGenericTrap(3);
		} else {
			this.manager.setGenericTrap(1);
		}
	}
}
