package fi.sylevik.netlab.dtn.scampi.core;

/**
 * An exception that is thrown if a parameter value does not exist or a value is
 * invalid
 */
public class SettingsException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The message carries the full setting name and the offending value.
	 */
	public SettingsException(String message) {
		super(message);
	}

}
