/* Stand-in for the host IDE's interface, as the plug-in implements it. */
package com.st.stm32cube.ide.mcu.ide.registry;

import org.eclipse.core.resources.IProject;

/**
 * Descriptor of an IDE extension (stand-in)
 */
public interface IIdeExtensionDescriptor {

	/** @return whether MPU support is there */
	boolean isMpuSupportCapable();

	/** @return whether OpenSTLinux MPU support is there */
	boolean isOpenSTLinuxMpuSupportCapable();

	/** Offers OpenSTLinux setup for the project */
	boolean doPromoteOpenSTLinux(IProject project);
}
