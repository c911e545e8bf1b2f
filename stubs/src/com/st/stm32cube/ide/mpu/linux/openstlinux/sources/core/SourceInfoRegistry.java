/* Stand-in for the host IDE's registry of OpenSTLinux sources: one per installed sources IU. */
package com.st.stm32cube.ide.mpu.linux.openstlinux.sources.core;

import com.st.stm32cube.ide.mcu.p2.P2Utils;

import java.util.List;
import java.util.Properties;

/**
 * Registry of the installed OpenSTLinux sources (stand-in)
 */
public class SourceInfoRegistry {

	private static final SourceInfoRegistry INSTANCE = new SourceInfoRegistry();

	/** @return the registry */
	public static SourceInfoRegistry getInstance() {
		return INSTANCE;
	}

	/** @return one source info per installed sources IU of the version */
	public List<ISourceInfo> getSourceInfos(String version) {
		Properties props = new Properties();
		props.setProperty("openstlinux_type", "sources"); //$NON-NLS-1$ //$NON-NLS-2$
		props.setProperty("openstlinux_version", version); //$NON-NLS-1$
		return P2Utils.getInstalledUnits(props).stream().map(iu -> (ISourceInfo) new ISourceInfo() {
		}).toList();
	}
}
