/*
 * Stand-in for the host platform's entity property (not part of this module): a field of an
 * entity, named as callers read it, with the column it is stored in.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    String getAlias();
}
