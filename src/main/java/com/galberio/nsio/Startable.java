package com.galberio.nsio;

/**
  *  Something that can be started.
  */

public interface Startable {

	/**
	 * Begins the activity of the implementing object.
	 */
	public void start();
}
