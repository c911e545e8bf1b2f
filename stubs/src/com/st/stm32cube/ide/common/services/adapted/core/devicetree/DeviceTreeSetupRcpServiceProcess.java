/* Stand-in for the host IDE's device-tree setup service: the version is a project setting. */
package com.st.stm32cube.ide.common.services.adapted.core.devicetree;

import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;

/**
 * Device-tree setup of a project (stand-in)
 */
public class DeviceTreeSetupRcpServiceProcess {

	/** Project setting (in .settings/host.ide.stubs.prefs) naming the OpenSTLinux version */
	public static final String MANIFEST_VERSION_KEY = "deviceTreeManifestVersion"; //$NON-NLS-1$

	/** @return the OpenSTLinux version that the project's device-tree setup names, null when none */
	public static String getDeviceTreeManifestVersion(IProject project) {
		return new ProjectScope(project).getNode(MCUExternalToolsPlugin.PLUGIN_ID).get(MANIFEST_VERSION_KEY, null);
	}
}
