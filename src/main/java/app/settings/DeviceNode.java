/*
 * A Swing tree node that stands for a folder, the root or an SNMP device, holding its connection
 * settings, its latest readings, its alarm flags and chart time series. setStatus and setActive
 * change the numeric status, and each change goes through updateIcons to pick the status and badge
 * icons from a set of icons shared by all nodes. The has* queries walk the subtree recursively,
 * and toJavaScript and getPathName walk the tree to build the web view's menu and links. writeTo
 * copies the stored readings into a MonitorContext panel, with a different field set for nodeType
 * 10 than for other types.
 */
package app.settings;

import Venus.UPSnmp;
import app.config.ThemedFrame;
import snmp.ManagedObject;
import app.status.HttpServer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;

public class DeviceNode extends DefaultMutableTreeNode
{
	/**
	 * Flipped only through setActive, which compares the old and new value to decide whether an
	 * alarm action runs.
	 */
	public boolean active = false;

	/**
	 * The icons are static and shared by every node; the first constructor call loads them through
	 * loadIcons.
	 */
	private static ImageIcon upsBlankIcon;

	private static ImageIcon bigNormalIcon;

	private static ImageIcon bigWarningIcon;

	private static ImageIcon bigEmergencyIcon;

	private static ImageIcon unknownIcon;

	private static ImageIcon commLostIcon;

	private static ImageIcon normalIcon;

	private static ImageIcon warningIcon;

	private static ImageIcon emergencyIcon;

	public static ImageIcon redMarkIcon;

	public static ImageIcon blueMarkIcon;

	public static ImageIcon yellowMarkIcon;

	private static ImageIcon informationIcon;

	private static ImageIcon irmsBlankIcon;

	private static ImageIcon irmsNormalIcon;

	private static ImageIcon irmsWarningIcon;

	private static ImageIcon irmsEmergencyIcon;

	private static ImageIcon unknownSmallIcon;

	private static ImageIcon commLostSmallIcon;

	private static ImageIcon normalSmallIcon;

	private static ImageIcon warningSmallIcon;

	private static ImageIcon emergencySmallIcon;

	public static ImageIcon worldIcon;

	public static ImageIcon folderIcon;

	public String host;

	public int port;

	/**
	 * Kept only for describe, which writes it out with the other connection settings.
	 */
	private int snmpVersion;

	public int level;

	public boolean flagged;

	public int firstIndex;

	public int secondIndex;

	public int thirdIndex;

	public int fourthIndex;

	public int fifthIndex;

	public int sixthIndex;

	public String label;

	/**
	 * Both icons are set only by updateIcons, from status and nodeType; a status other than 0, 1,
	 * 2, 3 or 9 leaves them unchanged.
	 */
	public ImageIcon statusIcon;

	public ImageIcon badgeIcon;

	/**
	 * Starts at 0, which updateIcons shows with the blank and unknown icons until a status is set.
	 */
	public int status = 0;

	/**
	 * Null when the host is "dummy" or its name failed to resolve; matchesHost and matchesAddress
	 * then return false for any non-null address.
	 */
	private InetAddress address;

	public String manufacturer;

	public String model;

	public String description;

	public String agentSoftware;

	public String upsName;

	public String attachedDevices;

	public int batteryStatus;

	public int secondsOnBattery;

	public int autonomy;

	public int batteryLevel;

	public float batteryVoltage;

	public float batteryCurrent;

	public int temperature;

	public float inputFrequency;

	public int[] inputVoltages;

	public float inputCurrent;

	public int inputPower;

	public float outputFrequency;

	public int outputVoltageL1;

	public int outputVoltageL2;

	public int outputVoltageL3;

	public int loadL1;

	public int loadL2;

	public int loadL3;

	public float bypassFrequency;

	public int bypassL1;

	public int bypassL2;

	public int bypassL3;

	public int shutdownType;

	public int shutdownDelay;

	public int startupDelay;

	public int rebootDuration;

	public int autoRestart;

	public int phases;

	public int outputVA;

	public int outputPower;

	/**
	 * Sized to 25 by the constructor; hasAlarm scans every entry, while isNormal and the hasAlarm*
	 * helpers read fixed indexes.
	 */
	public boolean[] alarms;

	public Date lastUpdate;

	public TimeSeries series1;

	public TimeSeries series2;

	public TimeSeries series3;

	public TimeSeries series4;

	public TimeSeries series5;

	public TimeSeries series6;

	public TimeSeries series7;

	public TimeSeries series8;

	public TimeSeries series9;

	public TimeSeries series10;

	public TimeSeries series11;

	public TimeSeries series12;

	public TimeSeries series13;

	public TimeSeries series14;

	public TimeSeries series15;

	public TimeSeries batteryVoltageSeries;

	public TimeSeries lineASeries;

	public TimeSeries lineBSeries;

	/**
	 * Eight series whose titles come from the bundle keys line1 through line8.
	 */
	public TimeSeries[] seriesArray;

	/**
	 * The code treats 1 as the root and 0 as a folder in toJavaScript and getPathName, and uses 10
	 * to choose the large icon set and the full field export in writeTo.
	 */
	public int nodeType;

	public String readCommunity;

	public String writeCommunity;

	public ManagedObject treeListener;

	public int unitState;

	public int[] outletCurrents;

	public int[] outletStates;

	public String[] labels;

	/**
	 * The host must be non-null, since it is compared with "dummy" before anything else. The
	 * default communities set here are replaced by the arguments further down.
	 */
	public DeviceNode(Object o, String host, int port, int snmpVersion, InetAddress address, String label,
			int firstIndex, int secondIndex, int thirdIndex, int fourthIndex, int fifthIndex, int sixthIndex,
			String readCommunity, String writeCommunity, int nodeType)
	{
		super(o);
		this.inputVoltages = new int[3];
		this.readCommunity = "public";
		this.writeCommunity = "private";
		this.outletCurrents = new int[8];
		this.outletStates = new int[8];
		this.labels = new String[8];
		this.alarms = new boolean[25];
		this.seriesArray = new TimeSeries[8];
		this.host = host;
		this.port = port;
		this.snmpVersion = snmpVersion;
		// The address is looked up only when none was given and the node is not a dummy. A failed
		// lookup is printed and leaves the address null.
		if(address == null && !host.equals("dummy"))
			try
			{
				address = InetAddress.getByName(host);
			}
			catch(UnknownHostException ex)
			{
				ex.printStackTrace();
			}
		this.address = address;
		// A null label leaves the field at its default of null.
		if(label != null)
			this.label = label;
		this.firstIndex = firstIndex;
		this.secondIndex = secondIndex;
		this.thirdIndex = thirdIndex;
		this.fourthIndex = fourthIndex;
		this.fifthIndex = fifthIndex;
		this.sixthIndex = sixthIndex;
		this.readCommunity = readCommunity;
		this.writeCommunity = writeCommunity;
		this.nodeType = nodeType;
		this.treeListener = new ManagedObject(this);
		// normalIcon stands in for the whole icon set, so loadIcons runs once, on the first node
		// built. It must finish before updateIcons reads the icons.
		if(normalIcon == null)
			loadIcons();
		this.updateIcons();
		// Each getString throws MissingResourceException if its key is absent from the bundle,
		// which aborts the constructor.
		this.series1 = new TimeSeries(ResourceBundle.getBundle("i18n/ManagerBundle").getString("line1"), "", "",
				Second.class);
		this.series2 = new TimeSeries(ResourceBundle.getBundle("i18n/ManagerBundle").getString("line2"), "", "",
				Second.class);
		this.series3 = new TimeSeries(ResourceBundle.getBundle("i18n/ManagerBundle").getString("line3"), "", "",
				Second.class);
		this.series4 = new TimeSeries(ResourceBundle.getBundle("i18n/ManagerBundle").getString("line1"), "", "",
				Second.class);
		this.series5 = new TimeSeries(ResourceBundle.getBundle("i18n/ManagerBundle").getString("line1"), "", "",
				Second.class);
		this.series6 = new TimeSeries(ResourceBundle.getBundle("i18n/ManagerBundle").getString("line2"), "", "",
				Second.class);
		this.series7 = new TimeSeries(ResourceBundle.getBundle("i18n/ManagerBundle").getString("line3"), "", "",
				Second.class);
		this.series8 = new TimeSeries(ResourceBundle.getBundle("i18n/ManagerBundle").getString("line1"), "", "",
				Second.class);
		this.series9 = new TimeSeries(ResourceBundle.getBundle("i18n/ManagerBundle").getString("line1"), "", "",
				Second.class);
		this.series10 = new TimeSeries(ResourceBundle.getBundle("i18n/ManagerBundle").getString("line2"), "", "",
				Second.class);
		this.series11 = new TimeSeries(ResourceBundle.getBundle("i18n/ManagerBundle").getString("line3"), "", "",
				Second.class);
		this.series12 = new TimeSeries(ResourceBundle.getBundle("i18n/ManagerBundle").getString("line1"), "", "",
				Second.class);
		this.series13 = new TimeSeries(ResourceBundle.getBundle("i18n/ManagerBundle").getString("line1"), "", "",
				Second.class);
		this.series14 = new TimeSeries(ResourceBundle.getBundle("i18n/ManagerBundle").getString("line2"), "", "",
				Second.class);
		this.series15 = new TimeSeries(ResourceBundle.getBundle("i18n/ManagerBundle").getString("line3"), "", "",
				Second.class);
		this.batteryVoltageSeries = new TimeSeries(ResourceBundle.getBundle("i18n/ManagerBundle").getString("batvolt"),
				"", "", Second.class);
		this.lineASeries = new TimeSeries(ResourceBundle.getBundle("i18n/ManagerBundle").getString("linea"), "", "",
				Second.class);
		this.lineBSeries = new TimeSeries(ResourceBundle.getBundle("i18n/ManagerBundle").getString("lineb"), "", "",
				Second.class);
		// With eight entries the loop reads the keys line1 through line8, so the bundle must
		// define all eight.
		for(int i = 0; i < this.seriesArray.length; i++)
			this.seriesArray[i] = new TimeSeries(
					ResourceBundle.getBundle("i18n/ManagerBundle").getString("line" + (i + 1)), "", "", Second.class);
	}

	/**
	 * Negative levels are clamped to 0, so level never goes below zero. writeTo also uses this to
	 * reset the level.
	 */
	public final void setLevel(int level)
	{
		if(level < 0)
		{
			this.level = 0;
			return;
		}
		this.level = level;
	}

	public final String describe()
	{
		String s = this.getUserObject().toString() + ',';
		s = s + this.host + ',';
		s = s + this.port + ',';
		s = s + this.snmpVersion + ',';
		s = s + this.label + ',';
		s = s + this.firstIndex + ',';
		s = s + this.secondIndex + ',';
		s = s + this.thirdIndex + ',';
		s = s + this.fourthIndex + ',';
		s = s + this.fifthIndex + ',';
		s = s + this.sixthIndex + ',';
		s = s + this.readCommunity + ',';
		s = s + this.writeCommunity + ',';
		s = s + this.nodeType;
		return s;
	}

	/**
	 * Returns the direct children whose host is "dummy". Every child must be a DeviceNode, or the
	 * cast throws ClassCastException.
	 */
	public final Object[] getDummyNodes()
	{
		final Vector v = new Vector();
		final Enumeration e = this.children();
		while(e.hasMoreElements())
		{
			final DeviceNode node;
			if((node = (DeviceNode) e.nextElement()).isDummy())
				v.add(node);
		}
		return v.toArray();
	}

	/**
	 * Searches only the dummy children, by their user object's string, and returns the first
	 * match. It returns null when none matches or the node has no dummy children.
	 */
	public final DeviceNode findChild(final String s)
	{
		final Object[] nodes = this.getDummyNodes();
		for(int i = 0; i < nodes.length; ++i)
		{
			final DeviceNode snmpTarget;
			if((snmpTarget = (DeviceNode) nodes[i]).getUserObject().toString().equals(s))
				return (DeviceNode) nodes[i];
		}
		return null;
	}

	public final TreePath getTreePath()
	{
		return new TreePath(this.getPath());
	}

	/**
	 * Joins the user objects from the root down to this node, adding '/' only after folders
	 * (nodeType 0). For a root "Net", a folder "Lab" and a device "UPS1", the result is
	 * "NetLab/UPS1", because the root is type 1 and gets no slash.
	 */
	public final String getPathName()
	{
		final TreeNode[] path = this.getPath();
		String string = "";
		for(int i = 0; i < path.length; ++i)
		{
			final DeviceNode snmpTarget = (DeviceNode) path[i];
			string = string + snmpTarget.getUserObject().toString();
			if(snmpTarget.nodeType == 0)
				string = string + '/';
		}
		return string;
	}

	/**
	 * The opposite of getDummyNodes: the direct children whose host is not "dummy", in child
	 * order, with the same cast rule.
	 */
	public final Vector<DeviceNode> getLeafChildren()
	{
		final Vector<DeviceNode> vector = new Vector<DeviceNode>();
		final Enumeration e = this.children();
		while(e.hasMoreElements())
		{
			final DeviceNode snmpTarget;
			if(!(snmpTarget = (DeviceNode) e.nextElement()).isDummy())
				vector.add(snmpTarget);
		}
		return vector;
	}

	// Builds the JavaScript tree definition used by the web view
	public final String toJavaScript()
	{
		String s = null;
		try
		{
			s = InetAddress.getLocalHost().getHostName() + ":" + HttpServer.port;
		}
		catch(UnknownHostException ex)
		{
		}
		// nodeType 1 is the root and wraps the whole list in the TREE_NODES array; nodeType 0 is a
		// folder whose entry holds its children; any other type is a leaf linking to its view
		// page. Names are put in quotes with backslashes and quotes escaped.
		if(this.nodeType == 1)
		{
			String s3 = "var TREE_NODES = [";
			final Enumeration e = this.children();
			while(e.hasMoreElements())
				s3 += ((DeviceNode) e.nextElement()).toJavaScript();
			s3 += "];";
			return s3;
		}
		if(this.nodeType == 0)
		{
			String s4 = "['" + quoted(this.getUserObject().toString()) + "',null,null,";
			final Enumeration e2 = this.children();
			while(e2.hasMoreElements())
				s4 += ((DeviceNode) e2.nextElement()).toJavaScript();
			s4 += "],";
			return s4;
		}
		return "['" + quoted(this.getUserObject().toString()) + "','http://" + s + "/" + quoted(this.getPathName()) + "?op=view"
				+ "','display'],";
	}

	// The text as it goes between single quotes in a script literal.
	private static String quoted(final String text)
	{
		// Backslashes are doubled before quotes are escaped; in the other order the backslash
		// added for a quote would be doubled again. For example, a'b becomes a\'b.
		return text.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Resolves the given name and compares the result with the stored address. The lookup can
	 * block on DNS, and a name that fails to resolve is printed and gives false.
	 */
	public final boolean matchesHost(final String s)
	{
		try
		{
			InetAddress byName = null;
			byName = InetAddress.getByName(s);
			if(byName.equals(this.address))
				return true;
		}
		catch(UnknownHostException ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	public final boolean matchesAddress(final InetAddress inetAddress)
	{
		// Throws NullPointerException when the argument is null, because equals is called on the
		// argument.
		return inetAddress.equals(this.address);
	}

	/**
	 * A depth-first search that stops at the first node in the subtree with status 9. hasEmergency
	 * and hasWarning do the same for statuses 3 and 2.
	 */
	public final boolean hasInformation()
	{
		if(this.status == 9)
		{
			return true;
		}
		final Enumeration e = this.children();
		while(e.hasMoreElements())
		{
			final DeviceNode snmpTarget;
			if((snmpTarget = (DeviceNode) e.nextElement()).hasInformation())
			{
				return true;
			}
		}
		return false;
	}

	public final boolean hasEmergency()
	{
		if(this.status == 3)
		{
			return true;
		}
		final Enumeration e = this.children();
		while(e.hasMoreElements())
		{
			final DeviceNode snmpTarget;
			if((snmpTarget = (DeviceNode) e.nextElement()).hasEmergency())
			{
				return true;
			}
		}
		return false;
	}

	public final boolean hasWarning()
	{
		if(this.status == 2)
		{
			return true;
		}
		final Enumeration e = this.children();
		while(e.hasMoreElements())
		{
			final DeviceNode snmpTarget;
			if((snmpTarget = (DeviceNode) e.nextElement()).hasWarning())
			{
				return true;
			}
		}
		return false;
	}

	public final void refresh()
	{
		this.updateIcons();
	}

	/**
	 * The alarm action runs only on a change: 51 when the node goes from active to inactive and 50
	 * when it goes the other way. Setting the same value again runs neither.
	 */
	public final void setActive(final boolean active)
	{
		if(this.active && !active)
		{
			UPSnmp.runAlarmAction(this, 51, true);
		}
		if(!this.active && active)
		{
			System.out.println(this.describe());
			UPSnmp.runAlarmAction(this, 50, true);
		}
		// An active node always gets status 9. An inactive one drops to 1 unless its status is 2
		// or 3, which are kept. For example, an inactive node at status 9 becomes 1, and one at
		// status 3 stays 3.
		this.active = active;
		if(this.active)
		{
			this.setStatus(9);
		}
		else if(this.status != 2)
		{
			if(this.status != 3)
			{
				this.setStatus(1);
			}
		}
	}

	/**
	 * All status changes go through here, so the icons always match the new status.
	 */
	public final void setStatus(final int status)
	{
		this.status = status;
		this.updateIcons();
	}

	private void updateIcons()
	{
		// nodeType 10 uses the large icons and the other types use the IRMS icons; both branches
		// map statuses 0, 9, 1, 2 and 3 the same way.
		if(this.nodeType == 10)
		{
			switch(this.status)
			{
				case 0:
				{
					this.statusIcon = DeviceNode.upsBlankIcon;
					this.badgeIcon = DeviceNode.unknownIcon;
					break;
				}
				case 9:
				{
					this.statusIcon = DeviceNode.informationIcon;
					this.badgeIcon = DeviceNode.commLostIcon;
					break;
				}
				case 1:
				{
					this.statusIcon = DeviceNode.bigNormalIcon;
					this.badgeIcon = DeviceNode.normalIcon;
					break;
				}
				case 2:
				{
					this.statusIcon = DeviceNode.bigWarningIcon;
					this.badgeIcon = DeviceNode.warningIcon;
					break;
				}
				case 3:
				{
					this.statusIcon = DeviceNode.bigEmergencyIcon;
					this.badgeIcon = DeviceNode.emergencyIcon;
					break;
				}
			}
		}
		else
		{
			switch(this.status)
			{
				case 0:
				{
					this.statusIcon = DeviceNode.irmsBlankIcon;
					this.badgeIcon = DeviceNode.unknownSmallIcon;
					break;
				}
				case 9:
				{
					this.statusIcon = DeviceNode.informationIcon;
					this.badgeIcon = DeviceNode.commLostSmallIcon;
					break;
				}
				case 1:
				{
					this.statusIcon = DeviceNode.irmsNormalIcon;
					this.badgeIcon = DeviceNode.normalSmallIcon;
					break;
				}
				case 2:
				{
					this.statusIcon = DeviceNode.irmsWarningIcon;
					this.badgeIcon = DeviceNode.warningSmallIcon;
					break;
				}
				case 3:
				{
					this.statusIcon = DeviceNode.irmsEmergencyIcon;
					this.badgeIcon = DeviceNode.emergencySmallIcon;
					break;
				}
			}
		}
	}

	/**
	 * Loads the images in order inside a single try, so the first failure skips every later icon
	 * and leaves it null. The world icon comes from the folder named by the current
	 * ThemedFrame.iconTheme.
	 */
	public static void loadIcons()
	{
		try
		{
			DeviceNode.upsBlankIcon = loadIcon("UPSblank.png");
			DeviceNode.bigNormalIcon = loadIcon("bignormal.png");
			DeviceNode.bigWarningIcon = loadIcon("bigwarning.png");
			DeviceNode.bigEmergencyIcon = loadIcon("bigemergency.png");
			DeviceNode.unknownIcon = loadIcon("unknown.png");
			DeviceNode.commLostIcon = loadIcon("commlost.png");
			DeviceNode.normalIcon = loadIcon("normal.png");
			DeviceNode.warningIcon = loadIcon("warning.png");
			DeviceNode.emergencyIcon = loadIcon("emergency.png");
			DeviceNode.redMarkIcon = loadIcon("redmark.png");
			DeviceNode.blueMarkIcon = loadIcon("bluemark.png");
			DeviceNode.yellowMarkIcon = loadIcon("yellowmark.png");
			DeviceNode.informationIcon = loadIcon("information.png");
			DeviceNode.irmsBlankIcon = loadIcon("IRMSblank.png");
			DeviceNode.irmsNormalIcon = loadIcon("irmsnormal.png");
			DeviceNode.irmsWarningIcon = loadIcon("irmswarning.png");
			DeviceNode.irmsEmergencyIcon = loadIcon("irmsemergency.png");
			DeviceNode.unknownSmallIcon = loadIcon("unknownS.png");
			DeviceNode.commLostSmallIcon = loadIcon("commlostS.png");
			DeviceNode.normalSmallIcon = loadIcon("normalS.png");
			DeviceNode.warningSmallIcon = loadIcon("warningS.png");
			DeviceNode.emergencySmallIcon = loadIcon("emergencyS.png");
			DeviceNode.worldIcon = loadIcon(ThemedFrame.iconTheme + "/world.png");
			DeviceNode.folderIcon = loadIcon("folder_blue.png");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private static ImageIcon loadIcon(String s)
	{
		// The file name is looked up under /img/ on the class path, next to this class's
		// resources.
		return new ImageIcon(DeviceNode.class.getResource("/img/" + s));
	}

	public final boolean isDummy()
	{
		// Throws NullPointerException if host is null; the constructor already requires a non-null
		// host.
		return this.host.equals("dummy");
	}

	public final boolean hasAlarm()
	{
		// Returns true as soon as any flag is set, and false when the array is null or all flags
		// are clear.
		if(this.alarms == null)
		{
			return false;
		}
		for(int i = 0; i < this.alarms.length; ++i)
		{
			if(this.alarms[i])
			{
				return true;
			}
		}
		return false;
	}

	public final void writeTo(final MonitorContext managerCallbacks, final boolean includeAlarms)
	{
		if(this.nodeType == 10)
		{
			if(includeAlarms)
			{
				// A NullPointerException from setAlarms is caught and only resets the level to 0;
				// setPhases and all the following setters still run.
				try
				{
					managerCallbacks.setAlarms(this.alarms);
				}
				catch(NullPointerException ex)
				{
					this.setLevel(0);
				}
				managerCallbacks.setPhases(this.phases);
			}
			managerCallbacks.setManufacturer(this.manufacturer);
			managerCallbacks.setModel(this.model);
			managerCallbacks.setFirmware(this.description);
			managerCallbacks.setAgentSoftware(this.agentSoftware);
			managerCallbacks.setUpsName(this.upsName);
			managerCallbacks.setAttachedDevices(this.attachedDevices);
			managerCallbacks.setBatteryStatus(this.batteryStatus);
			managerCallbacks.setSecondsOnBattery(this.secondsOnBattery);
			managerCallbacks.setAutonomy(this.autonomy);
			managerCallbacks.setBatteryLevel(this.batteryLevel);
			managerCallbacks.setBatteryVoltage(this.batteryVoltage);
			managerCallbacks.setBatteryCurrent(this.batteryCurrent);
			managerCallbacks.setBatteryTemperature(this.temperature);
			managerCallbacks.setInputFrequency(this.inputFrequency);
			managerCallbacks.setInputCurrent(this.inputCurrent);
			// inputVoltages always has three entries from the constructor, so these indexes are in
			// range unless the array is replaced.
			managerCallbacks.setInputVoltage(this.inputVoltages[0], 0);
			managerCallbacks.setInputVoltage(this.inputVoltages[1], 1);
			managerCallbacks.setInputVoltage(this.inputVoltages[2], 2);
			managerCallbacks.setInputPower(this.inputPower);
			managerCallbacks.setOutputFrequency(this.outputFrequency);
			managerCallbacks.setOutputVoltage(this.outputVoltageL1, this.outputVoltageL2, this.outputVoltageL3);
			managerCallbacks.setLoadPercent(this.loadL1, this.loadL2, this.loadL3);
			managerCallbacks.setShutdownType(this.shutdownType);
			managerCallbacks.setShutdownAfterDelay(this.shutdownDelay);
			managerCallbacks.setStartupAfterDelay(this.startupDelay);
			managerCallbacks.setRebootWithDuration(this.rebootDuration);
			managerCallbacks.setAutoRestart(this.autoRestart);
			managerCallbacks.setBypassVoltage(this.bypassL1, this.bypassL2, this.bypassL3);
			managerCallbacks.setBypassFrequency(this.bypassFrequency);
			managerCallbacks.setOutputVA(this.outputVA);
			managerCallbacks.setOutputPower(this.outputPower);
		}
		else
		{
			managerCallbacks.setUnitDescription(this.description);
			// Assumes outletCurrents, outletStates and labels each hold at least 8 entries and the
			// status panel has at least 8 channels.
			for(int i = 0; i < 8; ++i)
			{
				managerCallbacks.setOutletCurrent(i, this.outletCurrents[i]);
				// This writes the outlet state directly into the trap info's output entries
				// instead of going through a setter, so getTrapInfo() and its outputs must be
				// non-null.
				managerCallbacks.getTrapInfo().outputs[i].state = this.outletStates[i];
				managerCallbacks.setSlotLabel(i, this.labels[i]);
			}
			managerCallbacks.setUnitState(this.unitState);
			// Only the first two input voltages go to line voltages here; the third entry is sent
			// only on the nodeType 10 path.
			managerCallbacks.setLineVoltage(this.inputVoltages[0], 0, false);
			managerCallbacks.setLineVoltage(this.inputVoltages[1], 1, false);
			try
			{
				// A null description, panel or parent lands in the empty catch, so the community
				// step is silently skipped. Descriptions containing "Network card" unlock the
				// panel unless secure SNMP is on; all others get the write community.
				if(this.description.indexOf("Network card") == -1)
				{
					((IrmsPanel) managerCallbacks.getTrapInfo().getParent().getParent()).setCommunity(this.writeCommunity);
				}
				else if(!ThemedFrame.secureSnmp)
				{
					((IrmsPanel) managerCallbacks.getTrapInfo().getParent().getParent()).unlock();
				}
			}
			catch(NullPointerException ex2)
			{
			}
		}
	}

	public final boolean isNormal()
	{
		// A null array counts as normal. Otherwise the node is normal only while flags 11, 12, 14
		// and 15 are all clear.
		return this.alarms == null || (!this.alarms[11] && !this.alarms[12] && !this.alarms[14] && !this.alarms[15]);
	}

	public final boolean hasAlarm2()
	{
		return this.alarms != null && this.alarms[2];
	}

	public final boolean hasAlarm3()
	{
		return this.alarms != null && this.alarms[3];
	}

	public final boolean hasAlarm9()
	{
		return this.alarms != null && this.alarms[9];
	}

	public final boolean hasAlarm8()
	{
		return this.alarms != null && this.alarms[8];
	}

	public final boolean hasAlarm5()
	{
		return this.alarms != null && this.alarms[5];
	}

	/**
	 * True when either flag 1 or flag 4 is set; a null array gives false, as in the single-flag
	 * helpers above.
	 */
	public final boolean hasAnyAlarm14()
	{
		return this.alarms != null && (this.alarms[1] || this.alarms[4]);
	}

	/**
	 * True when any of flags 6, 7, 10, 13 or 16 to 20 is set.
	 */
	public final boolean hasAnyAlarm6()
	{
		return this.alarms != null
				&& (this.alarms[6] || this.alarms[7] || this.alarms[10] || this.alarms[13] || this.alarms[16]
						|| this.alarms[17] || this.alarms[18] || this.alarms[19] || this.alarms[20]);
	}
}
