/*
 * Runs PermLogDiffConsumer against the fresh H2 database that PermLogTestDb builds for each test.
 * Each test inserts t_perm_log rows still waiting for their diff and hands their ids to the
 * consumer, then reads the log and detail tables back. Messages go either straight to onMessage
 * with a recording acker, to see which answer the consumer gives, or through ExtMQPublishService
 * via deliver, which reports whether the batch was acknowledged. Data-rule rows carry JSON
 * before/after images, while the hand-over row carries a gzip and Base64 diff.
 * RecordingPermExt.TOLD is static shared state, so it must be cleared before counting plugin
 * calls.
 */
package kd.bos.permission.log.consumer;

import static kd.bos.permission.log.PermLogTestDb.deliver;
import static kd.bos.permission.log.PermLogTestDb.logRow;
import static kd.bos.permission.log.PermLogTestDb.reset;
import static kd.bos.permission.log.PermLogTestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bd.log.model.ExtHandleMsg;
import kd.bos.mq.MessageAcker;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.model.log.LogDrEvent;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.log.PermLogTestDb;
import kd.bos.permission.model.perm.LogDrInfo;
import kd.bos.permission.model.perm.user.UserHandOver;

class PermLogDiffConsumerTest {

    /** What the consumer answers to a message: "ack", "discard" or "" for neither. */
    private static String answer(String logType, Set<String> ids, Integer num) {
        ExtHandleMsg msg = new ExtHandleMsg();
        msg.setLogType(logType);
        msg.setLogRecordIdSet(ids);
        msg.setNum(num);
        // Records every acker call in order, so two calls show as "ack,discard" and no call as an
        // empty string.
        List<String> said = new ArrayList<>();
        new PermLogDiffConsumer().onMessage(msg, "m1", false, new MessageAcker() {
            @Override
            public void ack(String id) {
                said.add("ack");
            }

            @Override
            public void discard(String id) {
                said.add("discard");
            }
        });
        return String.join(",", said);
    }

    /**
     * Builds the JSON image stored in fpre_data/fafter_data: base info for a bos_user rule whose
     * text names the given name, plus one User per id, numbered "u"+id and named "User "+id.
     */
    private static String drEvent(String number, String name, String enable, long... userIds) throws Exception {
        LogDrInfo info = new LogDrInfo();
        info.setEntityId("bos_user");
        info.setDrNumber(number);
        info.setDrName(name);
        info.setRuleText("creator = " + name);
        info.setDrEnable(enable);
        LogDrEvent event = new LogDrEvent();
        event.setBaseInfo(info);
        for (long id : userIds) {
            User user = new User();
            user.setFid(id);
            user.setFnumber("u" + id);
            user.setFtruename("User " + id);
            event.getAffectUserList().add(user);
        }
        return new ObjectMapper().writeValueAsString(event);
    }

    @Test
    void rejectedMessagesAreDiscardedAndLeaveTheRowsAlone() throws Exception {
        reset();
        logRow(1, "datarule", null, drEvent("D", "a", "1"), drEvent("D", "b", "1", 11));
        // Marks log 1 as already processed, so the last well-formed message below finds nothing
        // left to read.
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.log, "UPDATE t_perm_log SET fhas_gendiff = '1' WHERE fid = 1");
        // The malformed messages each get a discard: an empty or null id set, an empty log type,
        // num 0, and a log type other than perm_log.
        assertEquals("discard", answer("perm_log", Set.of(), 1));
        assertEquals("discard", answer("perm_log", null, 1));
        assertEquals("discard", answer("", Set.of("1"), 1));
        assertEquals("discard", answer("perm_log", Set.of("1"), 0));
        assertEquals("discard", answer("other_log", Set.of("1"), 1));
        // already processed: nothing to read, so nothing is acknowledged and nothing is written
        assertEquals("discard", answer("perm_log", Set.of("1"), 1));
        // No data-rule detail row exists for log 1, even though its images differ, so none of the
        // messages above wrote anything.
        assertEquals(List.of(), rows("select fid from t_perm_log_diff_drinfo"));
    }

    @Test
    void unknownBusiTypeIsSkippedAndStaysUnprocessed() throws Exception {
        reset();
        // No handler matches this busi type; the delivery is still acknowledged, but the row keeps
        // fhas_gendiff '0'.
        logRow(2, "nosuchtype", null, "{}", "{}");
        assertTrue(deliver("2"));
        assertEquals(List.of("0"), rows("select fhas_gendiff from t_perm_log where fid = 2"));
    }

    @Test
    void dataRuleImagesGiveOneDetailRowPerLogAndTheAfterUsers() throws Exception {
        // The entity name "User" in the detail rows is looked up from this metadata row for
        // bos_user.
        reset("INSERT INTO t_meta_entity (fid, fnumber, fname) VALUES ('bos_user', 'bos_user', 'User')");
        // Log 3 renames the rule from own to team and gains users 11 and 12; log 4 keeps its name,
        // goes from enabled 1 to 0 and gains user 13.
        logRow(3, "datarule", null, drEvent("D1", "own", "1"), drEvent("D1", "team", "1", 11, 12));
        logRow(4, "datarule", null, drEvent("D2", "all", "1"), drEvent("D2", "all", "0", 13));
        // TOLD outlives individual tests, so it is emptied before this delivery is counted.
        RecordingPermExt.TOLD.clear();
        assertTrue(deliver("3", "4"));
        // Both logs reach the recording plugin in id order, which means each content it received
        // contained an afterImage.
        assertEquals(List.of(3L, 4L), RecordingPermExt.TOLD);
        assertEquals(List.of("3|1|success", "4|1|success"), rows("select fid, fhas_gendiff, fgendiff_result from t_perm_log order by fid"));
        assertEquals(List.of("3|User|own|team|1|1", "4|User|all|all|1|0"),
            rows("select fperm_logid, fentity_name, fdr_name, fdr_name_after, fenable, fenable_after from t_perm_log_diff_drinfo order by fperm_logid"));
        // The before images list no users, so these rows are exactly the after users: 11 and 12
        // for log 3, and 13 for log 4.
        assertEquals(List.of("3|11", "3|12", "4|13"), rows("select fperm_logid, fuser_id from t_perm_log_user order by fperm_logid, fuser_id"));
        assertEquals(List.of("3|bos_user", "4|bos_user"), rows("select fperm_logid, fent_num from t_perm_log_ent order by fperm_logid"));
    }

    @Test
    void handOverDiffWritesEachChangeAndTheReceivers() throws Exception {
        // User 21 loses a hand-over to 22 and gains one to 23; the diff stores them under delSet
        // and addSet together with the language.
        UserHandOver removed = handOver(21L, 22L, EnumsDataChangeType.DEL);
        UserHandOver added = handOver(21L, 23L, EnumsDataChangeType.ADD);
        String diff = new ObjectMapper().writeValueAsString(java.util.Map.of("delSet", List.of(removed), "addSet", List.of(added), "langStr", "zh_CN"));
        // The receivers' names come from these rows; user 21 is never inserted and gets no
        // t_perm_log_user row.
        reset("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (22, 'u22', 'Bea'), (23, 'u23', 'Cy')");
        // Only the compressed diff is stored, with no images, so this row is processed from
        // fdiff_content alone.
        logRow(5, "userhandover", PermLogTestDb.compress(diff), null, null);
        assertTrue(deliver("5"));
        assertEquals(List.of("5|1|success"), rows("select fid, fhas_gendiff, fgendiff_result from t_perm_log"));
        // Each change keeps its own row, whose change description is the enum's getType() text.
        assertEquals(List.of("21|22|" + EnumsDataChangeType.DEL.getType(), "21|23|" + EnumsDataChangeType.ADD.getType()),
            rows("select ffrom_uid, fto_uid, fdatachange_type_desc from t_perm_log_userhandover order by fto_uid"));
        assertEquals(List.of("22|Bea", "23|Cy"), rows("select fuser_id, fname from t_perm_log_user order by fuser_id"));
    }

    /**
     * Builds one hand-over entry whose user numbers are "u" plus the id, matching the numbers
     * inserted for users 22 and 23.
     */
    private static UserHandOver handOver(Long from, Long to, EnumsDataChangeType type) {
        UserHandOver one = new UserHandOver();
        one.setFromUserId(from);
        one.setFromUserNum("u" + from);
        one.setToUserId(to);
        one.setToUserNum("u" + to);
        one.setEnumsDataChangeType(type);
        return one;
    }
}
