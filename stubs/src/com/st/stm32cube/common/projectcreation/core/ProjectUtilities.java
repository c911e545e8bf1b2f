/* Stand-in for the host IDE's project utilities. */
package com.st.stm32cube.common.projectcreation.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Project utilities (stand-in)
 */
public class ProjectUtilities {

	/** @return whether the open project has the nature */
	public static boolean hasProjectNature(IProject project, String natureId) throws CoreException {
		return project.hasNature(natureId);
	}
}
