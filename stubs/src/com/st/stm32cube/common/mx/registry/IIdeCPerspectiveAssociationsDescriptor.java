/* Stand-in for the host IDE's interface, as the plug-in implements it. */
package com.st.stm32cube.common.mx.registry;

import java.util.Set;

/**
 * Descriptor of the editors kept in the C perspective (stand-in)
 */
public interface IIdeCPerspectiveAssociationsDescriptor {

	/** @return ids of the editors associated with the C perspective */
	Set<String> getCPerspectiveAssociatedEditors();
}
