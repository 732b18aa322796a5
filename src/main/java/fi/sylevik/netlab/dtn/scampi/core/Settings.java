package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.net.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for reading SCAMPI settings. Settings are stored in key-value pairs.
 * All settings are Strings (internal representation) .
 * Settings are organised into namespaces, e.g., "intnet.createMMEnabled=true"
 */

public class Settings {

	/** String->String key->value pairs grouped to namespaces */
	private Map<String, Map<String, String>> namespaces = new HashMap<String, Map<String, String>>();
	
	private String defaultNamespace = null;

	/**
	 * Reads the whole stream as UTF-8 lines of the form "namespace.key=value".
	 */
	public Settings(InputStream inputStream) throws SettingsException,
	UnsupportedEncodingException {
		this.initFromStream(inputStream);
	}
	
	/**
	 * Shares the namespace map with the source, not a copy; only the default namespace is
	 * independent.
	 */
	public Settings(Settings settings) {
		this.namespaces = settings.namespaces;
		this.defaultNamespace = settings.defaultNamespace;
	}

	/**
	 * Constructor
	 * 
	 * @param path
	 *            Path to the settings file
	 * @throws SettingsException
	 * @throws UnsupportedEncodingException
	 */
	public Settings(String path) throws SettingsException,
			UnsupportedEncodingException {
		this.initFromFile(path);
	}
	
	/**
	 * A null namespace is allowed and leaves no default. An empty string is rejected.
	 */
	public Settings(String path, String namespace) throws SettingsException,
		UnsupportedEncodingException {
		this(path);
		if (namespace != null && namespace.length() < 1) {
			Util.log("Invalid namespace (" + namespace + ")", this);
			throw new SettingsException("Invalid namespace (" + namespace + ")");
		}
		defaultNamespace = namespace;
	}

	private void initFromStream(InputStream stream) throws SettingsException,
			UnsupportedEncodingException {
		// Any parse error closes the reader and throws, so a partly read file never yields a
		// Settings object.
		InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
		BufferedReader in = new BufferedReader(reader);
		String line;
		while (true) {
			try {
				line = in.readLine();
			} catch (IOException e) {
				try {
					in.close();
					reader.close();
				} catch (IOException e1) {
					// Silently ignore. Not interested.
				}
				Util.log("Failed to read from settings (" + e.getMessage()
						+ ")", this);
				throw new SettingsException("Failed to read settings ("
						+ e.getMessage() + ")");
			}
			if (line == null) {
				break;
			}
			// Comment line?
			if (line.startsWith("#") || line.trim().length() == 0) {
				continue;
			}

			// Exactly one '=' is required. "a.b=x=y" has three parts and "a.b=" has one, since
			// split drops trailing empty strings, so both are rejected.
			String[] tmp = line.split("=");
			if (tmp.length != 2) {
				try {
					in.close();
					reader.close();
				} catch (IOException e) {
					// Silently ignore. Not interested.
				}
				Util.log("Malformed settings line ('" + line + "')", this);
				throw new SettingsException("Malformed settings line ('"
						+ line + "')");
			}
			// The key must have exactly one dot. "a.b.c=1" and "ab=1" are both rejected.
			String[] tmp2 = tmp[0].split("\\.");
			if (tmp2.length != 2) {
				try {
					in.close();
					reader.close();
				} catch (IOException e) {
					// Silently ignore. Not interested.
				}
				Util.log(
						"Malformed settings line, missing namespace ('" + line
								+ "')", this);
				throw new SettingsException(
						"Malformed settings line, missing namespace ('" + line
								+ "')");
			}
			String namespace = tmp2[0].trim();
			String key = tmp2[1].trim();
			String value = tmp[1].trim();
			if (!namespaces.containsKey(namespace)) {
				namespaces.put(namespace, new HashMap<String, String>());
			}
			// A repeated namespace.key overwrites the earlier value, so the last occurrence wins.
			namespaces.get(namespace).put(key, value);
		}
		try {
			in.close();
			reader.close();
		} catch (IOException e) {
			Util.log("Failed to close streams (" + e.getMessage() + ")", this);
		}
	}

	private void initFromFile(String path) throws SettingsException,
			UnsupportedEncodingException {
		File f = new File(path);
		if (!f.exists() || !f.isFile()) {
			Util.log("Settings file not found at path (" + path + ")", this);
			throw new SettingsException(
					"Settings file not found at path (" + path + ")");
		}
		FileInputStream fin;
		try {
			fin = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			Util.log("Failed to open settings file. (" + e.getMessage() + ")",
					this);
			throw new SettingsException("Failed to open settings file. ("
					+ e.getMessage() + ")");
		}
		// The file stream is closed even when parsing throws.
		try {
			initFromStream(fin);
		} finally {
			try {
				fin.close();
			} catch (IOException e) {
				Util.log_error("Failed to close settings file ("
						+ e.getMessage() + ").", this);
			}
		}
	}

	/**
	 * Returns the value of the setting, if it exists.
	 * 
	 * @param namespace
	 * @param key
	 * @return the value associated with the key, or null, if the setting does
	 *         not exist.
	 */
	public String getSetting(String namespace, String key) {
		// With a null namespace and no default set, settingExists logs and this returns null.
		if (namespace == null)
			namespace = this.defaultNamespace;
		return !settingExists(namespace, key) ? null : namespaces
				.get(namespace).get(key);
	}

	
	public String getSetting(String key) {
		return getSetting(null, key);
	}
	
	public boolean getBooleanSetting(String key) throws SettingsException {
		return getBooleanSetting(null, key);
	}

	/**
	 * Returns a Boolean value for the given key in namespace
	 * 
	 * @param namespace
	 * @param key
	 * @return
	 */
	public boolean getBooleanSetting(String namespace, String key)
			throws SettingsException {
		String valStr = getSetting(namespace, key);
		if (valStr == null) {
			String s;
			if (namespace == null)
				s = this.defaultNamespace;
			else
				s = namespace;
			throw new SettingsException("Setting '" + s + "." + key
					+ "' does not exist.");
		}

		// Only "true" or "false" are accepted, in any letter case. Anything else, or a missing
		// setting, throws.
		if (valStr.equalsIgnoreCase("true")) {
			return true;
		} else if (valStr.equalsIgnoreCase("false")) {
			return false;
		}
		String ns;
		if (namespace == null)
			ns = this.defaultNamespace;
		else
			ns = namespace;
		throw new SettingsException("Unknown value for setting '" + ns + "."
				+ key + "'. Expected 'true' or 'false', found '" + valStr + "'.");
	}

	public double getDoubleSetting(String namespace, String key)
			throws SettingsException {
		String valStr = getSetting(namespace, key);
		if (valStr == null) {
			String s;
			if (namespace == null)
				s = this.defaultNamespace;
			else
				s = namespace;
			throw new SettingsException("Setting '" + s + "." + key
					+ "' does not exist.");
		}

		try {
			return Double.parseDouble(valStr);
		} catch (NumberFormatException e) {
			String ns;
			if (namespace == null)
				ns = this.defaultNamespace;
			else
				ns = namespace;
			throw new SettingsException("Invalid setting '" + ns + "." + key
					+ "' Expected a double, found '" + valStr + "'.");
		}
	}

	/**
	 * Bounds are inclusive.
	 */
	public double getDoubleSetting(String namespace, String key, double min,
			double max) throws SettingsException {
		double val = getDoubleSetting(namespace, key);
		if (val < min || val > max) {
			String s;
			if (namespace == null)
				s = this.defaultNamespace;
			else
				s = namespace;
			throw new SettingsException("Invalid setting '" + s + "." + key
					+ "' Expected a double in range [" + min + "," + max
					+ "], found '" + val + "'.");
		}
		return val;
	}
	
	public double getDoubleSetting(String key, double min, double max) throws SettingsException {
		return getDoubleSetting(null, key, min, max);
	}
	
	public double getDoubleSetting(String key) throws SettingsException {
		return getDoubleSetting(null, key);
	}

	
	
	public int getIntSetting(String key, int min, int max) throws SettingsException {
		return getIntSetting(null, key, min, max);
	}
	
	/**
	 * Returns an integer value for the given key in namespace. The valuse must be between min and max and be an integer. 
	 * @param namespace
	 * @param key
	 * @param min
	 * @param max
	 * @return
	 * @throws SettingsException
	 */
	public int getIntSetting(String namespace, String key, int min, int max)
			throws SettingsException {
		// Bounds are inclusive and checked after any k/m/g multiplier. For example, "2k" with max
		// 1500 fails with 2000.
		int val = getIntSetting(namespace, key);
		if (val < min || val > max) {
			String s;
			if (namespace == null)
				s = this.defaultNamespace;
			else
				s = namespace;
			throw new SettingsException("Invalid setting for '" + s + "."
					+ key + "'. Expected an integer in range [" + min + ", "
					+ max + "], found " + val + ".");
		}
		return val;
	}

	public int getIntSetting(String key) throws SettingsException {
		return getIntSetting(null, key);
	}
	
	/**
	 * Returns an integer value for the given key in namespace
	 * 
	 * @param namespace
	 * @param key
	 * @return
	 * @throws SettingsException
	 */
	public int getIntSetting(String namespace, String key)
			throws SettingsException {
		String setStr = getSetting(namespace, key);
		String raw = setStr;

		if (setStr == null) {
			throw new SettingsException("Setting '" + key + "' does not exist.");
		}

		BigInteger multiplier = null;
		// Kilobyte?
		if (setStr.endsWith("k") || setStr.endsWith("K")) {
			multiplier = BigInteger.valueOf(1000);
			setStr = setStr.substring(0, setStr.length() - 1);
		} // Megabyte?
		else if (setStr.endsWith("m") || setStr.endsWith("M")) {
			multiplier = BigInteger.valueOf(1000000);
			setStr = setStr.substring(0, setStr.length() - 1);
		} // Gigabyte?
		else if (setStr.endsWith("g") || setStr.endsWith("G")) {
			multiplier = BigInteger.valueOf(1000000000);
			setStr = setStr.substring(0, setStr.length() - 1);
		}

		int value;
		try {
			value = Integer.parseInt(setStr);
		} catch (NumberFormatException e) {
			String ns;
			if (namespace == null)
				ns = this.defaultNamespace;
			else
				ns = namespace;
			throw new SettingsException("Invalid value for '" + ns + "."
					+ key + "'. Expected an integer, found '" + setStr + "'.");
		}
		// The product is formed as a BigInteger so overflow can be detected. "3G" becomes
		// 3000000000, which exceeds Integer.MAX_VALUE (2147483647) and throws.
		if (multiplier != null) {
			BigInteger res = BigInteger.valueOf(value);
			res = res.multiply(multiplier);

			BigInteger max = BigInteger.valueOf(Integer.MAX_VALUE);
			BigInteger min = BigInteger.valueOf(Integer.MIN_VALUE);
			// BigInteger.max returns the argument itself unless res is larger, so a reference
			// mismatch means res exceeds the limit; min works the same way for the lower limit.
			if (res.max(max) != max || res.min(min) != min) {
				String s;
				if (namespace == null)
					s = this.defaultNamespace;
				else
					s = namespace;
				throw new SettingsException("Invalid value for '" + s + "."
						+ key + "'. Too large to fit an integer '" + raw + "'.");
			}
			value = res.intValue();
		}
		return value;
	}

	
	public boolean containsSetting(String key) {
		return containsSetting(null, key);
	}
	
	/**
	 * Check if a setting exists.
	 * 
	 * @param namespace
	 * @param key
	 * @return
	 */
	public boolean containsSetting(String namespace, String key) {
		// A null namespace falls back to the default, as in getSetting.
		return getSetting(namespace, key) != null;
	}

	public long getLongSetting(String key, long min, long max) throws SettingsException {
		return getLongSetting(null, key, min, max);
	}
	
	/**
	 * Returns a long value for the given key in namespace. The valuse must be between min and max and be an integer. 
	 * @param namespace
	 * @param key
	 * @param min
	 * @param max
	 * @return
	 * @throws SettingsException
	 */
	public long getLongSetting(String namespace, String key, long min, long max)
			throws SettingsException {
		long val = getLongSetting(namespace, key);
		if (val < min || val > max) {
			String s;
			if (namespace == null)
				s = this.defaultNamespace;
			else
				s = namespace;
			throw new SettingsException("Invalid setting for '" + s + "."
					+ key + "'. Expected an integer in range [" + min + ", "
					+ max + "], found " + val + ".");
		}
		return val;
	}

	public long getLongSetting(String key) throws SettingsException {
		return getLongSetting(null, key);
	}
	
	/**
	 * Returns a long value for the given key in namespace
	 * 
	 * @param namespace
	 * @param key
	 * @return
	 * @throws SettingsException
	 */
	public long getLongSetting(String namespace, String key)
			throws SettingsException {
		// Same suffix rules as getIntSetting, but checked against Long.MAX_VALUE, so "3G" succeeds
		// here.
		String setStr = getSetting(namespace, key);
		String raw = setStr;

		if (setStr == null) {
			throw new SettingsException("Setting '" + key + "' does not exist.");
		}

		BigInteger multiplier = null;
		// Kilobyte?
		if (setStr.endsWith("k") || setStr.endsWith("K")) {
			multiplier = BigInteger.valueOf(1000);
			setStr = setStr.substring(0, setStr.length() - 1);
		} // Megabyte?
		else if (setStr.endsWith("m") || setStr.endsWith("M")) {
			multiplier = BigInteger.valueOf(1000000);
			setStr = setStr.substring(0, setStr.length() - 1);
		} // Gigabyte?
		else if (setStr.endsWith("g") || setStr.endsWith("G")) {
			multiplier = BigInteger.valueOf(1000000000);
			setStr = setStr.substring(0, setStr.length() - 1);
		}

		long value;
		try {
			value = Long.parseLong(setStr);
		} catch (NumberFormatException e) {
			String ns;
			if (namespace == null)
				ns = this.defaultNamespace;
			else
				ns = namespace;
			throw new SettingsException("Invalid value for '" + ns + "."
					+ key + "'. Expected an integer, found '" + setStr + "'.");
		}
		if (multiplier != null) {
			BigInteger res = BigInteger.valueOf(value);
			res = res.multiply(multiplier);

			BigInteger max = BigInteger.valueOf(Long.MAX_VALUE);
			BigInteger min = BigInteger.valueOf(Long.MIN_VALUE);
			if (res.max(max) != max || res.min(min) != min) {
				String s;
				if (namespace == null)
					s = this.defaultNamespace;
				else
					s = namespace;
				throw new SettingsException("Invalid value for '" + s + "."
						+ key + "'. Too large to fit a long '" + raw + "'.");
			}
			value = res.longValue();
		}
		return value;
	}

	/**
	 * Returns a list of string values delimited by the ',' character.
	 * 
	 * @param namespace
	 * @param key
	 * @return
	 */
	public Collection<String> getList(String namespace, String key) {
		// Returns null when the setting is missing, and also when the value is only commas, since
		// split then yields no elements. Empty items between commas are kept as "".
		ArrayList<String> retVal = null;

		String rawValue = getSetting(namespace, key);
		if (rawValue != null) {
			String[] values = rawValue.split(",");
			if (values.length >= 1) {
				retVal = new ArrayList<String>(values.length);
				for (int i = 0; i < values.length; i++) {
					retVal.add(values[i].trim());
				}
			}
		}
		return retVal;
	}
	
	public Collection<String> getList(String key) {
		return getList(null, key);
	}

	/**
	 * Returns a new instance of Settings with defaultNamespace set to namespace
	 * 
	 * @param namespace
	 * @return	new instance of Settings
	 */
	public Settings getSettingsForNamespace(String namespace)
		throws SettingsException {
		// Only namespaces present in the parsed data are accepted. The result shares this object's
		// data.
		if (!namespaces.containsKey(namespace)){
			Util.log("Namespace does not exist (" + namespace + ")", this);
			throw new SettingsException("Namespace does not exist (" + namespace + ")");
		}
		Settings retVal = new Settings(this);
		retVal.setDefaultNamespace(namespace);
		return retVal;
	}
	
	public void setDefaultNamespace(String namespace) {
		this.defaultNamespace = namespace;
	}

	/**
	 * Checks if the given setting exists.
	 * 
	 * @param namespace
	 *            setting namespace
	 * @param key
	 *            setting key
	 * @return <true> if the setting exists, <false> otherwise
	 */
	private boolean settingExists(String namespace, String key) {
		// Every miss is logged, so lookups of optional settings produce log output.
		if (namespace == null) {
			Util.log("No namespace specified.", this);
		} else if (key == null) {
			Util.log("No key specified.", this);
		} else if (!namespaces.containsKey(namespace)) {
			Util.log("Unknown namespace (" + namespace + ")", this);
		} else {
			Map<String, String> names = namespaces.get(namespace);
			if (names.containsKey(key)) {
				return true;
			}
		}
		return false;
	}
	
	public String getNamespace() {
		return this.defaultNamespace;
	}

}
