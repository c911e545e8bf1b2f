package com.st.stm32cube.ide.mpu.linux.ide.process;

/**
 * Constants related to plugin core services
 *
 */
public abstract class OpenSTLinuxContants {
	/** IU property to include given component into a feature of OpenSTLinux version */
	public static final String P2_PROP_OPENSTLINUX = "openstlinux"; //$NON-NLS-1$
	/** IU property mandatory value */
	public static final String P2_PROP_OPENSTLINUX_VAL = "true"; //$NON-NLS-1$
	/** IU property to declare the OpenSTLinux version */
	public static final String P2_PROP_OPENSTLINUX_VERSION = "openstlinux_version"; //$NON-NLS-1$
	/** IU property to declare the kind of feature (e.g. source or SDK) */
	public static final String P2_PROP_OPENSTLINUX_TYPE = "openstlinux_type"; //$NON-NLS-1$
	/** value of the former property - source code */
	public static final String P2_PROP_OPENSTLINUX_TYPE_SOURCES_VAL = "sources"; //$NON-NLS-1$
	/** value of the former property - SDK */
	public static final String P2_PROP_OPENSTLINUX_TYPE_SDK_VAL = "sdk"; //$NON-NLS-1$

	/** Id of the Open STLinux preferences page */
	public static final String OPENSTLINUX_PREF_PAGE_ID = "com.st.openstlinux.sdk.openstlinux.core.manager"; //$NON-NLS-1$
	
	/** Default version of OpenSTLinux to be used */
	public static final String OPENSTLINUX_DEFAULT_VERSION = "openstlinux-5.4-dunfell-mp1-20-06-24"; //$NON-NLS-1$
	
	/** Key used to store PC prerequisits 'do not display again' state */
	public static final String OSTL_PC_PREREQ_KEY = "ostlPcPrereqKey"; //$NON-NLS-1$
	/** Key used to store Ubuntu distro check 'do not display again' state */
	public static final String OSTL_NOT_UBUNTU_KEY = "ostlNotUbuntuKey"; //$NON-NLS-1$
}
