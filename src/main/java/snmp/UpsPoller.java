/*
 * Runs a background SNMP worker that serves one device at a time over a single Session, which it
 * creates once and retargets for each ManagedObject. Other threads hand it work through
 * scheduleWalk, queuePoll and queueAlarm. The run loop serves alarms first, then the one pending
 * device, then the poll queue, and finally sends periodic get requests to activeDevice and sleeps.
 * Waits use the shared responded flag, which acknowledge, handleCommLost and scheduleWalk set to
 * end a 50 ms sleep loop. The outlet and group commands spin until the worker is on the target IP,
 * or, for the send methods, until it is sleeping, and then issue an SNMP set with the given
 * community.
 */
package snmp;

import Venus.UPSnmp;

import app.settings.DeviceNode;
import app.settings.UpsTrapHandler;
import app.pdu.ConnectionDialog;
import app.pdu.IrmsToolsFrame;
import app.pdu.ResponseHandler;
import ups.UpsOidTable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Works in one of two modes, chosen by the constructor. A non-null snmp means UPSnmp mode, with
 * UpsTrapHandler, repaints and the selected-node checks. Otherwise owner is set and a
 * ResponseHandler is used.
 */
public final class UpsPoller implements Runnable {

  /**
   * Holds the IP of a command while a turn or send method runs; each send method resets it to null
   * after its set request is attempted.
   */
  public String target;
  private PduHandler handler;

  /**
   * Marks every DeviceNode the main frame maps to this address as active, then shuts the session
   * down only when an alarm or poll is still queued. Setting responded releases any wait in run or
   * ping so the worker can move on.
   */
  public final void handleCommLost(InetAddress address) {
    Vector devices = UPSnmp.mainFrame.getDevicesFor(address);
    Iterator iterator = devices.iterator();
    while (iterator.hasNext()) {
      DeviceNode devicenode = (DeviceNode) iterator.next();
      devicenode.setActive(true);
    }

    System.out.println("COMM LOST");
    if (!alarmQueue.isEmpty() || !pollQueue.isEmpty()) {
      connection.shutdown();
    }
    responded = true;
  }

  /**
   * FIFO queues: run reads firstElement and removes index 0 only after the device has been served,
   * so the head stays in place during its walk or ping. Duplicates are kept and each one is
   * served.
   */
  private Vector<ManagedObject> pollQueue = new Vector<ManagedObject>();
  private Vector<ManagedObject> alarmQueue = new Vector<ManagedObject>();
  /**
   * Created by the first successful connect and then retargeted with reconfigure for each later
   * device; it stays null until then.
   */
  private Session connection;
  /**
   * The device the session currently points at, set only at the end of a successful connect; the
   * command methods compare its title with their IP.
   */
  public ManagedObject current;
  /**
   * A single slot, not a queue: a second scheduleWalk before run takes the device overwrites the
   * first.
   */
  private ManagedObject pendingDevice;
  private boolean polling;
  private int pollIntervalMs;
  /**
   * Handshake flag: the worker clears it just before sending and sleeps in 50 ms steps until
   * another call sets it.
   */
  public boolean responded;
  /**
   * Twelve OIDs resolved by name through UpsOidTable; only the UPSnmp constructor fills it.
   */
  private Vector<Object> pollOids;
  private Vector<Object> walkOids;
  private UPSnmp snmp;
  private IrmsToolsFrame owner;

  /**
   * Builds pollOids and thirty walkOids, then starts the worker thread. The thread is already
   * running when setPolling stores the main frame's delay, and polling starts off. If any ObjectId
   * or name lookup throws, the exception is printed and the remaining steps are skipped, including
   * the thread start if the failure happens before it.
   */
  public UpsPoller(UPSnmp snmp) {
    this.snmp = snmp;
    try {
      this.pollOids = new Vector<Object>();
      this.pollOids.addElement(new ObjectId(UpsOidTable.oidForName("upsOutputPercentLoad.1")));
      this.pollOids.addElement(new ObjectId(UpsOidTable.oidForName("upsOutputPercentLoad.2")));
      this.pollOids.addElement(new ObjectId(UpsOidTable.oidForName("upsOutputPercentLoad.3")));
      this.pollOids.addElement(new ObjectId(UpsOidTable.oidForName("upsInputVoltage.1")));
      this.pollOids.addElement(new ObjectId(UpsOidTable.oidForName("upsInputVoltage.2")));
      this.pollOids.addElement(new ObjectId(UpsOidTable.oidForName("upsInputVoltage.3")));
      this.pollOids.addElement(new ObjectId(UpsOidTable.oidForName("upsInputFrequency.1")));
      this.pollOids.addElement(new ObjectId(UpsOidTable.oidForName("upsOutputVoltage.1")));
      this.pollOids.addElement(new ObjectId(UpsOidTable.oidForName("upsOutputVoltage.2")));
      this.pollOids.addElement(new ObjectId(UpsOidTable.oidForName("upsOutputVoltage.3")));
      this.pollOids.addElement(new ObjectId(UpsOidTable.oidForName("upsOutputFrequency.0")));
      this.pollOids.addElement(new ObjectId(UpsOidTable.oidForName("upsBatteryVoltage.0")));
      this.walkOids = new Vector<Object>();
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.1.7.0"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.5.1.0"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.5.2.0"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.5.5.0"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.5.6.0"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.5.7.0"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.1.1"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.1.2"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.1.3"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.1.4"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.1.5"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.1.6"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.1.7"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.1.8"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.1"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.2"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.3"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.4"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.5"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.6"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.7"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.8"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.1"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.2"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.3"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.4"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.5"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.6"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.7"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.8"));
      Thread localThread = new Thread(this);
      localThread.start();
      setPolling(false, UPSnmp.mainFrame.delay);
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * Owner mode builds only the twenty-two walkOids and starts the thread. setPolling is not called
   * here, so polling stays false and pollIntervalMs stays 0 until a caller sets them, and the idle
   * pass then sleeps 0 ms.
   */
  public UpsPoller(IrmsToolsFrame owner) {
    this.owner = owner;
    try {
      this.walkOids = new Vector<Object>();
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.1.7.0"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.5.1.0"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.5.2.0"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.5.5.0"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.5.6.0"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.5.7.0"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.1"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.2"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.3"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.4"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.5"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.6"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.7"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.8"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.1"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.2"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.3"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.4"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.5"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.6"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.7"));
      this.walkOids.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.8"));
      Thread localThread = new Thread(this);
      localThread.start();
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * With walkTable set, a walk runs over the UpsOidTable range from firstName to lastName.
   * Otherwise eight single-OID get requests go out, then one batched get of thirty OIDs.
   * connection.running stays false while these requests are sent. It is restored after the catch,
   * so it is set back to true even when a request throws.
   */
  private void sendQueries(boolean walkTable) {
    if (walkTable) {
      this.connection.walk(UpsOidTable.firstName(), UpsOidTable.lastName());
    } else {
      this.connection.running = false;
      try {
        Vector<Object> localVector = new Vector<Object>();
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.6.1"));
        this.connection.sendGetRequest(localVector);
        localVector = new Vector<Object>();
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.6.2"));
        this.connection.sendGetRequest(localVector);
        localVector = new Vector<Object>();
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.6.3"));
        this.connection.sendGetRequest(localVector);
        localVector = new Vector<Object>();
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.6.4"));
        this.connection.sendGetRequest(localVector);
        localVector = new Vector<Object>();
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.6.5"));
        this.connection.sendGetRequest(localVector);
        localVector = new Vector<Object>();
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.6.6"));
        this.connection.sendGetRequest(localVector);
        localVector = new Vector<Object>();
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.6.7"));
        this.connection.sendGetRequest(localVector);
        localVector = new Vector<Object>();
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.6.8"));
        this.connection.sendGetRequest(localVector);
        localVector = new Vector<Object>();
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.1.3.0"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.5.1.0"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.5.2.0"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.5.5.0"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.5.6.0"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.5.7.0"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.1.1"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.1.2"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.1.3"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.1.4"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.1.5"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.1.6"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.1.7"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.1.8"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.1"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.2"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.3"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.4"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.5"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.6"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.7"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.3.8"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.1"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.2"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.3"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.4"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.5"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.6"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.7"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.6.4.8"));
        this.connection.sendGetRequest(localVector);
      } catch (Exception localException) {
        localException.printStackTrace();
      }
      this.connection.running = true;
    }
  }

  /**
   * Called when a reply has been handled: ending the wait loops in run and ping depends on this
   * flag.
   */
  public final void acknowledge() {
    this.responded = true;
    if (this.snmp != null) {
      UPSnmp.repaintFrame();
    }
  }

  /**
   * Turns the count of replies still pending into a percentage of 107. For example, pending 54
   * gives (53 * 100) / 107 = 49 with integer division, and pending 0 gives 100. It has no effect
   * in owner mode.
   */
  public final void updateLoadPercent(int pending) {
    if (this.snmp != null) {
      // progress out of 107 expected responses, as a percentage
      int i = (107 - pending) * 100 / 107;
      ManagedObject localManagedObject = this.current;
      // Progress is forced to 0 unless run marked the device readOnly before its walk, or the
      // device is already flagged.
      if ((!localManagedObject.readOnly) && (!localManagedObject.data.flagged)) {
        i = 0;
      }
      localManagedObject.data.setLevel(i);
      // A full count on a device that is readOnly and not locked by queueAlarm marks it flagged.
      // Later passes then skip its walk or ping unless hidden is set.
      if ((i == 100) && (!localManagedObject.locked) && (localManagedObject.readOnly)) {
        localManagedObject.data.flagged = true;
        localManagedObject.readOnly = false;
      }
    }
  }

  /**
   * Looks at the poll queue alone, so queued alarms or a pending device still count as idle.
   */
  public final boolean isIdle() {
    if (this.pollQueue.size() < 1) {
      return true;
    }
    return false;
  }

  /**
   * The device last served through the pendingDevice path; periodic polling targets it.
   */
  public final ManagedObject getActiveDevice() {
    return this.activeDevice;
  }

  /**
   * Checked only at the top of each pass, so a pass that is already waiting for responded finishes
   * before the loop ends.
   */
  private boolean running = true;
  private ManagedObject activeDevice = null;

  public final void run() {
    while (this.running) {
      try {
        // Alarm branch: the session is shut down and retargeted to the head device, and the
        // handler is closed, before a walk over the named range from upsAlarmId.1 to
        // upsShutdownType.0.
        if (!this.alarmQueue.isEmpty()) {
          if (this.connection != null) {
            this.connection.shutdown();
          }
          ManagedObject alarmDevice = this.alarmQueue.firstElement();
          connect(alarmDevice);
          UPSnmp.getMainFrame().logMessage(ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap1"));
          // Cleared before the walk is sent, so an acknowledgement of this walk, and not one left
          // from earlier, ends the wait.
          this.responded = false;
          this.handler.close();
          this.connection.walk("upsAlarmId.1", "upsShutdownType.0");
          try {
            while (!this.responded) {
              Thread.sleep(50L);
            }
          } catch (InterruptedException localInterruptedException2) {}
          // Removal comes after the wait, so if anything above throws, the outer catch leaves the
          // device at the head to be tried again on the next pass.
          this.alarmQueue.remove(0);
        } else if (this.pendingDevice != null) {
          // Pending branch: the current device's data is refreshed before its session is dropped.
          // The new device becomes activeDevice and, in UPSnmp mode, its data goes to handleTrap.
          ManagedObject device = this.pendingDevice;
          if (this.connection != null) {
            this.current.data.refresh();
            this.connection.shutdown();
          }
          this.activeDevice = device;
          connect(device);
          if (this.snmp != null) {
            this.snmp.handleTrap(device.data);
          }
          // A flagged device is walked again only when scheduleWalk set hidden.
          if ((!device.data.flagged) || (device.hidden)) {
            boolean walkTable = (this.snmp != null) && (UPSnmp.getSelectedNode().nodeType == 10);
            try {
              System.out.println("walk");
              this.responded = false;
              // readOnly lets updateLoadPercent report progress for this walk; setDate stamps the
              // start of the request.
              this.current.readOnly = true;
              this.current.setDate(new Date());
              sendQueries(walkTable);
              // Ends on acknowledge, on handleCommLost, or on scheduleWalk, which also sets
              // responded so that a newly scheduled device is not held up.
              while (!this.responded) {
                Thread.sleep(50L);
              }
            } catch (Exception localException2) {
              localException2.printStackTrace();
            }
          }
          // Cleared only when it is still the device served: a scheduleWalk call during the wait
          // replaces it, and that device is walked on the next pass.
          if (this.pendingDevice == device) {
            this.pendingDevice = null;
          }
        } else {
          // Poll branch: reconnects only when the queued device is not current or the session is
          // closed. It pings under the same flagged and hidden rule as above and then removes the
          // head. Only this branch sleeps, so after an alarm or a pending walk the next pass
          // starts at once.
          ManagedObject device;
          if (!this.pollQueue.isEmpty()) {
            device = this.pollQueue.firstElement();
            if ((device != this.current) || (this.connection.isClosed())) {
              if (this.connection != null) {
                this.current.data.refresh();
                this.connection.shutdown();
              }
              connect(device);
            }
            if ((!device.data.flagged) || (device.hidden)) {
              boolean upsMib = (this.snmp != null) && (UPSnmp.getSelectedNode().nodeType == 10);
              ping(upsMib);
            }
            this.pollQueue.remove(0);
          }
          // Periodic polling reconnects only when activeDevice is not the current device or the
          // session was shut down (handleCommLost does so while work is queued), so the requests
          // in flight are not cut off. pollOids is only built by the UPSnmp constructor, and the
          // snmp null check keeps the other constructor on walkOids.
          if ((this.polling) && (this.activeDevice != null)) {
            System.out.println("Polling di 1° livello");
            this.current.data.refresh();
            if ((this.activeDevice != this.current) || (this.connection.isClosed())) {
              this.connection.shutdown();
              connect(this.activeDevice);
            }
            if ((this.snmp != null) && (UPSnmp.getSelectedNode().nodeType == 10)) {
              // Periodic gets do not clear responded or wait for it; replies reach the listener
              // registered on the session.
              this.connection.sendGetRequest(this.pollOids);
            } else {
              this.connection.sendGetRequest(this.walkOids);
            }
          }
          // While sleeping is true, the send methods may go ahead even though current is another
          // device.
          this.sleeping = true;
          Thread.sleep(this.pollIntervalMs);
          this.sleeping = false;
        }
      } catch (Exception localException1) {
        localException1.printStackTrace();
      }
    }
  }

  /**
   * A true first argument turns polling off. The interval is stored in milliseconds, so 30 seconds
   * becomes 30000, and inputs above 2147483 seconds overflow int.
   */
  public final void setPolling(boolean off, int seconds) {
    this.polling = (!off);
    this.pollIntervalMs = (seconds * 1000);
  }

  /**
   * The first lookup checks only that the title resolves. In owner mode an unknown host shows an
   * error and the connection dialog and returns. In UPSnmp mode the lookup fails again below, and
   * that exception is printed. In both cases current and the community strings are left unchanged.
   */
  private void connect(ManagedObject o) {
    try {
        InetAddress.getByName(o.title);
    } catch (UnknownHostException ex) {
        if (owner != null) {
            JOptionPane.showMessageDialog(owner, o.title + " doesn't exists. Please check your connection settings.", "IRMSTools", JOptionPane.ERROR_MESSAGE);
            ConnectionDialog connectionDlg = new ConnectionDialog(owner);
            connectionDlg.setVisible(true);
            return;
        }
    }
    try {
      SnmpTarget localSnmpTarget = new SnmpTarget(InetAddress.getByName(o.title), o.port);
      // The first connect creates the session with this poller attached and registers one handler
      // as its listener. Later calls retarget the session and close the existing handler instead
      // of adding another.
      if (this.connection == null) {
        this.connection = new Session(localSnmpTarget, this);
        if (this.snmp != null) {
          this.handler = new UpsTrapHandler(UPSnmp.getMainFrame());
        } else {
          this.handler = new ResponseHandler(owner);
        }
        this.connection.listeners.addElement(this.handler);
      } else {
        this.connection.reconfigure(localSnmpTarget);
        this.handler.close();
      }
      // The communities are set through the Community class, not per session, so they follow
      // whichever device was connected last.
      Community.readCommunity = o.data.readCommunity;
      Community.writeCommunity = o.data.writeCommunity;
      this.current = o;
      if (this.snmp != null) {
        UPSnmp.repaintFrame();
      }
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * Shuts the session down at once; the worker stops at the top of its next pass.
   */
  public final void stop() {
    this.running = false;
    if (this.connection != null) {
      this.connection.shutdown();
    }
  }

  /**
   * hidden forces a walk even for a flagged device. Setting responded ends any wait in progress so
   * the worker picks this device up on its next pass.
   */
  public final void scheduleWalk(ManagedObject device, boolean doWalk) {
    this.pendingDevice = device;
    device.hidden = doWalk;
    this.responded = true;
  }

  /**
   * Appends without checking for duplicates; hidden set here forces a ping even if the device is
   * flagged.
   */
  public final void queuePoll(ManagedObject device, boolean doWalk) {
    System.out.println("doWalk=" + doWalk);
    this.pollQueue.add(device);
    device.hidden = doWalk;
  }

  /**
   * locked stops updateLoadPercent from flagging this device when its progress reaches 100.
   */
  public final void queueAlarm(ManagedObject device) {
    device.locked = true;
    this.alarmQueue.add(device);
  }

  /**
   * Sends one OID when upsMib is true and two otherwise, stamps the date, and blocks until
   * responded is set.
   */
  private void ping(boolean upsMib) {
    try {
      System.out.println("ping");
      this.responded = false;
      this.current.setDate(new Date());
      if (upsMib) {
        Vector<Object> localVector = new Vector<Object>();
        localVector.addElement(new ObjectId("1.3.6.1.2.1.33.1.6.1.0"));
        this.connection.sendGetRequest(localVector);
      } else {
        Vector<Object> localVector = new Vector<Object>();
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.5.1.0"));
        localVector.addElement(new ObjectId("1.3.6.1.4.1.5491.5.1.2.5.2.0"));
        this.connection.sendGetRequest(localVector);
      }
      while (!this.responded) {
        Thread.sleep(50L);
      }
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * Sends at once with a null second argument, without waiting for the worker to switch to any
   * device.
   */
  public final void sendRequest(Vector<Object> varBinds) throws Exception {
    this.connection.sendSetRequest(varBinds, null);
  }

  /**
   * Starts true, so before the first pass the send methods treat the worker as idle.
   */
  private boolean sleeping = true;

  /**
   * Spins with no timeout until current's title equals ip, even while the worker sleeps, so it
   * returns only once the worker has connected to that device. The other turn methods and
   * startSelfTest follow the same pattern.
   */
  public final void turnOnOutlet(String ip, int outlet, String community) throws SnmpErrorException {
    this.target = ip;
    // wait until the poller has switched to this device
    while (!this.current.title.equals(ip)) {
      try {
        Thread.sleep(50L);
      } catch (InterruptedException localInterruptedException) {
      }
    }
    sendOutletOn(ip, outlet, community);
  }

  /**
   * Waits for the worker to be on ip, then runs sendTestStart.
   */
  public final void startSelfTest(String ip, int outlet, String community) throws SnmpErrorException {
    this.target = ip;
    while (!this.current.title.equals(ip)) {
      try {
        Thread.sleep(50L);
      } catch (InterruptedException localInterruptedException) {
      }
    }
    sendTestStart(ip, outlet, community);
  }

  /**
   * Waits for the worker to be on ip, then runs sendGroupOn.
   */
  public final void turnOnGroup(String ip, int outlet, String community) throws SnmpErrorException {
    this.target = ip;
    while (!this.current.title.equals(ip)) {
      try {
        Thread.sleep(50L);
      } catch (InterruptedException localInterruptedException) {
      }
    }
    sendGroupOn(ip, outlet, community);
  }

  /**
   * Waits for the worker to be on ip, then runs sendGroupOff.
   */
  public final void turnOffGroup(String ip, int outlet, String community) throws SnmpErrorException {
    this.target = ip;
    while (!this.current.title.equals(ip)) {
      try {
        Thread.sleep(50L);
      } catch (InterruptedException localInterruptedException) {
      }
    }
    sendGroupOff(ip, outlet, community);
  }

  /**
   * Waits for the worker to be on ip, then runs sendOutletOff.
   */
  public final void turnOffOutlet(String ip, int outlet, String community) throws SnmpErrorException {
    this.target = ip;
    while (!this.current.title.equals(ip)) {
      try {
        Thread.sleep(50L);
      } catch (InterruptedException localInterruptedException) {
      }
    }
    sendOutletOff(ip, outlet, community);
  }

  /**
   * The OID is the base plus the outlet number, so outlet 3 gives ending .6.3.3, set to 1.
   * IOException and SnmpProtocolException are printed. SnmpErrorException propagates past the
   * reset, which leaves target set.
   */
  public final void sendOutletOn(String ip, int outlet, String community) throws SnmpErrorException {
    this.target = ip;
    // wait for this device or for the poller to be idle between cycles
    while ((!this.current.title.equals(ip)) && (!this.sleeping)) {
      try {
        Thread.sleep(50L);
      } catch (InterruptedException localInterruptedException1) {
      }
    }
    System.out.println("Via libera " + this.current.title);
    Vector<Object> varBinds = new Vector<Object>();
    String str = "1.3.6.1.4.1.5491.5.1.2.6.3." + outlet;
    varBinds.addElement(new VarBind(new Asn1Value(new ObjectId(str)), new Asn1Value(1L)));
    try {
      this.connection.setValues(varBinds, community);
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
    } catch (SnmpProtocolException localSnmpProtocolException) {
      localSnmpProtocolException.printStackTrace();
    }
    this.target = null;
  }

  /**
   * Same wait as sendOutletOn; outlet n is written as value 1 under the .6.7 base.
   */
  public final void sendTestStart(String ip, int outlet, String community) throws SnmpErrorException {
    this.target = ip;
    while ((!this.current.title.equals(ip)) && (!this.sleeping)) {
      try {
        Thread.sleep(50L);
      } catch (InterruptedException localInterruptedException1) {
      }
    }
    Vector<Object> localVector = new Vector<Object>();
    String str = "1.3.6.1.4.1.5491.5.1.2.6.7." + outlet;
    localVector.addElement(new VarBind(new Asn1Value(new ObjectId(str)), new Asn1Value(1L)));
    try {
      this.connection.setValues(localVector, community);
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
    } catch (SnmpProtocolException localSnmpProtocolException) {
      localSnmpProtocolException.printStackTrace();
    }
    this.target = null;
  }

  /**
   * Same as sendOutletOn but writes 0 under the .6.3 base, so outlet 3 gets 0 at ending .6.3.3.
   */
  public final void sendOutletOff(String ip, int outlet, String community) throws SnmpErrorException {
    this.target = ip;
    while ((!this.current.title.equals(ip)) && (!this.sleeping)) {
      try {
        Thread.sleep(50L);
      } catch (InterruptedException localInterruptedException1) {
      }
    }
    Vector<Object> localVector = new Vector<Object>();
    String str = "1.3.6.1.4.1.5491.5.1.2.6.3." + outlet;
    localVector.addElement(new VarBind(new Asn1Value(new ObjectId(str)), new Asn1Value(0L)));
    try {
      this.connection.setValues(localVector, community);
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
    } catch (SnmpProtocolException localSnmpProtocolException) {
      localSnmpProtocolException.printStackTrace();
    }
    this.target = null;
  }

  /**
   * Writes 1 under the .6.4 base for the given number. It waits and handles errors the same way as
   * the outlet calls.
   */
  public final void sendGroupOn(String ip, int outlet, String community) throws SnmpErrorException {
    this.target = ip;
    while ((!this.current.title.equals(ip)) && (!this.sleeping)) {
      try {
        Thread.sleep(50L);
      } catch (InterruptedException localInterruptedException1) {
      }
    }
    Vector<Object> localVector = new Vector<Object>();
    String str = "1.3.6.1.4.1.5491.5.1.2.6.4." + outlet;
    localVector.addElement(new VarBind(new Asn1Value(new ObjectId(str)), new Asn1Value(1L)));
    try {
      this.connection.setValues(localVector, community);
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
    } catch (SnmpProtocolException localSnmpProtocolException) {
      localSnmpProtocolException.printStackTrace();
    }
    this.target = null;
  }

  /**
   * Writes 0 under the .6.4 base for the given number; errors are handled as in sendGroupOn.
   */
  public final void sendGroupOff(String ip, int outlet, String community) throws SnmpErrorException {
    this.target = ip;
    while ((!this.current.title.equals(ip)) && (!this.sleeping)) {
      try {
        Thread.sleep(50L);
      } catch (InterruptedException localInterruptedException1) {
      }
    }
    Vector<Object> localVector = new Vector<Object>();
    String str = "1.3.6.1.4.1.5491.5.1.2.6.4." + outlet;
    localVector.addElement(new VarBind(new Asn1Value(new ObjectId(str)), new Asn1Value(0L)));
    try {
      this.connection.setValues(localVector, community);
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
    } catch (SnmpProtocolException localSnmpProtocolException) {
      localSnmpProtocolException.printStackTrace();
    }
    this.target = null;
  }
}
