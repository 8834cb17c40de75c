/*
 * Exercises the permission-log helper and service calls against rows that the data method writes
 * before each test. The fixture gives users 11 and 12 one common role r1, one business role 41 and
 * one admin group 91, with function, field and data rule rows that tie them to the entities
 * bos_user and bos_org of app app1. The tests build event images, log requests and comparison
 * results from those rows, read some JSON images back through Jackson, and check the counts, names
 * and log ids they yield. logRequestQueryAndService runs its steps in sequence, so later
 * assertions depend on the deletes and updates made by earlier ones.
 */
package kd.bos.permission.log.helper;

import static kd.bos.permission.log.PermLogTestDb.reset;
import static kd.bos.permission.log.PermLogTestDb.rows;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bd.log.model.ExtHandleMsg;
import kd.bos.context.RequestContext;
import kd.bos.list.BillList;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.log.model.LogAdminGroupPermSave;
import kd.bos.permission.log.model.LogBusiRoleAssignUser;
import kd.bos.permission.log.model.LogBusiRoleSave;
import kd.bos.permission.log.model.LogDimDis;
import kd.bos.permission.log.model.LogDimNewDr;
import kd.bos.permission.log.model.LogDimNewDrPr;
import kd.bos.permission.log.model.LogDimRange;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.req.PermLogReq;

/** The public image, request, query and service calls on data in the tables. */
class HelperCallsTest {

    /**
     * Runs before every test and passes all fixture inserts to reset in one call, so each test
     * sees the same users, roles, admin group and rule links.
     */
    @BeforeEach
    void data() throws Exception {
        reset("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename) VALUES (11, 'u11', 'ann', 'Ann'), (12, 'u12', 'ben', 'Ben')",
            "INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('c1', 'C1', 'Cloud')",
            "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid) VALUES ('app1', 'A1', 'Base', 'c1')",
            "INSERT INTO t_meta_entity (fid, fnumber, fname, fbizappid) VALUES ('bos_user', 'bos_user', 'User', 'app1'), ('bos_org', 'bos_org', 'Org', 'app1')",
            "INSERT INTO t_meta_entityfield (fentitynum, ffieldkey, fname) VALUES ('bos_user', 'phone', 'Phone'), ('bos_user', 'dept', 'Department')",
            "INSERT INTO t_perm_permitem (fid, fname) VALUES ('p1', 'View'), ('p2', 'Edit')",
            "INSERT INTO t_org_org (fid, fnumber, fname) VALUES (51, 'o51', 'North'), (52, 'o52', 'South')",
            "INSERT INTO t_perm_role (fid, fnumber, fname) VALUES ('r1', 'R1', 'Clerk')",
            "INSERT INTO t_perm_role_l (fid, flocaleid, fname) VALUES ('r1', 'zh_CN', 'Clerk')",
            "INSERT INTO t_perm_userrole (fuserid, froleid) VALUES (11, 'r1'), (12, 'r1')",
            "INSERT INTO t_perm_rolepermdetial (froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('r1', 'app1', 'bos_user', 'p1'), ('r1', 'app1', 'bos_org', 'p2')",
            "INSERT INTO t_perm_fieldperm (fid, fnumber) VALUES (61, 'F61')",
            "INSERT INTO t_perm_fieldpermdetail (fid, fentryid, fbizappid, fentitytypeid, ffieldname, fcontrolmode) VALUES (61, 1, 'app1', 'bos_user', 'phone', '1'), (61, 2, 'app1', 'bos_user', 'dept', '2')",
            "INSERT INTO t_perm_rolefieldperm (fid, froleid, ffieldpermid) VALUES (1, 'r1', 61)",
            "INSERT INTO t_perm_dataperm (fid, fnumber) VALUES (62, 'DP62')",
            "INSERT INTO t_perm_datapermentry (fid, fparentid, fentitytypeid, fbizappid, frule) VALUES (1, 62, 'bos_user', 'app1', 'a'), (2, 62, 'bos_org', 'app1', 'b')",
            "INSERT INTO t_perm_roledataperm (fid, froleid, fdatapermid) VALUES (1, 'r1', 62)",
            "INSERT INTO t_perm_datarule (fid, fnumber, fname, fentitynum) VALUES (71, 'D71', 'Own', 'bos_user')",
            "INSERT INTO t_perm_rolenewdr (froleid, fbizappid, fentitytypeid, fpermitemid, fdataruleid) VALUES ('r1', 'app1', 'bos_user', 'p1', 71), ('r1', 'app1', 'bos_user', 'p2', 71)",
            "INSERT INTO t_perm_rolenewdrprop (froleid, fbizappid, fentitytypeid, fpropkey, fpropentnum, fdataruleid) VALUES ('r1', 'app1', 'bos_user', 'dept', 'bos_org', 71)",
            "INSERT INTO t_perm_bizrole (fid, fnumber, fname) VALUES (41, 'B41', 'Ops base')",
            "INSERT INTO t_perm_bizrole_l (fid, flocaleid, fname) VALUES (41, 'zh_CN', 'Ops')",
            "INSERT INTO t_perm_bizrolecomrole (fid, froleid, fenable) VALUES (41, 'r1', '1')",
            "INSERT INTO t_perm_bizroleperm (fid, fbizappid, fentitytypeid, fpermitemid) VALUES (41, 'app1', 'bos_user', 'p1'), (41, 'app1', 'bos_org', 'p1')",
            "INSERT INTO t_perm_bizroleorg (fid, forgid, fisincludesuborg, fdimtype) VALUES (41, 51, '1', 'bos_org'), (41, 52, '0', 'bos_org')",
            "INSERT INTO t_perm_userbizrole (fuserid, fbizroleid) VALUES (11, 41), (12, 41)",
            "INSERT INTO t_perm_admingroup (fid, fnumber, fname) VALUES (91, 'G91', 'Admins')",
            "INSERT INTO t_perm_admingroupfunperm (fusergroupid, fappid, fentitynum, fpermitemid) VALUES (91, 'app1', 'bos_user', 'p1'), (91, 'app1', 'bos_org', 'p2')",
            "INSERT INTO t_perm_admingrouporg (fusergroupid, forgid) VALUES (91, 51), (91, 52)",
            "INSERT INTO t_perm_useradmingroup (fusergroupid, fuserid) VALUES (91, 11), (91, 12)",
            "INSERT INTO t_perm_userpermdetail (fid, fuserid, fdimtype, fdimid, fisincludesub, fbizappid, fentitytypeid, fpermitemid) VALUES"
                + " (1, 11, 'bos_org', 51, '1', 'app1', 'bos_user', 'p1'), (2, 11, 'bos_org', 52, '0', 'app1', 'bos_user', 'p2')",
            "INSERT INTO t_perm_disfunperm (fid, fuserid, forgid, fdimtype, fpermitemid, fbizappid, fentitytypeid, fisincludesuborg) VALUES"
                + " (1, 11, 51, 'bos_org', 'p1', 'app1', 'bos_user', '1'), (2, 11, 52, 'bos_org', 'p2', 'app1', 'bos_user', '0')",
            "INSERT INTO t_perm_userfieldperm (fid, fuserid, forgid, fdimtype, fisincludesuborg, ffieldpermid) VALUES (1, 11, 51, 'bos_org', '1', 61)",
            "INSERT INTO t_perm_datarules (fid, fnumber) VALUES (81, 'DR81')",
            "INSERT INTO t_perm_datarulesentry (fid, fparentid, fbizappid, fentitynum, fdataruleid) VALUES (1, 81, 'app1', 'bos_user', 71)",
            "INSERT INTO t_perm_datarulepermitem (fid, fparentid, fpermitemid, fdataruleid) VALUES (1, 71, 'p1', 71)",
            "INSERT INTO t_perm_userdatarules (fuserid, fdatarulesid) VALUES (11, 81)");
    }

    /**
     * Maps each element through f, turns the result into text with String.valueOf and collects it
     * into a TreeSet. Assertions can then compare sorted sets that ignore list order and drop
     * duplicates; a null from f becomes the text "null".
     */
    private static <T> Set<String> of(List<T> list, java.util.function.Function<T, Object> f) {
        return list.stream().map(x -> String.valueOf(f.apply(x))).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    @SuppressWarnings("unchecked")
    void commonRoleImagesAndLists() throws Exception {
        // The image map is keyed by role id. The entry for r1 holds the user ids from
        // t_perm_userrole as strings, and two function and two field permission entries from the
        // rolepermdetial and fieldpermdetail rows.
        Map<String, Object> image = (Map<String, Object>) PermRoleLogHelper.commRoleEventImage(Set.of("r1"), true, true).get("r1");
        assertEquals(Set.of("11", "12"), image.get("roleUserIdSet"));
        assertEquals(2, ((Set<?>) image.get("funcPermSetDB")).size());
        assertEquals(2, ((Set<?>) image.get("fieldPermSetDB")).size());
        // An empty role set yields an empty map, not null.
        assertEquals(Map.of(), PermRoleLogHelper.commRoleEventImage(Set.of(), true, true));
        assertEquals("Clerk", PermRoleLogHelper.getRoleBaseInfo("r1", "zh_CN").getFname());
        // Each function permission row is joined to its entity, permission item and app names. The
        // two rolepermdetial rows give View on User and Edit on Org, both under app Base.
        assertEquals(Set.of("Org|Edit|Base", "User|View|Base"),
            of(PermRoleLogHelper.getFuncPermList("r1", "zh_CN"), x -> x.getEntityName() + "|" + x.getPermItemName() + "|" + x.getAppName()));
        assertEquals(Set.of("Department", "Phone"), of(PermRoleLogHelper.getFieldPermList("r1", "zh_CN"), x -> x.getFieldComment()));
        // Both entries of data permission DP62, linked to r1 through t_perm_roledataperm, are
        // counted.
        assertEquals(2, PermRoleLogHelper.getOldDataRuleList("r1", "zh_CN").size());
        LogNewDataRuleWrapper rules = PermRoleLogHelper.getNewDataRule("r1", "zh_CN");
        // Rule 71 is attached to r1 for both p1 and p2, so two rule entries come back. The one
        // property rule on dept resolves to the field name Department and to the entity name Org
        // for bos_org.
        assertEquals(Set.of("View|Own|User", "Edit|Own|User"), of(rules.getRuleList(), x -> x.getPermItemName() + "|" + x.getDataRuleName() + "|" + x.getEntityName()));
        assertEquals(Set.of("Department|Org|User"), of(rules.getPropList(), x -> x.getPropName() + "|" + x.getPropEntName() + "|" + x.getEntityName()));
        // An empty role id gives a wrapper whose rule list is empty, not null.
        assertTrue(PermRoleLogHelper.getNewDataRule("", "zh_CN").getRuleList().isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void businessRoleImages() throws Exception {
        // Business role images are keyed by the role id as text, and dimObjSetDB counts the two
        // org rows 51 and 52 in t_perm_bizroleorg.
        Map<String, Object> image = (Map<String, Object>) PermBusiRoleLogHelper.busiRoleEventImage(Set.of("41"), true, true).get("41");
        assertEquals(Set.of("11", "12"), image.get("roleUserIdSet"));
        assertEquals(2, ((Set<?>) image.get("dimObjSetDB")).size());
        // The single-role overload returns JSON, which is read back into LogBusiRoleSave; both
        // users of role 41 appear as affected users.
        LogBusiRoleSave save = new ObjectMapper().readValue(PermBusiRoleLogHelper.busiRoleEventImage(41L, "zh_CN", true), LogBusiRoleSave.class);
        assertEquals(2, save.getAffectUserList().size());
        // The user image carries the zh_CN name Ops from t_perm_bizrole_l, not the base name Ops
        // base.
        String users = PermBusiRoleLogHelper.busiRoleAssignUserImage(41L, "zh_CN", true, null);
        assertTrue(users.contains("ann") && users.contains("ben"), users);
        assertEquals("Ops", new ObjectMapper().readValue(users, LogBusiRoleAssignUser.class).getRoleName());
    }

    @Test
    @SuppressWarnings("deprecation")
    void comparisonsReportEachAddedRowOnce() {
        // With an empty before list, every after row is reported under the add key of its type:
        // addDr for rules, addDrPr for property rules and add for dimension distributions.
        LogDimNewDr rule = new LogDimNewDr();
        rule.setDimId(51L);
        LogDimNewDrPr prop = new LogDimNewDrPr();
        prop.setDimId(51L);
        assertEquals(List.of(rule), LogDimNewDr.logCompareMutiThread(List.of(), List.of(rule)).get("addDr"));
        assertEquals(List.of(prop), LogDimNewDrPr.logCompareMutiThread(List.of(), List.of(prop)).get("addDrPr"));
        LogDimDis org = new LogDimDis();
        org.setDimId(51L);
        org.setDimType("bos_org");
        LogDimDis group = new LogDimDis();
        group.setDimId(51L);
        group.setDimType("bos_usergroup");
        // The two LogDimDis rows share dim id 51 but differ in dim type, and both are reported, so
        // the same id under two types counts as two rows.
        assertEquals(2, ((List<?>) LogDimDis.logCompareMutiThread(List.of(), List.of(org, group)).get("add")).size());
    }

    @Test
    void dimensionRangeComparisonSavesEveryPair() throws Exception {
        // Adds a third org so that every range in after has a name to resolve from t_org_org.
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.base, "INSERT INTO t_org_org (fid, fnumber, fname) VALUES (53, 'o53', 'West')");
        List<LogDimRange> after = List.of(new LogDimRange(51L, "", "", "1", "", "bos_org"), new LogDimRange(52L, "", "", "1", "", "bos_org"),
            new LogDimRange(53L, "", "", "1", "", "bos_org"));
        // With log id 7 and nothing before, all three ranges are written under that id. Their
        // names North, South and West come from t_org_org, read back in dim id order.
        assertTrue(LogDimRange.logCompareMutiThreadReturn(7L, List.of(), after));
        assertEquals(List.of("North", "South", "West"), rows("select fdim_name from t_perm_log_diff_dimrange where fperm_logid = 7 order by fdim_id"));
    }

    @Test
    void adminImages() throws Exception {
        // Group 91 gives two function permissions, the two orgs in t_perm_admingrouporg and the
        // two users in t_perm_useradmingroup.
        LogAdminGroupPermSave save = new ObjectMapper().readValue(PermAdminLogHelper.adminGroupPermSaveImage(91L, "zh_CN", true, null), LogAdminGroupPermSave.class);
        assertEquals(2, save.getFuncPermList().size());
        assertEquals(2, save.getAdmOrgList().size());
        assertEquals(2, save.getAffectUserList().size());
        assertEquals(Set.of("Org|Edit", "User|View"), of(PermAdminLogHelper.getFuncPermList(91L, "zh_CN"), x -> x.getEntityName() + "|" + x.getPermItemName()));
        // Given users 11 and 12, the event image for group 91 carries both user names.
        String admin = PermAdminLogHelper.adminEventImage("91", "zh_CN", Set.of(11L, 12L));
        assertTrue(admin.contains("ann") && admin.contains("ben"), admin);
    }

    @Test
    void userDirectLists() throws Exception {
        // User 11 has distribution rows for orgs 51 and 52 in t_perm_disfunperm, and both ids come
        // back.
        assertEquals(Set.of("51", "52"), of(PermDirectLogHelper.getDimDisList(11L, Set.of(51L, 52L), "bos_org", "zh_CN"), x -> x.getDimId()));
        // With no dims and only a user group type that has no rows, the result is empty.
        assertTrue(PermDirectLogHelper.getDimDisListMulti(11L, Set.of(), Map.of("bos_usergroup", new String[0]), null, "zh_CN").isEmpty());
        // The two userpermdetail rows of user 11 under orgs 51 and 52 give two function permission
        // entries.
        assertEquals(2, PermDirectLogHelper.getFuncPermListMulti(11L, Set.of("51", "52"), Map.of("bos_org", new String[0])).size());
        // The one t_perm_userfieldperm row links user 11 to scheme 61, whose two detail rows give
        // the field keys dept and phone.
        assertEquals(Set.of("dept", "phone"), of(PermDirectLogHelper.getFieldPermListMulti(11L, Set.of(), null), x -> x.getFieldName()));
        // Name lookups passed to the list builders; p1 and p2 are the two items that user 11
        // holds.
        Map<String, String> apps = Map.of("app1", "Base");
        Map<String, String> forms = Map.of("bos_user", "User");
        Map<String, String> items = Map.of("p1", "View", "p2", "Edit");
        assertEquals(Set.of("View", "Edit"), of(PermDirectLogHelper.getFuncPermList(11L, Set.of("51", "52"), "bos_org", new HashMap<>(), apps, forms, items,
            new HashMap<>(), "Org"), x -> x.getPermItemName()));
        // The dim cache has an entry for 51 only. The result gets North for 51 and an empty name
        // for 52, and the empty dim id set still returns both rows.
        Dim north = new Dim();
        north.setDimNumber("o51");
        north.setDimName("North");
        assertEquals(Set.of("51|North", "52|"), of(PermDirectLogHelper.getFuncPermList(11L, Set.of(), "bos_org", new HashMap<>(), apps, forms, items,
            new HashMap<>(Map.of(51L, north)), "Org"), x -> x.getDimId() + "|" + x.getDimName()));
        // Only org 51 is asked for, and its field permission row expands to the two fields of
        // scheme 61.
        assertEquals(2, PermDirectLogHelper.getFieldPermList(11L, Set.of("51"), "bos_org", new HashMap<>(), apps, forms, new HashMap<>(), "Org").size());
        // User 11 reaches rule 71 through rule set 81, and the rule item row of 71 names only p1,
        // so only p1 is returned.
        assertEquals(Set.of("p1"), of(PermDirectLogHelper.getNewDataRule(11L, "zh_CN", apps, forms, items, new HashMap<>(), "Org").getRuleList(),
            x -> x.getPermItemId()));
        // User 12 has no t_perm_userdatarules row, so the rule list is empty.
        assertTrue(PermDirectLogHelper.getNewDataRule(12L, "zh_CN", apps, forms, items, new HashMap<>(), "Org").getRuleList().isEmpty());
    }

    @Test
    void logRequestQueryAndService() throws Exception {
        // The client and login IP set here on the request context are what the built request
        // reports as its client IP.
        RequestContext.get().setClient("web");
        RequestContext.get().setLoginIP("10.0.0.1");
        Map<String, String> param = new HashMap<>();
        param.put("permlog_busitype", "commonrole");
        // The busitype comes from the permlog_busitype entry of param. The app and cloud ids are
        // looked up from the form bos_user through t_meta_entity and t_meta_bizapp.
        PermLogReq req = PermLogHelper.wrapOperPermLogReq(param, "bos_user", "admin", "save", "btnsave", "m");
        assertEquals("commonrole|bos_user|app1|c1|10.0.0.1", req.getBusiType() + "|" + req.getFormIdentity() + "|" + req.getAppId() + "|" + req.getCloudId() + "|" + req.getClientIp());

        // Child log tables are filled on the log route, each row pointing at its own log id so
        // that each search can be told apart.
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.log, "INSERT INTO t_perm_log_user (fid, fperm_logid, fuser_id, fname, fnumber, fuser_name) VALUES (1, 101, '11', 'Ann', 'u11', 'ann'), (2, 102, '12', 'Ben', 'u12', 'ben')");
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.log, "INSERT INTO t_perm_log_ent (fid, fperm_logid, fent_num) VALUES (3, 103, 'bos_org')");
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.log, "INSERT INTO t_perm_log_diff_funcperm (fid, fperm_logid, fentity_name) VALUES (4, 104, 'Org')");
        // The affected-user search matches the user name ann and returns only log 101.
        assertEquals(Set.of(101L), LogQueryHelper.getLogIdSetByAffectUser("ann"));
        // The form search matches partial text, so Or finds the entity name Org in log 104.
        assertEquals(Set.of(104L), LogQueryHelper.getLogIdSetByForm("Or", "t_perm_log_diff_funcperm"));
        // Keywords are searched together; containsAll is used because other ids may also match.
        assertTrue(LogQueryHelper.getLogIdSet(List.of("Org", "ben")).containsAll(Set.of(102L, 103L)));
        // An empty keyword list gives an empty set.
        assertEquals(Set.of(), LogQueryHelper.getLogIdSet(List.of()));

        kd.bos.db.DB.execute(kd.bos.db.DBRoute.log, "INSERT INTO t_perm_log (fid, fbusi_type, foper_time) VALUES (101, 'admin', TIMESTAMP '2026-01-02 03:04:05.678'), (102, 'admin', CURRENT_TIMESTAMP)");
        // Each key of the map names an output key and its value a column without the f prefix. The
        // operation time is formatted to whole seconds, dropping the milliseconds.
        assertEquals(Map.of("type", "admin", "operTime", "2026-01-02 03:04:05"), PermLogService.selectSingleFromPermLog(Map.of("type", "busi_type", "operTime", "oper_time"), 101L));
        // del removes only the t_perm_log row 101; delChildTab then removes the rows of log 101
        // from the named child table.
        PermLogService.del(Set.of(101L));
        assertEquals(List.of("102"), rows("select fid from t_perm_log"));
        PermLogService.delChildTab("t_perm_log_user", "101");
        assertEquals(List.of("102"), rows("select fperm_logid from t_perm_log_user"));
        // After admin is given a primary object in t_permlog_busitype, getBusiTypeBdMap returns
        // it.
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.base, "UPDATE t_permlog_busitype SET fprimary_obj = ? WHERE fbusitype = ?", new Object[] {"bos_user", "admin"});
        assertEquals("bos_user", PermLogService.getBusiTypeBdMap().get("admin"));
        // Called with null, the loader returns 22 busitype entries from the table.
        assertEquals(22, PermLogService.loadBusiTypeMapFromDB(null).size());
        assertEquals("kd.bos.permission.log.handler.DrLogDiffHandler", PermLogService.getPermLogBusiType("datarule").getDiffHandler());
        // With enablepermlog set to 0, the one-argument lookup returns null, while the lookup with
        // false still returns the datarule busitype.
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.base, "UPDATE t_para SET fvalue = '0' WHERE fkey = 'enablepermlog'");
        assertNull(PermLogService.getPermLogBusiType("datarule"));
        assertEquals("datarule", PermLogService.getPermLogBusiType("datarule", false).getBusiType());
        // multiL fills the field values of one column of the bill list. For busi_type under
        // fieldperm, the dimension labels map to type ids; for field_name, entity and field keys
        // joined by a dot map to field names; for prop_entnum, entity numbers map to entity names.
        BillList bill = new BillList("perm_log");
        PermLogService.multiL(bill, "fieldperm", "busi_type");
        assertEquals(Map.of("DIM_ORG", "bos_org", "DIM_USERGROUP", "bos_usergroup"), bill.getFieldValues().get("busi_type"));
        BillList fields = new BillList("perm_log_diff_fieldperm");
        PermLogService.multiL(fields, "fieldperm", "");
        assertEquals(Map.of("bos_user.dept", "Department", "bos_user.phone", "Phone"), fields.getFieldValues().get("field_name"));
        BillList props = new BillList("perm_log_diff_newdrprop");
        PermLogService.multiL(props, "datarange", "");
        assertEquals(Map.of("bos_user", "User", "bos_org", "Org"), props.getFieldValues().get("prop_entnum"));
    }

    @Test
    void elasticsearchSettingsDecideGenDiff2Es() {
        // The message names one perm_log record.
        ExtHandleMsg msg = new ExtHandleMsg();
        msg.setLogType("perm_log");
        msg.setLogRecordIdSet(Set.of("1"));
        msg.setNum(1);
        // Without the bdlog.es.perm_log property genDiff2Es throws, and with a JSON value holding
        // a host it returns normally. The property is cleared at the end so later tests start
        // without it.
        System.clearProperty("bdlog.es.perm_log");
        assertThrows(RuntimeException.class, () -> GenDiffService.genDiff2Es(msg, "idx"));
        System.setProperty("bdlog.es.perm_log", "{\"host\":\"localhost\"}");
        assertDoesNotThrow(() -> GenDiffService.genDiff2Es(msg, "idx"));
        System.clearProperty("bdlog.es.perm_log");
    }
}
