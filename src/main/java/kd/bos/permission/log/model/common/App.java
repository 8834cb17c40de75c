/*
 * Cloud and application of a logged permission record; two records of the same cloud and app are equal.
 */
package kd.bos.permission.log.model.common;

import java.io.Serializable;
import java.util.Objects;
import kd.bos.permission.model.perm.DataChangeType;

/**
 * Identity is cloudId plus appId only; cloudName and appName are display text left out of equals
 * and hashCode, so two records that differ only in names compare equal.
 */
public class App extends DataChangeType implements Serializable {
    private static final long serialVersionUID = 1L;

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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact-class test means an App never equals an Entity or any other subclass with the
        // same ids, which keeps equals symmetric while subclasses add fields of their own.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        App that = (App) o;
        return Objects.equals(cloudId, that.cloudId)
                && Objects.equals(appId, that.appId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares; with both null the result is 961 (31 *
        // 31). Changing either id while the object is in a HashSet or is a HashMap key leaves it
        // unreachable there.
        return Objects.hash(cloudId, appId);
    }
}
