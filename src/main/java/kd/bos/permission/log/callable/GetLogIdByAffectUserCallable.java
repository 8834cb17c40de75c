/*
 * Wraps LogQueryHelper.getLogIdSetByAffectUser so that looking up log ids by an affected-user
 * keyword can run as a Callable. Any exception is logged with the keyword and replaced by an empty
 * set, so a caller reading the future always gets a set.
 */
package kd.bos.permission.log.callable;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.log.helper.LogQueryHelper;

public class GetLogIdByAffectUserCallable implements Callable {

    private static final Log log = LogFactory.getLog(GetLogIdByAffectUserCallable.class);

    private String kw;

    public GetLogIdByAffectUserCallable(String kw) {
        this.kw = kw;
    }

    @Override
    public Set<Long> call() throws Exception {
        try {
            return LogQueryHelper.getLogIdSetByAffectUser(this.kw);
        } catch (Exception e) {
            log.error("GetLogIdByAffectUserCallable.call-->call error, kw:{}", this.kw, e);
            return new HashSet<>(1);
        }
    }
}
