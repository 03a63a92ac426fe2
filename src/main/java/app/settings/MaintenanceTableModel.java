/*
 * Holds one ServiceRecord per device and presents them as a four-column table: device,
 * installation time, interval in months and last service. As a Runnable it loops forever, waking
 * once a day to check each record. When the interval added to the last service date has passed, it
 * raises an alarm action for the device and sets the last service to the current time. The table
 * methods and the checking thread read the same records Vector.
 */
package app.settings;

import Venus.UPSnmp;

import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table of devices with their maintenance schedule.
 */
public final class MaintenanceTableModel extends AbstractTableModel implements Runnable{

    /**
     * Once a day, raises the maintenance event for every device whose
     * service interval has elapsed.
     */
    public final void run() {
        while(true){
            try {
                // 1000*60*60*24 is 86,400,000 ms, one day, which fits in an int; an interrupt is
                // ignored, so the check just runs early and the loop goes on.
                Thread.sleep(1000*60*60*24);
            }
            catch(InterruptedException e){
                
            }
            for(Enumeration<ServiceRecord> e = this.records.elements();e.hasMoreElements();){
                ServiceRecord record = e.nextElement();
                // The clone keeps lastService itself from being moved by add. Example: last
                // service on 15 March with an interval of 3 gives 15 June, and the first check
                // after that raises the alarm.
                GregorianCalendar reference = (GregorianCalendar) record.lastService.clone();
                reference.add(GregorianCalendar.MONTH, record.monthFrequency);
                GregorianCalendar now = new GregorianCalendar();
                if(now.after(reference)){
                    // Passes the device, 52 and true; lastService then restarts the interval from
                    // the day of the check, not from the due date.
                    UPSnmp.runAlarmAction(record.device, 52, true);
                    record.lastService = now;
                }
            }
        }
    }

    public final int getRowCount() {
        return this.records.size();
    }

    public final int getColumnCount() {
        // Four columns, matching the cases in getColumnName and getValueAt; any index from 3 up
        // takes the default branch.
        return 4;
    }

    @Override
    public final String getColumnName(final int col) {
        switch(col){
        case 0: return ResourceBundle.getBundle("i18n/ups").getString("Device");
        case 1: return ResourceBundle.getBundle("i18n/ManagerBundle").getString("installtime");
        case 2: return ResourceBundle.getBundle("i18n/ManagerBundle").getString("monthfreq");
        default: return ResourceBundle.getBundle("i18n/ManagerBundle").getString("lastintervent");
        }
    }

    /**
     * Calendars are returned as Date through getTime, matching the Date class reported for columns
     * 1 and 3.
     */
    public final Object getValueAt(final int row, final int col) {
        ServiceRecord sr = this.records.elementAt(row);
        switch(col){
        case 0: return sr.device;
        case 1: return sr.installTime.getTime();
        case 2: return sr.monthFrequency;
        default: return sr.lastService.getTime();
        }
    }

    @Override
    public final Class getColumnClass(final int col) {
        switch(col){
        case 0: return DeviceNode.class;
        case 2: return String.class;
        default: return Date.class;
        }
    }

    /**
     * Maintenance data of one device.
     */
    final class ServiceRecord {
        DeviceNode device;
        GregorianCalendar installTime;
        /** Maintenance interval in months. */
        int monthFrequency;
        GregorianCalendar lastService;

        ServiceRecord(final DeviceNode device1, 
                final GregorianCalendar installTime1,
                final int monthFrequency1) {
            // The last service starts as the installation calendar itself, so the first alarm is
            // due monthFrequency months after installation; run clones before adding and assigns
            // new objects, so installTime is not altered.
            this.device = device1;
            this.installTime = installTime1;
            this.monthFrequency = monthFrequency1;
            this.lastService = installTime1;
        }

        ServiceRecord(final DeviceNode device1, 
                final GregorianCalendar installTime1,
                final int monthFrequency1,
                final GregorianCalendar lastService1) {
            this.device = device1;
            this.installTime = installTime1;
            this.monthFrequency = monthFrequency1;
            this.lastService = lastService1;
        }
    }

    /**
     * Read by the table methods and the daily thread; Vector methods are synchronized one call at
     * a time.
     */
    Vector<ServiceRecord> records = new Vector<ServiceRecord>();
}
