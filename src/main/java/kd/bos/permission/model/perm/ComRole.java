/*
 * Base row of a common role.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

public class ComRole implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;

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
}
