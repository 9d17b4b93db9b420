/*
 * Counts every organization returned by the organization query and those whose metadata marks them
 * sovereign. It then appends two counts, plus a compliance percentage when at least one
 * organization exists, to the adapter's sovereign cloud metric list. isSovereign decides from the
 * first "sovereign" metadata entry that holds a boolean or string value.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricData.MetricDataList;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataBooleanValue;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataEntryType;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataStringValue;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultOrgRecordType;

import java.util.ListIterator;

/**
 * Computes the sovereign cloud compliance of the cloud director for the adapter instance: how many
 * organizations there are, how many are marked sovereign (metadata entry "sovereign" set to true), and
 * the share of sovereign organizations in percent.
 */
public class SovereignCloudComplianceCollector extends ResourceDataCollector {

    /**
     * Matched case-insensitively, so "Sovereign" and "SOVEREIGN" count as well.
     */
    private static final String SOVEREIGN_METADATA_KEY = "sovereign";

    public SovereignCloudComplianceCollector(VCloudAdapter vcloudAdapter) {
        super(vcloudAdapter);
    }

    @Override
    public void collect() {
        logger.info("starting sovereign cloud compliance collect at " + System.currentTimeMillis());
        try {
            int organizations = 0;
            int sovereignOrganizations = 0;
            ListIterator<VcdClient.QueryListPage<QueryResultOrgRecordType>> queryListPageIterator =
                    adapter.getVcloudClient().getQuery(QueryRecordType.ORGANIZATION.value(), QueryResultOrgRecordType.class).execute();
            // The counts cover all pages; the metrics are added only after the loop, so a failure
            // on any page adds none of them.
            while (queryListPageIterator.hasNext()) {
                for (QueryResultOrgRecordType record : queryListPageIterator.next().getPage()) {
                    organizations++;
                    if (isSovereign(record)) {
                        sovereignOrganizations++;
                    }
                }
            }
            // All three metrics share one timestamp so they line up.
            long currentTime = System.currentTimeMillis();
            MetricDataList metrics = adapter.getSovereignCloudMetrics();
            metrics.add(new MetricData(VCloudConstants.METRIC_SOVEREIGN_CLOUD_ORGANIZATIONS, currentTime, organizations));
            metrics.add(new MetricData(VCloudConstants.METRIC_SOVEREIGN_CLOUD_SOVEREIGN_ORGANIZATIONS, currentTime, sovereignOrganizations));
            // Guards against division by zero: with no organizations only the two zero counts are
            // reported. With 8 organizations and 3 sovereign, 100.0 * 3 / 8 gives 37.5; the
            // leading 100.0 forces double arithmetic, where 3 / 8 in ints would give 0.
            if (organizations > 0) {
                metrics.add(new MetricData(VCloudConstants.METRIC_SOVEREIGN_CLOUD_COMPLIANCE, currentTime, 100.0 * sovereignOrganizations / organizations));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        logger.info("Completed sovereign cloud compliance collect at " + System.currentTimeMillis());
    }

    private boolean isSovereign(QueryResultOrgRecordType record) {
        // An organization without metadata counts as not sovereign.
        if (record.getMetadata() == null) {
            return false;
        }
        for (MetadataEntryType entry : record.getMetadata().getMetadataEntry()) {
            // The first matching entry with a boolean or string value decides; a matching entry of
            // another type is skipped and the search goes on.
            if (SOVEREIGN_METADATA_KEY.equalsIgnoreCase(entry.getKey())) {
                if (entry.getTypedValue() instanceof MetadataBooleanValue) {
                    return ((MetadataBooleanValue) entry.getTypedValue()).isValue();
                }
                // Boolean.parseBoolean accepts "true" in any case; every other text, "yes"
                // included, gives false.
                if (entry.getTypedValue() instanceof MetadataStringValue) {
                    return Boolean.parseBoolean(((MetadataStringValue) entry.getTypedValue()).getValue());
                }
            }
        }
        // No usable "sovereign" entry means not sovereign.
        return false;
    }
}
