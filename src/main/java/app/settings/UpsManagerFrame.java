/*
 * Builds the main monitoring window: a device and folder tree, a toolbar, menus, a path selector
 * and a set of tabs, and it shows and stores the readings it is handed. Tree files hold the root
 * label on one line, then one line per node whose leading dots give its depth; parseEntries,
 * attachNodes and buildTree turn them into nodes, and writeTree writes them back. Permission
 * checks read the static account set by setListener, and setSnmp must run before handlers that use
 * snmp or settingsDialog. Value setters update a panel, copy the value onto UPSnmp's selected node
 * and, once snmp is ready, feed trimmed chart series and log records.
 */
package app.settings;

import Venus.UPSnmp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.text.BadLocationException;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.jfree.data.time.Second;
import org.jvnet.flamingo.common.ProgressGlassPane;

import app.config.ExtensionFilter;
import app.config.LicenseKey;
import app.config.ThemedFrame;
import app.floorplan.AboutFrame;
import app.floorplan.AlarmPanel;
import app.floorplan.ColorCellRenderer;
import app.floorplan.EventPanel;
import app.floorplan.FloorPlanPanel;
import app.floorplan.LicenseCodeDialog;
import app.floorplan.PowerStatusPanel;
import app.floorplan.TextCellRenderer;
import app.floorplan.TextViewer;
import app.floorplan.UpsPanel;
import app.floorplan.UpsStatusPanel;
import app.layout.WindowUtils;
import app.pdu.ConfigStore;
import app.config.IniFile;
import app.pdu.ResponseHandler;
import app.ui.BasePanel;
import app.ui.PreferenceDialog;
import app.ui.MessageDialogs;
import app.ui.UserAccount;
import app.ui.UserManagerDialog;
import snmp.ManagedObject;

public class UpsManagerFrame extends ThemedFrame implements MonitorContext
{
	/**
	 * Static, so every handler and every frame sees one current user; it stays null until
	 * setListener runs, and the permission checks read it without a null test.
	 */
	public static UserAccount account;
	/**
	 * Created by setSnmp and replaced on each call; the edit button and the shutdown and name
	 * setters use it.
	 */
	private ConnectionSettingsFrame settingsDialog;
	UPSnmp snmp;
	
	public JTree tree;
	private JButton deleteButton, pollButton;
	/**
	 * The tree path under the last mouse press, or null when the press missed every row;
	 * getSelectedNode reads this, not the JTree selection model.
	 */
	TreePath selectedPath;
	/**
	 * Static so that getAllLeaves, getLeavesNamed, getAllNodes and getTreeModel can reach the tree
	 * without a frame; building a second frame replaces it.
	 */
	private static DefaultTreeModel treeModel;
	/**
	 * Replaced by updateTable on each folder change; the table's mouse handler reads rows from
	 * whichever model is current.
	 */
	UpsTableModel upsTableModel;
	
	private JPopupMenu popupMenu;
	private JTabbedPane tabbedPane;
	private UpsPanel statusPanel;
	public IrmsPanel valuesPanel;
	private UpsStatusPanel identityPanel;
	private PowerStatusPanel schemePanel;
	private AlarmPanel alarmPanel;
	FloorPlanPanel mapPanel;
 	private UpsChartPanel graphPanel;

	private JScrollPane upsScroll, dataLogScroll;
	private JToolBar toolBar;
	private JTable upsTable;
	
	private JTextArea logArea;
	public static EventPanel eventPanel;
	
	/**
	 * Backs upsSelector directly; selectCombo keeps the most recently used path at index 0 and
	 * never holds the same path twice.
	 */
	private Vector<String> comboItems = new Vector<String>();
	public JComboBox upsSelector;
	public boolean polling = false;
	/**
	 * Set around the tree handler's selectCombo call, so the selector action that call triggers
	 * can tell it did not come from the user.
	 */
	private volatile boolean suppressSelection = false;
	
	private TrapDialog messageWindow;
	MaintenancePanel maintenancePanel;
	/**
	 * Last input voltage seen for each of the three phases, kept so the status panel can be given
	 * all three when only one changes.
	 */
	private int[] phaseValues = new int[3];// R, S, T
	/**
	 * The alert window and its countdown are static and shared by every frame; alertCountdown
	 * counts 10 ms ticks, so 500 is about five seconds on screen.
	 */
	static JWindow alertWindow = new JWindow();
	static int alertCountdown = 500;
	/**
	 * Started at most once, by the first setMessageMode call with mode 0, and then loops for the
	 * life of the process.
	 */
	private static Thread alertThread;
	private static ProgressGlassPane progressGlass;
	/**
	 * Chosen by setMessageMode; showMessage branches on it (0 shows the alert window, 5 also opens
	 * a dialog).
	 */
	private int messageMode;
	public static boolean pendingRefresh;
	public static String licenseKey;
	public static boolean started;
	
	public UpsManagerFrame()
	{
		// The empty title is replaced by setTitle further down once the window is assembled.
		super("");
		
		try
		{
			// Settings are loaded before any component is built, since later steps such as
			// loadTreeFromFile and the save handlers work with settings fields such as
			// defaultTree.
			loadSettings(new IniFile("jupsmon.ini"));
			// The first character of the license string picks the brand that statusPanel and
			// AboutFrame receive; an empty string throws here and the outer catch skips the rest
			// of construction.
			setBrand(LicenseCodeDialog.decodeLicenseType((licenseKey = UserManagerDialog.getLicense()).charAt(0)));
			
			// Named alias so the anonymous listeners below can reach this frame, where plain this
			// would mean the listener.
			final UpsManagerFrame frame = this;

			upsSelector = new JComboBox(comboItems);

			JButton newUpsButton = new JButton();
			// Also stored in the field so the tree press handler can enable it once a row is hit.
			JButton deleteUpsButton = this.deleteButton = new JButton();

			JButton insertFolderButton = new JButton();
			JButton openTreeButton = new JButton();
			JButton saveTreeButton = new JButton();
			JButton editUpsButton = new JButton();
			JButton pollerButton = new JButton();
			JButton quitButton = new JButton();

			JScrollPane scrollPane = new JScrollPane();
			popupMenu = new JPopupMenu();
			
			JMenuItem userConfItem = new JMenuItem();
			JMenuItem saveItem = new JMenuItem();
			JMenuItem exitItem = new JMenuItem();

			JMenuBar mainMenuBar = new JMenuBar();
			JMenu fileMenu = new JMenu(ResourceBundle.getBundle("i18n/ManagerBundle").getString("file"));

			tabbedPane = new JTabbedPane();
			schemePanel = new PowerStatusPanel();
			statusPanel = new UpsPanel(4, ThemedFrame.brand, schemePanel);
			valuesPanel = new IrmsPanel();
			identityPanel = new UpsStatusPanel();
			alarmPanel = new AlarmPanel();
			mapPanel = new FloorPlanPanel();
			upsScroll = new JScrollPane();
			dataLogScroll = new JScrollPane();
			toolBar = new JToolBar();

			// upsTableModel is still null here, so JTable starts with its own empty default model
			// until updateTable installs a real one near the end of construction.
			upsTable = new JTable(upsTableModel);
			upsTable.getTableHeader().setReorderingAllowed(true);
			upsTable.getTableHeader().setResizingAllowed(true);
			upsTable.setRowHeight(40);

			newUpsButton.setIcon(new ImageIcon(getClass().getResource("/img/newups.png")));
			newUpsButton.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					// Passing null makes addUps open the new-object dialog against this frame
					// rather than a floor plan panel.
					addUps(null);
				}
			});
			newUpsButton.setToolTipText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("newsnmpobject"));
			newUpsButton.setMnemonic(KeyEvent.VK_C);
			// Stays disabled until the first press on a tree row.
			deleteUpsButton.setEnabled(false);
			deleteUpsButton.setIcon(new ImageIcon(getClass().getResource("/img/deleteups.png")));
			deleteUpsButton.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					deleteNode(null);
				}
			});
			deleteUpsButton.setToolTipText(ResourceBundle.getBundle("i18n/ups").getString("Delete"));
			deleteUpsButton.setMnemonic(KeyEvent.VK_D);
			insertFolderButton.setIcon(new ImageIcon(getClass().getResource("/img/" + ThemedFrame.iconTheme + "/newfolder.png")));
			insertFolderButton.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
 					// The folder is placed relative to the node under the last tree press, or
 					// appended to the root when there is none.
 					addFolder(getSelectedNode());
 				}
			});
			insertFolderButton.setToolTipText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("newfolder"));
			insertFolderButton.setMnemonic(KeyEvent.VK_F);
			openTreeButton.setIcon(new ImageIcon(getClass().getResource("/img/" + ThemedFrame.iconTheme + "/openicon.png")));
			openTreeButton.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					try
					{
						final JFileChooser chooser = new JFileChooser();
						final ExtensionFilter filter = new ExtensionFilter();
						filter.addExtension("tree");
						filter.setDescription(ResourceBundle.getBundle("i18n/ManagerBundle").getString("upstree"));
						chooser.setFileFilter(filter);
						final int returnVal = chooser.showOpenDialog(frame);
						
						// A cancelled chooser leaves the tree and the stored default path
						// untouched.
						if(returnVal == JFileChooser.APPROVE_OPTION)
						{
							// openTreeFile replaces the root and records the file as the new
							// default tree, so it opens again on the next start.
							openTreeFile(chooser.getSelectedFile().getAbsolutePath());
						}
					}
					catch (Exception exception)
					{
						exception.printStackTrace();
					}
				}
			});
			openTreeButton.setToolTipText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("apri"));
			openTreeButton.setMnemonic(KeyEvent.VK_O);
			saveTreeButton.setIcon(new ImageIcon(getClass().getResource("/img/" + ThemedFrame.iconTheme + "/saveicon.png")));
			saveTreeButton.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					// Saving needs editTree; without it nothing is written and saveData below is
					// skipped as well.
					if(!account.editTree)
					{
						showNoPermission();
						return;
					}
					try
					{
						final DeviceNode rootNode = (DeviceNode)treeModel.getRoot();
						if(rootNode==null) return;
						final JFileChooser chooser = new JFileChooser();
						final ExtensionFilter filter = new ExtensionFilter();
						filter.addExtension("tree");
						filter.setDescription(ResourceBundle.getBundle("i18n/ManagerBundle").getString("upstree"));
						chooser.setFileFilter(filter);
						final int returnVal = chooser.showSaveDialog(frame);
						if(returnVal == JFileChooser.APPROVE_OPTION)
						{
							String fileName = chooser.getSelectedFile().getAbsolutePath();
							// Names without the extension get it appended, so the open dialog's
							// filter will list the file later.
							if(!fileName.endsWith(".tree"))
								fileName = fileName + ".tree";
							FileOutputStream stream = new FileOutputStream(fileName);
							// The root label goes on the first line because loadTreeFromFile and
							// openTreeFile read the first line as the root name.
							stream.write((rootNode.label+"\n").getBytes());
							frame.writeTree(rootNode, stream);
							stream.close();
							// The default tree path is updated and the ini file rewritten, so the
							// next start loads the file just saved.
							defaultTree = fileName;
							IniFile iniFile = new IniFile("jupsmon.ini");
							saveSettings(iniFile);
							iniFile.save("jupsmon.ini"," Java section");
						} 
					}
					catch (Exception exception)
					{
						exception.printStackTrace();
					}
					// Runs after the try, so maintenance data is saved even when the chooser was
					// cancelled or writing failed.
					maintenancePanel.saveData();
				}
			});
			saveTreeButton.setToolTipText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("salva"));
			saveTreeButton.setMnemonic(KeyEvent.VK_S);
			editUpsButton.setIcon(new ImageIcon(getClass().getResource("/img/" + ThemedFrame.iconTheme + "/edit.png")));
			editUpsButton.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					// settingsDialog exists only after setSnmp, so this button relies on setSnmp
					// having been called.
					WindowUtils.centerWindow(settingsDialog, 260, 190);
					settingsDialog.setVisible(true);
				}
			});
			editUpsButton.setToolTipText(ResourceBundle.getBundle("i18n/ups").getString("edit"));
			editUpsButton.setMnemonic(KeyEvent.VK_T);
			JButton advancedButton;
			(advancedButton = new JButton()).setIcon(new ImageIcon(getClass().getResource("/img/" + ThemedFrame.iconTheme + "/advanced.png")));
			advancedButton.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					if(!account.advancedRights)
					{
						showNoPermission();
						return;
					}
					int choice = JOptionPane.showConfirmDialog(frame, ResourceBundle.getBundle("i18n/ManagerBundle").getString("advance2"), "PowerNETGuard", JOptionPane.OK_CANCEL_OPTION);
					// Any answer other than OK, including closing the dialog, leaves without
					// opening the advanced controls.
					if(choice!=JOptionPane.OK_OPTION) return;
					AdvancedControlDialog panel = new AdvancedControlDialog(snmp);
					panel.setVisible(true);
				}
			});
			advancedButton.setToolTipText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("advancedcontrol"));
			advancedButton.setMnemonic(KeyEvent.VK_N);
			pollButton = new JButton();
			// polling is false at this point, so the button starts with the icon for starting a
			// poll; togglePolling swaps it each time.
			pollButton.setIcon( polling? new ImageIcon(getClass().getResource("/img/" + ThemedFrame.iconTheme + "/pollstop.png")) :  new ImageIcon(getClass().getResource("/img/" + ThemedFrame.iconTheme + "/pollactive.png")));
			pollButton.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					togglePolling();
				}
			});
			pollButton.setToolTipText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("freeze"));
			pollButton.setMnemonic(KeyEvent.VK_R);
			quitButton.setIcon(new ImageIcon(getClass().getResource("/img/chiudi.png")));
			quitButton.setToolTipText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("esci"));
			quitButton.setMnemonic(KeyEvent.VK_Q);
			quitButton.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					// Quitting needs configRights; the same check guards the File exit item and
					// the window close button.
					if(!account.configRights)
					{
						showNoPermission();
						return;
					}

					// The log call has to come first, since nothing after System.exit runs.
					UPSnmp.openLog(false, null, 0);
					System.exit(0);
				}
			});
			toolBar.add(insertFolderButton);
			toolBar.add(newUpsButton);
			toolBar.add(deleteUpsButton);
			toolBar.addSeparator();
			toolBar.add(openTreeButton);
			toolBar.add(saveTreeButton);
			toolBar.add(editUpsButton);
			toolBar.add(advancedButton);
			toolBar.addSeparator();
			toolBar.add(pollButton);
			JPanel upsPanel = new JPanel();
			toolBar.add(upsPanel);
			// Editable so a path can be typed as well as picked from the recent list.
			upsSelector.setEditable(true);
			upsPanel.add(upsSelector);
			upsSelector.setBounds(10, 10, 300, 20);
			toolBar.addSeparator();
			toolBar.add(quitButton);
			toolBar.setName("PowerNETGuard");
			upsSelector.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					// walk the tree along the path typed or chosen in the selector
					StringTokenizer st = new StringTokenizer((String)upsSelector.getSelectedItem(), ":/");
					DeviceNode pathNode = null;
					DeviceNode selectedNode = (DeviceNode)frame.tree.getModel().getRoot();
					String token = st.nextToken();
					
					// selectedNode can only become null inside this loop, so pathNode is non-null
					// whenever the else branch runs.
					while(st.hasMoreTokens() && selectedNode!=null)
					{
						token = st.nextToken();
						pathNode = selectedNode;
						selectedNode = selectedNode.findChild(token);
					}
					// A match shows that node on the map, moves the path to the front of the list,
					// selects it in the tree and fills the table with its devices.
					if(selectedNode != null)
					{
						mapPanel.showFolder(selectedNode, mapPanel.treeModel);
						frame.selectCombo((String)upsSelector.getSelectedItem());
						frame.tree.getSelectionModel().setSelectionPath(selectedNode.getTreePath());
						frame.updateTable(selectedNode);
					}
					else
					{
						mapPanel.showFolder(pathNode, mapPanel.treeModel);
						// Only the leaf branch checks the flag, so a folder path chosen by a tree
						// press still updates the map, tree and table.
						if(suppressSelection) // avoid calling again
						{
							suppressSelection = false;
							return;
						}
						// Only leaves of the last folder reached are searched, compared by their
						// user object text against the final token.
						Vector<DeviceNode> leaves = pathNode.getLeafChildren();
						Enumeration<DeviceNode> count = leaves.elements();
						while(count.hasMoreElements())
						{
							DeviceNode node = count.nextElement();
							if(node.getUserObject().toString().equals(token))
							{
								if(UPSnmp.getSelectedNode()!=null)
								{
									DeviceNode mainManager = UPSnmp.getSelectedNode();
									// Choosing the device that UPSnmp already has selected,
									// matched by text, does nothing more.
									if(node.getUserObject().toString().equals(mainManager.getUserObject().toString())) return;
								}
								mapPanel.setSelectedNode(node);
								UPSnmp.setValue(node, false);
								break;
							}
						}
					}
				}
			});
			this.setTitle("PowerNETGuard 3.5");
			setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/img/UPSnmp.gif")));
			userConfItem.setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("userconf"));
			userConfItem.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					final Vector<UserAccount> users = UPSnmp.loginUsers;
					
					// In the light version user management is refused whatever rights the account
					// holds.
					if(!UserManagerDialog.isFullVersion())
					{
						JOptionPane.showMessageDialog(frame, ResourceBundle.getBundle("i18n/ManagerBundle").getString("ligth"), "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
						return;
					}
					else if(account.userAdmin)
					{

						new UserManagerDialog(frame, users).setVisible(true);
						return;
					}
					showNoPermission();
				}
			});
			userConfItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.ALT_MASK));
			fileMenu.add(userConfItem);
			JMenuItem usciItem;
			(usciItem = new JMenuItem()).setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("userlogout"));
			usciItem.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					// The account is replaced with the empty user first, which also sets the
					// event-log tab, so no rights remain while the login dialog is open.
					frame.setListener(UserManagerDialog.emptyUser);
					// The login dialog is modal, so it is opened from a new thread and this
					// handler returns at once.
					final Thread login = new Thread(new LoginTask(frame));
					login.start();
				}	
			});
			usciItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.ALT_MASK));
			fileMenu.add(usciItem);
			fileMenu.addSeparator();
			JMenuItem vieweventlogItem;
			(vieweventlogItem = new JMenuItem()).setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("vieweventlog"));
			vieweventlogItem.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					// logArea is not placed in the window; this viewer is where its text is seen.
					if(account.viewLog)
						(new TextViewer("PowerNETGuard", frame, logArea)).setVisible(true);
 					else
 						JOptionPane.showMessageDialog(frame, ResourceBundle.getBundle("i18n/ManagerBundle").getString("youdont"), "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
	
				}
			});
			vieweventlogItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.ALT_MASK));
			fileMenu.add(vieweventlogItem);
			fileMenu.addSeparator();
			JMenuItem apriItem;
			(apriItem = new JMenuItem()).setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("apri"));
			apriItem.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					try
					{
						final JFileChooser chooser = new JFileChooser();
						final ExtensionFilter filter = new ExtensionFilter();
						filter.addExtension("tree");
						filter.setDescription(ResourceBundle.getBundle("i18n/ManagerBundle").getString("upstree"));
						chooser.setFileFilter(filter);
						final int returnVal = chooser.showOpenDialog(frame);
						
						if(returnVal == JFileChooser.APPROVE_OPTION)
						{
							openTreeFile(chooser.getSelectedFile().getAbsolutePath());
						}
					}
					catch (Exception exception)
					{
						exception.printStackTrace();
					}
				}
			});
			apriItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.ALT_MASK));
			saveItem.setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("salva"));
			saveItem.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					// Same steps as the toolbar save button: permission, file choice, root label,
					// tree lines, default path and ini update, then maintenance data.
					if(!account.editTree)
					{
						showNoPermission();
						return;
					}
					try
					{
						final DeviceNode rootNode = (DeviceNode) treeModel.getRoot();
						if(rootNode==null) return;
						final JFileChooser chooser = new JFileChooser();
						final ExtensionFilter filter = new ExtensionFilter();
						filter.addExtension("tree");
						filter.setDescription(ResourceBundle.getBundle("i18n/ManagerBundle").getString("upstree"));
						chooser.setFileFilter(filter);
						final int returnVal = chooser.showSaveDialog(frame);
						if(returnVal == JFileChooser.APPROVE_OPTION)
						{
							String fileName = chooser.getSelectedFile().getAbsolutePath();
							if(!fileName.endsWith(".tree"))fileName = fileName + ".tree";
							FileOutputStream stream = new FileOutputStream(fileName);
							stream.write((rootNode.label + "\n").getBytes());
							frame.writeTree(rootNode, stream);
							stream.close();
							defaultTree = fileName;
							IniFile iniFile = new IniFile("jupsmon.ini");
							saveSettings(iniFile);
							iniFile.save("jupsmon.ini"," Java section");
						} 
					}
					catch (Exception exception)
					{
						exception.printStackTrace();
					}	
					maintenancePanel.saveData();
				}
			});
			saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_MASK));
			exitItem.setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("esci"));
			exitItem.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					if(!account.configRights)
					{
						showNoPermission();
						return;
					}

					UPSnmp.openLog(false, null, 0);
					System.exit(0);
				}
			});
			exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.ALT_MASK));
			mainMenuBar.add(fileMenu);
			// Placeholder at index 0; showPopupMenu swaps it for a label naming the node each time
			// the menu opens.
			popupMenu.add("");
			popupMenu.addSeparator();
			JMenuItem togglePollItem;
			popupMenu.add(togglePollItem = new JMenuItem(ResourceBundle.getBundle("i18n/ManagerBundle").getString("pop1")));
			togglePollItem.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					// The first two popup items change polling for the nodes getLeafChildren
					// returns; the next two change it for every device leaf below the selection.
					frame.setSelectedPolling(false);
				}
			});
			JMenuItem startPollItem;
			popupMenu.add(startPollItem = new JMenuItem(ResourceBundle.getBundle("i18n/ManagerBundle").getString("pop2")));
			startPollItem.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					frame.setSelectedPolling(true);
				}	
			});
			JMenuItem mainItem;
			popupMenu.add(mainItem = new JMenuItem(ResourceBundle.getBundle("i18n/ManagerBundle").getString("pop3")));
			mainItem.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					frame.setSubtreePolling(false);
				}
			});
			JMenuItem polltreeItem;
			popupMenu.add(polltreeItem = new JMenuItem(ResourceBundle.getBundle("i18n/ManagerBundle").getString("pop4")));
			polltreeItem.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					frame.setSubtreePolling(true);
				}
			});
			popupMenu.addSeparator();
			JMenuItem deleteItem;
			popupMenu.add(deleteItem = new JMenuItem(ResourceBundle.getBundle("i18n/ManagerBundle").getString("pop5")));
			deleteItem.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					// Passing null makes deleteNode act on the node under the last tree press.
					frame.deleteNode(null);
				}
			});
			JMenuItem folderItem;
			popupMenu.add(folderItem = new JMenuItem(ResourceBundle.getBundle("i18n/ManagerBundle").getString("newfolder")));
			folderItem.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					frame.addFolder(getSelectedNode());
				}
			});
			JMenuItem newUpsItem;
			popupMenu.add(newUpsItem = new JMenuItem(ResourceBundle.getBundle("i18n/ManagerBundle").getString("new")));
			newUpsItem.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					frame.addUps(null);
				}
			});
			fileMenu.add(apriItem);
			fileMenu.add(saveItem);
			fileMenu.addSeparator();
			fileMenu.add(exitItem);
			// fileMenu is already in the bar; Swing removes a child before adding it again, and
			// nothing was added in between, so the bar keeps one File menu in first place.
			mainMenuBar.add(fileMenu);
			
			JMenuItem prefItem = new JMenuItem(ResourceBundle.getBundle("i18n/ManagerBundle").getString("preferences..."));
			JMenu optionsMenu = new JMenu(ResourceBundle.getBundle("i18n/ManagerBundle").getString("options"));
			optionsMenu.add(prefItem);
			
			prefItem.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					if(!account.configRights)
					{
						showNoPermission();
						return;
					}
					
					// The dialog and all its panels are built anew on each open, with the alarm,
					// mail, SMS, script, sound and log panels sharing UPSnmp.actionHandler.
					PreferenceDialog panel = new PreferenceDialog(frame, ResourceBundle.getBundle("i18n/ManagerBundle").getString("preferences"));
					
					panel.buildUi(new BasePanel[]{
						
							new LanguagePanel(),
							new GeneralConfigPanel(),
							new SecureSnmpPanel(),
							new WapPanel(),
							new WebSettingsPanel(),
							new AutoWalkPanel(),
							new LookAndFeelPanel(),
							new IconsetPanel(),
							new app.settings.AlarmPanel(UPSnmp.actionHandler),
							new EmailSettingsPanel(UPSnmp.actionHandler),
							new SmsPanel(UPSnmp.actionHandler),
							new ScriptPanel(UPSnmp.actionHandler),
							new SoundConfigPanel(UPSnmp.actionHandler),
							new LogPanel(UPSnmp.actionHandler)
						});
					// applyAll runs before the dialog becomes visible.
					panel.applyAll();
					WindowUtils.centerWindow(panel, 700, 550);
					panel.setVisible(true);
				}
			});
			prefItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.ALT_MASK));
			mainMenuBar.add(optionsMenu);
			JMenu helpMenu = new JMenu(ResourceBundle.getBundle("i18n/ManagerBundle").getString("help"));
			JMenuItem aboutItem;
			(aboutItem = new JMenuItem(ResourceBundle.getBundle("i18n/ups").getString("About")))
			.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					int counter = 0;
					// Counts every node for which isDummy is false, the same count addUps and
					// buildTree compare with the license limit, and hands it to the About window.
					for(Enumeration<?> e = ((DeviceNode)treeModel.getRoot()).preorderEnumeration(); e.hasMoreElements(); )
					{
						DeviceNode node = (DeviceNode)e.nextElement();
						if(!node.isDummy())	counter++;
					}
					(new AboutFrame(ThemedFrame.brand, frame, "3.5", counter)).setVisible(true);
				}
			});
			aboutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.ALT_MASK));
			helpMenu.add(aboutItem);
			mainMenuBar.add(helpMenu);
			setJMenuBar(mainMenuBar);
			upsTable.addMouseListener(new MouseAdapter()
			{
				public final void mouseReleased(MouseEvent e)
				{
					// Selection mode is single, so the selected row names one device, which is
					// then shown in the tree and on the map and passed to UPSnmp as the table's
					// choice.
					DeviceNode selectedNode = upsTableModel.getRow(upsTable.getSelectedRow());
					frame.tree.getSelectionModel().setSelectionPath(selectedNode.getTreePath());
					mapPanel.setSelectedNode(selectedNode);
					UPSnmp.setValue(selectedNode, false);
				}
			});
			
			// Placeholder root; loadTreeFromFile replaces it with the saved tree further down.
			tree = new JTree(new DeviceNode("Network:", "dummy", 0, 0, null, null, 0, 0, 0, 0, 0, 0, "", "", 1));
			// Editable so node names can be changed in place in the tree.
			tree.setEditable(true);
			treeModel = (DefaultTreeModel)tree.getModel();
			tree.addMouseListener(new MouseAdapter()
			{
				public final void mousePressed(MouseEvent e)
				{
					final int selected = tree.getRowForLocation(e.getX(), e.getY());
					// Stored even when the press misses every row, in which case
					// getPathForLocation gives null and getSelectedNode then returns null.
					selectedPath = tree.getPathForLocation(e.getX(), e.getY());
					if(selected != -1)
					{
						deleteButton.setEnabled(true);
						DeviceNode selectedNode = getSelectedNode();
						mapPanel.showFolder(selectedNode, treeModel);
						// selectCombo makes the selector fire its action listener again; the flag
						// lets that listener's leaf branch return early instead of reselecting a
						// device.
						suppressSelection = true;
						frame.selectCombo(selectedNode.getPathName());
						suppressSelection = false;
						frame.updateTable(selectedNode);
					}
				}
			});
			// A second listener; the press handler above runs first, so selectedPath is already
			// set when the popup check reads it.
			tree.addMouseListener(new MouseAdapter()
			{
				public final void mousePressed(MouseEvent e)
				{
					showPopupMenu(e);
				}
		
				public final void mouseReleased(MouseEvent e)
				{
					showPopupMenu(e);
				}

				private void showPopupMenu(MouseEvent e)
				{
					if(e.isPopupTrigger())
					{

						// The event is passed on as a click before the node is read.
						tree.getMouseListeners()[0].mouseClicked(e);
						DeviceNode node = getSelectedNode();
						// No menu appears when the press missed every row.
						if(node == null) return;
						popupMenu.insert(new JLabel(node.getUserObject().toString()), 0);
						// Inserting the new label at 0 pushes the previous one to index 1, which
						// is then removed, so the menu keeps the same number of entries each time.
						popupMenu.remove(1);
						popupMenu.show(tree, e.getX(), e.getY());
					}
				}});
			
			logArea = new JTextArea();
			logArea.setBackground(Color.black);
			logArea.setForeground(Color.green);
			logArea.setSelectedTextColor(Color.black);
			logArea.setSelectionColor(Color.green);
			// The event panel is stored in a static field as well as placed in the data log tab.
			dataLogScroll.getViewport().add(eventPanel = new EventPanel());
			
			getContentPane().add(toolBar, BorderLayout.NORTH);
			getContentPane().add(scrollPane, "West");
			getContentPane().add(tabbedPane, "Center");
			// Tab order fixes the indices used elsewhere: 0 device table, 1 map, 2 maintenance, 3
			// identity, 4 status, 5 scheme, 6 alarms, 7 data log, 8 charts. updateTabsForState and
			// setListener address tabs by these numbers.
			tabbedPane.add(upsScroll, ResourceBundle.getBundle("i18n/ManagerBundle").getString("Ups"));
			upsScroll.getViewport().add(upsTable, null);
			tabbedPane.add(mapPanel, new ImageIcon(getClass().getResource("/img/" + ThemedFrame.iconTheme + "/map.png")));
			tabbedPane.add(maintenancePanel = new MaintenancePanel(), new ImageIcon(getClass().getResource("/img/" + ThemedFrame.iconTheme + "/manutenzione.png")));
			JPanel identityWrapper;
			(identityWrapper = new JPanel()).add(identityPanel);
			tabbedPane.add(identityWrapper, new ImageIcon(getClass().getResource("/img/" + ThemedFrame.iconTheme + "/info.png")));
			JPanel statusWrapper;
			(statusWrapper = new JPanel()).add(statusPanel);
			tabbedPane.add(statusWrapper, new ImageIcon(getClass().getResource("/img/standard.png")));
			tabbedPane.add(schemePanel, new ImageIcon(getClass().getResource("/img/" + ThemedFrame.iconTheme + "/scheme.png")));
			tabbedPane.add(alarmPanel, new ImageIcon(getClass().getResource("/img/alarms.png")));
			tabbedPane.add(dataLogScroll, new ImageIcon(getClass().getResource("/img/datalog.png")));
			graphPanel = new UpsChartPanel();
			tabbedPane.add(graphPanel, new ImageIcon(getClass().getResource("/img/" + ThemedFrame.iconTheme + "/grafici.png")));
		
			scrollPane.getViewport().add(tree, null);
			tree.setCellRenderer(new StatusTreeRenderer());
			// Single selection keeps getSelectedRow pointing at exactly one device for the mouse
			// handler.
			upsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			upsTable.setDefaultRenderer(Color.class, new ColorCellRenderer());
			upsTable.setDefaultRenderer(String.class, new TextCellRenderer());
			
			// Failures here are only printed, which leaves the placeholder root in place.
			loadTreeFromFile();
			mapPanel.showFolder((DeviceNode)treeModel.getRoot(), treeModel);
			// The root's text becomes the first recent path in the selector.
			comboItems.add(((DeviceNode)treeModel.getRoot()).getUserObject().toString());

			upsSelector.setSelectedItem(((DeviceNode)treeModel.getRoot()).getUserObject().toString());
			upsSelector.setPreferredSize(new Dimension(300, upsSelector.getHeight()));
			// Starting from the root fills the table with every device in the tree.
			updateTable((DeviceNode)treeModel.getRoot());
			maintenancePanel.loadData();
			
		// The window is not closed by default so the listener below can refuse to exit without
		// configRights.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			
			public final void windowClosing(WindowEvent event)
			{
				
				if(!account.configRights)
				{
					showNoPermission();
					return;
				}
				
				UPSnmp.openLog(false, null, 0);
				System.exit(0);
			}
				
		});
		
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Node type 10 shows the status panel in tab 4 and enables tabs 3, 5 and 6; type 11 locks and
	 * shows the values panel there and disables those tabs; other types change nothing.
	 */
	public final void updateTabsForState(DeviceNode node)
	{
		if(node.nodeType == 10)
		{
			tabbedPane.setEnabledAt(3, true);
			tabbedPane.setEnabledAt(5, true);
			tabbedPane.setEnabledAt(6, true);
			graphPanel.setControlsEnabled(false);
			// The bare panel replaces the wrapper added in the constructor at index 4.
			tabbedPane.setComponentAt(4, statusPanel);
		}

		if(node.nodeType == 11)
		{
			tabbedPane.setEnabledAt(3, false);
			tabbedPane.setEnabledAt(5, false);
			tabbedPane.setEnabledAt(6, false);
			graphPanel.setControlsEnabled(true);
			valuesPanel.lock();
			tabbedPane.setComponentAt(4, valuesPanel);
		}
	}
	
	private void showNoPermission() throws HeadlessException
	{
		JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("i18n/ManagerBundle").getString("youdont"), "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Loads the tree from the stored default path; unlike openTreeFile, it catches and prints
	 * errors instead of passing them on, and does not rewrite the settings.
	 */
	private void loadTreeFromFile()
	{
		// read the tree file
		try
		{
			final FileInputStream stream = new FileInputStream(defaultTree);
			String filedata = "";
			int i = stream.read();
			while(i!=-1)
			{
				// Each byte read becomes one char.
				filedata += (char)i;
				i = stream.read();
			}
			stream.close();

			// StringTokenizer returns no empty tokens, so blank lines in the file are skipped.
			StringTokenizer nodeToken = new StringTokenizer(filedata, "\n");
			// An empty file throws here and the catch leaves the current tree as it was.
			String rootName = nodeToken.nextToken();
			Vector<Object> nodeVector = parseEntries(nodeToken);
			treeModel.setRoot(buildTree(nodeVector, rootName));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads and parses a tree file and makes it the root; I/O and parse errors reach the caller,
	 * and the default path and ini file change only after the new root has been set.
	 */
	public final void openTreeFile(String file) throws IOException
	{
		final FileInputStream stream = new FileInputStream(file);
		String data = "";
		for(int i = stream.read(); i!=-1; i = stream.read())
			data = data + (char)i;

		stream.close();
		// The raw file text is written to the event log as well.
		logMessage(data);
		StringTokenizer streams = new StringTokenizer(data, "\n");
		String rootName = streams.nextToken();
		Vector<Object> entries = parseEntries(streams);
		treeModel.setRoot(buildTree(entries, rootName));
		defaultTree = file;
		IniFile iniFile = new IniFile("jupsmon.ini");
		saveSettings(iniFile);
		iniFile.save("jupsmon.ini"," Java section");
	}

	/**
	 * Turns each line into a depth and a node. The first three comma fields (dots, label, host)
	 * are required; port, trap port, community, timeout, retries, poll interval, order, node type,
	 * ch, read and write community and icon follow in that order and may be missing.
	 */
	private Vector<Object> parseEntries(StringTokenizer streams)
	{
		Vector<Object> levelNode = new Vector<Object>();
		boolean warning = false;
		while(streams.hasMoreTokens()) 
		{
			String nodeAttrib = streams.nextToken();
			// Empty fields are skipped by StringTokenizer, so ",," does not make an empty value
			// and every later field shifts one place to the left.
			StringTokenizer attrstreams = new StringTokenizer(nodeAttrib, ",");
			String level = attrstreams.nextToken();
			String label = attrstreams.nextToken();
			String host = attrstreams.nextToken();
			int port = 161;
			int trapport = 162;
			String community = null;
			int timeout = 0;
			int retries = 0;
			int pollInterval = 0;
			int order = 0;
			int nodeType = 0;
			int ch = 0;
			String readCommunity = "public";
			String writeCommunity = "private";
			int icon = 10;
			// Nodes whose host is "dummy" get icon 0 unless the line gives its own icon.
			if(host.equals("dummy")) icon = 0;
			
			try
			{
				port = Integer.parseInt(attrstreams.nextToken());
				trapport = Integer.parseInt(attrstreams.nextToken());
				community = attrstreams.nextToken();
				timeout = Integer.parseInt(attrstreams.nextToken());
				retries = Integer.parseInt(attrstreams.nextToken());
				pollInterval = Integer.parseInt(attrstreams.nextToken());
				order = Integer.parseInt(attrstreams.nextToken());
				nodeType = Integer.parseInt(attrstreams.nextToken());
				ch = Integer.parseInt(attrstreams.nextToken());
				readCommunity = attrstreams.nextToken();
				writeCommunity = attrstreams.nextToken();
				icon = Integer.parseInt(attrstreams.nextToken());
			}
			catch (Exception exception)
			{
				String msg[] = { "The UPS archive is updated from an older version.", "Please check for changes and save it." };
				// The notice is shown at most once per call, however many lines are short.
				if(!warning)
					JOptionPane.showMessageDialog(this, msg, "PowerNETGuard", JOptionPane.INFORMATION_MESSAGE);
				warning = true;
			}
			// Depth is the length of the first field, so ".." means 2; pairs are stored as depth
			// then node, the layout attachNodes reads two entries at a time.
			levelNode.add(new Integer(level.length()));
			levelNode.add(new DeviceNode(label, host, port, trapport, null, community, timeout, retries, pollInterval, order, nodeType, ch, readCommunity, writeCommunity, icon));
		}
		return levelNode;
	}

	/**
	 * Nests the parsed pairs under a new root and enforces the license limit on the result.
	 */
	private DeviceNode buildTree(Vector<Object> levelNode, String rootName)
	{
		DeviceNode node = attachNodes(new DeviceNode("Network:", "dummy", 0, 0, null, rootName, 0, 0, 0, 0, 0, 0, "", "", 1), 0, null, 0, levelNode);
		int counter = 0;
		for(Enumeration<?> e = node.preorderEnumeration(); e.hasMoreElements(); )
		{
			DeviceNode newNode = (DeviceNode)e.nextElement();
			if(!newNode.isDummy())
				counter++;
		}
		// More devices than the limit throws the whole tree away for an empty root: with a limit
		// of 10, a file with 11 devices loads empty, while one with exactly 10 loads in full.
		if(counter > LicenseKey.getLicenseLimit().doubleValue())
		{
			JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("i18n/ManagerBundle").getString("licensefull"), "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
			node = new DeviceNode("Network:", "dummy", 0, 0, null, rootName, 0, 0, 0, 0, 0, 0, "", "", 1);
		}
		return node;
	}

	/**
	 * Consumes the list of depth and node pairs, attaching each node under the right ancestor. No
	 * call returns until the list is empty, so recursion depth grows with the number of lines and
	 * every caller's loop ends as soon as the innermost call finishes.
	 */
	private DeviceNode attachNodes(DeviceNode parent, int parentLevel, DeviceNode selected, int newLevel, Vector<Object> levels)
	{
		while(!levels.isEmpty())
		{
			if(selected == null)
			{
				newLevel = (Integer)levels.elementAt(0);
				selected = (DeviceNode)levels.elementAt(1);
			}
			// Depth more than the parent's means the node is a child: one deeper is a direct child,
			// and a deeper jump is placed as a child too, one level below the parent. It is
			// attached, and the recursion then collects that node's own children.
			if(newLevel > parentLevel) // a child ?
			{
				// Returns null when climbing has passed above the root.
				if(parent == null) { return null; }
				parent.add(selected);
				// Two removals drop the depth and node of the pair just attached.
				levels.remove(0);
				levels.remove(0);
				selected = attachNodes(selected, parentLevel + 1, null, 0, levels);
			}
			else if(newLevel <= parentLevel)
			{
				// Climbs from the current parent to the node that should own the new one. With
				// parent at depth 2 and a line of depth 1, levelDiff is 2, so the climb goes
				// through the depth 1 node to the root, and the next call attaches the line to the
				// root with parentLevel 0.
				int levelDiff = parentLevel - newLevel + 1;
				DeviceNode ancestor = parent;
				for(int j = 0; j < levelDiff; j++) ancestor = (DeviceNode)ancestor.getParent();
				attachNodes(ancestor, newLevel - 1, selected, newLevel, levels);
			}
		}
		return parent;
	}
	
	/**
	 * Stores the user in the static field and enables tab 7, the data log, only when that user may
	 * view logs; the tabs must already exist.
	 */
	public final void setListener(UserAccount account)
	{
		this.account = account;
		tabbedPane.setEnabledAt(7, account.viewLog);
	}

	/**
	 * Writes the children of parent depth first, each as its tree depth in dots, a comma and
	 * describe(); a node at depth 2 starts with "..,". parseEntries reads the dots back as depth,
	 * and errors are printed with the file left part written.
	 */
	private void writeTree(DeviceNode parent, FileOutputStream stream)
	{
		try
		{
			for(Enumeration<?> i = parent.children(); i.hasMoreElements();)
			{
				DeviceNode el = (DeviceNode)i.nextElement();
				String buf = "";
				for(int j = 0; j < el.getLevel(); j++) buf = buf + '.';
				stream.write((buf + ',' + el.describe() + '\n').getBytes());
				if(!el.isLeaf()) { writeTree(el, stream); }
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	/**
	 * Requires pollRights and a pressed tree node; the nodes from getLeafChildren are collected on
	 * the calling thread and passed to UPSnmp.setValueChecked on a new thread, so the window does
	 * not wait on them.
	 */
	final void setSelectedPolling(boolean state)
	{
		if(!account.pollRights)
		{
			JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("i18n/ManagerBundle").getString("youdont"), "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
			return;
		}
		final DeviceNode selectedNode = getSelectedNode();
		Thread thread;
		
		if(selectedNode == null) 
		{
			JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("i18n/ManagerBundle").getString("errnothing"), "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
			return;
		}
		final boolean newState = state;
		final Vector<DeviceNode> nodes = selectedNode.getLeafChildren();
 		thread = new Thread( new  Runnable()
  		{
			public final void run() 
			{
				for(DeviceNode node : nodes)
				{
					UPSnmp.setValueChecked(node, newState);
				}
			}
		});
		thread.start();
	}

	/**
	 * Like setSelectedPolling but covering every device leaf at any depth below the selection; a
	 * selected leaf has no children, so the list is empty and nothing changes.
	 */
	final void setSubtreePolling(boolean state)
	{
		if(!account.pollRights)
		{
			JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("i18n/ManagerBundle").getString("youdont"), "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
			return;
		}
		final DeviceNode selectedNode = getSelectedNode();
		if(selectedNode == null) 
		{
			JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("i18n/ManagerBundle").getString("errnothing"), "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
			return;
		}
		final boolean newState = state;
		final Vector<DeviceNode> nodes = new Vector<DeviceNode>();
	
		// Only leaves under the selection are collected, and folders are left out. getNextLeaf
		// walks past the subtree, so descendants are checked.
		if(selectedNode.getChildCount() != 0)
		{
			DeviceNode leaf = (DeviceNode)selectedNode.getFirstLeaf();
			for(; leaf != null; leaf = (DeviceNode)leaf.getNextLeaf())
			{
				if(!selectedNode.isNodeDescendant(leaf)) continue;
				if(!leaf.isDummy()) nodes.add(leaf);
			}
		}
		Thread thread = new Thread( new  Runnable()
		{
			public final void run() 
			{
				for(DeviceNode node : nodes)
				{
					UPSnmp.setValueChecked(node, newState);
				}
			}
		});
		thread.start();
	}
	
	/**
	 * No permission check; every non-dummy leaf under the root is passed to setValueChecked with
	 * true, on a new thread.
	 */
	public final void setAllPolling(final boolean state)
	{
		final DeviceNode selectedNode = (DeviceNode)treeModel.getRoot();
		final Vector<DeviceNode> nodes = new Vector<DeviceNode>();
		if(selectedNode.getChildCount() != 0)
		{
			for(DeviceNode leaf = (DeviceNode)selectedNode.getFirstLeaf(); leaf != null; leaf = (DeviceNode)leaf.getNextLeaf())
			{
				if(!selectedNode.isNodeDescendant(leaf)) continue;
				if(!leaf.isDummy()) nodes.add(leaf);
			}
		}
		Thread thread = new Thread( new Runnable()
		{
			public final void run()
			{
				for(DeviceNode node : nodes)
				{
					UPSnmp.setValueChecked(node, true);
				}
			}
		});
		thread.start();
	}
	
	public final void deleteNode(DeviceNode selectedNode)
	{
		if(account.editTree)
		{
			// Callers passing null act on the node under the last tree press.
			if(selectedNode == null)
				selectedNode = getSelectedNode();
			
			if(selectedNode == null)
			{
				JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("i18n/ManagerBundle").getString("errnothing"), "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
			}
			else if(selectedNode != (DeviceNode)treeModel.getRoot())
			{
				treeModel.removeNodeFromParent(selectedNode);
				// Cleared so getSelectedNode does not return the node just detached.
				selectedPath = null;
			}
			// removeDevice runs in every editTree case, with whatever node was looked up, even
			// null or the root.
			maintenancePanel.removeDevice(selectedNode);
			return;
		}
		showNoPermission();
	}
	
	public final boolean isRunning()
	{
		return polling;
	}
	
	/**
	 * Needs controlRights; flips the flag, passes it with delay to UPSnmp and swaps the button
	 * icon to show the action now on offer.
	 */
	public final void togglePolling()
	{
		if(account.controlRights)
		{
			polling = !polling;
			UPSnmp.setPolling(polling, delay);
			pollButton.setIcon( polling ? new ImageIcon(getClass().getResource("/img/" + ThemedFrame.iconTheme + "/pollstop.png")) :  new ImageIcon(getClass().getResource("/img/" + ThemedFrame.iconTheme + "/pollactive.png")));
			repaint();
			return;
		}
		showNoPermission();
	}
	
	/**
	 * Checks the license before permission: with a limit of 5 and 5 devices already in the tree
	 * the message appears and no dialog opens, so creation stops at the limit, unlike buildTree's
	 * strict comparison.
	 */
	public final void addUps(FloorPlanPanel panel)
	{
		int counter = 0;
		for(Enumeration<?> e = ((DeviceNode)treeModel.getRoot()).preorderEnumeration(); e.hasMoreElements(); )
		{
			DeviceNode node = (DeviceNode)e.nextElement();
			if(!node.isDummy()) counter++;
		}
		if(counter >= LicenseKey.getLicenseLimit().doubleValue())
		{
			JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("i18n/ManagerBundle").getString("licensefull"), "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if(account.editTree)
		{
			NewSnmpObjectFrame frame;
			if(panel==null)
				frame = new NewSnmpObjectFrame(this);
			else
				frame = new NewSnmpObjectFrame(panel);
			WindowUtils.centerWindow(frame, 370, 360);
			frame.setVisible(true);
			return;
			
		}
		showNoPermission();
	}
	
	/**
	 * Places a new node by the pressed node: into a dummy node as its first child, beside a device
	 * at that device's index (children a, b, c with b pressed gives a, new, b, c), or at the end
	 * of the root when nothing is pressed.
	 */
	public final void insertNode(DeviceNode selectedNode)
	{
		DeviceNode usernode = getSelectedNode();
		DeviceNode parentNode = null;
		int index = 0;
		if(usernode != null)
		{
			if(usernode.isDummy())
			{
				parentNode = usernode;
				index = 0;
			}
			else
			{
				parentNode = (DeviceNode)usernode.getParent();
				index = parentNode.getIndex(usernode);
			}
			if(parentNode == null) parentNode = (DeviceNode)treeModel.getRoot();
		}
		else
		{
			index = treeModel.getChildCount(parentNode = (DeviceNode)treeModel.getRoot());
		}
		treeModel.insertNodeInto(selectedNode, parentNode, index);
	}
	
	/**
	 * Reads the last pressed path, so tree selections set by the selector or the table do not
	 * change what this returns.
	 */
	protected final DeviceNode getSelectedNode()
	{
		if(selectedPath != null) return (DeviceNode)selectedPath.getLastPathComponent();
		return null;
	}
	
	/**
	 * Needs editTree, then places a new dummy folder with the same rules as insertNode, its name
	 * taken from the resource bundle.
	 */
	public final void addFolder(DeviceNode node)
	{
		if(!account.editTree)
		{
			showNoPermission();
			return;
		}
		
		DeviceNode parentNode = null;
 		int index = 0;
		if(node != null)
		{
			if(node.isDummy())
			{
				parentNode = node;
				index = 0;
			}
			else
			{
				parentNode = (DeviceNode)node.getParent();
				index =  parentNode.getIndex(node);
			}
			if(parentNode == null) parentNode = (DeviceNode)treeModel.getRoot();
		}
		else
		{
			index = treeModel.getChildCount(parentNode = (DeviceNode)treeModel.getRoot());
		}
		node = new DeviceNode(ResourceBundle.getBundle("i18n/ManagerBundle").getString("newfolder"), "dummy", 0, 0, null, " ", 0, 0, 0, 0, 0, 0, "public", "private",0 );
		treeModel.insertNodeInto(node, parentNode, index);
	}

	/**
	 * Wires one monitor into the settings dialog, the map and the chart panel, and points the
	 * event panel at the monitor's alarm log; the edit button and the setters that use snmp or
	 * settingsDialog depend on this having run.
	 */
	public final void setSnmp(UPSnmp snmp)
	{
		this.snmp = snmp;
		settingsDialog = new ConnectionSettingsFrame(snmp);
		mapPanel.setDevice(snmp);
		graphPanel.ups = snmp;
		eventPanel.setStore(UPSnmp.alarmLog);
	}
	
	public final void logMessage(String message)
	{
		try
		{
			if(logArea.getLineCount() > 200)
			{
				logArea.replaceRange("", 0, logArea.getLineEndOffset(logArea.getLineCount()-150));
			}
		}
		catch (BadLocationException e){}
		logArea.append(message + "\n");
		System.out.println("LOG: " + message);
	}
	
	public final void refreshView()
	{
		repaint();
	}

	/**
	 * A node with children fills the table with its non-dummy descendant leaves; a leaf or empty
	 * folder gets the model from the single-argument UpsTableModel constructor. The width settings
	 * address five columns, so that model must have at least five.
	 */
	private void updateTable(DeviceNode node)
	{
		if(node.getChildCount()!=0)
		{
		Vector<DeviceNode> data = new Vector<DeviceNode>();
		DeviceNode leaf = (DeviceNode)node.getFirstLeaf();
		for(; leaf != null; leaf = (DeviceNode)leaf.getNextLeaf())
		{
			if(!node.isNodeDescendant(leaf)) continue;
			if(!leaf.isDummy()) data.add(leaf);
		}
		upsTableModel = new UpsTableModel(data, this);
		upsTable.setModel(upsTableModel);
		upsTable.getColumnModel().getColumn(0).setPreferredWidth(80);
		upsTable.getColumnModel().getColumn(1).setPreferredWidth(10);
		upsTable.getColumnModel().getColumn(2).setPreferredWidth(10);
		upsTable.getColumnModel().getColumn(3).setPreferredWidth(100);
		upsTable.getColumnModel().getColumn(4).setPreferredWidth(10);
		// Tab 0's title tells the two cases apart: "UPS @ name" for a folder's devices and "UPS
		// name" otherwise.
		tabbedPane.setTitleAt(0, "UPS @ " + node.toString());
		}
		else
		{
			tabbedPane.setTitleAt(0, "UPS " + node.toString());
			upsTableModel = new UpsTableModel(this);
			upsTable.setModel(upsTableModel);
		}
	}
	
	/**
	 * Unlike updateTable, dummy leaves such as empty folders are included; a tree with only its
	 * root returns the root.
	 */
	public static Vector<DeviceNode> getAllLeaves()
	{
		Vector<DeviceNode> data = new Vector<DeviceNode>();
		DeviceNode leaf = (DeviceNode)((DeviceNode)treeModel.getRoot()).getFirstLeaf();
		for(; leaf != null; leaf = (DeviceNode)leaf.getNextLeaf())
			data.add(leaf);
		return data;
	}
	
	/**
	 * Leaves whose matchesHost accepts the given host; the trap handlers take the first element,
	 * which throws NoSuchElementException when nothing matches.
	 */
	public static Vector<DeviceNode> getLeavesNamed(String host)
	{
		Vector<DeviceNode> result = new Vector<DeviceNode>();
		for(DeviceNode myNode:getAllLeaves())
		{
			if(myNode.matchesHost(host))
			{
				result.add(myNode);
			}
		}
		return result;	
	}
	
	public final Vector<DeviceNode> getDevicesFor(InetAddress addr)
	{
		Vector<DeviceNode> nodes = new Vector<DeviceNode>();
		for(DeviceNode myNode:getAllLeaves())
		{
			if(myNode.matchesAddress(addr))
			{
				nodes.add(myNode);
			}
		}
		return nodes;	
	}
	
	/**
	 * Like getDevicesFor, but the node's port must also equal the given port.
	 */
	public final Vector<DeviceNode> getDevicesAt(InetAddress addr, int port)
	{
		Vector<DeviceNode> rawdata = new Vector<DeviceNode>();
		DeviceNode leaf = (DeviceNode)((DeviceNode)treeModel.getRoot()).getFirstLeaf();
		for(; leaf != null; leaf = (DeviceNode)leaf.getNextLeaf())
			rawdata.add(leaf);
		Enumeration<DeviceNode> e = rawdata.elements();
		Vector<DeviceNode> nodes = new Vector<DeviceNode>();
		while(e.hasMoreElements())
		{
			DeviceNode myNode = e.nextElement();
			if(myNode.matchesAddress(addr) && myNode.port == port)
			{
				nodes.add(myNode);
			}
		}
		return nodes;
	}
	
	public static DeviceNode[] getAllNodes()
	{
		Vector<DeviceNode> data = getAllLeaves();
		DeviceNode nodes[] = new DeviceNode[data.size()];
		for(int i = 0; i < nodes.length; i++)
			nodes[i] = data.elementAt(i);

		return nodes;
	}
	
	public final ManagedObject getActiveDevice()
	{
		return UPSnmp.mainManager.getActiveDevice();
	}
	
	/**
	 * flags[2] drives the on-battery indicator and flags[8] the overload indicator, so the array
	 * needs at least nine entries.
	 */
	public final void setAlarms(boolean flags[])
	{
		alarmPanel.setAlarmStates(flags);
		identityPanel.setAlarms(flags);
		identityPanel.setPowerOnBattery(flags[2]);
		identityPanel.setLoadOverload(flags[8]);
		statusPanel.setStatusFlags(flags);
	}
	
	/**
	 * Returns true only on the first call for a slot, and marks the slot as raised. clearAlarm
	 * clears the slot again once the flag goes false.
	 */
	public final boolean raiseAlarm(int slot)
	{
		DeviceNode node = UPSnmp.getSelectedNode();
		if(!node.alarms[slot])
		{
			node.alarms[slot] = true;
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true only on the change from raised to clear: flags[slot] must be false while the
	 * node still marks the slot as raised.
	 */
	public final boolean clearAlarm(boolean flags[], int slot)
	{
		DeviceNode node = UPSnmp.getSelectedNode();
		if(!flags[slot])
		{
			if(node.alarms[slot])
			{
				node.alarms[slot] = false;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each identity setter updates its panel and copies the value onto the node UPSnmp reports as
	 * selected.
	 */
	public final void setManufacturer(String manufacturer)
	{
		identityPanel.setManufacturer(manufacturer);
		UPSnmp.getSelectedNode().manufacturer = manufacturer;
	}
	
	public final void setModel(String model)
	{
		identityPanel.setModel(model);
		UPSnmp.getSelectedNode().model = model;
	}
	
	public final void setFirmware(String firmware)
	{
		identityPanel.setFirmware(firmware);
		// Firmware goes into the node's description field, which setUnitDescription also writes.
		UPSnmp.getSelectedNode().description = firmware;
	}
	
	public final void setAgentSoftware(String agent)
	{
		identityPanel.setAgentSoftware(agent);
		UPSnmp.getSelectedNode().agentSoftware = agent;
	}
	
	public final void setUpsName(String header)
	{
		identityPanel.setUpsName(header);
		settingsDialog.setUpsName(header);
		// A null name is stored as an empty string, while both panels receive the null.
		UPSnmp.getSelectedNode().upsName = (header!=null) ? header : "";
	}
	
	public final void setAttachedDevices(String footer)
	{
		identityPanel.setAttachedDevices(footer);
		settingsDialog.setDeviceName(footer);
		UPSnmp.getSelectedNode().attachedDevices = footer;
	}
	
	public final void setBatteryStatus(int seconds)
	{
		identityPanel.setBatteryStatus(seconds);
		UPSnmp.getSelectedNode().batteryStatus = seconds;
	}
	public final void setSecondsOnBattery(int diff)
	{
		statusPanel.setSeconds(diff);
		UPSnmp.getSelectedNode().secondsOnBattery = diff;
	}
	
	public final void setAutonomy(int rate)
	{
		statusPanel.setAutonomy(rate);
		UPSnmp.getSelectedNode().autonomy = rate;
	}
	
	public final void setBatteryLevel(int rate)
	{
		statusPanel.setBatteryLevel(rate);
		UPSnmp.getSelectedNode().batteryLevel = rate;
	}
	
	/**
	 * The raw reading is stored and logged, and divided by ten for display and the chart: a raw
	 * 2735 shows as 273.5.
	 */
	public final void setBatteryVoltage(float t)
	{
		if(t==0) statusPanel.setBatteryVoltage(0f);
		else statusPanel.setBatteryVoltage(t/10f);
		UPSnmp.getSelectedNode().batteryVoltage = t;
			try
			{
				if(snmp.isReady())
				{
					// At most one old point goes per call, before the add. With fixed range on and
					// the slider at 300, a series of 301 points drops to 300 and the add brings it
					// back to 301, so it holds one more point than the slider value, or 10001
					// without fixed range.
					if((UPSnmp.getSelectedNode().batteryVoltageSeries.getItemCount() > graphPanel.rangeSlider.getValue() && graphPanel.fixedRangeButton.isSelected()) || UPSnmp.getSelectedNode().batteryVoltageSeries.getItemCount() > 10000)
						UPSnmp.getSelectedNode().batteryVoltageSeries.delete(0, 0);
					// JFreeChart's add throws when the series already has a point for the same
					// second; the catch then skips the log record.
					UPSnmp.getSelectedNode().batteryVoltageSeries.add(new Second(new Date()), new Float(t/10f)); 
					snmp.writeLogRecord(0, new Date(), (long)t);
				}
			}
			catch (Exception exception){}
	}
	
	public final void setBatteryCurrent(float t)
	{
		UPSnmp.getSelectedNode().batteryCurrent = t;
	}
	
	public final void setInputPower(int r)
	{
		statusPanel.setInputPower(r);
		UPSnmp.getSelectedNode().inputPower = r;
	}
	
	public final void setInputFrequency(float t)
	{
		if(t==0) statusPanel.setInputFrequency(0f);
		else statusPanel.setInputFrequency(t/10f);
		UPSnmp.getSelectedNode().inputFrequency = t;
		try
		{
			if(snmp.isReady())
			{
				if((UPSnmp.getSelectedNode().series4.getItemCount() > graphPanel.rangeSlider.getValue() && graphPanel.fixedRangeButton.isSelected()) || UPSnmp.getSelectedNode().series4.getItemCount() > 10000)
					UPSnmp.getSelectedNode().series4.delete(0, 0);
				UPSnmp.getSelectedNode().series4.add(new Second(new Date()), new Float(t/10f)); 
				snmp.writeLogRecord(1, new Date(), (long)t);
			}
		}
		catch (Exception exception){}
	}
	
	public final void setInputCurrent(float s)
	{
		if(s==0) statusPanel.setInputCurrent(0f);
		else statusPanel.setInputCurrent(s/10f);
		UPSnmp.getSelectedNode().inputCurrent = s;
	}
	
	public final void setInputVoltage(int r, int phase)
	{
		// phase must be 0 to 2; the other two phases keep their last values for the panel.
		phaseValues[phase] = r;
		statusPanel.setInputVoltage(phaseValues[0], phaseValues[1], phaseValues[2]);
		UPSnmp.getSelectedNode().inputVoltages[phase] = r;
		try
		{
			if(snmp.isReady())
			{
				if(phase==0)
				{
					// Here the new point is added before the trims, so an add that throws for a
					// repeated second also skips the trims below.
					UPSnmp.getSelectedNode().series1.add(new Second(new Date()), new Integer(r));
					snmp.writeLogRecord(2, new Date(), r);
				}
				// With phases 1, only phase 0 is charted.
				if(UPSnmp.getSelectedNode().phases!=1)
				{
					if(phase==1)
					{
						UPSnmp.getSelectedNode().series2.add(new Second(new Date()), new Integer(r));
						snmp.writeLogRecord(3, new Date(), r);
					}
					if(phase==2)
					{
						UPSnmp.getSelectedNode().series3.add(new Second(new Date()), new Integer(r));
						snmp.writeLogRecord(4, new Date(), r);
					}
				}
				// All three series are trimmed on every call, whichever phase was updated.
				if((UPSnmp.getSelectedNode().series1.getItemCount() > graphPanel.rangeSlider.getValue() && graphPanel.fixedRangeButton.isSelected()) || UPSnmp.getSelectedNode().series1.getItemCount() > 10000)
					UPSnmp.getSelectedNode().series1.delete(0, 0);
				if((UPSnmp.getSelectedNode().series2.getItemCount() > graphPanel.rangeSlider.getValue() && graphPanel.fixedRangeButton.isSelected()) || UPSnmp.getSelectedNode().series2.getItemCount() > 10000)
					UPSnmp.getSelectedNode().series2.delete(0, 0);
				if((UPSnmp.getSelectedNode().series3.getItemCount() > graphPanel.rangeSlider.getValue() && graphPanel.fixedRangeButton.isSelected()) || UPSnmp.getSelectedNode().series3.getItemCount() > 10000)
					UPSnmp.getSelectedNode().series3.delete(0, 0);
			}
		}
		catch (Exception exception){}
	}
	
	public final void setUnitDescription(String notice)
	{
		UPSnmp.getSelectedNode().description = notice;
		valuesPanel.titleLabel.setText(UPSnmp.getSelectedNode().description);
	}
	
	public final void setUnitState(int r)
	{
		UPSnmp.getSelectedNode().unitState = r;
		ResponseHandler.setLineState(valuesPanel.graph, r);
	}
	
	public final void setOutletCurrent(int slot, int r)
	{
		// Current arrives in tenths and the percentage is taken against the slot's threshold: r
		// 125 with threshold 50 shows "12.5 A" and "25 %".
		valuesPanel.phaseFields[slot].setText((r/10f) + " A");
		valuesPanel.valueFields[slot].setText(((r*10)/ConfigStore.ampereThresholds[slot]) + " %");
		valuesPanel.graph.outputs[slot].current = r/10f;
		UPSnmp.getSelectedNode().outletCurrents[slot] = r;
	}
	
	public final void setOutletOnState(int slot, int i)
	{
		// The next outlet state comes from ResponseHandler using the reading and the state already
		// drawn, and is copied onto the node.
		valuesPanel.graph.outputs[slot].state = ResponseHandler.nextOnState(i, valuesPanel.graph.outputs[slot].state);
		UPSnmp.getSelectedNode().outletStates[slot] = valuesPanel.graph.outputs[slot].state;
	}
	
	public final void setOutletOffState(int slot, int state)
	{
		valuesPanel.graph.outputs[slot].state = ResponseHandler.nextOffState(state, valuesPanel.graph.outputs[slot].state);
		UPSnmp.getSelectedNode().outletStates[slot] = valuesPanel.graph.outputs[slot].state;
	}
	
	public final void setSlotLabel(int slot, String label)
	{
		UPSnmp.getSelectedNode().labels[slot] = label;
		valuesPanel.graph.outputs[slot].label = label;
	}
	
	/**
	 * With plot false the value is only stored and shown. Slot 0 feeds lineASeries with record 2
	 * and slot 1 feeds lineBSeries with record 3; there is no catch here, so charting errors reach
	 * the caller.
	 */
	public final void setLineVoltage(int newval, int slot, boolean plot)
	{
		UPSnmp.getSelectedNode().inputVoltages[slot] = newval;
		valuesPanel.lineFields[slot].setText(newval + " V");
		if(!plot) return;
		if(snmp.isReady())
		{
			if(slot==0)
			{
				UPSnmp.getSelectedNode().lineASeries.add(new Second(new Date()), new Integer(newval));
				snmp.writeLogRecord(2, new Date(), newval);
			}
			if(slot==1)
			{
				UPSnmp.getSelectedNode().lineBSeries.add(new Second(new Date()), new Integer(newval));
				snmp.writeLogRecord(3, new Date(), newval);
			}
			if((UPSnmp.getSelectedNode().lineASeries.getItemCount() > graphPanel.rangeSlider.getValue() && graphPanel.fixedRangeButton.isSelected()) || UPSnmp.getSelectedNode().lineASeries.getItemCount() > 10000)
				UPSnmp.getSelectedNode().lineASeries.delete(0, 0);
			if((UPSnmp.getSelectedNode().lineBSeries.getItemCount() > graphPanel.rangeSlider.getValue() && graphPanel.fixedRangeButton.isSelected()) || UPSnmp.getSelectedNode().lineBSeries.getItemCount() > 10000)
				UPSnmp.getSelectedNode().lineBSeries.delete(0, 0);
		}
	}
	
	public final void setBatteryTemperature(int r)
	{
		statusPanel.setBatteryTemperature(r);
		UPSnmp.getSelectedNode().temperature = r;
	}
	
	public final void setOutputFrequency(float r)
	{
		if(r==0) statusPanel.setOutputFrequency(0f);
		else statusPanel.setOutputFrequency(r/10f);
		UPSnmp.getSelectedNode().outputFrequency = r;
		
		try
		{
			if(snmp.isReady())
			{
				if((UPSnmp.getSelectedNode().series8.getItemCount() > graphPanel.rangeSlider.getValue() && graphPanel.fixedRangeButton.isSelected()) || UPSnmp.getSelectedNode().series8.getItemCount() > 10000)
					UPSnmp.getSelectedNode().series8.delete(0, 0);
				UPSnmp.getSelectedNode().series8.add(new Second(new Date()), new Float(r/10f)); 
				// Output frequency is log record 5, raw value as for the other frequencies.
				snmp.writeLogRecord(5, new Date(), (long)r);
			}
		}
		catch (Exception exception){}
	}
	
	public final void setBypassFrequency(float g)
	{
		if(g==0) statusPanel.setBypassFrequency(0f);
		else statusPanel.setBypassFrequency(g/10f);
		UPSnmp.getSelectedNode().bypassFrequency = g;
		
		try
		{
			if(snmp.isReady())
			{
				if((UPSnmp.getSelectedNode().series12.getItemCount() > graphPanel.rangeSlider.getValue() && graphPanel.fixedRangeButton.isSelected()) || UPSnmp.getSelectedNode().series12.getItemCount() > 10000)
					UPSnmp.getSelectedNode().series12.delete(0, 0);
				UPSnmp.getSelectedNode().series12.add(new Second(new Date()), new Float(g/10f)); 
				// Bypass frequency uses log record 15.
				snmp.writeLogRecord(15, new Date(), (long)g);
			}
		}
		catch (Exception exception){}
	}
	
	public final void setOutletLoad(int value, int outlet)
	{
		if(snmp.isReady())
		{
			UPSnmp.getSelectedNode().seriesArray[outlet].add(new Second(new Date()), new Integer(value)); 
			// Record ids start at 10 here, so outlet 0..4 overlap the ids 10..14 used by
			// setLoadPercent and setBypassVoltage.
			snmp.writeLogRecord(10+outlet, new Date(), value);
			if((UPSnmp.getSelectedNode().seriesArray[outlet].getItemCount() > graphPanel.rangeSlider.getValue() && graphPanel.fixedRangeButton.isSelected()) || UPSnmp.getSelectedNode().seriesArray[outlet].getItemCount() > 10000)
				UPSnmp.getSelectedNode().seriesArray[outlet].delete(0, 0);
		}
	}
	
	public final void setOutputVoltage(int r1, int r2, int r3)
	{
		statusPanel.setOutputVoltage(r1, r2, r3);
		UPSnmp.getSelectedNode().outputVoltageL1 = r1;
		UPSnmp.getSelectedNode().outputVoltageL2 = r2;
		UPSnmp.getSelectedNode().outputVoltageL3 = r3;
		
		try
		{
			if(snmp.isReady())
			{
				// Trims run before the new points; addOrUpdate replaces a point already present
				// for the same second instead of throwing as add does.
				if((UPSnmp.getSelectedNode().series5.getItemCount() > graphPanel.rangeSlider.getValue() && graphPanel.fixedRangeButton.isSelected()) || UPSnmp.getSelectedNode().series5.getItemCount() > 10000)
					UPSnmp.getSelectedNode().series5.delete(0, 0);
				if((UPSnmp.getSelectedNode().series6.getItemCount() > graphPanel.rangeSlider.getValue() && graphPanel.fixedRangeButton.isSelected()) || UPSnmp.getSelectedNode().series6.getItemCount() > 10000)
					UPSnmp.getSelectedNode().series6.delete(0, 0);
				if((UPSnmp.getSelectedNode().series7.getItemCount() > graphPanel.rangeSlider.getValue() && graphPanel.fixedRangeButton.isSelected()) || UPSnmp.getSelectedNode().series7.getItemCount() > 10000)
					UPSnmp.getSelectedNode().series7.delete(0, 0);
				UPSnmp.getSelectedNode().series5.addOrUpdate(new Second(new Date()), new Integer(r1));
				snmp.writeLogRecord(6, new Date(), (long)r1);
				// Phases 2 and 3 are charted only when phases is 4.
				if(UPSnmp.getSelectedNode().phases==4)
				{
					UPSnmp.getSelectedNode().series6.addOrUpdate(new Second(new Date()), new Integer(r2));
					snmp.writeLogRecord(7, new Date(), (long)r2);
					UPSnmp.getSelectedNode().series7.addOrUpdate(new Second(new Date()), new Integer(r3));
					snmp.writeLogRecord(8, new Date(), (long)r3);
				}
			}
		}
		catch (Exception exception){}
	}
	
	/**
	 * Load on phase 1 is record 9; phases 2 and 3 are charted and logged as 10 and 11 only when
	 * phases is 4.
	 */
	public final void setLoadPercent(int r1, int r2, int r3)
	{
		statusPanel.setLoadPercent(r1, r2, r3);
		UPSnmp.getSelectedNode().loadL1 = r1;
		UPSnmp.getSelectedNode().loadL2 = r2;
		UPSnmp.getSelectedNode().loadL3 = r3;
		try
		{
			if(snmp.isReady())
			{
				if((UPSnmp.getSelectedNode().series13.getItemCount() > graphPanel.rangeSlider.getValue() && graphPanel.fixedRangeButton.isSelected()) || UPSnmp.getSelectedNode().series13.getItemCount() > 10000)
					UPSnmp.getSelectedNode().series13.delete(0, 0);
				if((UPSnmp.getSelectedNode().series14.getItemCount() > graphPanel.rangeSlider.getValue() && graphPanel.fixedRangeButton.isSelected()) || UPSnmp.getSelectedNode().series14.getItemCount() > 10000)
					UPSnmp.getSelectedNode().series14.delete(0, 0);
				if((UPSnmp.getSelectedNode().series15.getItemCount() > graphPanel.rangeSlider.getValue() && graphPanel.fixedRangeButton.isSelected()) || UPSnmp.getSelectedNode().series15.getItemCount() > 10000)
					UPSnmp.getSelectedNode().series15.delete(0, 0);
				UPSnmp.getSelectedNode().series13.addOrUpdate(new Second(new Date()), new Integer(r1));
				snmp.writeLogRecord(9, new Date(), (long)r1);	
				if(UPSnmp.getSelectedNode().phases==4)
				{
					UPSnmp.getSelectedNode().series14.addOrUpdate(new Second(new Date()), new Integer(r2));
					snmp.writeLogRecord(10, new Date(), (long)r2);
					UPSnmp.getSelectedNode().series15.addOrUpdate(new Second(new Date()), new Integer(r3));
					snmp.writeLogRecord(11, new Date(), (long)r3);
				}	
			}
		}
		catch (Exception exception){}
	}
	
	public final void setShutdownType(int value)
	{
		settingsDialog.setShutdownType(value);
		UPSnmp.getSelectedNode().shutdownType = value;
	}
	
	public final void setShutdownAfterDelay(int value)
	{
		settingsDialog.setShutdownDelay(value);
		UPSnmp.getSelectedNode().shutdownDelay = value;
	}
	
	public final void setStartupAfterDelay(int value)
	{
		settingsDialog.setStartupDelay(value);
		UPSnmp.getSelectedNode().startupDelay = value;
	}
	
	public final void setRebootWithDuration(int value)
	{
		settingsDialog.setRebootDuration(value);
		UPSnmp.getSelectedNode().rebootDuration = value;
	}
	
	public final void setAutoRestart(int value)
	{
		settingsDialog.setAutoRestart(value);
		UPSnmp.getSelectedNode().autoRestart = value;
	}
	
	/**
	 * Shows the trap text and polls the first leaf matching the host.
	 */
	public final void trapOnBattery(String node, Number minutesRemaining, Number secondsOnBatt)
	{
		UPSnmp.showStatus(node, "Trap: On Battery (for " + secondsOnBatt + " sec.) remaining autonomy: " + minutesRemaining + " min.");
		UPSnmp.pollNode(getLeavesNamed(node).firstElement());
		repaint();
	}
	
	public final void setMessageMode(int mode)
	{
		messageMode = mode;
		// A new message dialog is built on each call; mode 1 is passed on as its flag.
		messageWindow = new TrapDialog(this, "PowerNETGuard Messenger", mode == 1);
		if(messageMode == 0)
		{
			alertWindow.add(new JLabel(new ImageIcon(UpsManagerFrame.class.getResource("/img/alert.PNG"))));
			progressGlass = new ProgressGlassPane(alertWindow.getRootPane());
			progressGlass.setGlassPaneColors(new Color(96, 12, 12), new Color(255, 64, 64), new Color(255, 128, 96));
			alertWindow.setGlassPane(progressGlass);
			progressGlass.setVisible(true);
 			if(alertThread == null)
			{
				// hides the alert window once the countdown has run out
				alertThread = new Thread(new ThreadGroup("graph"), new Runnable()
				{
					public final void run()
					{
						try
						{
							while(true)
							{
								Thread.sleep(10L);
								alertCountdown--;
								// Once the countdown passes zero it is held at 0 and the window is
								// hidden on every later tick, until showMessage resets it.
								if(alertCountdown < 0)
								{
									alertCountdown = 0;
									alertWindow.setVisible(false);
								}
							}
						}
						catch (InterruptedException interruptedexception) { }
					}
				});
				alertThread.start();
			}
		}
	}
	
	public final void showMessage(String source, String text)
	{
		// Mode 5 opens a dialog and, since it is not 0, also adds the entry to the message window
		// below.
		if(messageMode==5)
		{
			MessageDialogs.showMessage(null, source+": "+text);
		}
		if(messageMode == 0)
		{
			WindowUtils.centerWindow(alertWindow, 800, 600);
			progressGlass.setMessage(text);
			// Resetting the countdown keeps the alert up for about five seconds after the latest
			// message.
			alertCountdown = 500;
			alertWindow.setVisible(true);
		}
		else
		{
			// Entries are source, current time and text, in that order.
			Vector<String> message = new Vector<String>();
			message.add(source);
			message.add(new Date().toString());
			message.add(text);
			messageWindow.addEntry(message);
		}
		repaint();
	}
	
	/**
	 * Shows a status line for the trap and polls the first leaf matching the host, which must
	 * exist.
	 */
	public final void trapAlarmEntryAdded(String host)
	{
		UPSnmp.showStatus(host, ResourceBundle.getBundle("i18n/ManagerBundle").getString("receivedtrap") + " " + host + ":\n" + ResourceBundle.getBundle("i18n/ManagerBundle").getString("alarmadded"));
		UPSnmp.pollNode(getLeavesNamed(host).firstElement());
		repaint();
	}
	
	public final void trapAlarmEntryRemoved(String host)
	{
		UPSnmp.pollNode(getLeavesNamed(host).firstElement());
		repaint();
	}
	
	/**
	 * phases gates charting in the voltage and load setters; writeTo is then called on the node
	 * with this frame.
	 */
	public final void setPhases(int code)
	{
		statusPanel.setPhases(code);
		UPSnmp.getSelectedNode().phases = code;
		UPSnmp.getSelectedNode().writeTo(this, false);
	}
	
	/**
	 * Bypass phases 2 and 3 are charted and logged as records 13 and 14 whenever phases is not 1,
	 * unlike setOutputVoltage, which needs 4.
	 */
	public final void setBypassVoltage(int p1, int p2, int p3)
	{
		statusPanel.setBypassVoltage(p1, p2, p3);
		UPSnmp.getSelectedNode().bypassL1 = p1;
		UPSnmp.getSelectedNode().bypassL2 = p2;
		UPSnmp.getSelectedNode().bypassL3 = p3;
		
		try
		{
			if(snmp.isReady())
			{
				if((UPSnmp.getSelectedNode().series9.getItemCount() > graphPanel.rangeSlider.getValue() && graphPanel.fixedRangeButton.isSelected()) || UPSnmp.getSelectedNode().series9.getItemCount() > 10000)
					UPSnmp.getSelectedNode().series9.delete(0, 0);
				if((UPSnmp.getSelectedNode().series10.getItemCount() > graphPanel.rangeSlider.getValue() && graphPanel.fixedRangeButton.isSelected()) || UPSnmp.getSelectedNode().series10.getItemCount() > 10000)
					UPSnmp.getSelectedNode().series10.delete(0, 0);
				if((UPSnmp.getSelectedNode().series11.getItemCount() > graphPanel.rangeSlider.getValue() && graphPanel.fixedRangeButton.isSelected()) || UPSnmp.getSelectedNode().series11.getItemCount() > 10000)
					UPSnmp.getSelectedNode().series11.delete(0, 0);
			
				UPSnmp.getSelectedNode().series9.addOrUpdate(new Second(new Date()), new Integer(p1));
				snmp.writeLogRecord(12, new Date(), (long)p1);
				if(UPSnmp.getSelectedNode().phases!=1)
				{
					UPSnmp.getSelectedNode().series10.addOrUpdate(new Second(new Date()), new Integer(p2));
					snmp.writeLogRecord(13, new Date(), (long)p2);
					UPSnmp.getSelectedNode().series11.addOrUpdate(new Second(new Date()), new Integer(p3));
					snmp.writeLogRecord(14, new Date(), (long)p3);
				}
			}
		}
		catch (Exception exception){}
	}
	
	public final void setOutputVA(int value)
	{
		statusPanel.setOutputVA(value);
		UPSnmp.getSelectedNode().outputVA = value;
	}
	
	public final void setOutputPower(int mode)
	{
		statusPanel.setOutputW(mode);
		UPSnmp.getSelectedNode().outputPower = mode;
	}
	
	public final void startPolling()
	{
		repaint();
	}
	
	public final void stopPolling()
	{
		// Marks the selected node inactive; startPolling by contrast only repaints.
		UPSnmp.getSelectedNode().setActive(false);
		repaint();
	}
	
	/**
	 * Puts placeholder text in the identity panel, clears the status panel and all 25 alarm flags,
	 * and blanks outlet labels, states and value fields.
	 */
	public final void resetPanels()
	{
		UpsStatusPanel identity = identityPanel;
		AlarmPanel alarms = alarmPanel;
		
		identity.setManufacturer("???");
		identity.setModel("???");
		identity.setFirmware("???");
		identity.setAgentSoftware("???");
		identity.setUpsName("???");
		identity.setAttachedDevices("???");
		identity.setBatteryStatus(1);
		identity.setPowerOnBattery(false);
		identity.setLoadOverload(false);
		statusPanel.reset();
		alarms.setAlarmStates(new boolean[25]);

		IrmsPanel values = valuesPanel;
		for(int i = 0; i < values.graph.outputs.length; i++)
		{
			values.graph.outputs[i].label = "";
			values.graph.outputs[i].state = 0;
		}
		for(int i = 0; i < values.phaseFields.length; i++)
		{
			values.phaseFields[i].setText("");
			values.valueFields[i].setText("");
		}
		
		values.lineFields[0].setText("");
		values.lineFields[1].setText("");
	}
	
	public final void addDevice(DeviceNode node)
	{
		selectCombo(node.getPathName());
	}
	
	/**
	 * Removing before inserting keeps one copy of the path at the front. Setting the model's
	 * selected item makes the combo box fire its action event when the item changes, so
	 * upsSelector's listener runs again.
	 */
	public final void selectCombo(String pathname)
	{
		comboItems.remove(pathname);
		comboItems.insertElementAt(pathname, 0);
		upsSelector.getModel().setSelectedItem(pathname);
	}

	public final void clearDevices()
	{
		graphPanel.updateCharts();
	}
	
	/**
	 * The values panel's graph serves as the ConfigStore for trap settings.
	 */
	public final ConfigStore getTrapInfo()
	{
		return valuesPanel.graph;
	}
	
	public final DeviceNode getSelectedDevice()
	{
		return UPSnmp.getSelectedNode();
	}
	
	/**
	 * Returns the tree root, not the device UPSnmp has selected; getSelectedDevice gives that one.
	 */
	public final DeviceNode getCurrentDevice()
	{
		return (DeviceNode)treeModel.getRoot();
	}

	public static DefaultTreeModel getTreeModel()
	{
		return treeModel;
	}

}
