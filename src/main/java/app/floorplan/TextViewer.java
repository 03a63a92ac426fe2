/*
 * Opens a window that shows the caller's JTextArea in a scroll pane, above a row with an OK button
 * that closes the window and an Export button that saves the text to a file the user picks.
 */
package app.floorplan;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import app.config.ExtensionFilter;
import app.layout.WindowUtils;

/**
 * Small viewer for text, with an option to export it to a file.
 * 
 */
public final class TextViewer extends JFrame {
	private JTextArea textArea;
	private JButton okButton;
	private JButton exportButton;
	private JScrollPane scrollPane;
	
	/**
	 * Public constructor.
	 * 
	 * @param title dialog title
	 * @param parentForm parent window
	 * @param textArea text to show
	 */	
	public TextViewer(final String title, final Frame parentForm, final JTextArea textArea) {
		super();
		setTitle(title);
		// parentForm must not be null, since its icon is read here.
		this.setIconImage(parentForm.getIconImage());		
		// The caller's own text area is shown here, and Swing gives a component one parent, so
		// adding it to the scroll pane takes it out of any container it was in; what is shown and
		// exported is its live content.
		this.textArea = textArea;
		final TextViewer self = this;
		okButton = new JButton();
		exportButton = new JButton();
		scrollPane   = new JScrollPane();
		setLayout(new BorderLayout());
		final JPanel buttonPanel = new JPanel();
		// Closing hides and disposes the window, the same end as pressing OK.
		addWindowListener(new WindowAdapter() {
			public final void windowClosing(WindowEvent event) {
				self.setVisible(false);
				self.dispose();
			}
		});
		okButton.setText(java.util.ResourceBundle.getBundle("i18n/ups").getString("OK"));
		okButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				self.dispose();
			}
		});
		buttonPanel.add(okButton);
		okButton.setPreferredSize(new Dimension(100, 25));
		exportButton.setText(java.util.ResourceBundle.getBundle("i18n/ups").getString("export"));
		exportButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				try {
					final JFileChooser chooser = new JFileChooser();
					final ExtensionFilter filter = new ExtensionFilter();
					filter.addExtension("txt");
					filter.setDescription(java.util.ResourceBundle.getBundle("i18n/ups").getString("textfile"));
					chooser.setFileFilter(filter);
					int result = chooser.showSaveDialog(self);
					if (result == JFileChooser.APPROVE_OPTION) {
						// FileOutputStream replaces any existing file of that name; the text is
						// written in the platform default character encoding, and any error is
						// only printed.
						final FileOutputStream stream = new FileOutputStream(chooser.getSelectedFile());
						stream.write(TextViewer.this.textArea.getText().getBytes());
						stream.close();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		buttonPanel.add(exportButton);
		exportButton.setPreferredSize(new Dimension(100, 25));
		buttonPanel.setBounds(10, 220, 500, 35);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		scrollPane.setViewportView(textArea);
		getContentPane().add(scrollPane);
		pack();
		WindowUtils.centerWindow(this, 530, 300);
	}
}
