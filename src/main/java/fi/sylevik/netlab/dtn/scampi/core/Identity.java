package fi.sylevik.netlab.dtn.scampi.core;

import java.io.File;

public abstract class Identity {
	
	protected File root_dir;
	
	/**
	 * Sets the root directory for data files of a an identity. This should be called upon
	 * created but before initializing the identity with initFromSettings(). The root
	 * directory may have contained stale data from a previous run and it may be used with
	 * multiple identities, so both inheritors of Identity and external users should include
	 * identity-specific identifiers (eg. EID) in the files/directories that are stored in the
	 * data directory.
	 * @param dir A directory path.
	 */
	public void setRootDir(File dir) { 
		this.root_dir = dir;
	}
	
	public File getRootDir() {
		return root_dir;
	}

	/**
	 * Abstract so every identity defines its own equality. hashCode() must match it.
	 */
	public abstract boolean equals(Object other);

	public abstract String getEID();

	public abstract int hashCode();

	public abstract void initFromSettings(Settings settings) throws SettingsException;

	public abstract String toString();

}
