/*
 * Records a user's function-permission dimension-assignment change as detail rows of the log entry
 * `fid`. `saveLogDiff` inflates and parses the compressed diff JSON, then `saveDiffDetail` gathers
 * lookup maps for clouds, apps, entity names, permission items and entity control types. It hands
 * them to `saveDimDisDiff`, which turns the "del", "add" and "update" lists into `LogDimDis`
 * records for `save2DB`. A set of touched entity numbers is threaded through these calls and saved
 * afterwards. Only when rows were written are the affected users and entities stored and the log
 * marked as generated; an empty diff deletes the log entry itself.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.LogDimDis;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;

public class UserDisFunSaveLogDiffHandler implements PermLogDiffHandler {
    private static final Log log = LogFactory.getLog(UserDisFunSaveLogDiffHandler.class);

    /**
     * Removes rows for the log ids in `fidStr` from the dimension-assignment diff, affected-user
     * and affected-entity child tables.
     */
    @Override
    public void delChildTab(String fidStr) {
        PermLogService.delChildTab("t_perm_log_diff_dimdis", fidStr);
        PermLogService.delChildTab("t_perm_log_user", fidStr);
        PermLogService.delChildTab("t_perm_log_ent", fidStr);
    }

    /**
     * Left empty because this handler receives an already built diff through `saveLogDiff` instead
     * of computing one from before and after images.
     */
    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
    }

    /**
     * Expects `diffContent` to be compressed JSON with the keys `diffDimDisMap`, `influenceUsers`
     * and `langStr`. Any exception, including a missing `influenceUsers` list when differences
     * exist, is caught, and its message is stored as the generation status in place of "success".
     */
    @Override
    public void saveLogDiff(Long fid, String diffContent) {
        try {
            String uncompress = StrUtil.uncompress(diffContent);
            @SuppressWarnings("unchecked")
            Map<String, Object> diffMap = new ObjectMapper().readValue(uncompress, Map.class);

            @SuppressWarnings("unchecked")
            Map<String, Object> diffDimDisMap = (Map<String, Object>)diffMap.get("diffDimDisMap");
            @SuppressWarnings("unchecked")
            List<Long> influenceUsers = (List<Long>)diffMap.get("influenceUsers");
            String langStr = (String)diffMap.get("langStr");

            // Starts empty and is passed down to `LogDimDis.save2DB`. It carries the entity
            // numbers from the detail save to `saveInfluenceEnt`, so it is only read after
            // `saveDiffDetail` returns.
            Set<String> influenceEntNumSet = new HashSet<>(8);

            // 保存变更前后的内容详情到数据库
            boolean existsDiff = saveDiffDetail(fid, diffDimDisMap, langStr, influenceEntNumSet);
            // A false result means there were no del, add or update entries, so the log entry is
            // deleted and no user, entity or status rows are written.
            if (!existsDiff) {
                // 无差异内容，不保存日志
                PermLogService.del(Sets.newHashSet(fid));
                return;
            }

            //保存受影响的用户信息到数据库
            List<User> userList = UserHelper.getUserListBySet(new HashSet<>(influenceUsers), langStr);
            saveInfluenceUser(fid, userList);

            //保存受影响的业务实体信息到数据库
            PermLogService.saveInfluenceEnt(fid, influenceEntNumSet);

            // 更新保存日志差异内容成功
            GenDiffService.updateHasGenDiff(fid, "success");

            // Passes the full uncompressed diff text on under the "perm_direct_disperm" key once
            // the log is complete.
            permChangedExt("perm_direct_disperm", uncompress, fid);

        } catch (Exception e) {
            log.error("UserDirectDisFunSaveLogDiffHandler.saveLogDiff error", e);
            // 更新保存日志差异内容失败
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    /**
     * Builds the lookup context once per call. Entity names use the current request's language,
     * and every map goes into `paraMap` so that `save2DB` can turn ids into display text for each
     * saved row.
     */
    private boolean saveDiffDetail(Long fid, Map<String, Object> diffDimDisMap, String langStr, Set<String> influenceEntNumSet) throws Exception {
        Map<String, Object> paraMap = new HashMap<>(8);
        // 获取所有的云
        paraMap.put("allCloudMap", AppHelper.getAllCloudMap());
        // 获取所有的应用
        paraMap.put("allAppIdNameMap", AppHelper.getAllAppIdNameMap());
        // 获取所有业务实体名称
        paraMap.put("entityNameMap", FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name()));
        // 获取所有的权限项
        paraMap.put("allPermItemMap", PermItemHelper.getAllPermItemIdNameMap());
        // 获取所有的实体权限方式
        paraMap.put("entPermCtrlTypeMap", IsoDimHelper.getEntPermCtrlTypeMap(null));
        // 获取权限包含描述（包含）
        paraMap.put("includeDesc", ConstantsHelper.getInclude());
        // 获取权限不包含描述（不包含）
        paraMap.put("notIncludeDesc", ConstantsHelper.getNotInclude());

        //保存维度分配差异
        return saveDimDisDiff(fid, diffDimDisMap, paraMap, influenceEntNumSet);
    }

    /**
     * Returns true only when at least one change row was saved. Each of "del", "add" and "update"
     * goes through a round trip: the generic value from the first parse is written back to JSON
     * and read again as a List of `LogDimDis`. A missing key serializes to null and reads back as
     * null, which is then replaced by an empty list.
     */
    private boolean saveDimDisDiff(Long fid, Map<String, Object> diffDimDisMap, Map<String, Object> paraMap, Set<String> influenceEntNumSet) throws Exception {
        if (CollectionUtils.isEmpty(diffDimDisMap)) {
            return false;
        }
        // 处理删除列表
        ObjectMapper delDimDisObjMapper = new ObjectMapper();
        List<LogDimDis> delDimDisList = delDimDisObjMapper.readValue(delDimDisObjMapper.writeValueAsString(diffDimDisMap.get("del")),
                delDimDisObjMapper.getTypeFactory().constructParametricType(List.class, LogDimDis.class));
        delDimDisList = null == delDimDisList ? new ArrayList<>(0) : delDimDisList;
        // 处理新增列表
        ObjectMapper addDimDisObjMapper = new ObjectMapper();
        List<LogDimDis> addDimDisList = addDimDisObjMapper.readValue(addDimDisObjMapper.writeValueAsString(diffDimDisMap.get("add")),
                addDimDisObjMapper.getTypeFactory().constructParametricType(List.class, LogDimDis.class));
        addDimDisList = null == addDimDisList ? new ArrayList<>(0) : addDimDisList;
        // 处理修改列表
        ObjectMapper updateDimDisObjMapper = new ObjectMapper();
        List<LogDimDis> updateDimDisList = updateDimDisObjMapper.readValue(updateDimDisObjMapper.writeValueAsString(diffDimDisMap.get("update")),
                updateDimDisObjMapper.getTypeFactory().constructParametricType(List.class, LogDimDis.class));
        updateDimDisList = null == updateDimDisList ? new ArrayList<>(0) : updateDimDisList;

        // 无差异内容，不保存日志
        if (CollectionUtils.isEmpty(delDimDisList)
                && CollectionUtils.isEmpty(addDimDisList)
                && CollectionUtils.isEmpty(updateDimDisList)) {
            return false;
        }

        // Each operation description is the change caption followed by this function-permission
        // caption, for example the delete caption plus it for every deleted row.
        String funcPermDesc = ConstantsHelper.getFuncPerm();
        // 填充删除列表的操作描述、变更类型、变更类型名称
        if(!CollectionUtils.isEmpty(delDimDisList)) {
            EnumsDataChangeType delDCT = EnumsDataChangeType.DEL;
            String delDesc = ConstantsHelper.getDel();
            String delOpDesc = delDesc + funcPermDesc;
            delDimDisList.stream().forEach(ldd->{
                ldd.setOpDesc(delOpDesc);
                ldd.setDataChangeType(delDCT);
                ldd.setDataChangeTypeDesc(delDesc);
            });
        }
        if(!CollectionUtils.isEmpty(addDimDisList)) {
            // 填充新增列表的操作描述、变更类型、变更类型名称
            EnumsDataChangeType addDCT = EnumsDataChangeType.ADD;
            String addDesc = ConstantsHelper.getAdd();
            String addOpDesc = addDesc + funcPermDesc;
            addDimDisList.stream().forEach(ldd-> {
                ldd.setOpDesc(addOpDesc);
                ldd.setDataChangeType(addDCT);
                ldd.setDataChangeTypeDesc(addDesc);
            });
        }
        if(!CollectionUtils.isEmpty(updateDimDisList)) {
            // 填充修改列表的操作描述、变更类型、变更类型名称
            EnumsDataChangeType updateDCT = EnumsDataChangeType.UPDATE;
            String updateDesc = ConstantsHelper.getUpdate();
            String updateOpDesc = updateDesc + funcPermDesc;
            updateDimDisList.stream().forEach(ldd->{
                ldd.setOpDesc(updateOpDesc);
                ldd.setDataChangeType(updateDCT);
                ldd.setDataChangeTypeDesc(updateDesc);
            });
        }

        // 合并删除、新增、修改日志
        if(null != addDimDisList) {
            delDimDisList.addAll(addDimDisList);
        }

        if(null != updateDimDisList) {
            delDimDisList.addAll(updateDimDisList);
        }

        // 保存到数据库
        LogDimDis.save2DB(delDimDisList, fid, paraMap, influenceEntNumSet);

        return true;
    }
}
