/*
 * Cloud and application of a permission record as the permission services hand it over.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * Holds the same four fields as the log-model App but overrides neither equals nor hashCode, so
 * comparisons use the equals inherited through DataChangeType.
 */
public class App extends DataChangeType implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Ids and names are all plain strings; nothing here checks or links them.
     */
    private String cloudId;
    private String cloudName;
    private String appId;
    private String appName;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
