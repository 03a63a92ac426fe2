package app.config;

import java.awt.EventQueue;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import app.floorplan.EventPanel;

/**
 * The event journal: appends each event to event.log as the five tab-separated fields that
 * EventPanel reads (+/-, gravity, time, device, event) and shows it in the event panel.
 */
public final class EventLog {
    private String folder;
    private EventPanel panel;
    private FileOutputStream out;

    /**
     * @param folder the folder of event.log ("" for the working directory)
     * @param panel the panel showing the events
     */
    public EventLog(String folder, EventPanel panel) {
        this.folder = folder;
        this.panel = panel;
    }

    /**
     * Logs one event
     * @param start true when the event starts, false when it ends
     * @param gravity the event gravity
     * @param device the device name
     * @param text the event text
     */
    public synchronized final void log(boolean start, String gravity, String device, String text) {
        // A tab or newline inside device or text shifts the fields that EventPanel reads back.
        final String line = (start ? "+" : "-") + "\t" + gravity + "\t"
                + DateFormat.getDateTimeInstance().format(new Date()) + "\t" + device + "\t" + text + "\n";
        try {
            if (out == null) {
                // Opened for appending on first use and kept open until stop(). After a failed
                // open, out stays null and the next event tries again.
                out = new FileOutputStream(folder + "event.log", true);
            }
            out.write(line.getBytes());
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The panel gets the line on the event dispatch thread, even when the write failed.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                panel.addEvent(line);
            }
        });
    }

    /**
     * Empties event.log
     */
    public synchronized final void clear() throws IOException {
        // Closes the held stream first. Opening without append then truncates event.log, and the
        // next log() reopens it.
        stop();
        new FileOutputStream(folder + "event.log").close();
    }

    /**
     * Closes event.log; the next event opens it again
     */
    public synchronized final void stop() {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        out = null;
    }
}
