/*
 * Turns a compressed role batch-assignment diff into function-permission log rows. saveLogDiff
 * unpacks the JSON, reads the "del" and "add" PermItem lists and "langStr", and looks up the role
 * id stored on the log record. saveDiffDetail then maps each item to a LogFuncPerm and saves them
 * all in one call, passing a set of affected entity numbers that is stored afterwards together
 * with the role's users. genLogDiff does nothing here, so saveLogDiff does all the work. Any
 * failure is logged and its message is stored as the log's diff status in place of "success".
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.model.permbase.PermItem;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.LogFuncPerm;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;

/**
 * 通用角色批量分配权限日志差异
 */
public class CommonRoleBatchAssignPermLogDiffHandler implements PermLogDiffHandler {

    private static final Log log = LogFactory.getLog(CommonRoleBatchAssignPermLogDiffHandler.class);


    @Override
    public void delChildTab(String fidStr) {
        // Clears the three child tables this handler fills (function-permission diff, affected
        // users, affected entities) for the given log id string.
        PermLogService.delChildTab("t_perm_log_diff_funcperm", fidStr);

        PermLogService.delChildTab("t_perm_log_user", fidStr);
        PermLogService.delChildTab("t_perm_log_ent", fidStr);
    }

    /**
     * Left empty: this handler works from the precomputed diff passed to saveLogDiff, not from
     * before and after images.
     */
    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
    }

    @Override
    public void saveLogDiff(Long fid, String diffContent) {
        try {
            String uncompress = StrUtil.uncompress(diffContent);

            // The diff content is compressed JSON, so it must be uncompressed before parsing; the
            // uncompressed text is also reused as the change-event payload below.
            Map<String,Object> diffMap = new ObjectMapper().readValue(uncompress, Map.class);
            String langStr = (String) diffMap.get("langStr");
            ObjectMapper delObjMapper = new ObjectMapper();
            // Writes the untyped "del" value back to JSON and reads it again as List<PermItem>,
            // turning the generic maps into PermItem objects; a missing key reads back as null and
            // becomes an empty list on the next line.
            List<PermItem> delList = delObjMapper.readValue(delObjMapper.writeValueAsString(diffMap.get("del")), delObjMapper.getTypeFactory().constructParametricType(List.class, PermItem.class));
            delList = null == delList ? new ArrayList<>(0) : delList;
            ObjectMapper addObjMapper = new ObjectMapper();
            List<PermItem> addList = addObjMapper.readValue(addObjMapper.writeValueAsString(diffMap.get("add")), addObjMapper.getTypeFactory().constructParametricType(List.class, PermItem.class));
            addList = null == addList ? new ArrayList<>(0) : addList;
            //1.根据日志ID查询出角色ID
            Map<String, String> selectField = new HashMap<>(8);
            selectField.put("itemId", "op_item_id");
            // Only op_item_id is read, under the key "itemId"; if the log record is not found, the
            // method returns without writing rows or setting any status.
            Map<String, String> results = PermLogService.selectSingleFromPermLog(selectField, fid);
            if (null == results || results.isEmpty()) {
                return;
            }
            String opItemId = results.get("itemId");
            //2.查询角色相关用户
            Map<String, Set<Long>> roleUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(Collections.singleton(opItemId));
            Set<Long> userIds = roleUserIdSetMap.get(opItemId);
            //3.直接从两个差异集合里获取实体，然后保存日志记录信息
            Set<String> influenceEntNumSet = new HashSet<String>(8);
            // The entity set is filled during the save and then stored by saveInfluenceEnt, so
            // this call must run before that one.
            saveDiffDetail(fid, delList, addList, influenceEntNumSet);
            //4.保存影响用户和实体相关信息，设置该日志数据已处理
            List<User> userList = UserHelper.getUserListBySet(userIds, langStr);
            saveInfluenceUser(fid, userList);
            PermLogService.saveInfluenceEnt(fid, influenceEntNumSet);
            // "success" is written only after the detail rows, users and entities are all saved;
            // an exception skips it and the catch writes the error message instead.
            GenDiffService.updateHasGenDiff(fid, "success");

            //5.发布权限变更事件
            permChangedExt("perm_role", uncompress, fid);
        } catch (Exception e) {
            log.error("CommonRoleBatchAssignPermLogDiffHandler.saveLogDiff error", e);
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    /**
     * Both lists are mapped with the same descriptions per side, for example a deletion gets
     * getDel() as its change description and getDel() + getFuncPerm() as its operation
     * description.
     */
    private void saveDiffDetail(Long fid, List<PermItem> delList, List<PermItem> addList, Set<String> influenceEntNumSet) {
        EnumsDataChangeType delEnum = EnumsDataChangeType.DEL;
        EnumsDataChangeType addEnum = EnumsDataChangeType.ADD;
        String constDesc = ConstantsHelper.getFuncPerm();
        String delDesc = ConstantsHelper.getDel();
        String delOpDesc = delDesc + constDesc;
        String addDesc = ConstantsHelper.getAdd();
        String addOpDesc = addDesc + constDesc;


        List<LogFuncPerm> del = delList.stream()
                .map(permItem -> permItem2LogFuncPerm(permItem, delEnum, delDesc, delOpDesc))
                .collect(Collectors.toList());
        List<LogFuncPerm> add = addList.stream()
                .map(permItem -> permItem2LogFuncPerm(permItem, addEnum, addDesc, addOpDesc))
                .collect(Collectors.toList());
        // Additions are appended after deletions, so a single save2DB call writes both, deletions
        // first.
        del.addAll(add);


        LogFuncPerm.save2DB(del, fid, influenceEntNumSet);
    }


    /**
     * Copies the identifying fields one to one, except that the item's entity number is stored as
     * the log entity id.
     */
    private LogFuncPerm permItem2LogFuncPerm(PermItem permItem, EnumsDataChangeType dataChangeType, String dataChangeTypeDesc, String opDesc) {
        LogFuncPerm logFuncPerm = new LogFuncPerm();
        logFuncPerm.setPermItemId(permItem.getPermItemId());
        logFuncPerm.setPermItemName(permItem.getPermItemName());
        logFuncPerm.setEntityId(permItem.getEntityNumber());
        logFuncPerm.setEntityName(permItem.getEntityName());
        logFuncPerm.setCloudId(permItem.getCloudId());
        logFuncPerm.setCloudName(permItem.getCloudName());
        logFuncPerm.setAppId(permItem.getAppId());
        logFuncPerm.setAppName(permItem.getAppName());
        logFuncPerm.setDataChangeType(dataChangeType);
        logFuncPerm.setDataChangeTypeDesc(dataChangeTypeDesc);
        logFuncPerm.setOpDesc(opDesc);
        return logFuncPerm;

    }
}
