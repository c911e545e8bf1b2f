/*
 * Stand-in for the host IDE's p2 helper. The update site is the file named by the system property
 * openstlinux.site, an IU a line: "id version key=value ...". Installed IUs are kept in the preferences; an
 * SDK IU gets a folder under the state location as its version's SDK location.
 */
package com.st.stm32cube.ide.mcu.p2;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * p2 helper (stand-in)
 */
public class P2Utils {

	/** @return the IUs of the update site that have every given property */
	public static Set<IInstallableUnit> getInstallableUnits(Properties props, IProgressMonitor monitor)
			throws ProvisionException {
		String site = System.getProperty("openstlinux.site"); //$NON-NLS-1$
		try {
			return matching(site != null && new File(site).isFile() ? Files.readAllLines(new File(site).toPath()) : List.of(),
					props);
		} catch (IOException e) {
			throw new ProvisionException(new Status(IStatus.ERROR, MCUExternalToolsPlugin.PLUGIN_ID,
					"Cannot read the update site " + site, e)); //$NON-NLS-1$
		}
	}

	/** @return whether an installed IU has every given property */
	public static boolean isIUInstalled(Properties props, IProgressMonitor monitor) {
		return !getInstalledUnits(props).isEmpty();
	}

	/** @return the installed IUs that have every given property */
	public static Set<IInstallableUnit> getInstalledUnits(Properties props) {
		List<String> lines = new ArrayList<>();
		Preferences installed = installed();
		try {
			for (String id : installed.keys()) {
				lines.add(installed.get(id, "")); //$NON-NLS-1$
			}
		} catch (BackingStoreException e) {
			MCULoggerPlugin.logException(MCUExternalToolsPlugin.PLUGIN_ID, e);
		}
		return matching(lines, props);
	}

	/** Installs the IUs (the stand-in has no install options) */
	public static IStatus install(Set<IInstallableUnit> units, boolean option1, boolean option2,
			IProgressMonitor monitor) {
		Preferences installed = installed();
		for (IInstallableUnit iu : units) {
			StringBuilder line = new StringBuilder(iu.getId() + ' ' + iu.getVersion());
			iu.getProperties().forEach((key, value) -> line.append(' ').append(key).append('=').append(value));
			installed.put(iu.getId() + '_' + iu.getVersion(), line.toString());
			if ("sdk".equals(iu.getProperty("openstlinux_type"))) { //$NON-NLS-1$ //$NON-NLS-2$
				String version = iu.getProperty("openstlinux_version"); //$NON-NLS-1$
				File sdk = MCUExternalToolsPlugin.getDefault().getStateLocation().append("sdk").append(version).toFile(); //$NON-NLS-1$
				sdk.mkdirs();
				MCUExternalToolsPlugin.getDefault().getPreferenceStore()
						.setValue(MCUExternalToolsPlugin.SDK_LOCATION_KEY + version, sdk.getAbsolutePath());
			}
		}
		try {
			InstanceScope.INSTANCE.getNode(MCUExternalToolsPlugin.PLUGIN_ID).flush();
		} catch (BackingStoreException e) {
			return new Status(IStatus.ERROR, MCUExternalToolsPlugin.PLUGIN_ID, "Cannot record the install", e); //$NON-NLS-1$
		}
		return new Status(IStatus.OK, MCUExternalToolsPlugin.PLUGIN_ID, "Installed " + units); //$NON-NLS-1$
	}

	private static Preferences installed() {
		return InstanceScope.INSTANCE.getNode(MCUExternalToolsPlugin.PLUGIN_ID).node("installed"); //$NON-NLS-1$
	}

	private static Set<IInstallableUnit> matching(List<String> lines, Properties props) {
		Set<IInstallableUnit> units = new HashSet<>();
		for (String line : lines) {
			String[] words = line.trim().split("\\s+"); //$NON-NLS-1$
			if (words.length < 2) {
				continue;
			}
			InstallableUnitDescription description = new InstallableUnitDescription();
			description.setId(words[0]);
			description.setVersion(Version.create(words[1]));
			for (int i = 2; i < words.length; i++) {
				String[] property = words[i].split("=", 2); //$NON-NLS-1$
				description.setProperty(property[0], property.length > 1 ? property[1] : ""); //$NON-NLS-1$
			}
			IInstallableUnit iu = MetadataFactory.createInstallableUnit(description);
			if (props.stringPropertyNames().stream().allMatch(key -> props.getProperty(key).equals(iu.getProperty(key)))) {
				units.add(iu);
			}
		}
		return units;
	}
}
