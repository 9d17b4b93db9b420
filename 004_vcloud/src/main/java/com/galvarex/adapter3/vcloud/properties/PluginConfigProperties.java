/*
 * Loads plugin settings from plugin.properties in the adapter's configuration folder into a single
 * shared instance, then serves string, boolean and int lookups with caller-supplied defaults. Call
 * loadConfigProperties before the getters, or every lookup returns its default.
 */
package com.galvarex.adapter3.vcloud.properties;

import com.galvarex.adapter3.vcloud.VCloudConstants;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class PluginConfigProperties {
    
    /**
     * Created eagerly when the class loads, so getInstance always returns this same object with
     * its one Properties map.
     */
    private static PluginConfigProperties PLUGIN_CONFIG = new PluginConfigProperties();
    private Properties properties;
    
    private PluginConfigProperties() {
        this.properties = new Properties();
    }
    
    /**
     * Any failure while opening or parsing the file reaches the caller as an unchecked
     * RuntimeException, so a missing file stops startup instead of leaving defaults silently in
     * place.
     */
    public void loadConfigProperties() {
        String filename = VCloudConstants.getConfFolderPath() + File.separator + "plugin.properties";
        try(FileInputStream confFile =new FileInputStream(filename)) {
            this.properties.load(confFile);
        } catch (Exception e) {
            throw new RuntimeException("Unable to load configuration file");
        }    
    }

    public String getProperty(String key, String defaultValue) {
        return String.valueOf(this.properties.getOrDefault(key, defaultValue));
    }
    
    /**
     * Boolean.valueOf yields true only for "true" in any case; a present but misspelled value such
     * as "yes" gives false, not the default.
     */
    public boolean getProperty(String key, boolean defaultValue) {
        return Boolean.valueOf(String.valueOf(this.properties.getOrDefault(key, defaultValue)));
    }

    /**
     * The default is returned when the key is missing, and also when the stored text is not an
     * integer, for example "10s".
     */
    public int getProperty(String key, int defaultValue) {
        String stringValue = String.valueOf(this.properties.getOrDefault(key, defaultValue));
        try {
            int intValue = Integer.parseInt(stringValue);
            return intValue;
        } catch(NumberFormatException e) {
            return defaultValue;
        }
    }
    
    public static PluginConfigProperties getInstance() {
        return PLUGIN_CONFIG;
    } 
}
