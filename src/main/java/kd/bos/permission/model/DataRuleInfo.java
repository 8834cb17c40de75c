/*
 * A data rule (entity perm_datarule) with the rules it sets on permission items and on base-data
 * properties of its entity.
 */
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Serializable description of one data rule with two lists of the places it applies, each entry
 * holding a reference to a DataRuleInfo. It has no equals or hashCode, so instances compare by
 * identity.
 */
public class DataRuleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private LocaleString name;
    /**
     * Both lists start empty and have no setters; callers fill them through the getters, which
     * return the live lists, not copies.
     */
    private List<PermItemsDataRule> permItemsDataRule = new ArrayList<>();
    private List<BdPropsDataRule> bdPropsDataRule = new ArrayList<>();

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

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /**
     * Returns the field itself, so adding to the result changes this DataRuleInfo directly.
     */
    public List<PermItemsDataRule> getPermItemsDataRule() {
        return permItemsDataRule;
    }

    public List<BdPropsDataRule> getBdPropsDataRule() {
        return bdPropsDataRule;
    }

    /** Rule that applies to one permission item. */
    public static class PermItemsDataRule implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Fields are final and set only by the constructor, so an entry cannot be changed once
         * built.
         */
        private final String permItemId;
        /**
         * Holds a reference to the rule, not a copy, so changes to that DataRuleInfo show through
         * every entry that points to it.
         */
        private final DataRuleInfo dataRule;

        public PermItemsDataRule(String permItemId, DataRuleInfo dataRule) {
            this.permItemId = permItemId;
            this.dataRule = dataRule;
        }

        public String getPermItemId() {
            return permItemId;
        }

        public DataRuleInfo getDataRule() {
            return dataRule;
        }
    }

    /** Rule that applies to one base-data property (key and base-data entity) of the entity. */
    public static class BdPropsDataRule implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * propKey and propEntNum together name the property. Like PermItemsDataRule, this class
         * has no equals, so two entries with the same values stay distinct in a set.
         */
        private final String propKey;
        private final String propEntNum;
        private final DataRuleInfo dataRule;

        public BdPropsDataRule(String propKey, String propEntNum, DataRuleInfo dataRule) {
            this.propKey = propKey;
            this.propEntNum = propEntNum;
            this.dataRule = dataRule;
        }

        public String getPropKey() {
            return propKey;
        }

        public String getPropEntNum() {
            return propEntNum;
        }

        public DataRuleInfo getDataRule() {
            return dataRule;
        }
    }
}
