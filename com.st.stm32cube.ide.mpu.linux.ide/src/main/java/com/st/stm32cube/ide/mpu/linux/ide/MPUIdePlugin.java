/*
 * Holds the running plug-in instance in a static field from start until stop, so getDefault
 * returns it during that time and null before start or after stop.
 */
package com.st.stm32cube.ide.mpu.linux.ide;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the MPU Linux IDE plug-in
 */
public class MPUIdePlugin extends AbstractUIPlugin {

	private static MPUIdePlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * @return the shared instance
	 */
	public static MPUIdePlugin getDefault() {
		return plugin;
	}
}
