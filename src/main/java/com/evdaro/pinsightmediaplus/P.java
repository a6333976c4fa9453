package com.evdaro.pinsightmediaplus;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Helper class for fetching properties file contents.  
 * 
 * Strives to support overriding with an external or override properties file.
 */
public class P {
	
	/**
	 * Stays null until the first get or loadSdkProps call. Until then, set is silently dropped.
	 */
	private static Properties _properties = null;
	private static String _defaultFileName = "psm.properties";
	
	/**
	 * Loads properties lazily on first use. Returns null for an unknown name, so callers that
	 * parse or compare the result will throw.
	 */
	public static String get(String name) {
		if (_properties == null) {
			// An empty name means no override resource is found, so only the defaults are loaded.
			loadSdkProps("");
		}
		
		return _properties.getProperty(name);
	}
	
	/**
	 * Changes the in-memory properties only; nothing is written back to a file.
	 */
	public static void set(String name, String value) {
		if (_properties == null) {
			return;
		}
		
		_properties.setProperty(name, value);
	}
	
	public static void loadSdkProps(String fileName) {

		// A fresh Properties is created on every call, so any earlier set() values are lost on
		// reload.
		_properties = new Properties();
		
		try {
		    /*
		        * First load default file, then load the usr file 
		        * and override the previously loaded properties.
		        */
		    ClassLoader loader = Thread.currentThread().getContextClassLoader();
		    InputStream fis = loader.getResourceAsStream(_defaultFileName);
		    
		    if (fis == null) {
		        System.out.println("Default properties file: " + _defaultFileName + " not found.");
		        return;
		    }
		    
		    // Defaults load first so that the second load overwrites only the keys the override
		    // file repeats.
		    _properties.load(fis);
		    fis.close();
		    
		    // A missing override file is not an error; the defaults stay in effect.
		    fis = loader.getResourceAsStream(fileName);
		    if (fis == null) {
		        System.out.println("Please add " + fileName + " to the class path");
		        return;
		    }
		    
		    _properties.load(fis);
		    fis.close();
		    System.out.println("The properties are now loaded from default and: " + fileName);
		    System.out.println("properties: " + _properties);    

		} catch (IOException e) {
			System.err.println("Failed to open property file: fileName");
		    e.printStackTrace();
		}
	}
	
}
