/*
 * Each test checks one busi type: a diff stored on a log row and delivered through the consumer
 * must mark the row processed with success and fill the expected detail tables. Most tests go
 * through run, which rebuilds the database from DATA, so ids such as users 11/12, groups 31/32,
 * roles r1/r2, business roles 41/42, orgs 51/52 and app1 resolve to the names asserted. Diffs are
 * Maps that Jackson serializes; delAdd and diff build the usual shapes, and the busi type decides
 * which keys the handler reads. users() reads t_perm_log_user, where many handlers record the
 * users a change reaches.
 */
package kd.bos.permission.log.handler;

import static kd.bos.permission.log.PermLogTestDb.compress;
import static kd.bos.permission.log.PermLogTestDb.deliver;
import static kd.bos.permission.log.PermLogTestDb.logRow;
import static kd.bos.permission.log.PermLogTestDb.reset;
import static kd.bos.permission.log.PermLogTestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.permission.cache.model.BizRoleUser;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.model.UgRoleDim;
import kd.bos.permission.cache.model.log.UsrGrpUser;
import kd.bos.permission.cache.model.permbase.PermItem;
import kd.bos.permission.log.model.LogDimDis;
import kd.bos.permission.log.model.LogDimFunc;
import kd.bos.permission.model.perm.DimNewDrPerm;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.busirole.BusiRoleComRole;
import kd.bos.permission.model.perm.busirole.BusiRoleDimObj;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.userbusirole.UserBusiRole;
import kd.bos.permission.model.perm.usrgrpbusirole.UsrGrpBusiRole;

/** One stored-diff log row per handler, delivered through the consumer; each writes its detail rows. */
class HandlerDiffTest {

    /**
     * Seed rows for name lookups: 11/Ann is in group 31/Sales and 12/Ben in 32/Buyers, both hold
     * role r1, and roles and business roles also have zh_CN rows matching the langStr that run
     * adds.
     */
    private static final String[] DATA = {
        "INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename) VALUES (11, 'u11', 'ann', 'Ann'), (12, 'u12', 'ben', 'Ben')",
        "INSERT INTO t_sec_usergroup (fid, fnumber, fname) VALUES (31, 'g31', 'Sales'), (32, 'g32', 'Buyers')",
        "INSERT INTO t_sec_usergroupstaff (fusergroupid, fuserid) VALUES (31, 11), (32, 12)",
        "INSERT INTO t_perm_role (fid, fnumber, fname) VALUES ('r1', 'R1', 'Clerk'), ('r2', 'R2', 'Boss')",
        "INSERT INTO t_perm_role_l (fid, flocaleid, fname) VALUES ('r1', 'zh_CN', 'Clerk'), ('r2', 'zh_CN', 'Boss')",
        "INSERT INTO t_perm_userrole (fuserid, froleid) VALUES (11, 'r1'), (12, 'r1')",
        "INSERT INTO t_perm_bizrole (fid, fnumber, fname) VALUES (41, 'B41', 'Ops'), (42, 'B42', 'Audit')",
        "INSERT INTO t_perm_bizrole_l (fid, flocaleid, fname) VALUES (41, 'zh_CN', 'Ops'), (42, 'zh_CN', 'Audit')",
        "INSERT INTO t_org_org (fid, fnumber, fname) VALUES (51, 'o51', 'North'), (52, 'o52', 'South')",
        "INSERT INTO t_meta_bizapp (fid, fnumber, fname) VALUES ('app1', 'A1', 'Base')"};

    /** Stores the map as the compressed diff of log row 1 of the busitype, delivers it and checks it ends in success. */
    private static void run(String busiType, Map<String, Object> diff) throws Exception {
        // Writes into the caller's map, so that map must be mutable; every map built here is a
        // HashMap, and an immutable Map.of would throw.
        diff.put("langStr", "zh_CN");
        // Each call starts a new database, so a second run in the same test sees none of the first
        // run's rows.
        reset(DATA);
        // Row 1 is stored with no before or after images, so the handler must work from the
        // decompressed diff alone.
        logRow(1, busiType, compress(new ObjectMapper().writeValueAsString(diff)), null, null);
        assertTrue(deliver("1"));
        // Reads the whole table: the single log row must be marked 1 with result success.
        assertEquals(List.of("1|success"), rows("select fhas_gendiff, fgendiff_result from t_perm_log"));
    }

    /**
     * Puts one deleted and one added entry as single-element lists under "del" and "add"; the
     * HashMap lets callers add or replace keys afterwards.
     */
    private static Map<String, Object> delAdd(Object del, Object add) {
        Map<String, Object> diff = new HashMap<>();
        diff.put("del", List.of(del));
        diff.put("add", List.of(add));
        return diff;
    }

    private static List<String> users() throws Exception {
        return rows("select fuser_id from t_perm_log_user order by fuser_id");
    }

    @Test
    void userGroupMembers() throws Exception {
        UsrGrpUser del = new UsrGrpUser();
        del.setUsrGrpId(31L);
        del.setUserId(11L);
        UsrGrpUser add = new UsrGrpUser();
        add.setUsrGrpId(32L);
        add.setUserId(12L);
        run("usrgrpuser", delAdd(del, add));
        // Only ids were set on the entries; the group and user names come from t_sec_usergroup and
        // t_sec_user.
        assertEquals(List.of("Sales|11|Ann", "Buyers|12|Ben"), rows("select fusrgrp_name, fuser_id, fuser_name from t_perm_log_diff_usrgrpu order by fuser_id"));
        // The removed member and the added member both count as influenced users.
        assertEquals(List.of("11", "12"), users());
    }

    @Test
    void userBusinessRoles() throws Exception {
        UserBusiRole del = new UserBusiRole();
        del.setUserId(11L);
        del.setBusiRoleId("41");
        UserBusiRole add = new UserBusiRole();
        add.setUserId(12L);
        add.setBusiRoleId("42");
        // The business role ids are strings "41" and "42", yet the rows carry the numbers and
        // names from t_perm_bizrole.
        run("userbusirole", delAdd(del, add));
        assertEquals(List.of("11|B41|Ops", "12|B42|Audit"), rows("select fuser_id, frole_number, frole_name from t_perm_log_diff_ubizrole order by fuser_id"));
        assertEquals(List.of("11", "12"), users());
    }

    @Test
    void businessRoleUserGroups() throws Exception {
        UsrGrpBusiRole del = new UsrGrpBusiRole();
        del.setUserGroupId(31L);
        del.setBusiRoleId("41");
        UsrGrpBusiRole add = new UsrGrpBusiRole();
        add.setUserGroupId(32L);
        add.setBusiRoleId("42");
        UsrGrpBusiRole noRole = new UsrGrpBusiRole();
        noRole.setUserGroupId(32L);
        Map<String, Object> diff = delAdd(del, add);
        // Replaces the add list with the role entry plus one entry that has no business role id.
        diff.put("add", List.of(add, noRole));
        run("busiroleug", diff);
        // The entry without a role is written with role id 0 and an empty name, and it sorts
        // before role 42 of the same group.
        assertEquals(List.of("Sales|41|Ops", "Buyers|0|", "Buyers|42|Audit"),
            rows("select fusrgrp_name, fbusirole_id, fbusirole_name from t_perm_log_diff_ugbizrole order by fusrgrp_id, fbusirole_id"));
        // No entry names a user; 11 and 12 are the members that DATA gives groups 31 and 32.
        assertEquals(List.of("11", "12"), users());
    }

    @Test
    void userGroupRoleDimensions() throws Exception {
        UgRoleDim del = new UgRoleDim();
        del.setUsrGrpId(31L);
        del.setRoleId("r1");
        del.setDimId(51L);
        del.setDimType("bos_org");
        UgRoleDim add = new UgRoleDim();
        add.setUsrGrpId(32L);
        add.setRoleId("r2");
        add.setDimId(52L);
        add.setDimType("bos_org");
        run("ugroledim", delAdd(del, add));
        // The bos_org dimension type is written with the description Organization, beside the role
        // names for r1/r2 and the org names for 51/52.
        assertEquals(List.of("Sales|Clerk|North|Organization", "Buyers|Boss|South|Organization"),
            rows("select fusrgrp_name, frole_name, fdim_name, fdimtypedesc from t_perm_log_diff_ugroledim order by fusrgrp_id"));
    }

    @Test
    void commonRoleBatchPermissions() throws Exception {
        PermItem del = new PermItem();
        del.setAppId("app1");
        del.setEntityNumber("bos_user");
        del.setPermItemId("p1");
        PermItem add = new PermItem();
        add.setAppId("app1");
        add.setEntityNumber("bos_org");
        add.setPermItemId("p2");
        Map<String, Object> diff = delAdd(del, add);
        run("commonrolebatchassignperm", diff);
        // Both entries land in one table; ordered by entity id, the added bos_org row comes before
        // the deleted bos_user row.
        assertEquals(List.of("bos_org|p2", "bos_user|p1"), rows("select fentity_id, fperm_item_id from t_perm_log_diff_funcperm order by fentity_id"));
    }

    @Test
    void businessRoleUsers() throws Exception {
        BizRoleUser del = new BizRoleUser();
        del.setFbizroleid(41L);
        del.setFuserid(11L);
        BizRoleUser add = new BizRoleUser();
        add.setFbizroleid(41L);
        add.setFuserid(12L);
        run("busiroleassignuser", delAdd(del, add));
        // Each changed user is written with both the true name and the user name from t_sec_user.
        assertEquals(List.of("11|Ann|ann", "12|Ben|ben"), rows("select fuser_id, fuser_name, fuser_username from t_perm_log_diff_user order by fuser_id"));
        assertEquals(List.of("11", "12"), users());
    }

    @Test
    void administratorChangeRecordsTheUsers() throws Exception {
        Map<String, Object> diff = new HashMap<>();
        // The admin diff carries nothing but the influenced user ids, given as strings.
        diff.put("influenUserIdSet", List.of("11", "12"));
        run("admin", diff);
        assertEquals(List.of("11", "12"), users());
    }

    @Test
    void userRolesOnDimensions() throws Exception {
        List<PermUserRole> roles = new ArrayList<>();
        for (long user : new long[] {11, 12}) {
            PermUserRole one = new PermUserRole();
            one.setFuserid(user);
            one.setFroleid(user == 11 ? "r1" : "r2");
            one.setForgid(user == 11 ? 51L : 52L);
            one.setFdimtype("bos_org");
            one.setFisincludesuborg("1");
            roles.add(one);
        }
        // The same two user-role entries feed two busi types in turn, each run starting from a
        // fresh database.
        run("userrole", delAdd(roles.get(0), roles.get(1)));
        assertEquals(List.of("Clerk|North|11", "Boss|South|12"), rows("select frole_name, fdim_name, fuser_id from t_perm_log_diff_urdim order by fuser_id"));
        run("commonroleassignorguser", delAdd(roles.get(0), roles.get(1)));
        // commonroleassignorguser writes a dimension and user per entry into its own table,
        // separate from the userrole table.
        assertEquals(List.of("North|11", "South|12"), rows("select fdim_name, fuser_id from t_perm_log_diff_dimuser order by fuser_id"));
    }
    /**
     * Builds a HashMap from alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
     */
    private static Map<String, Object> diff(Object... keyValues) {
        Map<String, Object> diff = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            diff.put((String) keyValues[i], keyValues[i + 1]);
        }
        return diff;
    }

    @Test
    void commonRoleFunctionAndFieldPermissions() throws Exception {
        ComRoleFuncPerm delItem = new ComRoleFuncPerm();
        delItem.setRoleId("r1");
        delItem.setAppId("app1");
        delItem.setEntityNumber("bos_user");
        delItem.setPermItemId("p1");
        ComRoleFuncPerm addItem = new ComRoleFuncPerm();
        addItem.setRoleId("r1");
        addItem.setAppId("app1");
        addItem.setEntityNumber("bos_org");
        addItem.setPermItemId("p2");
        FieldPerm delField = new FieldPerm();
        delField.setAppId("app1");
        delField.setEntityNumber("bos_user");
        delField.setFieldName("phone");
        delField.setControlMode("1");
        FieldPerm addField = new FieldPerm();
        addField.setAppId("app1");
        addField.setEntityNumber("bos_user");
        addField.setFieldName("email");
        addField.setControlMode("2");
        // One commonrole diff carries four change lists plus the influenced users, and each list
        // goes to its own detail table.
        run("commonrole", diff("delPermItem", List.of(delItem), "addPermItem", List.of(addItem), "delFieldPerm", List.of(delField),
            "addFieldPerm", List.of(addField), "influenUserIdSet", List.of("11", "12")));
        assertEquals(List.of("bos_org|p2", "bos_user|p1"), rows("select fentity_id, fperm_item_id from t_perm_log_diff_funcperm order by fentity_id"));
        // Field permission rows keep each control mode exactly as given: 1 for phone and 2 for
        // email.
        assertEquals(List.of("email|2", "phone|1"), rows("select ffield_name, fcontrol_mode from t_perm_log_diff_fieldperm order by ffield_name"));
        assertEquals(List.of("11", "12"), users());
    }

    @Test
    void businessRoleCommonRolesAndDimensions() throws Exception {
        BusiRoleComRole delRole = new BusiRoleComRole();
        delRole.setBusiRoleId(41L);
        delRole.setComRoleId("r1");
        delRole.setComRoleNumber("R1");
        delRole.setComRoleName("Clerk");
        BusiRoleComRole addRole = new BusiRoleComRole();
        addRole.setBusiRoleId(41L);
        addRole.setComRoleId("r2");
        addRole.setComRoleNumber("R2");
        addRole.setComRoleName("Boss");
        BusiRoleDimObj delDim = new BusiRoleDimObj();
        delDim.setBusiRoleId(41L);
        delDim.setDimId(51L);
        delDim.setDimTypeSmall("bos_org");
        delDim.setIncludeSub(true);
        BusiRoleDimObj addDim = new BusiRoleDimObj();
        addDim.setBusiRoleId(41L);
        addDim.setDimId(52L);
        addDim.setDimTypeSmall("bos_org");
        addDim.setIncludeSub(false);
        // The dimension entries set no names; North and South are the t_org_org names of 51 and
        // 52.
        run("busirole", diff("delComRole", List.of(delRole), "addComRole", List.of(addRole), "delDimObj", List.of(delDim),
            "addDimObj", List.of(addDim), "influenUserIdSet", List.of("11")));
        assertEquals(List.of("R1|Clerk", "R2|Boss"), rows("select frole_number, frole_name from t_perm_log_diff_commrole order by frole_number"));
        assertEquals(List.of("51|North", "52|South"), rows("select fdim_id, fdim_name from t_perm_log_diff_dimrange order by fdim_id"));
        assertEquals(List.of("11"), users());
    }

    @Test
    void unchangedBaseInfoDeletesTheLogAndARenameKeepsIt() throws Exception {
        // Two base-info snapshots with the same id and number; renamed differs only in its name.
        Map<String, String> role = Map.of("id", "41", "number", "B41", "name", "Ops");
        Map<String, String> renamed = Map.of("id", "41", "number", "B41", "name", "Ops 2");
        // Reset without DATA, since this check needs nothing but the log rows.
        reset();
        // Log 1's before and after base info are identical, while log 2's differ by name.
        logRow(1, "busirole", compress(new ObjectMapper().writeValueAsString(diff("baseInfoDB_pre", role, "baseInfoDB_after", role))), null, null);
        logRow(2, "busirole", compress(new ObjectMapper().writeValueAsString(diff("baseInfoDB_pre", role, "baseInfoDB_after", renamed))), null, null);
        assertTrue(deliver("1", "2"));
        // Only log 2 remains after processing, with success; the unchanged log 1 no longer exists.
        assertEquals(List.of("2|success"), rows("select fid, fgendiff_result from t_perm_log"));
    }

    @Test
    void adminGroupApplicationsAndOrganizations() throws Exception {
        AdmGrpApp delApp = new AdmGrpApp();
        // Admin group 91 is not seeded, and the assertions read only app ids, org names and users.
        delApp.setAdminGroupId(91L);
        delApp.setAppId("app1");
        AdmGrpApp addApp = new AdmGrpApp();
        addApp.setAdminGroupId(91L);
        addApp.setAppId("app2");
        AdmGrpOrg delOrg = new AdmGrpOrg();
        delOrg.setAdminGroupId(91L);
        delOrg.setOrgId(51L);
        AdmGrpOrg addOrg = new AdmGrpOrg();
        addOrg.setAdminGroupId(91L);
        addOrg.setOrgId(52L);
        run("admingrouppermsave", diff("delAdmGrpApp", List.of(delApp), "addAdmGrpApp", List.of(addApp), "delAdmGrpOrg", List.of(delOrg),
            "addAdmGrpOrg", List.of(addOrg), "influenUserIdSet", List.of("12")));
        // App rows keep the raw ids, including app2, which has no t_meta_bizapp row.
        assertEquals(List.of("app1", "app2"), rows("select fapp_id from t_perm_log_diff_app order by fapp_id"));
        assertEquals(List.of("51|North", "52|South"), rows("select fadmorg_id, fadmorg_name from t_perm_log_diff_admorg order by fadmorg_id"));
        assertEquals(List.of("12"), users());
    }

    @Test
    void userAssignedRolesOnDimensions() throws Exception {
        PermUserRole del = new PermUserRole();
        del.setFuserid(11L);
        del.setFroleid("r1");
        del.setForgid(51L);
        del.setFdimtype("bos_org");
        PermUserRole add = new PermUserRole();
        add.setFuserid(11L);
        add.setFroleid("r2");
        add.setForgid(52L);
        add.setFdimtype("bos_org");
        // This handler reads its del and add lists one level down, under diffPURMap.
        run("userassignrolesave", diff("diffPURMap", delAdd(del, add)));
        assertEquals(List.of("Clerk|North", "Boss|South"), rows("select frole_name, fdim_name from t_perm_log_diff_dimrole order by fdim_id"));
    }

    /**
     * Fills the fields every dimension permission item shares (app1, entity bos_user, org
     * dimension, sub-orgs included) plus the given dim id and item, and returns the same object so
     * it can be typed as LogDimDis or LogDimFunc.
     */
    private static <T extends kd.bos.permission.log.model.common.DimPermItem> T dimItem(T item, long dimId, String permItem) {
        item.setAppId("app1");
        item.setEntityId("bos_user");
        item.setPermItemId(permItem);
        item.setDimId(dimId);
        item.setDimType("bos_org");
        item.setIncludesuborg("1");
        return item;
    }

    @Test
    void userForbiddenFunctionsOnDimensions() throws Exception {
        LogDimDis del = dimItem(new LogDimDis(), 51, "p1");
        del.setUserId(11L);
        LogDimDis add = dimItem(new LogDimDis(), 52, "p2");
        add.setUserId(11L);
        // An update entry for dimension 53 and user 99, neither of which exists in DATA.
        LogDimDis update = dimItem(new LogDimDis(), 53, "p1");
        update.setUserId(99L);
        Map<String, Object> changes = delAdd(del, add);
        // Adds a third list, update, beside del and add.
        changes.put("update", List.of(update));
        // The list an entry comes from sets its change type, 2 for del, 1 for add and 3 for
        // update, each with its own operation text.
        run("userdisfunsave", diff("diffDimDisMap", changes, "influenceUsers", List.of("11")));
        // dimension 53 and user 99 are unknown: their names stay empty rather than repeat an earlier row's
        assertEquals(List.of("North|Ann|p1|2|删除功能权限", "South|Ann|p2|1|新增功能权限", "||p1|3|修改功能权限"),
            rows("select fdim_name, fuser_name, fperm_item_id, fdatachange_type, fop_desc from t_perm_log_diff_dimdis order by fdim_id, fperm_item_id"));
    }

    @Test
    void userDirectFunctionsAndDataRules() throws Exception {
        LogDimFunc del = dimItem(new LogDimFunc(), 51, "p1");
        del.setUserId(11L);
        del.setDataChangeType(kd.bos.permission.enums.EnumsDataChangeType.DEL);
        LogDimFunc add = dimItem(new LogDimFunc(), 52, "p2");
        add.setUserId(11L);
        add.setDataChangeType(kd.bos.permission.enums.EnumsDataChangeType.ADD);
        // With its app id cleared, the added entry gets an empty app name, while the deleted entry
        // shows Base from app1.
        add.setAppId(null);
        DimNewDrPerm rule = new DimNewDrPerm();
        rule.setAppId("app1");
        rule.setEntityNumber("bos_user");
        rule.setPermItemId("p1");
        rule.setDimId(51L);
        rule.setDimType("bos_org");
        rule.setAfterDataRuleId(71L);
        rule.setAfterDataRuleName("Own");
        rule.setDataChangeType(kd.bos.permission.enums.EnumsDataChangeType.ADD);
        // Data rule changes sit three levels down, under diffDrAndPrMap, then newDrMap, then
        // addDr, beside the function lists.
        run("userdirectsave", diff("diffDimFuncMap", delAdd(del, add), "diffDrAndPrMap", diff("newDrMap", diff("addDr", List.of(rule))),
            "influenceUsers", List.of("11")));
        assertEquals(List.of("North|p1|Base", "South|p2|"), rows("select fdim_name, fperm_item_id, fapp_name from t_perm_log_diff_dimfunc order by fdim_id"));
        // The new data rule row takes the org name of dimension 51 and the after rule name as
        // given.
        assertEquals(List.of("North|Own"), rows("select fdim_name, fafter_data_rulename from t_perm_log_diff_dimnewdr"));
    }
    @Test
    void operationRuleImagesGiveInfoAndDirectorRows() throws Exception {
        // Operation rules travel as before and after images rather than a stored diff: the rule
        // text changes from a to b, and the director changes from 11/Ann to 12/Ben.
        kd.bos.permission.log.model.LogOprEvent pre = new kd.bos.permission.log.model.LogOprEvent();
        kd.bos.permission.log.model.LogOprInfo info = new kd.bos.permission.log.model.LogOprInfo();
        info.setEntityId("bos_user");
        info.setName("Approve");
        info.setRuleText("a");
        pre.setBaseInfo(info);
        kd.bos.permission.log.model.LogOprDirector director = new kd.bos.permission.log.model.LogOprDirector();
        director.setUserId(11L);
        director.setTrueName("Ann");
        pre.getDirectorList().add(director);
        kd.bos.permission.log.model.LogOprEvent after = new kd.bos.permission.log.model.LogOprEvent();
        kd.bos.permission.log.model.LogOprInfo afterInfo = new kd.bos.permission.log.model.LogOprInfo();
        afterInfo.setEntityId("bos_user");
        afterInfo.setName("Approve");
        afterInfo.setRuleText("b");
        after.setBaseInfo(afterInfo);
        kd.bos.permission.log.model.LogOprDirector newDirector = new kd.bos.permission.log.model.LogOprDirector();
        newDirector.setUserId(12L);
        newDirector.setTrueName("Ben");
        after.getDirectorList().add(newDirector);
        ObjectMapper mapper = new ObjectMapper();
        reset(DATA);
        // No diff is stored for this row; both images are the JSON of the events built above.
        logRow(1, "operationrule", null, mapper.writeValueAsString(pre), mapper.writeValueAsString(after));
        assertTrue(deliver("1"));
        assertEquals(List.of("1|success"), rows("select fhas_gendiff, fgendiff_result from t_perm_log"));
        assertEquals(List.of("a|b"), rows("select frule, frule_after from t_perm_log_diff_oprinfo"));
        // The directors from both images are written, one row each.
        assertEquals(List.of("11|Ann", "12|Ben"), rows("select fdirector_id, fdirector_name from t_perm_log_diff_oprdirect order by fdirector_id"));
    }
}
