/*
 * Wraps one DeviceNode for display, copying its host as the title and its port when built. setDate
 * writes the update time back into that node.
 */
package snmp;

import app.settings.DeviceNode;

import java.io.Serializable;
import java.util.Date;

public final class ManagedObject implements Serializable {

	public DeviceNode data;
	public String title;
	int port;

	boolean locked = false;
	public boolean hidden = false;
	public boolean readOnly = false;

	public ManagedObject(DeviceNode data) {
		this.data = data;
		this.title = data.host;
		this.port = data.port;
	}

	public final void setDate(Date date) {
		data.lastUpdate = date;
	}
}
