/* Stand-in for the host IDE's logger: writes into the Eclipse log. */
package com.st.stm32cube.common.logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Logger of the host IDE (stand-in)
 */
public class MCULoggerPlugin {

	/** Logs an exception for the plug-in id */
	public static void logException(String id, Throwable e) {
		logException(id, e, e.getMessage());
	}

	/** Logs an exception for the plug-in id, with a message */
	public static void logException(String id, Throwable e, String msg) {
		log(new Status(IStatus.ERROR, id, msg, e));
	}

	/** Logs an information message for the plug-in id */
	public static void logInfoMessage(String id, String msg) {
		log(new Status(IStatus.INFO, id, msg));
	}

	/** Logs a message for the plug-in id when it is debugging */
	public static void debugLog(String id, boolean debugging, Throwable throwable, String msg) {
		if (debugging) {
			log(new Status(IStatus.INFO, id, msg, throwable));
		}
	}

	/** Logs a status */
	public static void log(IStatus status) {
		Platform.getLog(MCULoggerPlugin.class).log(status);
	}
}
