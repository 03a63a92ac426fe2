/*
 * Shows a two-column table with 53 rows, each pairing an event label with one of six severity
 * names, and saves the chosen severities as integer indexes into levelNames. reset gets the index
 * array from loadAlarms, which reads ConfigAlarm.xml, and rebuilds the table model from it.
 * refresh turns each row's severity text back into its index, publishes the array in
 * AlarmConfig.categories and writes it back to the same file. The constructor must create
 * severityEditor before calling reset, because reset attaches that editor to the severity column.
 */
package app.settings;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import app.ui.AlarmConfig;
import app.ui.BasePanel;

/**
 * Pannello che raccoglie l'associazione allarme-livello di warning.
 */

public final class AlarmPanel extends BasePanel {

	private AlarmConfig config;

	private JScrollPane scrollPane;
	private JTable table;

	/**
	 * Static, so each new panel's constructor replaces the editor that its reset then puts on
	 * column 1.
	 */
	private static DefaultCellEditor severityEditor;

	/**
	 * The same array as AlarmConfig.alarmNames; a name's position here is the integer stored per
	 * row, and the table cells hold the names.
	 */
	private String[] levelNames = AlarmConfig.alarmNames;

	@Override
	public final String getName() {
		return "Alarms";
	}

	AlarmPanel(AlarmConfig config) {
		scrollPane = new JScrollPane();
		table = new JTable();

		JComboBox levels;

		this.config = config;

		// The combo lists the first six names in index order, so the choice at position j is
		// stored as j by refresh.
		levels = new JComboBox();
		levels.addItem(levelNames[0]);
		levels.addItem(levelNames[1]);
		levels.addItem(levelNames[2]);
		levels.addItem(levelNames[3]);
		levels.addItem(levelNames[4]);
		levels.addItem(levelNames[5]);

		severityEditor = new DefaultCellEditor(levels);

		// Runs after severityEditor is assigned, so the severity column gets this panel's editor.
		reset();

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		scrollPane.setViewportView(table);

		// A single 500-pixel column holding just the scrolling table.
		final FormLayout layout = new FormLayout("500");
		final DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.append(scrollPane);
		add(builder.getPanel());
	}

	@Override
	public final void refresh() {
		// 53 matches the number of rows reset builds, so row i maps to cat[i].
		int[] cat = new int[53];

		for (int i = 0; i < cat.length; i++) {
			// Column 1 holds the severity text; the inner loop finds its index, e.g. text equal to
			// levelNames[3] gives cat[i] = 3. Text matching no name leaves cat[i] at 0, and if
			// names repeated the last match would win.
			String read = (String) table.getModel().getValueAt(i, 1);
			for (int j = 0; j < levelNames.length; j++)
				if (read.equals(levelNames[j]))
					cat[i] = j;
		}

			// Published before writing the file, so the in-memory mapping changes even when the
			// save fails.
			AlarmConfig.categories = cat;

		// The path is relative, so the file lands in the process's working directory.
		try {
			final XMLEncoder e =
			new XMLEncoder(new BufferedOutputStream(new FileOutputStream(
							"ConfigAlarm.xml")));

			e.writeObject(cat);

			e.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}

	@Override
	public final void reset() {
		int[] cat;
		// loadAlarms returns at least 53 entries, so every cat index used below exists.
		cat = loadAlarms();

		// The localized word is prefixed with a space to label the closing row of an event.
		String closed = ResourceBundle.getBundle("i18n/ManagerBundle").getString("endevent");
		// Events 0 to 23 each get two rows, the event then its closing form, using cat[2k] and
		// cat[2k+1]; events 24 to 28 get one row each, cat[48] to cat[52], for 48 + 5 = 53 rows.
		table.setModel(new DefaultTableModel(

						new Object[][] {
										{ AlarmConfig.eventNames[0], levelNames[cat[0]] },
										{ closed + " " + AlarmConfig.eventNames[0], levelNames[cat[1]] },
										{ AlarmConfig.eventNames[1], levelNames[cat[2]] },
										{ closed + " " + AlarmConfig.eventNames[1], levelNames[cat[3]] },
										{ AlarmConfig.eventNames[2], levelNames[cat[4]] },
										{ closed + " " + AlarmConfig.eventNames[2], levelNames[cat[5]] },
										{ AlarmConfig.eventNames[3], levelNames[cat[6]] },
										{ closed + " " + AlarmConfig.eventNames[3], levelNames[cat[7]] },
										{ AlarmConfig.eventNames[4], levelNames[cat[8]] },
										{ closed + " " + AlarmConfig.eventNames[4], levelNames[cat[9]] },
										{ AlarmConfig.eventNames[5], levelNames[cat[10]] },
										{ closed + " " + AlarmConfig.eventNames[5], levelNames[cat[11]] },
										{ AlarmConfig.eventNames[6], levelNames[cat[12]] },
										{ closed + " " + AlarmConfig.eventNames[6], levelNames[cat[13]] },
										{ AlarmConfig.eventNames[7], levelNames[cat[14]] },
										{ closed + " " + AlarmConfig.eventNames[7], levelNames[cat[15]] },
										{ AlarmConfig.eventNames[8], levelNames[cat[16]] },
										{ closed + " " + AlarmConfig.eventNames[8], levelNames[cat[17]] },
										{ AlarmConfig.eventNames[9], levelNames[cat[18]] },
										{ closed + " " + AlarmConfig.eventNames[9], levelNames[cat[19]] },
										{ AlarmConfig.eventNames[10], levelNames[cat[20]] },
										{ closed + " " + AlarmConfig.eventNames[10], levelNames[cat[21]] },
										{ AlarmConfig.eventNames[11], levelNames[cat[22]] },
										{ closed + " " + AlarmConfig.eventNames[11], levelNames[cat[23]] },
										{ AlarmConfig.eventNames[12], levelNames[cat[24]] },
										{ closed + " " + AlarmConfig.eventNames[12], levelNames[cat[25]] },
										{ AlarmConfig.eventNames[13], levelNames[cat[26]] },
										{ closed + " " + AlarmConfig.eventNames[13], levelNames[cat[27]] },
										{ AlarmConfig.eventNames[14], levelNames[cat[28]] },
										{ closed + " " + AlarmConfig.eventNames[14], levelNames[cat[29]] },
										{ AlarmConfig.eventNames[15], levelNames[cat[30]] },
										{ closed + " " + AlarmConfig.eventNames[15], levelNames[cat[31]] },
										{ AlarmConfig.eventNames[16], levelNames[cat[32]] },
										{ closed + " " + AlarmConfig.eventNames[16], levelNames[cat[33]] },
										{ AlarmConfig.eventNames[17], levelNames[cat[34]] },
										{ closed + " " + AlarmConfig.eventNames[17], levelNames[cat[35]] },
										{ AlarmConfig.eventNames[18], levelNames[cat[36]] },
										{ closed + " " + AlarmConfig.eventNames[18], levelNames[cat[37]] },
										{ AlarmConfig.eventNames[19], levelNames[cat[38]] },
										{ closed + " " + AlarmConfig.eventNames[19], levelNames[cat[39]] },
										{ AlarmConfig.eventNames[20], levelNames[cat[40]] },
										{ closed + " " + AlarmConfig.eventNames[20], levelNames[cat[41]] },
										{ AlarmConfig.eventNames[21], levelNames[cat[42]] },
										{ closed + " " + AlarmConfig.eventNames[21], levelNames[cat[43]] },
										{ AlarmConfig.eventNames[22], levelNames[cat[44]] },
										{ closed + " " + AlarmConfig.eventNames[22], levelNames[cat[45]] },
										{ AlarmConfig.eventNames[23], levelNames[cat[46]] },
										{ closed + " " + AlarmConfig.eventNames[23], levelNames[cat[47]] },
										{ AlarmConfig.eventNames[24], levelNames[cat[48]] },
										{ AlarmConfig.eventNames[25], levelNames[cat[49]] },
										{ AlarmConfig.eventNames[26], levelNames[cat[50]] },
										{ AlarmConfig.eventNames[27], levelNames[cat[51]] },
										{ AlarmConfig.eventNames[28], levelNames[cat[52]] } },

						new String[] { ResourceBundle.getBundle("i18n/ups").getString("alarm"),
								ResourceBundle.getBundle("i18n/ups").getString("severity") }) {
			// Only the severity column can be edited, so event labels stay fixed.
			@Override
			public boolean isCellEditable(int row, int column) {
				if (column == 1)
					return true;
				else
					return false;
			}
		});

		// Setting a new model makes the JTable rebuild its columns by default, so the editor must
		// be reattached after every reset.
		final TableColumn severityColumn = table.getColumnModel().getColumn(1);
		severityColumn.setCellEditor(severityEditor);

	}

	/**
	 * Static so the stored mapping can be read without building the panel.
	 */
	public static int[] loadAlarms() {
		int[] cat;
		try {
			final XMLDecoder d =
			new XMLDecoder(new BufferedInputStream(new FileInputStream(
							"ConfigAlarm.xml")));

			// A file holding anything other than an int array throws here and is handled by the
			// catch below.
			cat = (int[]) d.readObject();
			d.close();
			// A shorter array is replaced by 53 zeros; a longer one is kept, and only its first 53
			// entries are used.
			if (cat.length < 53)
				cat = new int[53];

		} catch (final Exception e) {
			// Any failure, such as a missing file, gives 53 zeros, so every row shows
			// levelNames[0].
			cat = new int[53];
			e.printStackTrace();
		}

		return cat;

	}
}
