/*
 * Records changes to user-group, role and dimension assignments from a compressed diff that was
 * stored earlier. saveLogDiff decompresses the JSON and reads its del, add and update sections as
 * UgRoleDim rows. It gathers the distinct groups, roles and dimension ids, looks up their names
 * once, and then writes one batch of detail rows for each dimension type. After the detail rows it
 * records every member of the touched groups as an affected user, marks the log as successful, and
 * notifies extension plugins. Any failure stores the exception message as the log status instead.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.model.UgRoleDim;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.model.log.UsrGrpUser;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.util.StringUtils;

/**
 * 用户组-角色-维度 权限修改流水处理
 */
public class UgRoleDimLogDiffHandler implements PermLogDiffHandler {

    private final static Log log = LogFactory.getLog(UgRoleDimLogDiffHandler.class);

    /**
     * Clears both tables this handler writes to for the given log ids: the detail rows and the
     * affected users.
     */
    @Override
    public void delChildTab(String fidStr) {
        PermLogService.delChildTab("t_perm_log_diff_ugroledim", fidStr);
        PermLogService.delChildTab("t_perm_log_user", fidStr);
    }

    /**
     * Left empty: this handler builds its rows only from the stored diff passed to saveLogDiff.
     */
    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
    }

    @Override
    public void saveLogDiff(Long fid, String diffContent) {
        try {
            // 流水内容解压缩
            String uncompress = StrUtil.uncompress(diffContent);
            // The decompressed JSON is a map with the keys langStr, del, add and update. langStr
            // chooses the language used for role and user names.
            Map<String, Object> diffMap = new ObjectMapper().readValue(uncompress, Map.class);
            String langStr = (String)diffMap.get("langStr");

            ObjectMapper delObjMapper = new ObjectMapper();
            // Each section is written back to JSON and read again as List<UgRoleDim>, which turns
            // Jackson's generic maps into typed rows. A missing key serialises to "null" and reads
            // back as null, which the next line replaces with an empty list.
            List<UgRoleDim> delList = delObjMapper.readValue(delObjMapper.writeValueAsString(diffMap.get("del")),
                delObjMapper.getTypeFactory().constructParametricType(List.class, UgRoleDim.class));
            delList = null == delList ? new ArrayList<>(0) : delList;

            ObjectMapper addObjMapper = new ObjectMapper();
            List<UgRoleDim> addList = addObjMapper.readValue(addObjMapper.writeValueAsString(diffMap.get("add")),
                addObjMapper.getTypeFactory().constructParametricType(List.class, UgRoleDim.class));
            addList = null == addList ? new ArrayList<UgRoleDim>(0) : addList;

            ObjectMapper updateObjMapper = new ObjectMapper();
            List<UgRoleDim> updateList = updateObjMapper.readValue(updateObjMapper.writeValueAsString(diffMap.get("update")),
                updateObjMapper.getTypeFactory().constructParametricType(List.class, UgRoleDim.class));
            updateList = null == updateList ? new ArrayList<UgRoleDim>(0) : updateList;

            // Distinct ids are collected across all three sections so that each lookup below runs
            // only once. For example, the rows (g1, r1, typeA, d1) and (g1, r2, typeA, d2) give
            // groups {g1}, roles {r1, r2} and {typeA: {d1, d2}}.
            Set<Long> groupIdSet = new HashSet<Long>(8);
            Set<String> roleIdSet = new HashSet<String>(8);
            Map<String, Set<Long>> dimTypeDimIdSetMap = new HashMap<String, Set<Long>>(8);
            for (UgRoleDim one : delList) {
                groupIdSet.add(one.getUsrGrpId());
                roleIdSet.add(one.getRoleId());
                dimTypeDimIdSetMap.computeIfAbsent(one.getDimType(), k -> new HashSet<>(8)).add(one.getDimId());
            }
            for (UgRoleDim one : addList) {
                groupIdSet.add(one.getUsrGrpId());
                roleIdSet.add(one.getRoleId());
                dimTypeDimIdSetMap.computeIfAbsent(one.getDimType(), k -> new HashSet<>(8)).add(one.getDimId());
            }
            for (UgRoleDim one : updateList) {
                groupIdSet.add(one.getUsrGrpId());
                roleIdSet.add(one.getRoleId());
                dimTypeDimIdSetMap.computeIfAbsent(one.getDimType(), k -> new HashSet<>(8)).add(one.getDimId());
            }

            // 如果没有权限组维度，则直接返回
            if (null == dimTypeDimIdSetMap || dimTypeDimIdSetMap.isEmpty()) {
                // When all three sections are empty, the method writes no rows, leaves the status
                // unchanged and calls no plugin.
                return;
            }

            Map<Long, UsrGrpUser> usrGrpInfoMap = UserGroupHelper.getUsrGrpInfoMapByIds(groupIdSet);
            Map<String, Map<String, Object>> roleMap = PermRoleHelper.getRoleMap(new ArrayList<>(roleIdSet), langStr);
            // Group and role details are fetched once for the whole diff. Role names use langStr,
            // but control-type names use the request's own language.
            Map<String, Map<String, Object>> permCtrlTypeMap = IsoDimHelper.getPermCtrlTypeMap(RequestContext.get().getLang().name());

            for (Map.Entry<String, Set<Long>> dimTypeDimIdSet : dimTypeDimIdSetMap.entrySet()) {
                String key = dimTypeDimIdSet.getKey();
                Set<Long> dimIdSet = dimTypeDimIdSet.getValue();

                // Dimension names are fetched separately for each type, because getDimMap is keyed
                // by the type.
                Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(dimIdSet), key);

                Map<String, Object> dimTypeMap = permCtrlTypeMap.get(key);
                // The fname of the control type labels every row of this dimension type, and is
                // also used to build the operation text.
                String dimTypeName = (String)dimTypeMap.get("fname");

                // Picks the rows of each section that belong to the current dimension type, so
                // each type's rows go into their own insert through saveDiffDetail.
                List<UgRoleDim> one_delList = delList.stream().filter(x -> Objects.equals(x.getDimType(), key) && dimIdSet.contains(x.getDimId()))
                    .collect(Collectors.toList());
                List<UgRoleDim> one_addList = addList.stream().filter(x -> Objects.equals(x.getDimType(), key) && dimIdSet.contains(x.getDimId()))
                    .collect(Collectors.toList());
                List<UgRoleDim> one_updateList = updateList.stream().filter(x -> Objects.equals(x.getDimType(), key) && dimIdSet.contains(x.getDimId()))
                    .collect(Collectors.toList());

                saveDiffDetail(fid, one_delList, one_addList, one_updateList, usrGrpInfoMap, dimMap, roleMap, dimTypeName);
            }

            // 保存权限变更影响的用户
            Set<Long> changedUserIdSet = UserGroupHelper.getUserListBySet(groupIdSet);
            // The affected users are all members of every touched group, whichever section the
            // group came from. saveInfluenceUser writes nothing when this list is empty.
            List<User> userList = UserHelper.getUserListBySet(changedUserIdSet, langStr);
            saveInfluenceUser(fid, userList);

            // 修改流水状态
            GenDiffService.updateHasGenDiff(fid, "success");

            // 调用权限变更扩展插件
            permChangedExt("perm_usrgrprole", uncompress, fid);
        } catch (Exception e) {
            log.error("UsrGrpRoleDimLogDiffHandler.saveLogDiff error", e);
            // Any earlier failure, including the KDBizException thrown by saveInfluenceUser, ends
            // here. Its message is stored as the status in place of "success".
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    /**
     * 生成流水明细
     * 
     * @param fid
     * @param delList
     * @param addList
     * @param updateList
     * @param usrGrpInfoMap
     * @param dimMap
     * @param roleMap
     * @param dimTypeName
     */
    private void saveDiffDetail(Long fid, List<UgRoleDim> delList, List<UgRoleDim> addList,
        List<UgRoleDim> updateList, Map<Long, UsrGrpUser> usrGrpInfoMap, Map<Long, Dim> dimMap,
        Map<String, Map<String, Object>> roleMap, String dimTypeName) {

        // Fills the names of every row in the three lists for one dimension type, then writes them
        // all in a single insert.
        EnumsDataChangeType delEnum = EnumsDataChangeType.DEL;
        EnumsDataChangeType addEnum = EnumsDataChangeType.ADD;
        EnumsDataChangeType updateEnum = EnumsDataChangeType.UPDATE;

        String dimUsrGrpDesc = ConstantsHelper.getDimUsrGrp(dimTypeName);

        String delDesc = ConstantsHelper.getDel();
        // The operation text is the change label followed by the group label for this dimension
        // type, for example the delete label plus getDimUsrGrp(dimTypeName).
        String delOpDesc = delDesc + dimUsrGrpDesc;
        String addDesc = ConstantsHelper.getAdd();
        String addOpDesc = addDesc + dimUsrGrpDesc;
        String updateDesc = ConstantsHelper.getUpdate();
        String updateOpDesc = updateDesc + dimUsrGrpDesc;

        String includeDesc = ConstantsHelper.getInclude();
        String notIncludeDesc = ConstantsHelper.getNotInclude();

        // fullurd fills each row in place and returns the same object, so these lists hold the
        // caller's own rows.
        List<UgRoleDim> del = delList.stream().map(
            ugr -> fullurd(dimMap, usrGrpInfoMap, roleMap, ugr, delEnum, delDesc, delOpDesc, dimTypeName, includeDesc, notIncludeDesc))
            .collect(Collectors.toList());
        List<UgRoleDim> add = addList.stream().map(
            ugr -> fullurd(dimMap, usrGrpInfoMap, roleMap, ugr, addEnum, addDesc, addOpDesc, dimTypeName, includeDesc, notIncludeDesc))
            .collect(Collectors.toList());
        List<UgRoleDim> update = updateList.stream().map(ugr -> fullurd(dimMap, usrGrpInfoMap, roleMap, ugr, updateEnum, updateDesc, updateOpDesc, dimTypeName,
            includeDesc, notIncludeDesc)).collect(Collectors.toList());

        // The delete list becomes the combined list, and its rows are saved in the order deleted,
        // added, updated.
        del.addAll(add);
        del.addAll(update);

        save2DB(del, fid);
    }

    private void save2DB(List<UgRoleDim> diffList, Long fid) {

        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append("t_perm_log_diff_ugroledim");
        sb.append(
            "(fid, fperm_logid, fusrgrp_id, fusrgrp_name, fusrgrp_number, frole_id, frole_number, frole_name, fdim_id, fdim_number, fdim_name, finclude_sub, finclude_sub_desc, fdimtype, fdimtypedesc, fstarttime, fendtime, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
        sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        int size = diffList.size();
        // One generated id per row: ids[i] is the primary key of row i, and fid links every row to
        // the log record.
        long[] ids = ID.genLongIds(size);

        List<Object[]> paramList = new ArrayList<>(size);

        LocalDateTime curTime = LocalDateTime.now();

        Object[] obj = null;
        for (int i = 0; i < size; i++) {
            UgRoleDim one = diffList.get(i);

            String usrGrpName = StrUtil.nullAbleStr(one.getUsrGrpName());
            String usrGrpNumber = StrUtil.nullAbleStr(one.getUsrGrpNumber());
            String roleName = StrUtil.nullAbleStr(one.getRoleName());
            String roleNumber = StrUtil.nullAbleStr(one.getRoleNumber());
            String dimName = StrUtil.nullAbleStr(one.getDimName());
            String dimNumber = StrUtil.nullAbleStr(one.getDimNumber());
            String opDesc = StrUtil.nullAbleStr(one.getOpDesc());

            // The 21 values must stay in the column order above. fdatachange_type_desc receives
            // the change-type code written as a string.
            obj = new Object[] {ids[i], fid, one.getUsrGrpId(), usrGrpName, usrGrpNumber, one.getRoleId(), roleNumber,
                roleName, one.getDimId(), dimNumber, dimName, one.getIncludeSub(), one.getIncludeSubDesc(),
                one.getDimType(), one.getDimTypeDesc(), one.getStarttime(), one.getEndtime(), opDesc, curTime,
                one.getDataChangeType().getType(), String.valueOf(one.getDataChangeType().getType())};

            paramList.add(obj);
        }

        // 写入日志库
        SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
    }

    /**
     * Copies the group, role and dimension names from the lookup maps onto ugr, then sets the
     * change type and its labels. When a lookup has no entry, the field keeps whatever it held
     * before. The same object is returned.
     */
    private UgRoleDim fullurd(Map<Long, Dim> dimMap, Map<Long, UsrGrpUser> usrGrpInfoMap,
        Map<String, Map<String, Object>> roleMap, UgRoleDim ugr, EnumsDataChangeType dataChangeType,
        String dataChangeTypeDesc, String opDesc, String dimTypeName, String includeDesc, String notIncludeDesc) {

        Long usrGrpId = ugr.getUsrGrpId();
        String roleId = ugr.getRoleId();
        Long dimId = ugr.getDimId();

        UsrGrpUser usrGrpUser = usrGrpInfoMap.get(usrGrpId);
        if (null != usrGrpUser) {
            ugr.setUsrGrpName(usrGrpUser.getUsrGrpName());
            ugr.setUsrGrpNumber(usrGrpUser.getUsrGrpNumber());
        }

        Map<String, Object> roleInfoMap = roleMap.get(roleId);
        if (null != roleInfoMap && !roleInfoMap.isEmpty()) {
            // String.valueOf turns a missing fname or fnumber entry into the text "null" rather
            // than a null value.
            ugr.setRoleName(String.valueOf(roleInfoMap.get("fname")));
            ugr.setRoleNumber(String.valueOf(roleInfoMap.get("fnumber")));
        }

        Dim dim = dimMap.get(dimId);
        if (null != dim) {
            ugr.setDimNumber(dim.getDimNumber());
            ugr.setDimName(dim.getDimName());
        }

        String includeSub = ugr.getIncludeSub();
        // An includeSub of "1" gets includeDesc, any other non-empty value such as "0" gets
        // notIncludeDesc, and null or "" gets an empty description.
        String includeSubDesc = StringUtils.isEmpty(includeSub) ? ""
            : ("1".equals(includeSub) ? includeDesc : notIncludeDesc);
        ugr.setIncludeSubDesc(includeSubDesc);

        ugr.setDimTypeDesc(dimTypeName);
        ugr.setDataChangeType(dataChangeType);
        ugr.setDataChangeTypeDesc(dataChangeTypeDesc);
        ugr.setOpDesc(opDesc);

        return ugr;
    }

}
