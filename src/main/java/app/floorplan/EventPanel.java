/*
 * Shows the event history in a read-only table, filled from event.log when the panel is built and
 * by addEvent afterwards. Each event is a line of five tab-separated fields; refreshTable splits
 * these into rows and hands them to a new EventTableModel, which reads them back through this
 * panel. Clear empties the list and then either the EventLog given to setStore or event.log
 * itself. Export writes the same five fields to a text file the user picks.
 */
package app.floorplan;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import app.config.EventLog;
import app.config.ExtensionFilter;
import app.render.ImageCellRenderer;
import app.settings.UpsManagerFrame;

/**
 *
 *  This class is responsable to show all the log of the events detected.
 *
 */
public final class EventPanel extends JPanel {

  /**
   * Null until setStore runs; while it is null, Clear truncates event.log directly.
   */
  private EventLog logStore;
  private JButton clearButton;
  private JButton exportButton;
  private JScrollPane scrollPane;
  private JTable table;

  // all the events detected during the last session or stored in the event.log file
  private Vector<String> events = new Vector<String>();

  /**
   * Rebuilt by each refreshTable call; EventTableModel reads its cells from this field, so the
   * field must stay visible to the package.
   */
  Object[][] rows;

  /**
   * Constructor method
   */
  public EventPanel() {
    // load the events
    loadEvents();
    // create the buttons and the table
    final EventPanel self = this;
    clearButton = new JButton();
    exportButton = new JButton();
    scrollPane = new JScrollPane();
    table = new JTable();

    setLayout(new BorderLayout());

    // create the panel labeled as Export and Clear buttons
    JPanel panel = new JPanel();
    Dimension buttonDimension = new Dimension(100, 25);

    // create the Clear event button
    this.clearButton.setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("clear"));
    clearButton.addActionListener(
      new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          // When UpsManagerFrame.account.canModify is false, an error dialog shows and nothing is
          // cleared.
          if (!UpsManagerFrame.account.canModify) {
            JOptionPane.showMessageDialog(self,
              ResourceBundle.getBundle("i18n/ManagerBundle").getString("youdont"),
              "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
            return;
          }
          int operation = JOptionPane.showConfirmDialog(self,
            ResourceBundle.getBundle("i18n/ups").getString("areyousure"),
            "PowerNETGuard", JOptionPane.OK_CANCEL_OPTION);

          if (operation == JOptionPane.OK_OPTION) {
            // The list is emptied first, so the table still clears even if the store call below
            // throws.
            events.removeAllElements();
            try {
              if (logStore != null) {
                logStore.clear();
              }
              else {
                // A FileOutputStream opened without append truncates event.log, so closing it at
                // once leaves an empty file.
                FileOutputStream stream = new FileOutputStream("event.log");
                stream.close();
              }
            }
            catch (Exception exc) {
              exc.printStackTrace();
            }
            refreshTable();
          }
        }
      }
    );
    panel.add(this.clearButton);
    this.clearButton.setPreferredSize(buttonDimension);

    // create the Export event button
    this.exportButton.setText(ResourceBundle.getBundle("i18n/ups").getString("export"));
    exportButton.addActionListener(
      new ActionListener() {

        public void actionPerformed(ActionEvent actionevent) {
          try {
            JFileChooser chooser = new JFileChooser();
            ExtensionFilter filter = new ExtensionFilter();
            filter.addExtension("txt");
            filter.setDescription(ResourceBundle.getBundle("i18n/ups").getString("textfile"));
            chooser.setFileFilter(filter);
            int ret = chooser.showSaveDialog(self);
            if (ret == JFileChooser.APPROVE_OPTION) {
              // The whole text is built in memory and written once with the platform default
              // charset; fields past the fifth are dropped, and each line ends with \r\n.
              FileOutputStream stream = new FileOutputStream(chooser.getSelectedFile());
              String output = "";
              for (int i = 0; i < events.size(); i++) {
                String event = events.elementAt(i);
                // Newlines also act as delimiters, so the leading newline that loadEvents leaves
                // on stored lines is skipped; an event with fewer than five tokens makes nextToken
                // throw, which reaches the catch below.
                StringTokenizer st = new StringTokenizer(event, "\t\n");
                output += st.nextToken() + "\t";
                output += st.nextToken() + "\t";
                output += st.nextToken() + "\t";
                output += st.nextToken() + "\t";
                output += st.nextToken() + "\r\n";
              }
              stream.write(output.getBytes());
              stream.close();
            }
          }
          catch(Exception e) {
            e.printStackTrace();
            // the user is told that the export failed
            JOptionPane.showMessageDialog(self, e.toString(), "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    );
    panel.add(this.exportButton);
    this.exportButton.setPreferredSize(buttonDimension);

    // refresh the table
    this.refreshTable();

    // add the table to the scrollPane and all to the main panel
    scrollPane.setViewportView(this.table);
    add(scrollPane);

    // add the buttons panel into the main panel
    add(panel, BorderLayout.SOUTH);

    // renderer for the image cells
    table.setDefaultRenderer(Image.class, new ImageCellRenderer());

    // The icons are static and shared by every EventTableModel; each new panel reloads them after
    // its first refreshTable call.
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    addIcon = toolkit.getImage(getClass().getResource("/img/add.png"));
    removeIcon = toolkit.getImage(getClass().getResource("/img/forbidden.png"));
  }

  static Image removeIcon;
  static Image addIcon;

  /**
   * Method to store the log
   */
  public final void setStore(EventLog store) {
    // Changes only where Clear sends its request; the constructor still reads events from
    // event.log.
    this.logStore = store;
  }

  /**
   * Method to load all the events stored in the log file
   */
  private void loadEvents() {
    try {
      // A missing event.log is caught below and leaves the event list empty.
      FileInputStream file = new FileInputStream("event.log");
      int read = file.read();
      String event = "";
      while (read != -1) {
        // Bytes become chars one at a time, so only single-byte text reads as written. A line is
        // added when the next byte is a newline, and that newline then starts the following line:
        // x\ny\n gives the events "x" and "\ny". Text after the last newline is never added.
        event += (char) read;
        read = file.read();
        if (read == '\n') {
          events.add(event);
          event = "";
        }
      }
      file.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Method to add new events to the internal list and for refreshing the panel
   */
  public final void addEvent(String event) {
    events.add(event);
    refreshTable();
  }

  /**
   * Method called to refresh the panel
   */
  private void refreshTable() {
    // The first event that does not split into five tokens throws, ends the loop, and leaves its
    // row and every later row null.
    this.rows = new Object[this.events.size()][5];
    try {
      for (int i = 0; i < this.events.size(); i++) {
        String event = this.events.elementAt(i);
        StringTokenizer st = new StringTokenizer(event, "\t\n");
        rows[i][0] = st.nextToken();
        rows[i][1] = st.nextToken();
        rows[i][2] = st.nextToken();
        rows[i][3] = st.nextToken();
        rows[i][4] = st.nextToken();
      }
    }
    catch (Exception e1) {
      e1.printStackTrace();
    }

    EventTableModel eventTable = new EventTableModel(this,
      rows,
      new String[] {
        "+/-",
        ResourceBundle.getBundle("i18n/ManagerBundle").getString("gravity"),
        ResourceBundle.getBundle("i18n/ups").getString("Time"),
        ResourceBundle.getBundle("i18n/ups").getString("Device"),
        ResourceBundle.getBundle("i18n/ups").getString("Event")
      }
    );
    // By default, setModel makes the JTable rebuild its columns from the model, so the widths are
    // set again on every refresh.
    this.table.setModel(eventTable);
    this.table.getColumnModel().getColumn(0).setPreferredWidth(10);
    this.table.getColumnModel().getColumn(1).setPreferredWidth(35);
    this.table.getColumnModel().getColumn(2).setPreferredWidth(180);
    this.table.getColumnModel().getColumn(3).setPreferredWidth(100);
    this.table.getColumnModel().getColumn(4).setPreferredWidth(160);
  }

}
