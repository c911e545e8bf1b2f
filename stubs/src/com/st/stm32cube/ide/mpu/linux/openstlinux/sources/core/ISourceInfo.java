/* Stand-in for the host IDE's interface: the plug-in only counts source infos. */
package com.st.stm32cube.ide.mpu.linux.openstlinux.sources.core;

/**
 * Information on installed OpenSTLinux sources (stand-in)
 */
public interface ISourceInfo {
}
