/*
 * Extension told of every permission change: PermLogDiffHandler hands each plugin the log id and
 * the change content. Plugins are found through the platform's PluginProxy.
 */
package kd.bos.permission.api.ext;

import kd.bos.permission.model.PermResult;

public interface IPermExt {
    /** The change kind (e.g. "perm_role") whose changes this plugin receives. */
    String getExtIdentity();

    PermResult permChanged(Long permLogId, String content);
}
