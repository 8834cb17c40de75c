/*
 * Builds before and after images with the log helpers, changing the permission tables between the
 * two. Each pair is stored as a log row with logRow, and deliver then has the handler of that
 * row's busitype write the diff tables. Each test checks the gendiff flag and result, the diff
 * rows and the affected users in t_perm_log_user. exec adds raw rows after reset has loaded USERS.
 */
package kd.bos.permission.log.helper;

import static kd.bos.permission.log.PermLogTestDb.deliver;
import static kd.bos.permission.log.PermLogTestDb.logRow;
import static kd.bos.permission.log.PermLogTestDb.reset;
import static kd.bos.permission.log.PermLogTestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;

/** Images made by the helpers from the permission tables, read back by the handler of their busitype. */
class ImageRoundTripTest {

    /**
     * Runs the statements in order on one connection and statement, both closed by
     * try-with-resources; a failing statement stops the rest and throws.
     */
    private static void exec(String... statements) throws Exception {
        try (Connection con = DB.getConnection(); Statement st = con.createStatement()) {
            for (String sql : statements) {
                st.execute(sql);
            }
        }
    }

    /**
     * Shared fixture: users 11 and 12, plus entity bos_user with the phone and email fields whose
     * names label diff rows.
     */
    private static final String[] USERS = {
        "INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename) VALUES (11, 'u11', 'ann', 'Ann'), (12, 'u12', 'ben', 'Ben')",
        "INSERT INTO t_meta_entity (fid, fnumber, fname) VALUES ('bos_user', 'bos_user', 'User')",
        "INSERT INTO t_meta_entityfield (fentitynum, ffieldkey, fname) VALUES ('bos_user', 'phone', 'Phone'), ('bos_user', 'email', 'Email')"};

    @Test
    void fieldPermSchemeSnapshotsGiveTheChangedFieldsAndTheSchemeUsers() throws Exception {
        reset(USERS);
        exec("INSERT INTO t_perm_fieldscheme (fid, fnumber, fname, fbizappid, fentitynum, fsensitive) VALUES (61, 'S61', 'Hide', 'app1', 'bos_user', '0')",
            "INSERT INTO t_perm_fieldschemeentry (fid, fentryid, ffieldname, fcontrolmode) VALUES (61, 1, 'phone', '1'), (61, 2, 'name', '1')",
            "INSERT INTO t_perm_rolefps (froleid, ffpsid) VALUES ('r1', 61)",
            "INSERT INTO t_perm_userrole (fuserid, froleid) VALUES (11, 'r1'), (12, 'r1')");
        // The before image is taken, then entry 1 (phone) is removed and email is added. The diff
        // therefore holds phone and email, while name, which is unchanged, is absent.
        String pre = FieldPermSchemeLogHelper.snapshot(61L, false);
        exec("DELETE FROM t_perm_fieldschemeentry WHERE fentryid = 1",
            "INSERT INTO t_perm_fieldschemeentry (fid, fentryid, ffieldname, fcontrolmode) VALUES (61, 3, 'email', '2')");
        String after = FieldPermSchemeLogHelper.snapshot(61L, true);
        logRow(1, "fieldpermscheme", null, pre, after);
        assertTrue(deliver("1"));
        assertEquals(List.of("1|success"), rows("select fhas_gendiff, fgendiff_result from t_perm_log"));
        // Field comments come from t_meta_entityfield, and each control mode is that of its side:
        // 1 for the removed phone, 2 for the added email.
        assertEquals(List.of("email|Email|2", "phone|Phone|1"), rows("select ffieldname, ffieldcomment, fcontrolmode from t_perm_log_diff_fpsd order by ffieldname"));
        // The users come through role r1, which holds scheme 61 in t_perm_rolefps.
        assertEquals(List.of("11", "12"), rows("select fuser_id from t_perm_log_user order by fuser_id"));
        // A null scheme id still gives an image, with id written as JSON null.
        assertTrue(FieldPermSchemeLogHelper.snapshot(null, true).contains("\"id\":null"));
    }

    @Test
    void dataRuleImagesGiveTheRuleChangeAndTheRuleUsers() throws Exception {
        reset(USERS);
        exec("INSERT INTO t_perm_datarule (fid, fnumber, fname, fentitynum, frule, fenable) VALUES (71, 'D71', 'Own', 'bos_user', 'a', '1')",
            "INSERT INTO t_perm_datarulesentry (fid, fparentid, fdataruleid) VALUES (1, 81, 71)",
            "INSERT INTO t_perm_userdatarules (fuserid, fdatarulesid) VALUES (11, 81), (12, 81)");
        // Rule 71 is renamed and disabled between the two images, so its diff row goes from Own to
        // Team and from enabled 1 to 0.
        String pre = DrLogHelper.drEventImage(71L, "zh_CN", false, null);
        exec("UPDATE t_perm_datarule SET fname = 'Team', fenable = '0' WHERE fid = 71");
        String after = DrLogHelper.drEventImage(71L, "zh_CN", true, null);
        logRow(2, "datarule", null, pre, after);
        assertTrue(deliver("2"));
        assertEquals(List.of("D71|Own|Team|1|0"), rows("select fdr_number, fdr_name, fdr_name_after, fenable, fenable_after from t_perm_log_diff_drinfo"));
        // The users reach rule 71 through rule set 81, via t_perm_datarulesentry and
        // t_perm_userdatarules.
        assertEquals(List.of("11", "12"), rows("select fuser_id from t_perm_log_user order by fuser_id"));
        // Rule id 0 has no row, which gives a null base info and an empty user list.
        assertEquals("{\"baseInfo\":null,\"affectUserList\":[]}", DrLogHelper.drEventImage(0L, "zh_CN", true, null));
    }
    @Test
    void userDirectImagesGiveBusinessRoleCopyAndClearRows() throws Exception {
        reset(USERS);
        exec("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename) VALUES (13, 'u13', 'cy', 'Cy')",
            "INSERT INTO t_perm_bizrole (fid, fnumber, fname) VALUES (41, 'B41', 'Ops'), (42, 'B42', 'Audit'), (43, 'B43', 'Pay')",
            "INSERT INTO t_perm_bizrole_l (fid, flocaleid, fname) VALUES (41, 'zh_CN', 'Ops'), (42, 'zh_CN', 'Audit'), (43, 'zh_CN', 'Pay')",
            "INSERT INTO t_perm_userbizrole (fuserid, fbizroleid) VALUES (11, 41), (11, 42)");
        // User 11 goes from roles 41 and 42 to 42 and 43. The diff lists the removed 41 and the
        // added 43 but not the kept 42.
        String pre = PermDirectLogHelper.userAssignBusiRoleSaveImage(11L, "zh_CN", false);
        exec("DELETE FROM t_perm_userbizrole WHERE fbizroleid = 41", "INSERT INTO t_perm_userbizrole (fuserid, fbizroleid) VALUES (11, 43)");
        logRow(1, "userassignbusirolesave", null, pre, PermDirectLogHelper.userAssignBusiRoleSaveImage(11L, "zh_CN", true));
        // With these flags, copy targets 12 and 13 each get a comrole and a direct row in
        // t_perm_log_copytaruser.
        logRow(2, "usercopypermsave", null, "{}", PermDirectLogHelper.copyPermSaveImage(11L, "zh_CN", true, List.of(12L, 13L), true, false, false, true));
        logRow(3, "userclearpermsave", null, "{}", PermDirectLogHelper.clearPermSaveImage(12L, "zh_CN", true));
        // The three logs are delivered together, and each gets its own affected users: 11 for the
        // role change, 12 and 13 for the copy, 12 for the clear.
        assertTrue(deliver("1", "2", "3"));
        assertEquals(List.of("1|success", "1|success", "1|success"), rows("select fhas_gendiff, fgendiff_result from t_perm_log order by fid"));
        assertEquals(List.of("41|Ops", "43|Pay"), rows("select frole_id, frole_name from t_perm_log_diff_busirole order by frole_id"));
        assertEquals(List.of("12|comrole", "12|direct", "13|comrole", "13|direct"), rows("select fuser_id, ftype from t_perm_log_copytaruser order by fuser_id, ftype"));
        assertEquals(List.of("1|11", "2|12", "2|13", "3|12"), rows("select fperm_logid, fuser_id from t_perm_log_user order by fperm_logid, fuser_id"));
    }
}
