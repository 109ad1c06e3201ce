/*
 * Carries one environment's publish state as a mutable bean extending JsonObject: names, ids,
 * plan, time, status string, numeric result code, a link map, publish metadata and a per-app
 * boolean map. Values arrive either through the two field-filling constructors or through the
 * no-argument constructor plus setters. compareTo orders instances by environment name alone, so
 * sorting a list arranges them alphabetically regardless of status, time or result code.
 */
package com.wellato.mbaas.portal.entity;

import java.util.Arrays;
import java.util.Map;

public class PublishOverallStatus extends JsonObject implements Comparable<PublishOverallStatus> {
    private static final long serialVersionUID = 1L;
    private String environmentName;
    private String environmentHostname;
    private String environmentId;
    private String planName;
    private String publishTime;
    private String publishStatus;
    private int resultCode;
    private Map<String, Link> _links;
    private PublishMetadata publish_meta;
    private String publishId;
    /**
     * No constructor assigns this, so it stays false unless setManualPublishEnabled is called.
     */
    private boolean manualPublishEnabled;
    /**
     * Filled only by the eleven-argument constructor or setPublishedApps; the ten-argument and
     * no-argument constructors leave it null.
     */
    private Map<String, Boolean> publishedApps;

    public PublishOverallStatus() {
    }

    /**
     * Runs the ten-argument constructor first, then stores emmPlatforms as publishedApps; the
     * arguments match that constructor in order, with the map appended.
     */
    public PublishOverallStatus(String environmentName, String environmentHostname, String environmentId, String planName,
            String publishTime, String publishStatus, int resultCode, Map<String, Link> _links, String publishId,
            PublishMetadata metadata, Map<String, Boolean> emmPlatforms) {
        this(environmentName, environmentHostname, environmentId, planName, publishTime, publishStatus, resultCode, _links,
                publishId, metadata);

        setPublishedApps(emmPlatforms);
    }

    /**
     * Stores each argument reference as given, with metadata going into publish_meta, so later
     * changes the caller makes to the passed maps or metadata show through this object.
     */
    public PublishOverallStatus(String environmentName, String environmentHostname, String environmentId, String planName,
            String publishTime, String publishStatus, int resultCode, Map<String, Link> _links, String publishId,
            PublishMetadata metadata) {
        this.environmentName = environmentName;
        this.environmentHostname = environmentHostname;
        this.environmentId = environmentId;
        this.planName = planName;
        this.publishTime = publishTime;
        this.publishStatus = publishStatus;
        this.resultCode = resultCode;
        this._links = _links;
        this.publishId = publishId;
        this.publish_meta = metadata;
    }

    public Map<String, Boolean> getPublishedApps() {
        return publishedApps;
    }

    public void setPublishedApps(Map<String, Boolean> publishedApps) {
        this.publishedApps = publishedApps;
    }

    public PublishMetadata getPublish_meta() {
        return publish_meta;
    }

    public void setPublish_meta(PublishMetadata publish_meta) {
        this.publish_meta = publish_meta;
    }

    public Map<String, Link> get_links() {
        return _links;
    }

    public void set_links(Map<String, Link> _links) {
        this._links = _links;
    }

    public String getEnvironmentName() {
        return this.environmentName;
    }

    public void setEnvironmentName(String environmentName) {
        this.environmentName = environmentName;
    }

    public String getEnvironmentHostname() {
        return this.environmentHostname;
    }

    public void setEnvironmentHostname(String environmentHostname) {
        this.environmentHostname = environmentHostname;
    }

    public String getEnvironmentId() {
        return this.environmentId;
    }

    public void setEnvironmentId(String environmentId) {
        this.environmentId = environmentId;
    }

    public String getPlanName() {
        return this.planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getPublishStatus() {
        return this.publishStatus;
    }

    public void setPublishStatus(String publishStatus) {
        this.publishStatus = publishStatus;
    }

    public String getPublishTime() {
        return this.publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    /**
     * Orders only by environment name using String natural order, which is case-sensitive, so an
     * uppercase name sorts before a lowercase one; both names must be non-null for the sort to
     * compare them. Example: if this is dev and o is prod, the sorted pair is [dev, prod],
     * sortNames[0] matches this, and the result is -1; with the two swapped it is 1.
     */
    @Override
    public int compareTo(PublishOverallStatus o) {
        // Sort environment using alphabetical order as a first preference
        String[] sortNames = new String[] { this.getEnvironmentName(), o.getEnvironmentName() };
        int comparatorValue = 0;
        Arrays.sort(sortNames);
        // Equal names give 0, so two statuses for the same environment rank as ties whatever their
        // other fields hold.
        if (sortNames[0].equals(sortNames[1])) {
            comparatorValue = 0;
        } else if (sortNames[0].equals(this.getEnvironmentName())) {
            comparatorValue = -1;
        } else if (sortNames[0].equals(o.getEnvironmentName())) {
            comparatorValue = 1;
        }
        return comparatorValue;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getPublishId() {
        return publishId;
    }

    public void setPublishId(String publishId) {
        this.publishId = publishId;
    }

    public boolean isManualPublishEnabled() {
        return manualPublishEnabled;
    }

    public void setManualPublishEnabled(boolean manualPublishEnabled) {
        this.manualPublishEnabled = manualPublishEnabled;
    }
}
