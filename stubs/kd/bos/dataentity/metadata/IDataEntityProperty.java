/*
 * Stand-in for the host platform's entity property (not part of this module): a field of an
 * entity; callers read only the field names that key it.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
}
