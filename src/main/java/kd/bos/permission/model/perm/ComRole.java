/*
 * Base row of a common role.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identity is id, number and name together; unlike AdmGroup and BusiRole, the id here is a String
 * rather than a Long.
 */
public class ComRole implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A String id compared with Objects.equals, so ids that differ only in case or spacing are
     * unequal.
     */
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ComRole that = (ComRole) o;
        return Objects.equals(id, that.id)
                && Objects.equals(number, that.number)
                && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so changing any of them while the object is in a
        // HashSet leaves it unreachable.
        return Objects.hash(id, number, name);
    }
}
