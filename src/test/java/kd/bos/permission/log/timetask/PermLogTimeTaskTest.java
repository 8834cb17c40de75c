/*
 * Runs the archive, archive-clean and failed-message resend tasks against log rows whose times are
 * set relative to now with DATEADD, so the day cut-offs hold whenever the tests run. Each test
 * fills the tables after reset and calls the task's execute with the request context and an empty
 * parameter map. It then reads back which rows remain.
 */
package kd.bos.permission.log.timetask;

import static kd.bos.permission.log.PermLogTestDb.reset;
import static kd.bos.permission.log.PermLogTestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.log.PermLogTestDb;

class PermLogTimeTaskTest {

    /**
     * Writes a datarule log row, already marked as having its diff, dated the given number of days
     * before now.
     */
    private static void logRow(long id, int daysAgo) {
        DB.execute(DBRoute.log, "INSERT INTO t_perm_log (fid, fbusi_type, foper_time, fhas_gendiff)"
            + " VALUES (?, 'datarule', DATEADD('DAY', -?, CURRENT_TIMESTAMP), '1')", new Object[] {id, daysAgo});
    }

    @Test
    void archiveMovesOnlyRowsOlderThanThePeriodWithTheirChildRows() throws Exception {
        // the datarule business type archives after 90 days
        reset("INSERT INTO t_perm_log_user (fid, fperm_logid, fuser_id) VALUES (11, 1, '7'), (13, 3, '7')");
        logRow(1, 200);
        logRow(2, 100);
        logRow(3, 10);
        // A row with no operation time is not archived.
        DB.execute(DBRoute.log, "INSERT INTO t_perm_log (fid, fbusi_type, fhas_gendiff) VALUES (4, 'datarule', '1')");
        new PermLogArchiveTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(List.of("3", "4"), rows("select fid from t_perm_log order by fid"));
        assertEquals(List.of("1|datarule", "2|datarule"), rows("select fid, fbusi_type from t_perm_log_archive order by fid"));
        // The child row of archived log 1 is removed, while log 3 keeps its user row.
        assertEquals(List.of("3"), rows("select fperm_logid from t_perm_log_user"));
    }

    @Test
    void archiveCleanDeletesOnlyRowsFiledLongerThanTheRetainDays() throws Exception {
        // the datarule business type keeps archived rows 365 days
        reset("INSERT INTO t_perm_log_archive (fid, fbusi_type, ffiling_time) VALUES"
            + " (1, 'datarule', DATEADD('DAY', -400, CURRENT_TIMESTAMP)), (2, 'datarule', DATEADD('DAY', -500, CURRENT_TIMESTAMP)),"
            + " (3, 'datarule', DATEADD('DAY', -30, CURRENT_TIMESTAMP)), (4, 'datarule', NULL)");
        // Rows filed 400 and 500 days ago are deleted; the one filed 30 days ago and the one with
        // no filing time stay.
        new PermLogArchiveCleanTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(List.of("3", "4"), rows("select fid from t_perm_log_archive order by fid"));
    }

    @Test
    void resendDeletesDeliveredMessagesAndCountsUpFailedOnes() throws Exception {
        String delivered = "[{\"logType\":\"perm_log\",\"logRecordId\":\"5\"}]";
        String failing = "[{\"logType\":\"perm_log\",\"logRecordId\":\"99\"}]";
        reset();
        PermLogTestDb.logRow(5, "datarule", null, "{\"baseInfo\":{\"drName\":\"a\"}}", "{\"baseInfo\":{\"drName\":\"b\"}}");
        // Message 1 points at log 5, which exists, and message 2 at log 99, which does not. Both
        // are due at once because their next retry time is 0.
        DB.execute(DBRoute.log, "INSERT INTO t_perm_log_diff_failmsg (fid, fmessage, fretrytimes, fnextretrytime) VALUES (1, ?, 0, 0), (2, ?, 1, 0)",
            new Object[] {delivered, failing});
        new PermLogDiffFailMsgResendTask().execute(RequestContext.get(), new HashMap<>());
        // The delivered message is deleted and log 5 gets its diff, while the failing message
        // stays and its retry count goes from 1 to 2.
        assertEquals(List.of("2|2"), rows("select fid, fretrytimes from t_perm_log_diff_failmsg"));
        assertEquals(List.of("1|success"), rows("select fhas_gendiff, fgendiff_result from t_perm_log where fid = 5"));
    }
}
