/* Stand-in for the host IDE's external tools plug-in: the SDK locations it knows are its preferences. */
package com.st.stm32cube.ide.mcu.externaltools;

import java.io.IOException;
import java.net.URISyntaxException;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the host IDE stand-in, and the OpenSTLinux SDK locations it knows
 */
public class MCUExternalToolsPlugin extends AbstractUIPlugin {

	/** Id of the host IDE stand-in bundle */
	public static final String PLUGIN_ID = "host.ide.stubs"; //$NON-NLS-1$

	/** Preference key of the SDK location of a version, followed by the version */
	public static final String SDK_LOCATION_KEY = "sdkLocation."; //$NON-NLS-1$

	private static MCUExternalToolsPlugin plugin;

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
	public static MCUExternalToolsPlugin getDefault() {
		return plugin;
	}

	/**
	 * @param version OpenSTLinux version
	 * @return the SDK location known for the version, empty when none
	 */
	public static String getOpenSTLinuxSDKLocation(String version)
			throws InterruptedException, URISyntaxException, IOException {
		return getDefault().getPreferenceStore().getString(SDK_LOCATION_KEY + version);
	}
}
