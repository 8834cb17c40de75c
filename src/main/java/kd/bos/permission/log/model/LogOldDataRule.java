/*
 * Data rule text of an entity in a role's old-style data permission.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import kd.bos.permission.log.model.common.Entity;

public class LogOldDataRule extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String rule;

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }
}
