/*
 * Stand-in for the host platform's list control (not part of this module): the entity it lists
 * and the rewritten display values of its multi-select fields by field key.
 */
package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

public class BillList {

    private final String entityId;
    private final Map<String, Object> fieldValues = new HashMap<>();

    public BillList(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public Map<String, Object> getFieldValues() {
        return fieldValues;
    }
}
