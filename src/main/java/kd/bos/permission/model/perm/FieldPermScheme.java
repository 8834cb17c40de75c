/*
 * Field permission scheme: its fields, whether it covers sensitive fields, and the users it reaches.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FieldPermScheme extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String sensitive;
    private List<FieldPerm> fieldPermList = new ArrayList<>();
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
}
