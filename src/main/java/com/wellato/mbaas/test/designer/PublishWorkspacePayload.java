/*
 * Request body for publishing a workspace, filled from the current environment settings held by
 * EnvConfigMgr. populatePayload overwrites every field except snapshot_id, which only
 * setSnapshotId sets. Under GsonHelper's naming, most fields go out with underscored keys, and
 * authServiceUrl goes out as authService_url.
 */
package com.wellato.mbaas.test.designer;

import com.wellato.designer.test.util.EnvConfigMgr;

public class PublishWorkspacePayload {
    private String accountGuid;
    private String envGuid;
    private String authServiceUrl;
    private String accountsBaseUrl;
    private String workspaceUrl;
    private boolean isCloud;
    private String envName;
    /**
     * Its name is not in GsonHelper's rename list, so it keeps the key snapshot_id even though its
     * accessors are named SnapshotId.
     */
    private String snapshot_id;

    /**
     * Reads each value from EnvConfigMgr on every call, so calling this after any setter replaces
     * what that setter stored, except the snapshot id.
     */
    public void populatePayload() {
        this.accountGuid = EnvConfigMgr.getEnvDetails().getAccountGuid();
        this.envGuid = EnvConfigMgr.getEnvDetails().getEnvironmentGuid();
        this.authServiceUrl = EnvConfigMgr.getEnvDetails().getAuthUrl();
        // A slash is appended to whatever base URL is configured, so a value that already ends in
        // "/" ends up with two.
        this.accountsBaseUrl = EnvConfigMgr.getEnvDetails().getAccountsApiBaseURL() + "/";
        this.workspaceUrl = EnvConfigMgr.getEnvDetails().getWorkSpaceUrl();
        // Derived by negating isOnPrem: an on-premises setup gives false, and any other setup
        // gives true.
        this.isCloud = !EnvConfigMgr.isOnPrem();
        this.envName = EnvConfigMgr.getEnvDetails().getCloudName();
    }

    public String getAccountGuid() {
        return accountGuid;
    }

    public void setAccountGuid(String accountGuid) {
        this.accountGuid = accountGuid;
    }

    public String getEnvGuid() {
        return envGuid;
    }

    public void setEnvGuid(String envGuid) {
        this.envGuid = envGuid;
    }

    public String getAuthServiceUrl() {
        return authServiceUrl;
    }

    public void setAuthServiceUrl(String authServiceUrl) {
        this.authServiceUrl = authServiceUrl;
    }

    public String getAccountsBaseUrl() {
        return accountsBaseUrl;
    }

    public void setAccountsBaseUrl(String accountsBaseUrl) {
        this.accountsBaseUrl = accountsBaseUrl;
    }

    public String getWorkspaceUrl() {
        return workspaceUrl;
    }

    public void setWorkspaceUrl(String workspaceUrl) {
        this.workspaceUrl = workspaceUrl;
    }

    public boolean isCloud() {
        return isCloud;
    }

    public void setCloud(boolean isCloud) {
        this.isCloud = isCloud;
    }

    public String getEnvName() {
        return envName;
    }

    public void setEnvName(String envName) {
        this.envName = envName;
    }

    public String getSnapshotId() {
        return snapshot_id;
    }

    public void setSnapshotId(String snapshotId) {
        this.snapshot_id = snapshotId;
    }
}
