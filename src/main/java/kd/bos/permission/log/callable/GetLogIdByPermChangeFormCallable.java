/*
 * Runs LogQueryHelper.getLogIdSetByForm for one keyword and one table name as a Callable, so each
 * table can be searched as its own task.
 */
package kd.bos.permission.log.callable;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.log.helper.LogQueryHelper;

public class GetLogIdByPermChangeFormCallable implements Callable {

    private static final Log log = LogFactory.getLog(GetLogIdByPermChangeFormCallable.class);

    private String kw;
    private String tableName;

    public GetLogIdByPermChangeFormCallable(String kw, String tableName) {
        this.kw = kw;
        this.tableName = tableName;
    }

    @Override
    public Set<Long> call() throws Exception {
        try {
            return LogQueryHelper.getLogIdSetByForm(this.kw, this.tableName);
        } catch (Exception e) {
            // A failure is logged with both inputs and replaced by an empty set, so one failing
            // table yields no ids instead of making the future throw.
            log.error("GetLogIdByPermChangeFormCallable.call-->call error, kw:{}, tableName:{}", this.kw, this.tableName, e);
            return new HashSet<>(1);
        }
    }
}
