/*
 * Loads named Java properties files from the conf folder under the working directory and caches
 * each in a static map. Later getInstance calls for the same name reuse the first load, so edits
 * to the file are not seen until restart. The getters read one key and return the caller's default
 * when the key is absent or, for getInt, not an integer.
 */
package ib.frame.conf;

import ib.frame.exception.SysException;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Settings file ./conf/&lt;name&gt; (Java properties, UTF-8), loaded once per name.
 */
public class IBConfiguration {

	/**
	 * Guarded by getInstance's class lock; a name whose load failed is not stored, so the next
	 * call tries the file again.
	 */
	private static final Map<String, IBConfiguration> instances = new HashMap<String, IBConfiguration>();

	private final Properties props;

	private IBConfiguration(Properties props) {
		this.props = props;
	}

	public static synchronized IBConfiguration getInstance(String name) throws SysException {
		IBConfiguration conf = instances.get(name);
		if (conf == null) {
			Properties props = new Properties();
			try (Reader reader = Files.newBufferedReader(Paths.get("./conf/" + name), StandardCharsets.UTF_8)) {
				props.load(reader);
			} catch (IOException e) {
				throw new SysException("can't load configuration ./conf/" + name, e);
			}
			conf = new IBConfiguration(props);
			instances.put(name, conf);
		}
		return conf;
	}

	public String get(String key, String def) {
		return props.getProperty(key, def);
	}

	public int getInt(String key, int def) {
		String value = props.getProperty(key);
		if (value == null) {
			return def;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * true for "true", "y" or "yes" (any case).
	 */
	public boolean getBoolean(String key, boolean def) {
		String value = props.getProperty(key);
		if (value == null) {
			return def;
		}
		value = value.trim();
		// Any other set value, including "false", "1" or "on", gives false rather than def.
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("y") || value.equalsIgnoreCase("yes");
	}
}
