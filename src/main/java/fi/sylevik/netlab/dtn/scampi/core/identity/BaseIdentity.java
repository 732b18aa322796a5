/*
 * Loads or creates a key-backed identity from settings. initFromSettings(Settings, File) resolves
 * the required path setting against the root directory, creates missing parent directories, reads
 * the optional autogenerate flag and validates the file. It then calls the subclass hook
 * initFromSettings(Settings), and only after that calls generate when the file is absent or
 * loadFrom when it exists. Reading subclass settings first lets generate use them. Every failure
 * along the way reaches the caller as a SettingsException.
 */
package fi.sylevik.netlab.dtn.scampi.core.identity;

import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.net.Util;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

public abstract class BaseIdentity
  implements Identity
{
  /**
   * Boolean setting; when it is absent, autogenerate stays false and a missing identity file is an
   * error.
   */
  private static final String SETTING_AUTOGENERATE = "autogenerate";
  public static final String SETTING_PATH = "path";
	
  private boolean autogenerate = false;
  private File rootDirectory;
  
  private File identityFile;

  /**
   * Must run before any other use: until it completes, the identity file and root directory are
   * unset and neither generate nor loadFrom has been called.
   */
  public void initFromSettings( Settings settings, File rootDirectory )
    throws SettingsException
  {
    this.rootDirectory = rootDirectory;
    
    // Figure out the identity file.
    if( !settings.containsSetting( SETTING_PATH ) )
      throw new SettingsException( "No path for the identity file specified. Please add '" +
                                   settings.getNamespace() + "." + SETTING_PATH + "' to your settings.");
    
    String path = settings.getSetting( SETTING_PATH );
    identityFile = new File( this.rootDirectory, path );

    //If the directory structure does not exist, try to create it.
    File parent = identityFile.getParentFile();
    // A null parent means the path has no directory part, so nothing is created; mkdirs is tried
    // only for a parent that does not exist yet.
    if( parent != null && !parent.exists() &&
        !parent.mkdirs() )
    {
      Util.log_error( "Failed to create directories '" + 
                      parent.getAbsolutePath() + "'.", this );
      throw new SettingsException( "Failed to create directory structure for the identity file." );
    }

    if( settings.containsSetting( SETTING_AUTOGENERATE ) )
      this.autogenerate = settings.getBooleanSetting( SETTING_AUTOGENERATE );

    // After this check the file is either an existing regular file or missing with autogenerate
    // true, so the generate branch below is reached only when generation was asked for.
    validateIdentityFile( this.identityFile, this.autogenerate );
    
    // Initialize the sub-class implementation with the settings.
    initFromSettings( settings );

    // After that we should have enough information to initialize the identity from the file
    // or generate a new identity.
    // Note, this is done in a sub-class
    if( !this.identityFile.exists() )
    {
      try
      {
        generate( this.identityFile );
      }
      catch( Exception e )
      {
        // Any exception from generate, including runtime ones, is reported with only its message.
        throw new SettingsException( "Failed to generate identity file '" +
                                     this.identityFile.getAbsolutePath() + "'. (" + e.getMessage() +
                                     ").");
      }
    }
    else
    {
      try
      {
        loadFrom( this.identityFile );
      }
      catch( Exception e )
      {
        throw new SettingsException( "Failed to load identity from file '" +
                                     this.identityFile.getAbsolutePath() + "' (" + e.getMessage() + ").");
        
      }
    }    
  }

  /**
   * Null until initFromSettings(Settings, File) has stored it.
   */
  protected File getRootDirectory()
  {
    return this.rootDirectory;
  }
  
  private void validateIdentityFile( File identityFile, boolean autogenerate )
    throws SettingsException
  {
    if( identityFile.exists() &&
        !identityFile.isFile() )
      throw new SettingsException( "Identity file at path '" + identityFile.getAbsolutePath() +
                                   "' exists but is not a file." );
    else if( !identityFile.exists() &&
             !autogenerate )
      throw new SettingsException( "Identity file does not exist at path '" +
                                   identityFile.getAbsolutePath() +
                                   "' and no autogenerate specified. Please add 'autogenerate' " +
                                   "setting to your configuration or make sure '" +
                                   SETTING_PATH + "' setting points to an existing identity file." );
    
  }
  
  /**
   * Called after the file path is validated but before generate or loadFrom.
   */
  protected abstract void initFromSettings( Settings settings )
    throws SettingsException;

  protected abstract void generate( File path )
    throws IOException, GeneralSecurityException;
  
  protected abstract void loadFrom( File path )
    throws IOException, GeneralSecurityException;
}
