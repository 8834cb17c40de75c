/*
 * Base row of a business role.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identity is id, number and name together, so a role renamed between two reads gives unequal
 * objects even with the same id.
 */
public class BusiRole implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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
        BusiRole that = (BusiRole) o;
        // Example: id 7 and number R1 on both with different names gives false; all three null on
        // both gives true, since Objects.equals matches two nulls.
        return Objects.equals(id, that.id)
                && Objects.equals(number, that.number)
                && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals; with all three null the result is 29791 (31 * 31
        // * 31).
        return Objects.hash(id, number, name);
    }
}
