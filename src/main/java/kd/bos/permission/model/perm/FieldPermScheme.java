/*
 * Field permission scheme: its fields, whether it covers sensitive fields, and the users it reaches.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A field permission scheme on an entity, with its field list and the set of affected user ids.
 */
public class FieldPermScheme extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * sensitive is a String flag, and equals compares its exact text.
     */
    private String sensitive;
    /**
     * Starts as an empty ArrayList, so the list can be appended to at once. The getter returns
     * this live list, so additions through it change the scheme's equality and hash.
     * setFieldPermList may replace it with null.
     */
    private List<FieldPerm> fieldPermList = new ArrayList<>();
    /**
     * Unlike fieldPermList, this set starts null. It is left out of equals and hashCode, so two
     * schemes reaching different users still compare equal.
     */
    private Set<Long> influenceUserIdSet;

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

    public String getSensitive() {
        return sensitive;
    }

    public void setSensitive(String sensitive) {
        this.sensitive = sensitive;
    }

    public List<FieldPerm> getFieldPermList() {
        return fieldPermList;
    }

    public void setFieldPermList(List<FieldPerm> fieldPermList) {
        this.fieldPermList = fieldPermList;
    }

    public Set<Long> getInfluenceUserIdSet() {
        return influenceUserIdSet;
    }

    public void setInfluenceUserIdSet(Set<Long> influenceUserIdSet) {
        this.influenceUserIdSet = influenceUserIdSet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FieldPermScheme that = (FieldPermScheme) o;
        // Compares id, number, name, sensitive, the three entity fields and the whole field list.
        // List.equals is order-sensitive and uses FieldPerm.equals, so the same fields in a
        // different order make two schemes unequal.
        return Objects.equals(id, that.id)
                && Objects.equals(number, that.number)
                && Objects.equals(name, that.name)
                && Objects.equals(sensitive, that.sensitive)
                && Objects.equals(getEntityId(), that.getEntityId())
                && Objects.equals(getEntityNumber(), that.getEntityNumber())
                && Objects.equals(getEntityName(), that.getEntityName())
                && Objects.equals(fieldPermList, that.fieldPermList);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight values that equals reads. Because the mutable field list is
        // included, changing it while the scheme sits in a HashSet or HashMap key makes later
        // lookups miss.
        return Objects.hash(id, number, name, sensitive, getEntityId(), getEntityNumber(), getEntityName(), fieldPermList);
    }
}
