/*
 * Each collection cycle, this code builds the parent-to-child map of the vCloud entities that the
 * adapter has cached and reports new resources and new relationships to the CollectResult. It also
 * files vApps under eight status resources: deployed, not deployed, suspended and partially
 * running, each once per adapter instance and once as "All". processRelationship is the entry
 * point: on first use it loads a persisted set of known resource keys from a tab-separated file,
 * then builds the map with getRealtionshipsFromVCloud, runs processRelationships and writes the
 * set back. The shared allVEntities set is filled from the file, extended with every parent seen,
 * pruned of parents not seen, and read by getNotExistingEntities to pick resources to report as
 * gone. The four vApp status sets are refilled by addResource during each map build, so that build
 * must run before processRelationships reads them.
 */
package com.galvarex.adapter3.vcloud;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.galvarex.adapter3.vcloud.exceptions.VCloudAdapterException;
import com.galvarex.adapter3.vcloud.properties.VCloudProperties;
import com.galvarex.adapter3.vcloud.sdk.VappStatus;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.ALPApplication;
import com.galvarex.adapter3.vcloud.vmentity.CloudCell;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.galvarex.adapter3.vcloud.vmentity.Licensing;
import com.galvarex.adapter3.vcloud.vmentity.Organization;
import com.galvarex.adapter3.vcloud.vmentity.ProviderVDC;
import com.galvarex.adapter3.vcloud.vmentity.VApp;
import com.galvarex.adapter3.vcloud.vmentity.VCenter;
import com.galvarex.adapter3.vcloud.vmentity.VMEntity;
import com.galvarex.alive.common.adapter3.CollectResult;
import com.galvarex.alive.common.adapter3.Logger;
import com.galvarex.alive.common.adapter3.Relationships;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.adapter3.config.ResourceConfig;
import com.galvarex.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.galvarex.alive.common.adapter3.describe.MultiLanguageDescriptionsDescribe;
import com.galvarex.alive.common.adapter3.describe.NameDescribe;
import com.galvarex.alive.common.adapter3.describe.ResourceKindDescribe;
import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds state across collection cycles (the known-entity set, the load flag and the status sets),
 * so one instance must be reused for an adapter; a fresh instance would reload the file and lose
 * the current status sets.
 */
public class RelationshipProcessor {
    private final Logger logger;
    private final VCloudAdapter adapter;

    /**
     * Kept sorted by ResourceKey ordering, so the saved file lists keys in that order. It holds
     * keys read from the file plus every parent key of each cycle's map, and is pruned in
     * processRelationships.
     */
    private final Set<ResourceKey> allVEntities = new TreeSet<ResourceKey>();
    /**
     * Starts true and becomes false only after a file load succeeds; a failed load leaves it true
     * so the next cycle tries again.
     */
    private boolean loadResources;
    private boolean firstCycle = true;

    /**
     * These four sets are cleared at the start of each relationship build and refilled by
     * addResource from each vApp's status. Being sets, a vApp met both as parent and as child is
     * counted once.
     */
    private final Set<ResourceKey> deployedVApps = new HashSet<ResourceKey>();
    private final Set<ResourceKey> notDeployedVApps = new HashSet<ResourceKey>();
    private final Set<ResourceKey> suspendedVApps = new HashSet<ResourceKey>();
    private final Set<ResourceKey> partialRunningVApps = new HashSet<ResourceKey>();

    /**
     * Parent key to child keys, sorted by parent key; it is the return type of the relationship
     * build.
     */
    public static class vEntityChildrenMap extends TreeMap<ResourceKey, Collection<ResourceKey>> {
        private static final long serialVersionUID = -1214347085854114374L;
    }

    /**
     * Both flags start true, so the first processRelationship call reads the persisted file before
     * anything else.
     */
    public RelationshipProcessor(AdapterLoggerFactory adapterLoggerFactory, VCloudAdapter adapter) {
        this.logger = adapterLoggerFactory.getLogger(RelationshipProcessor.class);
        this.adapter = adapter;

        this.loadResources = true;
        this.firstCycle = true;
    }

    public void processRelationship(CollectResult collectResult, boolean isAutoDiscoverySupported) throws VCloudAdapterException {
        // Load all resources from file the first time to make the resource creation same as before restart
        if (loadResources) {
            // If loading throws, allVEntities may already hold part of the file; the retry next
            // cycle adds to the same TreeSet, which drops duplicate keys.
            if (this.loadAllResourcesFromFile()) {
                this.loadResources = false;
                if (logger.isDebugEnabled()) {
                    for (ResourceKey resource : this.allVEntities) {
                        logger.debug("from allResources: resource = " + resource);
                    }
                }
            } // else keep loadResources to true for next collect.
        }

        // A null map means the build threw and has already put the adapter instance in error;
        // returning here skips the relationship pass and leaves the file unchanged.
        vEntityChildrenMap parentChildMap = getRealtionshipsFromVCloud(collectResult, isAutoDiscoverySupported);
        if (parentChildMap == null) return; // There was some error

        logger.info("Relationships retrieved from vcloud successfully." + parentChildMap);

        // For deployed, not deployed, partially running and suspended vapps
        String tagVMEntityStatus = "vCloud Entity Status";

        // Create vCloud entity status resources
        if (adapter.isNewResourceKind(tagVMEntityStatus)) {
            // The status resource kind is described only while the adapter still reports it as
            // new, so later cycles skip this block.
            ResourceKindDescribe resKindDescribe = new ResourceKindDescribe();

            // ResourceKind is not yet registered
            resKindDescribe.setKey(tagVMEntityStatus);
            resKindDescribe.setType(4);
            resKindDescribe.setNameKey(1);
            resKindDescribe.setDynamic(true);
            resKindDescribe.setShowTag(true);

            MultiLanguageDescriptionsDescribe nameDescribe = new MultiLanguageDescriptionsDescribe();
            nameDescribe.addName(new NameDescribe(tagVMEntityStatus, tagVMEntityStatus, 1));

            // Registered under the adapter's own kind, the same adapter kind used for the eight
            // status ResourceKeys built in processRelationships.
            collectResult.addResourceKind(adapter.getAdapterKind(), resKindDescribe, nameDescribe);

            logger.debug("New " + tagVMEntityStatus + " added");
        }

        // This runs before the save so that the file holds this cycle's parents and none of the
        // keys pruned in this pass.
        processRelationships(parentChildMap, collectResult);

        // The boolean result is ignored; a failed save is only logged, and the in-memory set stays
        // in use for the next cycle.
        this.saveAllResourcesToFile();
        this.firstCycle = false;
    }

    /**
     * Builds the name from the work folder and the adapter instance resource id. For example, id
     * 42 gives "allParents_42.txt" in that folder, and the save step also uses
     * "allParents_42.txt.bck". The %d format needs an integral id, or String.format throws.
     */
    public String getAllvAppsFilePath() {
        String pathFormat = VCloudConstants.getWorkFolderPath() + "allParents_%d.txt";
        // To differentiate two adapters of the same instances file name has to be different
        return String.format(pathFormat, adapter.getAdapterInstResourceId());
    }

    /**
     * Writes one line per key in allVEntities: adapter kind, resource kind and resource name, each
     * followed by a tab, then the identifiers that are part of uniqueness as key=value pairs
     * joined by ';'. Example line: "K\tR\tN\tk1=v1;k2=v2". Nothing is escaped, so a tab in a name,
     * or a ';' or '=' inside an identifier, changes how the loader splits the line. Returns false
     * on any exception.
     */
    private boolean saveAllResourcesToFile() {
        String filePath = getAllvAppsFilePath();
        String delimiter = "\t";
        String identDelimiter = ";";
        String identKeyValueDelimiter = "=";

        try {
            // The old backup is removed first so that the rename below has a free target name; on
            // some platforms File.renameTo fails if the target exists.
            File bckFile = new File(filePath + ".bck");
            if( bckFile.exists() ) {
                bckFile.delete();
            }

            File allvAppsFile = new File(filePath);
            if (allvAppsFile.exists() && allvAppsFile.isFile()) {
                // The current file becomes the backup before a new one is written. The return
                // values of renameTo and delete are not checked; the delete only has an effect if
                // the rename did not move the file.
                allvAppsFile.renameTo(new File(filePath + ".bck"));
                allvAppsFile.delete();
            }

            // FileWriter creates the file or truncates it, so the output always holds the whole
            // current set and never an appended copy.
            FileWriter fw = new FileWriter(filePath);
            BufferedWriter buffer = new BufferedWriter(fw);

            for (ResourceKey vApp : this.allVEntities) {
                StringBuilder sb = new StringBuilder(512);

                sb.append(vApp.getAdapterKind()).append(delimiter);         // 0
                sb.append(vApp.getResourceKind()).append(delimiter);      // 1
                sb.append(vApp.getResourceName()).append(delimiter);         // 2

                // This has to be the last field since the others fields are all parsed by delimiters and if the delimiter is not in the text the parsing doesn't work
                boolean firstIdent = true;
                // If a key has no uniqueness identifiers, its line ends with a bare tab. The
                // loader's trim and split then give three fields instead of four, and the loader
                // rejects that line.
                for (ResourceIdentifierConfig ric : vApp.getIdentifiers()) {
                    if (ric.isPartOfUniqueness()) {
                        if (firstIdent)
                            firstIdent = false;
                        else sb.append(identDelimiter);

                        String key = ric.getKey();
                        String value = ric.getValue();

                        sb.append(key).append(identKeyValueDelimiter).append(value);
                    }
                }

                // The platform line separator is used; BufferedReader.readLine on load accepts \n,
                // \r\n or \r.
                sb.append(System.getProperty("line.separator"));

                if (logger.isDebugEnabled()){
                    logger.debug( String.format("Writing to all vApps file=%s  ==> %s", filePath, sb.toString()) );
                }

                buffer.write(sb.toString());
            }

            // Closing flushes the BufferedWriter; until then part of the output may sit in the
            // buffer.
            buffer.close();
        } catch (Exception e) {
            String errMsg = "Error saving all vApps to file=" + filePath;
            logger.error(errMsg, e);

            return false;
        }

        return true;
    }

    /**
     * Reads back the format written by saveAllResourcesToFile into allVEntities. A missing file is
     * created empty, so a first run loads nothing and returns true. Malformed lines are logged and
     * skipped, so the method returns false only when an exception is thrown.
     */
    private boolean loadAllResourcesFromFile() {
        String filePath = getAllvAppsFilePath();
        int numFields = 4;
        int numIdentFields = 2;
        String delimiter = "\t";
        String identDelimiter = ";";
        String identKeyValueDelimiter = "=";

        File file = new File(filePath);
        try {
            if (file.exists() == false) {
                file.createNewFile();
            }

            BufferedReader br = new BufferedReader(new FileReader(file));

            String[] parts = new String[numFields];
            String[] identParts = new String[numFields];

            String strLine = "";
            int lineNumber = 0;
            int corruptedLine = 0;
            while ((strLine = br.readLine()) != null) {
                String adapterKind = "";
                String resourceKind = "";
                String resourceName = "";
                String resourceIdents = "";

                lineNumber++;
                // trim strips every character up to the space character, tabs included. For
                // example, "K\tR\tN\t" becomes "K\tR\tN" and then yields only three fields.
                strLine = strLine.trim();
                if (strLine.length() == 0) continue;

                // split takes a regex, and "\t" matches one tab. Trailing empty strings are
                // dropped, so "K\tR\tN\t" and "K\tR\tN" both give length 3 and are rejected as
                // corrupted.
                parts = strLine.split(delimiter);
                if (parts.length != numFields) {
                    corruptedLine++;
                    logger.error("Number of fields=" + parts.length + " <> expected number of fields=" + numFields);
                    logger.error("Corrupted line=" + lineNumber + " file=" + filePath);
                    continue;
                }

                adapterKind = parts[0];
                resourceKind = parts[1];
                resourceName = parts[2];
                resourceIdents = parts[3];

                // Empty middle fields survive the split. For example, "K\t\tN\tk=v" gives four
                // parts with an empty kind, so the line is caught here rather than by the field
                // count.
                if (adapterKind.isEmpty() == true || resourceKind.isEmpty() == true || resourceName.isEmpty() == true || resourceIdents.isEmpty() == true) {
                    corruptedLine++;
                    logger.error("Some fields are blank --> " + strLine);
                    logger.error("Corrupted line=" + lineNumber + " file=" + filePath);
                    continue;
                }

                // The ResourceKey constructor takes name, kind and adapter kind, which is the
                // reverse of the order on the line.
                ResourceKey resource = new ResourceKey(resourceName, resourceKind, adapterKind);

                identParts = resourceIdents.split(identDelimiter);
                // At most two identifier pairs are allowed, except for the kind "VCloudAdapter
                // Instance", which may carry any number. For example, "a=1;b=2;c=3" on a VAPP line
                // is rejected and the whole line is skipped.
                if (identParts.length > numIdentFields && !resourceKind.equals("VCloudAdapter Instance")) {
                    corruptedLine++;
                    logger.error("Number of identifier fields=" + identParts.length + " <> expected number of identifier fields=" + numIdentFields);
                    logger.error("Corrupted line=" + lineNumber + " file=" + filePath);
                    continue;
                }

                for (int i = 0; i < identParts.length; i++) {
                    // A pair like "k=" splits to ["k"] because the trailing empty value is
                    // dropped; it ends with '=', so it is only logged at info level. That
                    // identifier is skipped, but the rest of the line is still used.
                    String keyValue[] = identParts[i].split(identKeyValueDelimiter);
                    if (keyValue.length != 2 && identParts[i].endsWith(identKeyValueDelimiter)) {
                    	logger.info("Value has not been provided for this key");
                        logger.info("Corrupted line=" + lineNumber + " file=" + filePath);
                        continue;
                    }
                    // Any other malformed pair is skipped with an error, for example "a=b=c"
                    // (three parts) or "abc" (one part, no '='); the remaining pairs on the line
                    // are still added.
                    if (keyValue.length != 2) {
                        logger.error("Number of key-value fields=" + keyValue.length + " <> expected number of key-value fields=2");
                        logger.error("Corrupted line=" + lineNumber + " file=" + filePath);
                        continue;
                    }

                    if (keyValue.length == 2) {
                        String key = keyValue[0];
                        String value = keyValue[1];
                        // The true flag marks the identifier as part of uniqueness, which matches
                        // the filter the save step applies. The identifier then round-trips on the
                        // next save.
                        ResourceIdentifierConfig ric = new ResourceIdentifierConfig(key, value, true);
                        resource.addIdentifier(ric);
                    }
                }

                // Keys that ResourceKey.isValid rejects are dropped without any log, for example a
                // line left with no usable identifier pairs.
                if (resource.isValid() == true) {
                    this.allVEntities.add(resource);
                }
            }
        } catch (Exception e) {
            String errMsg = "Could not load vApps from the file: " + e.getMessage();
            logger.error(errMsg, e);
            return false;
        }

        return true;
    }

    /**
     * Returns, for each parent whose child collection is new or changed since the last stored map,
     * only the children added since then. Maps.difference gives keys whose values differ (compared
     * with the collections' equals) and keys only in the current map. Parents that disappeared and
     * removed children are not reported. Example: last {P=[a,b]}, current {P=[b,c], Q=[d]} gives
     * {P=[c], Q=[d]}. The current map is then stored as the new baseline, so a second call in the
     * same cycle returns an empty map.
     */
    Map<ResourceKey, Collection<ResourceKey>> getRelationshipUpdates(
    		Map<ResourceKey, Collection<ResourceKey>> currentRelationships) {
    	
        Map<ResourceKey, Collection<ResourceKey>> relationshipUpdates = new TreeMap<ResourceKey, Collection<ResourceKey>>();

        Map<ResourceKey, Collection<ResourceKey>> lastRelationships = adapter.getLastRelationships();
        MapDifference<ResourceKey, Collection<ResourceKey>> relationshipDifference = 
        		Maps.difference(lastRelationships, currentRelationships);
        
        logger.debug("relationshipDifference: " + relationshipDifference);
        
        java.util.Collection<ResourceKey> resourceKeysWithRelationshipDiff = 
        		new HashSet<ResourceKey>(relationshipDifference.entriesDiffering().keySet());
        resourceKeysWithRelationshipDiff.addAll(relationshipDifference.entriesOnlyOnRight().keySet());

        for (ResourceKey resourceKey : resourceKeysWithRelationshipDiff) {
            // Works on a copy so that removeAll cannot change the caller's child collection; a
            // missing entry is treated as an empty set.
            Collection<ResourceKey> currentChildren = new HashSet<ResourceKey>(currentRelationships.get(resourceKey) != null ? currentRelationships.get(resourceKey) : new HashSet<ResourceKey>());
            Collection<ResourceKey> lastChildren = lastRelationships.get(resourceKey);
            if (lastChildren != null) {
                currentChildren.removeAll(lastChildren);
            }
            // A parent whose children only shrank, for example [a,b] becoming [a], ends with an
            // empty difference and is left out.
            if (currentChildren.size() > 0) {
                relationshipUpdates.put(resourceKey, currentChildren);
            }
        }

        logger.debug("relationship updates: " + relationshipUpdates);
        // The baseline is replaced whether or not any update was found.
        adapter.setLastRelationships(currentRelationships);
        
        return relationshipUpdates;
    }

    /**
     * Turns one cycle's map into a Relationships batch. It records changed parents, prunes
     * allVEntities, makes sure the eight status resources exist, and files each vApp under the
     * status tags that match this cycle's status sets.
     */
    private void processRelationships(
    		Map<ResourceKey, Collection<ResourceKey>> vParentChildMap,
    		CollectResult collectResult) throws VCloudAdapterException{
        Relationships relationships = new Relationships();

    	HashSet<String> adapterKinds = new HashSet<String>();
        adapterKinds.add("vCloud");
        // Parents are added before pruning, so every key in this cycle's map is kept.
        this.allVEntities.addAll(vParentChildMap.keySet());

        // Only parents with newly added children get an entry, but the entry carries the full
        // current child set, not just the added ones. resetRelationships() chooses
        // setRelationships or addRelationships for it.
        Map<ResourceKey, Collection<ResourceKey>> relationshipUpdates = this.getRelationshipUpdates(vParentChildMap);
        for (ResourceKey vEntity : relationshipUpdates.keySet()) {
            Collection<ResourceKey> currentChildren = vParentChildMap.get(vEntity);
            if (currentChildren != null && currentChildren.size() > 0) {
                if (VCloudProperties.getInstance().resetRelationships()) {
                    relationships.setRelationships(vEntity, currentChildren);
                } else {
                    relationships.addRelationships(vEntity, currentChildren); 
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("SETTING RELATIONSHIP vEntity=" + vEntity + " Child Size=" + currentChildren.size());
                }
            }
        }

        // Keys of kinds that are not being collected (VAPP when vApps are off, VIRTUAL_MACHINE or
        // VirtualMachine when VMs are off) stay in the set even when absent, so they are not
        // reported as gone. Any other key missing from this cycle's map is removed. Example: a key
        // loaded from the file but no longer cached is removed here, and getNotExistingEntities
        // then reports it.
        Set<ResourceKey> removedvEntities = new TreeSet<ResourceKey>();
        for (ResourceKey vEntity : this.allVEntities) {
            String resourceKind = vEntity.getResourceKind();
            // && binds tighter than ||, so this reads as (VAPP and vApps off) or (a VM kind and
            // VMs off).
            if (resourceKind.equals("VAPP") && !adapter.isCollectvApps() ||
                    (resourceKind.equals("VIRTUAL_MACHINE") || resourceKind.equals("VirtualMachine")) && !adapter.isCollectVMs()) {
                // Kinds that are not collected are kept in this.allVEntities
            } else {
                if (vParentChildMap.containsKey(vEntity) == false) {
                    removedvEntities.add(vEntity);
                }
            }
        }

        this.allVEntities.removeAll(removedvEntities);

        // Each of the eight status resources is added as new when the adapter does not know it;
        // otherwise it is marked as receiving data. Per-instance names append the adapter instance
        // resource name, for example "Deployed-vApps:vcd1" for an instance named vcd1; the "All"
        // names carry no instance part.
        String resName = "Deployed-vApps:" + adapter.getAdapterInstResource().getResourceName();
        ResourceKey deployedvAppsTagValue = new ResourceKey(resName, "vCloud Entity Status", adapter.getAdapterKind());
        if (adapter.isNewResource(deployedvAppsTagValue)) {
            collectResult.addNewResource(deployedvAppsTagValue);
        } else {
            // If the adapter has no monitoring config for a known key, its status is simply left
            // untouched.
            ResourceConfig resConfig = adapter.getMonitoringResource(deployedvAppsTagValue);
            if (resConfig != null) {
                adapter.setResourceStatus(resConfig, CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING);
            }
        }

        ResourceKey deployedvAppsTagValueAll = new ResourceKey("Deployed-vApps:All", "vCloud Entity Status", adapter.getAdapterKind());
        if (adapter.isNewResource(deployedvAppsTagValueAll)) {
            collectResult.addNewResource(deployedvAppsTagValueAll);
        } else {
            ResourceConfig resConfig = adapter.getMonitoringResource(deployedvAppsTagValueAll);
            if (resConfig != null) {
                adapter.setResourceStatus(resConfig, CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING);
            }
        }

        resName = "NotDeployed-vApps:" + adapter.getAdapterInstResource().getResourceName();
        ResourceKey notDeployedvAppsTagValue = new ResourceKey(resName, "vCloud Entity Status", adapter.getAdapterKind());
        if (adapter.isNewResource(notDeployedvAppsTagValue)) {
            collectResult.addNewResource(notDeployedvAppsTagValue);
        } else {
            ResourceConfig resConfig = adapter.getMonitoringResource(notDeployedvAppsTagValue);
            if (resConfig != null) {
                adapter.setResourceStatus(resConfig, CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING);
            }
        }

        ResourceKey notdeployedvAppsTagValueAll = new ResourceKey("NotDeployed-vApps:All", "vCloud Entity Status", adapter.getAdapterKind());
        if (adapter.isNewResource(notdeployedvAppsTagValueAll)) {
            collectResult.addNewResource(notdeployedvAppsTagValueAll);
        } else {
            ResourceConfig resConfig = adapter.getMonitoringResource(notdeployedvAppsTagValueAll);
            if (resConfig != null) {
                adapter.setResourceStatus(resConfig, CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING);
            }
        }

        resName = "Suspended-vApps:" + adapter.getAdapterInstResource().getResourceName();
        ResourceKey suspendedvAppsTagValue = new ResourceKey(resName, "vCloud Entity Status", adapter.getAdapterKind());
        if (adapter.isNewResource(suspendedvAppsTagValue)) {
            collectResult.addNewResource(suspendedvAppsTagValue);
        } else {
            ResourceConfig resConfig = adapter.getMonitoringResource(suspendedvAppsTagValue);
            if (resConfig != null) {
                adapter.setResourceStatus(resConfig, CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING);
            }
        }

        ResourceKey suspendedvAppsTagValueAll = new ResourceKey("Suspended-vApps:All", "vCloud Entity Status", adapter.getAdapterKind());
        if (adapter.isNewResource(suspendedvAppsTagValueAll)) {
            collectResult.addNewResource(suspendedvAppsTagValueAll);
        } else {
            ResourceConfig resConfig = adapter.getMonitoringResource(suspendedvAppsTagValueAll);
            if (resConfig != null) {
                adapter.setResourceStatus(resConfig, CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING);
            }
        }

        resName = "PartiallyRunning-vApps:" + adapter.getAdapterInstResource().getResourceName();
        ResourceKey partiallyRunningvAppsTagValue = new ResourceKey(resName, "vCloud Entity Status", adapter.getAdapterKind());
        if (adapter.isNewResource(partiallyRunningvAppsTagValue)) {
            collectResult.addNewResource(partiallyRunningvAppsTagValue);
        } else {
            ResourceConfig resConfig = adapter.getMonitoringResource(partiallyRunningvAppsTagValue);
            if (resConfig != null) {
                adapter.setResourceStatus(resConfig, CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING);
            }
        }

        ResourceKey partiallyRunningvAppsTagValueAll = new ResourceKey("PartiallyRunning-vApps:All", "vCloud Entity Status", adapter.getAdapterKind());
        if (adapter.isNewResource(partiallyRunningvAppsTagValueAll)) {
            collectResult.addNewResource(partiallyRunningvAppsTagValueAll);
        } else {
            ResourceConfig resConfig = adapter.getMonitoringResource(partiallyRunningvAppsTagValueAll);
            if (resConfig != null) {
                adapter.setResourceStatus(resConfig, CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING);
            }
        }

        // For Deployed, Not Deployed, Suspended & PartiallyRunning Resources
        // First remove the relationships of each resource from the status resources it does not belong to.
        // Then relationships are added according to their status: All & per adapter instance
        
        
        relationships.removeRelationships(deployedvAppsTagValue, this.notDeployedVApps);
        // Example: a vApp powered on last cycle and suspended now is only in suspendedVApps. It is
        // removed from the Deployed tag here and added under the Suspended tag below. A tag is
        // never stripped of members of its own set.
        relationships.removeRelationships(deployedvAppsTagValue, this.suspendedVApps);
        relationships.removeRelationships(deployedvAppsTagValue, this.partialRunningVApps);

        relationships.removeRelationships(notDeployedvAppsTagValue, this.deployedVApps);
        relationships.removeRelationships(notDeployedvAppsTagValue, this.suspendedVApps);
        relationships.removeRelationships(notDeployedvAppsTagValue, this.partialRunningVApps);

        relationships.removeRelationships(suspendedvAppsTagValue, this.deployedVApps);
        relationships.removeRelationships(suspendedvAppsTagValue, this.notDeployedVApps);
        relationships.removeRelationships(suspendedvAppsTagValue, this.partialRunningVApps);

        relationships.removeRelationships(partiallyRunningvAppsTagValue, this.deployedVApps);
        relationships.removeRelationships(partiallyRunningvAppsTagValue, this.notDeployedVApps);
        relationships.removeRelationships(partiallyRunningvAppsTagValue, this.suspendedVApps);


        // Set the relationships under the per adapter instance status tags
        relationships.addRelationships(deployedvAppsTagValue, this.deployedVApps);
        // The per-instance tags receive exactly this cycle's status sets.
        relationships.addRelationships(notDeployedvAppsTagValue, this.notDeployedVApps);
        relationships.addRelationships(suspendedvAppsTagValue, this.suspendedVApps);
        relationships.addRelationships(partiallyRunningvAppsTagValue, this.partialRunningVApps);

        // The same remove-then-add pattern is repeated for the four "All" tags, using the same
        // status sets.
        relationships.removeRelationships(deployedvAppsTagValueAll, this.notDeployedVApps);
        relationships.removeRelationships(deployedvAppsTagValueAll, this.suspendedVApps);
        relationships.removeRelationships(deployedvAppsTagValueAll, this.partialRunningVApps);

        relationships.removeRelationships(notdeployedvAppsTagValueAll, this.deployedVApps);
        relationships.removeRelationships(notdeployedvAppsTagValueAll,this.suspendedVApps);
        relationships.removeRelationships(notdeployedvAppsTagValueAll,  this.partialRunningVApps);

        relationships.removeRelationships(suspendedvAppsTagValueAll, this.deployedVApps);
        relationships.removeRelationships(suspendedvAppsTagValueAll, this.notDeployedVApps);
        relationships.removeRelationships(suspendedvAppsTagValueAll, this.partialRunningVApps);

        relationships.removeRelationships(partiallyRunningvAppsTagValueAll, this.deployedVApps);
        relationships.removeRelationships(partiallyRunningvAppsTagValueAll, this.notDeployedVApps);
        relationships.removeRelationships(partiallyRunningvAppsTagValueAll, this.suspendedVApps);

        // Set the relationships under 'All' Tag
        relationships.addRelationships( deployedvAppsTagValueAll, this.deployedVApps);
        // A vApp whose status is none of the four is in no set, so it is neither added to nor
        // removed from any tag.
        relationships.addRelationships( notdeployedvAppsTagValueAll, this.notDeployedVApps);
        relationships.addRelationships( suspendedvAppsTagValueAll, this.suspendedVApps);
        relationships.addRelationships( partiallyRunningvAppsTagValueAll, this.partialRunningVApps);
        
        // Every relationship change from this pass, entity and status alike, goes out in one
        // Relationships object.
        collectResult.addRelationships(relationships);

        // The dump is built only at debug level, since it walks every parent and child.
        if (logger.isDebugEnabled()) logRelationships(relationships);
    }

    /**
     * Walks every resource config the adapter holds and returns those that should be treated as
     * gone. NSXAdapter Instance resources and kinds that are not being collected are skipped.
     * Status resources are returned when their name is not one of the eight current names; for
     * example, after the instance is renamed, "Deployed-vApps:oldname" is returned. Any other
     * resource is returned when allVEntities lacks it, so the answer is only as current as the
     * last processRelationship. Before the first load, every such resource would be returned.
     */
    public Set<ResourceKey> getNotExistingEntities() throws VCloudAdapterException {
        Set<ResourceKey> notExistingVEntitySet = new HashSet<ResourceKey>();

        Collection<ResourceConfig> arc = this.adapter.getAllResourceConfigs();
        Set<String> collectingVCloudEntityStatus = new HashSet<String>();

        collectingVCloudEntityStatus.add("Deployed-vApps:" + adapter.getAdapterInstResource().getResourceName());
        collectingVCloudEntityStatus.add("NotDeployed-vApps:" + adapter.getAdapterInstResource().getResourceName());
        collectingVCloudEntityStatus.add("Suspended-vApps:" + adapter.getAdapterInstResource().getResourceName());
        collectingVCloudEntityStatus.add("PartiallyRunning-vApps:" + adapter.getAdapterInstResource().getResourceName());
        collectingVCloudEntityStatus.add("Deployed-vApps:All");
        collectingVCloudEntityStatus.add("NotDeployed-vApps:All");
        collectingVCloudEntityStatus.add("Suspended-vApps:All");
        collectingVCloudEntityStatus.add("PartiallyRunning-vApps:All");

        for (ResourceConfig rc : arc) {
            ResourceKey vEntity = rc.getResourceKey();
            String resourceKind = vEntity.getResourceKind();
            if (resourceKind.equals("NSXAdapter Instance")) continue;
            if (resourceKind.equals("VAPP") && !adapter.isCollectvApps() ||
                    (resourceKind.equals("VIRTUAL_MACHINE") || resourceKind.equals("VirtualMachine")) && !adapter.isCollectVMs()) {
                continue;    // do nothing
            }
            if (vEntity.getResourceKind().equals("vCloud Entity Status")) {
                if (!collectingVCloudEntityStatus.contains(vEntity.getResourceName())) {
                	logger.info("Not Existing : " + vEntity.getResourceName());
                    notExistingVEntitySet.add(vEntity);
                }
            } else if( this.allVEntities.contains(vEntity) == false) {
                logger.info("********** VEntity = " + vEntity.getResourceName() + " of Kind = " + vEntity.getResourceKind() + " Has been removed from vCloud = " + adapter.getAdapterInstResource().getResourceName());
                notExistingVEntitySet.add(vEntity);
            }
        }

        return notExistingVEntitySet;
    }

    /**
     * Writes each parent with its identifiers, followed by its children with theirs, into one
     * debug log message.
     */
    private void logRelationships(Relationships relationships) {
        StringBuilder sb = new StringBuilder(512);

        sb.append("\n*****************************************\n");

        Collection<Relationships.RelationshipItem> colRelItem = relationships.getRelationshipItems();

        for (Relationships.RelationshipItem ri : colRelItem) {
            ResourceKey parent = ri.getParent();
            sb.append("\n\tParent = " + parent.getAdapterKind() + " - " + parent.getResourceKind() + " - " + parent.getResourceName());
            List<ResourceIdentifierConfig> prics = parent.getIdentifiers();
            sb.append(" PIDS: ");
            for (ResourceIdentifierConfig pric : prics) {
                sb.append(pric.getKey() + "=" + pric.getValue() + ";");
            }
            sb.append(".\n");

            Collection<ResourceKey> children = ri.getChildren();
            for (ResourceKey child : children) {
                sb.append("\t\tChild = " + child.getAdapterKind() + " - " + child.getResourceKind() + " - " + child.getResourceName());
                List<ResourceIdentifierConfig> crics = child.getIdentifiers();
                sb.append(" \t\tCIDS: ");
                for (ResourceIdentifierConfig cric : crics) {
                    sb.append(cric.getKey() + "=" + cric.getValue() + ";");
                }
            }
        }

        sb.append("\n*****************************************\n");

        logger.debug(sb.toString());
    }

    // record relationships
    private vEntityChildrenMap getRealtionshipsFromVCloud(CollectResult collectResult, boolean isAutoDiscoverySupported) {
        vEntityChildrenMap result = new vEntityChildrenMap();
    	// Clearing here means the status sets hold only vApps met during this build; addResource
    	// refills them.
    	deployedVApps.clear();
        notDeployedVApps.clear();
        suspendedVApps.clear();
        partialRunningVApps.clear();
        
        ResourceConfig adapterInstance = adapter.getAdapterConfig().getAdapterInstResource();
        Set<ResourceKey> adapterInstanceResourceChildren = new HashSet<ResourceKey>();
        try {
            Map<String, IEntity> cache = adapter.getVcloudCache();
            Map<String, Collection<String>> relationshipMap = adapter.getRelationshipMap();
            Map<String, Collection<String>>	datastoreMorRefToStoragePolicyRelationship = adapter.getDatastoreMorRefToStoragePolicyRelationship();
            Map<String, String> datastoreMorRefToUUIDMap = adapter.getDatastoreMorRefToUUIDMap();
            
            // Adds each datastore's storage policies as children under the datastore UUID, writing
            // into the map returned by getRelationshipMap. Example: morRef "ds-1" mapped to UUID
            // "u1" with policies [p1,p2] makes relationshipMap["u1"] gain p1 and p2. Datastores
            // with no UUID mapping or no policies are skipped.
            for(String key : datastoreMorRefToStoragePolicyRelationship.keySet()) {
            	String datastoreUUID = datastoreMorRefToUUIDMap.get(key);
            	if(datastoreUUID != null) {
            		Collection<String> storagePolicyUUIDs = datastoreMorRefToStoragePolicyRelationship.get(key);
            		if(storagePolicyUUIDs != null) {
            			Collection<String> existingChildren = relationshipMap.get(datastoreUUID);
            			if(existingChildren == null) {
            				existingChildren =  Collections.synchronizedCollection(new HashSet<String>());
            			}
            			existingChildren.addAll(storagePolicyUUIDs);
            			relationshipMap.put(datastoreUUID, existingChildren);
            		}
            	}
            }

            // Every cached entity becomes a key in the result, with an empty child set if it has
            // none, so each one ends up in allVEntities. addResource runs for the parent and for
            // each child, so one entity can pass through it more than once in a build.
            for (String key : cache.keySet()) {
                IEntity parentResource = cache.get(key);
                ResourceKey parentResourceKey = parentResource.getResourceKey();
                addResource(collectResult, adapterInstanceResourceChildren, parentResource);

                Set<ResourceKey> childResourceKeys = new HashSet<ResourceKey>();
                Collection<String> children = relationshipMap.get(key);

                if (children != null) {
                    for (String child : children) {
                    	if(child != null) {
	                        IEntity childResource = cache.get(child);
	                        // Child ids that are not in the cache are skipped, so a dangling link
	                        // adds nothing.
	                        if(childResource==null){
	            			    continue;
	            		    }
	                        ResourceKey childResourceKey = childResource.getResourceKey();
	                        addResource(collectResult, adapterInstanceResourceChildren, childResource);
	                    	childResourceKeys.add(childResourceKey);
                    	}
                    }
                }

                // If an earlier step already put this parent in the map, its child collection is
                // extended in place rather than replaced.
                Collection<ResourceKey> existingchildren = result.get(parentResourceKey);
                if (existingchildren == null) {
                    existingchildren = childResourceKeys;
                } else {
                    existingchildren.addAll(childResourceKeys);
                }
                result.put(parentResourceKey,existingchildren );
            }

            // The adapter instance becomes the parent of the top-level kinds that addResource
            // collected, merged with any children it already had.
            Collection<ResourceKey> existingchildren = result.get(adapterInstance.getResourceKey());
            if (existingchildren == null) {
                existingchildren = adapterInstanceResourceChildren;
            } else {
                existingchildren.addAll(adapterInstanceResourceChildren);
            }
            result.put(adapterInstance.getResourceKey(), existingchildren);

            // Links each cached vCloud entity to its VM entities. Keys missing from the cache and
            // null VM entries are skipped.
            Map<String, Collection<VMEntity>> vcloudToVMEntity = adapter.getvCloudEntityToVMEntityMap();
            for (String key : vcloudToVMEntity.keySet()) {
                IEntity parentResource = cache.get(key);
                if (parentResource != null) {
                    ResourceKey parentResourceKey = parentResource.getResourceKey();
                    Set<ResourceKey> childResourceKeys = new HashSet<ResourceKey>();
                    Collection<VMEntity> children = vcloudToVMEntity.get(key);
                    if (children != null) {
                        for (VMEntity vmEntity : vcloudToVMEntity.get(key)) {
                            if (vmEntity != null) {
                                childResourceKeys.add(vmEntity.getResourceKey());
                            }
                        }
                    }

                    Collection<ResourceKey> existingchildren1 = result.get(parentResourceKey);
                    if (existingchildren1 == null) {
                        existingchildren1 = childResourceKeys;
                    } else {
                        existingchildren1.addAll(childResourceKeys);
                    }
                    result.put(parentResourceKey, existingchildren1);
                }
            }

            // The reverse direction: each VM entity becomes a parent of the cached vCloud entities
            // it maps to. Its key enters the result even when none of those entities are cached.
            Map<VMEntity, Collection<String>> vmToVCloudEntity = adapter.getVmEntityTovCloudEntityMap();
            for (VMEntity parentResource : vmToVCloudEntity.keySet()) {
                ResourceKey parentResourceKey = parentResource.getResourceKey();
                Set<ResourceKey> childResourceKeys = new HashSet<ResourceKey>();
                Collection<String> children = vmToVCloudEntity.get(parentResource);

                if (children != null) {
                    for (String vcloudEntityKey : children) {
                        IEntity childResource = cache.get(vcloudEntityKey);
                        if (childResource != null) {
                            childResourceKeys.add(childResource.getResourceKey());
                        }
                    }
                }

                Collection<ResourceKey> existingchildren1 = result.get(parentResourceKey);
                if (existingchildren1 == null) {
                    existingchildren1 = childResourceKeys;
                } else {
                    existingchildren1.addAll(childResourceKeys);
                }
                result.put(parentResourceKey,existingchildren1 );
            }

            // Add NSX edge resources as children of the matching vCloud entities
            Map<String, ResourceDto> vcdEdgeUUIDtoNSXEdgeMap = adapter.getvCloudEntityToNSXEntityMap();
            // For cached entities that have a mapped NSX edge, a new child set is built from the
            // edge's key plus any children already recorded, and it replaces the entry. The
            // ResourceDto key is converted with MiscUtils.getResourceKey.
            for (String key : cache.keySet()) {
            	IEntity parentResource = cache.get(key);
            	ResourceKey parentResourceKey = parentResource.getResourceKey();
            	Set<ResourceKey> childResourceKey = new HashSet<ResourceKey>();
            	if (vcdEdgeUUIDtoNSXEdgeMap.containsKey(key)) {
            		ResourceKey resourceKey =  MiscUtils.getResourceKey(vcdEdgeUUIDtoNSXEdgeMap.get(key).getResourceKey());
            		childResourceKey.add(resourceKey);
            		if (result.get(parentResourceKey) != null) childResourceKey.addAll(result.get(parentResourceKey));
            		result.put(parentResourceKey, childResourceKey);
            	}
            }

            // Add K8 namespace resources as children of the matching vCloud entities
            Map<String, ResourceDto> k8PolicyToNameSpaceEntityMap = adapter.getK8PolicyToNameSpaceMap();
            // Same merge pattern as the NSX step, adding the mapped K8 namespace as a child of the
            // matching cached entity.
            for (String key : cache.keySet()) {
            	IEntity parentResource = cache.get(key);
            	ResourceKey parentResourceKey = parentResource.getResourceKey();
            	Set<ResourceKey> childResourceKey = new HashSet<ResourceKey>();
            	if (k8PolicyToNameSpaceEntityMap.containsKey(key)) {
            		ResourceKey resourceKey =  MiscUtils.getResourceKey(k8PolicyToNameSpaceEntityMap.get(key).getResourceKey());
            		childResourceKey.add(resourceKey);
            		if (result.get(parentResourceKey) != null) childResourceKey.addAll(result.get(parentResourceKey));
            		result.put(parentResourceKey, childResourceKey);
            	}
            }

            // Relation between vCloud VC Info entity and VCAI resource

            Map<String, ResourceDto> vCloudVCToVCAI = adapter.getvCloudVCToVCAI();
            // Same merge pattern again, adding the mapped VCAI resource as a child of the matching
            // cached entity.
            for (String key : cache.keySet()) {
            	IEntity parentResource = cache.get(key);
            	ResourceKey parentResourceKey = parentResource.getResourceKey();
            	Set<ResourceKey> childResourceKey = new HashSet<ResourceKey>();
            	if (vCloudVCToVCAI.containsKey(key)) {
            		ResourceKey resourceKey =  MiscUtils.getResourceKey(vCloudVCToVCAI.get(key).getResourceKey());
            		childResourceKey.add(resourceKey);
            		if (result.get(parentResourceKey) != null) childResourceKey.addAll(result.get(parentResourceKey));
            		result.put(parentResourceKey, childResourceKey);
            	}
            }

            return result;

        } catch (Exception e) {
            // The error is set on the adapter instance resource with the current time. The null
            // return makes processRelationship skip the rest of the cycle.
            adapter.setResourceError(adapter.getAdapterInstResource(), System.currentTimeMillis(), e.getMessage());
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Sorts a vApp into one status set: POWERED_ON is deployed, POWERED_OFF is not deployed,
     * SUSPENDED is suspended and MIXED is partially running; any other status joins no set. It
     * also collects the six top-level types as children of the adapter instance. It then reports
     * the resource as discovered if the adapter does not know it, or marks it as receiving data if
     * it does.
     */
    private void addResource(CollectResult collectResult, Set<ResourceKey> adapterInstanceResourceChildren,
                             IEntity resource) {
        ResourceKey resourceKey = resource.getResourceKey();

        if (resource instanceof VApp) {
            VappStatus status = ((VApp) resource).getStatus();
            if (status.equals(VappStatus.POWERED_ON)) {
                deployedVApps.add(resource.getResourceKey());
            } else if (status.equals(VappStatus.POWERED_OFF)) {
                notDeployedVApps.add(resource.getResourceKey());
            } else if (status.equals(VappStatus.SUSPENDED)) {
                suspendedVApps.add(resource.getResourceKey());
            } else if (status.equals(VappStatus.MIXED)) {
                partialRunningVApps.add(resource.getResourceKey());
            }
        }
        // ProviderVDC, CloudCell, Organization, Licensing, ALPApplication and VCenter resources
        // are attached directly under the adapter instance.
        if (resource instanceof ProviderVDC) {
        	adapterInstanceResourceChildren.add(resourceKey);
        }
        if (resource instanceof CloudCell) {
        	adapterInstanceResourceChildren.add(resourceKey);
        }
        if (resource instanceof Organization) {
        	adapterInstanceResourceChildren.add(resourceKey);
        }
        if (resource instanceof Licensing) {
        	adapterInstanceResourceChildren.add(resourceKey);
        }
        if (resource instanceof ALPApplication) {
        	adapterInstanceResourceChildren.add(resourceKey);
        }
        if (resource instanceof VCenter) {
        	adapterInstanceResourceChildren.add(resourceKey);
        }
        // New keys go into the discovery result, created on demand by getDiscoveryResult(true);
        // known keys only get their status refreshed.
        if (adapter.isNewResource(resourceKey)) {
            logger.debug("Added resource " + resourceKey);
            collectResult.getDiscoveryResult(true).addResource(new ResourceConfig(resourceKey));
        } else {
            logger.debug("Resource already exists " + resourceKey);
            ResourceConfig rc = adapter.getMonitoringResource(resourceKey);
            adapter.setResourceStatus(rc, CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING);
        }
    }
}
