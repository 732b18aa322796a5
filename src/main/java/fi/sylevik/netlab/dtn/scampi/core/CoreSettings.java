package fi.sylevik.netlab.dtn.scampi.core;

/**
 * This class contains optional settings that affect the Core behaviour.
 */
public final class CoreSettings {
	
	public final boolean discoveryMultihop;

	/**
	 * Package-private, so only code in this package creates settings. The value is final.
	 */
	CoreSettings(boolean discoveryMultihop) {
		this.discoveryMultihop = discoveryMultihop;
	}
	
}
