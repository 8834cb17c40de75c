/*
 * Isolation dimension type (t_perm_ctrltype): its number, name and the base-data entity of its members.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * Declares no equals or hashCode, so two instances compare by reference even when every field
 * matches.
 */
public class PermCtrlType implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * id is a String here, while dimension member ids elsewhere in this package are Long.
     */
    private String id;
    private String number;
    private String name;
    /**
     * entityNum names the base-data entity whose records are the members of this dimension type.
     */
    private String entityNum;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }
}
