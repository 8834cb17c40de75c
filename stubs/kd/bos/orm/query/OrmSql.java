/*
 * Part of the stand-in for the host platform's ORM (not part of this module): turns entity property
 * paths into SQL over the tables of the entity metadata. References and entries on a path become
 * left joins; a path's last name is a field, a reference (its id) or "id".
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class OrmSql {

    private final MainEntityType root;
    private final Map<String, String> joinAliases = new LinkedHashMap<>();
    private final StringBuilder joins = new StringBuilder();
    public final List<Object> params = new ArrayList<>();

    public OrmSql(MainEntityType root) {
        this.root = root;
    }

    public String column(String path) {
        MainEntityType type = root;
        String alias = "t0";
        String prefix = "";
        String[] parts = path.trim().split("\\.");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            boolean last = i == parts.length - 1;
            if ("id".equals(part)) {
                return alias + ".fid";
            }
            if (type.getFields().containsKey(part) && last) {
                return alias + '.' + type.getFields().get(part);
            }
            String[] ref = type.getRefs().get(part);
            if (ref != null) {
                if (last) {
                    return alias + '.' + ref[0];
                }
                MainEntityType next = EntityMetadataCache.getDataEntityType(ref[1]);
                alias = join(prefix + part, next.getAlias(), "fid", alias + '.' + ref[0]);
                type = next;
            } else if (type.getEntries().containsKey(part)) {
                MainEntityType next = type.getEntries().get(part);
                alias = join(prefix + part, next.getAlias(), next.getParentColumn(), alias + ".fid");
                type = next;
                if (last) {
                    return alias + ".fid";
                }
            } else {
                throw new IllegalArgumentException("unknown property " + path + " of " + root.getName());
            }
            prefix += part + '.';
        }
        throw new IllegalArgumentException("unknown property " + path);
    }

    private String join(String key, String table, String column, String on) {
        return joinAliases.computeIfAbsent(key, k -> {
            String alias = "t" + (joinAliases.size() + 1);
            joins.append(" left join ").append(table).append(' ').append(alias)
                    .append(" on ").append(alias).append('.').append(column).append(" = ").append(on);
            return alias;
        });
    }

    /** select [distinct] columns from the root table with the joins the columns and filters need. */
    public String select(List<String> columns, QFilter[] filters, String orderBy, boolean distinct) {
        String where = where(filters);
        StringBuilder order = new StringBuilder();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String one : orderBy.split(",")) {
                String[] p = one.trim().split("\\s+");
                order.append(order.length() == 0 ? " order by " : ", ").append(column(p[0]))
                        .append(p.length > 1 ? ' ' + p[1] : "");
            }
        }
        return "select " + (distinct ? "distinct " : "") + String.join(", ", columns) + " from " + root.getAlias()
                + " t0" + joins + where + order;
    }

    private String where(QFilter[] filters) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " where " : " and ").append(f.toSql(this::column, params));
                }
            }
        }
        return sb.toString();
    }
}
