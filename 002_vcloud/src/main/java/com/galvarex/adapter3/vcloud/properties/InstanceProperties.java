package com.galvarex.adapter3.vcloud.properties;

import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.exceptions.VCloudAdapterException;
import com.galvarex.alive.common.adapter3.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;

/**
 * Per-instance state file, vcloud_<instanceId>.properties in the work folder. It keeps the last
 * event and condition times between runs.
 */
public class InstanceProperties {

    private static final Logger logger = Logger.getDefaultLogger(InstanceProperties.class.getName());

    private final String instanceName;
    private String propFile = null;
    private final PropertiesConfiguration props =
            new PropertiesConfiguration();

    public InstanceProperties(final String instanceName, final int instanceId) {
        this.instanceName =  instanceName;
        final String workPath = VCloudConstants.getWorkFolderPath();
        // workPath is joined directly to the file name, so it must end with a separator. For
        // example, instance 7 gives vcloud_7.properties.
        final String propFile = workPath + String.format("vcloud_%d.properties", instanceId);

        props.setFileName(propFile);
        logger.info("Prop File is set:" + propFile);
        this.propFile = propFile;
        try {
            final File dir = new File(workPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            final File file = new File(propFile);
            // A start time is written only when the file is new, so existing files keep their
            // stored times. LAST_CONDITION_TIME is never seeded, and getLastConditionTime returns
            // null until it is first set.
            if (!file.exists()) {
                file.createNewFile();
                // Whoever reads these times back must parse this same pattern, in local time.
                final SimpleDateFormat sdf =
                        new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
                // first event processing starts the configured number of minutes in the past
                final int minBack = VCloudProperties.getInstance().minBackIntimeForFirstEventProcessing();
                // With the default of 60 minutes, this is 60 * 60000 = 3,600,000 ms, one hour
                // before now.
                long lst = System.currentTimeMillis() - (minBack * 60000);
                // Clamped so that a large minBack cannot produce a time before the epoch.
                if (lst < 0) {
                    lst = 0;
                }
                final String startTime = sdf.format(new Date(lst));
                // The file is seeded before load() runs, so the load below sees the start time.
                initialize(startTime);
            }
            // All failures below are only logged. The object is still built, and its getters may
            // return null.
            props.load();
        } catch (final ConfigurationException e) {
            logger.error("Unable to load Properties from " + propFile, e);
        } catch (final IOException e) {
            logger.error("Unable to create Properties from " + propFile, e);
        } catch (final VCloudAdapterException e) {
            logger.error("Unable to write START_TIME to instance Properties file (for the first time) " + propFile, e);
        }

        // Set after the first load. After that, reads re-check the file at most once every 60 s.
        final FileChangedReloadingStrategy strategy = new FileChangedReloadingStrategy();
        strategy.setRefreshDelay(60000);
        props.setReloadingStrategy(strategy);
    }

    public String getLastEventTime() {
        logger.info("Prop File is:" + props.getFileName());
        return props.getString("LAST_EVENT_TIME");
    }

    public void setLastEventTime(final String startTime) throws VCloudAdapterException {
        // Lets the reload strategy pick up changes made on disk before the whole file is
        // rewritten.
        props.reload();
        props.setProperty("LAST_EVENT_TIME", startTime);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(new File(propFile));
            // save writes every key held in memory, so LAST_CONDITION_TIME survives. Open and save
            // failures are logged, not rethrown.
            props.save(os);
        } catch (final FileNotFoundException e) {
            logger.error("ERROR: Could not open file '" + propFile + "'", e);
        } catch (final ConfigurationException e) {
            logger.error("ERROR: Could not save file '" + propFile + "'", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (final IOException e) {
                    logger.error("ERROR: Could not close file '" + propFile + "'" + e);
                }
            }
        }
    }

    public String getLastConditionTime() {
        logger.info("Prop File is:" + props.getFileName());
        return props.getString("LAST_CONDITION_TIME");
    }

    public void setLastConditionTime(final String startTime) throws VCloudAdapterException {
        // Same sequence as setLastEventTime: refresh, set the key, then rewrite all keys,
        // including LAST_EVENT_TIME.
        props.reload();
        props.setProperty("LAST_CONDITION_TIME", startTime);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(new File(propFile));
            props.save(os);
        } catch (final FileNotFoundException e) {
            logger.error("ERROR: Could not open file '" + propFile + "'", e);
        } catch (final ConfigurationException e) {
            logger.error("ERROR: Could not save file '" + propFile + "'", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (final IOException e) {
                    logger.error("ERROR: Could not close file '" + propFile + "'" + e);
                }
            }
        }
    }

    public String getInstanceName() {
        return instanceName;
    }

    /**
     * Writes without a reload first. Failures are logged, not rethrown.
     */
    public void initialize(final String startTime) throws VCloudAdapterException {
        props.setProperty("LAST_EVENT_TIME", startTime);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(new File(propFile));
            props.save(os);
        } catch (final FileNotFoundException e) {
            logger.error("ERROR: Could not open file '" + propFile + "'", e);
        } catch (final ConfigurationException e) {
            logger.error("ERROR: Could not save file '" + propFile + "'", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (final IOException e) {
                    logger.error("ERROR: Could not close file '" + propFile + "'" + e);
                }
            }
        }
    }
}
