package com.norrelio.adapi.manager;

/**
 * A manager that ManagerFactory holds by name.
 */
public interface IManager {

	/**
	 * @return true when the manager is ready for use
	 */
	public boolean init();
}
