/*
 * Keeps a JDBC connection in use during long operations. Every interval it prepares and closes a
 * trivial statement. It stops once stop() is called or the connection is closed.
 */
package com.esri.ads2.dialect.impl.sqlserver.copy;

import java.sql.Connection;
import java.sql.SQLException;

public class RemoveAbandonResetThread implements Runnable {

	private Connection connection;
	private long resetInterval;
	/**
	 * The flag is volatile so that a stop() call from the loading thread is seen by this thread.
	 */
	private volatile boolean doStop = false;

	public RemoveAbandonResetThread(Connection connection, long resetIntervalMs) {
		this.connection = connection;
		this.resetInterval = resetIntervalMs;
	}

	@Override
	public void run() {
		try {
			while (true) {
				Thread.sleep(this.resetInterval);
				// The flag is checked only after a sleep ends, so the thread can outlive stop() by
				// up to one interval. A SQL or interrupt exception ends the loop silently.
				if (doStop || this.connection.isClosed()) {
					break;
				}
				this.connection.prepareStatement("SELECT 1").close();
			}
		} catch (SQLException exception) {
		} catch (InterruptedException exception) {
		}
	}

	/**
	 * stops the reset thread
	 */
	public void stop() {
		doStop = true;
	}

}
