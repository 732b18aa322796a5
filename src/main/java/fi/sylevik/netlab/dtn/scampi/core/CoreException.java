package fi.sylevik.netlab.dtn.scampi.core;

/**
 * A "regular" exception that can be thrown when executing CoreEvents etc.
 */
public class CoreException extends Exception {

	/**
	 * The class adds no fields, so a constant version is enough.
	 */
	private static final long serialVersionUID = 1L;

	public CoreException(String message) {
		super(message);
	}
	
}
