/*
 * Finds the ids of permission logs whose affected users or affected entities match search
 * keywords. Each query does a contains-match over perm_log_user or perm_log_ent and collects
 * perm_logid values. For each keyword, getLogIdSet submits a GetLogIdByAffectUserCallable and an
 * inline entity query to the PERM_LOGQUERYHELPER pool, then unions the results. Exceptions are
 * logged at debug level and turned into an empty set, so a failed search returns the same result
 * as one with no hits.
 */
package kd.bos.permission.log.helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.log.callable.GetLogIdByAffectUserCallable;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class LogQueryHelper {

    private static final Log log = LogFactory.getLog(LogQueryHelper.class);

    /**
     * Matches the keyword anywhere in the linked user's username, name or number, as well as in
     * the log row's own user_name and number fields.
     */
    public static Set<Long> getLogIdSetByAffectUser(String kw){
        try {
            // For example, kw "li" becomes "%li%", which matches both "alice" and "li".
            String kwLikeStr = '%' + kw + '%';
            QFilter userNameQFilter = new QFilter("user_id.username","like",kwLikeStr);
            QFilter userNameQFilter2 = new QFilter("user_name","like",kwLikeStr);
            QFilter nameQFilter = new QFilter("user_id.name","like",kwLikeStr);
            QFilter numberQFilter = new QFilter("user_id.number","like",kwLikeStr);
            QFilter numberQFilter2 = new QFilter("number","like",kwLikeStr);
            // userNameQFilter heads the OR chain of all five conditions and is the single filter
            // passed to the query below.
            userNameQFilter.or(userNameQFilter2).or(nameQFilter).or(numberQFilter).or(numberQFilter2);

            try(DataSet ds = QueryServiceHelper.queryDataSet("LogQueryHelper.getLogIdSetByAffectUser",
                    "perm_log_user",
                    "perm_logid",
                    new QFilter[]{userNameQFilter},
                    "")){
                // Using a set means a log listed under several matching users is returned once.
                Set<Long> permLogIdSet = new HashSet<>(8);
                while (ds.hasNext()) {
                    Row row = ds.next();
                    permLogIdSet.add(row.getLong("perm_logid"));
                }
                return permLogIdSet;
            }
        }catch (Exception e){
            log.debug("LogQueryHelper.getLogIdSetByAffectUser error, kw:{}",kw,e);
            return new HashSet<>(1);
        }
    }

    @Deprecated
    public static Set<Long> getLogIdSetByForm(String kw, String tableName){
        try {
            StringBuilder sb = new StringBuilder("select fperm_logid from ");
            sb.append(tableName);
            sb.append(" where fentity_name like ?");

            // This is a prefix match: kw "sal" becomes "sal%", which matches entity names that
            // start with "sal" but not names that only contain it.
            return DB.query(DBRoute.log, sb.toString(), new Object[]{kw + "%"}, new ResultSetHandler<Set<Long>>() {
                @Override
                public Set<Long> handle(ResultSet rs) throws SQLException {
                    Set<Long> set = new HashSet<>(8);
                    while (rs.next()) {
                        set.add(rs.getLong("fperm_logid"));
                    }
                    return set;
                }
            });
        }catch (Exception e){
            log.debug("LogQueryHelper.getLogIdSetByForm error, kw:{}",kw,e);
            return new HashSet<>(1);
        }

    }

    public static Set<Long> getLogIdSet(List<String> searchkwList){
        try {
            // A null or empty keyword list returns an empty set without submitting any task.
            if (CollectionUtils.isEmpty(searchkwList)) {
                log.debug("LogQueryHelper.getLogIdSet searchkwList is empty, searchkwList:{}", searchkwList);
                return new HashSet<>(1);
            }

            Set<Long> set = new HashSet<>(8);
            for (String kw : searchkwList) {
                // Both queries for one keyword are submitted before either result is awaited, so
                // they can run side by side. The get calls below then block, so keywords are
                // handled one after another.
                Future<Set<Long>> logIdsSetByAffectUser = PermThreadPools.submit(new GetLogIdByAffectUserCallable(kw), PermTaskType.PERM_LOGQUERYHELPER);
                Future<Set<Long>> logIdsSetByAffectEnt = PermThreadPools.submit(new Callable<Set<Long>>() {
                    @Override
                    public Set<Long> call() throws Exception {
                        try {
                            String kwLikeStr = '%' + kw + '%';
                            QFilter nameQFilter = new QFilter("ent_num.name","like",kwLikeStr);
                            QFilter numberQFilter = new QFilter("ent_num.number","like",kwLikeStr);
                            // Contains-match on the entity's name or number, mirroring the
                            // user-side search.
                            nameQFilter.or(numberQFilter);

                            try(DataSet ds = QueryServiceHelper.queryDataSet("LogQueryHelper.logIdsSetByAffectEnt",
                                    "perm_log_ent",
                                    "perm_logid",
                                    new QFilter[]{nameQFilter},
                                    "")){
                                Set<Long> permLogIdSet = new HashSet<>(8);
                                while (ds.hasNext()) {
                                    Row row = ds.next();
                                    permLogIdSet.add(row.getLong("perm_logid"));
                                }
                                return permLogIdSet;
                            }
                        }catch (Exception e){
                            // The failure is caught inside the task, so this Future completes with
                            // an empty set rather than failing at get.
                            log.debug("LogQueryHelper.logIdsSetByAffectEnt error, kw:{}",kw,e);
                            return new HashSet<>(1);
                        }
                    }
                }, PermTaskType.PERM_LOGQUERYHELPER);
                // The union across keywords means a log matching any keyword is returned, and the
                // set removes duplicates.
                set.addAll(logIdsSetByAffectUser.get());
                set.addAll(logIdsSetByAffectEnt.get());
            }
            return set;
        }catch (Exception e){
            // A failure from either get discards the ids already gathered for earlier keywords and
            // returns an empty set.
            log.debug("LogQueryHelper.getLogIdSet error, searchkwList:{}",searchkwList,e);
            return new HashSet<>(1);
        }

    }
}
