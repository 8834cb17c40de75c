/*
 * Turns a compressed diff of user–role changes into log detail rows. saveLogDiff decompresses and
 * parses the diff into deleted, added and updated user–role links, collects the user and role ids
 * they touch, and calls saveDiffDetail. saveDiffDetail groups the links by dimension type,
 * resolves dimension, user and role names, and maps each link through pur2ldu into a UserRoleDim.
 * save2DB then batch-inserts those rows into t_perm_log_diff_urdim. After the detail rows, the
 * affected users are saved and the log entry is marked as generated; an exception on that path
 * marks it with the error message instead.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.userrole.UserRoleDim;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 用户角色关系日志差异生成处理器
 */
public class UserRoleLogDiffHandler implements PermLogDiffHandler {
    private static final Log log = LogFactory.getLog(UserRoleLogDiffHandler.class);

    @Override
    public void delChildTab(String fidStr) {
        // Clears rows for the given log ids from both child tables of this log type: the user–role
        // detail table and the user table.
        PermLogService.delChildTab("t_perm_log_diff_urdim", fidStr);
        PermLogService.delChildTab("t_perm_log_user", fidStr);
    }

    /**
     * Empty body; detail rows for this log type come only from saveLogDiff.
     */
    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {

    }

    @SuppressWarnings("rawtypes")
    @Override
    public void saveLogDiff(Long fid, String diffContent) {
        try {
            String uncompress = StrUtil.uncompress(diffContent);
            // The decompressed text is a JSON object; the keys read from it are langStr, del, add
            // and update.
            Map<String, Object> diffMap = new ObjectMapper().readValue(uncompress, Map.class);
            String langStr = (String) diffMap.get("langStr");

            ObjectMapper delObjMapper = new ObjectMapper();
            // Jackson has already parsed the del entry into plain maps and lists, so it is written
            // back to JSON and read again as a typed List<PermUserRole>. A missing key serializes
            // to JSON null, which reads back as null, hence the fallback to an empty list on the
            // next line.
            List<PermUserRole> delList = delObjMapper.readValue(delObjMapper.writeValueAsString(diffMap.get("del")), delObjMapper.getTypeFactory().constructParametricType(List.class, PermUserRole.class));
            delList = (null == delList ? new ArrayList<>(0) : delList);

            ObjectMapper addObjMapper = new ObjectMapper();
            List<PermUserRole> addList = addObjMapper.readValue(addObjMapper.writeValueAsString(diffMap.get("add")), addObjMapper.getTypeFactory().constructParametricType(List.class, PermUserRole.class));
            addList = (null == addList ? new ArrayList<>(0) : addList);

            ObjectMapper updateObjMapper = new ObjectMapper();
            List<PermUserRole> updateList = updateObjMapper.readValue(updateObjMapper.writeValueAsString(diffMap.get("update")), updateObjMapper.getTypeFactory().constructParametricType(List.class, PermUserRole.class));
            updateList = (null == updateList ? new ArrayList<>(0) : updateList);

            // User and role ids from all three lists are merged. A user or role touched by several
            // changes appears only once, so the later lookups run once per id.
            Set<Long> userIdSet = new HashSet<>(8);
            Set<String> roleIdSet = new HashSet<>(8);
            if(CollectionUtils.isNotEmpty(delList)) {
                for (PermUserRole one : delList) {
                    userIdSet.add(one.getFuserid());
                    roleIdSet.add(one.getFroleid());
                }
            }
            if(CollectionUtils.isNotEmpty(addList)) {
                for (PermUserRole one : addList) {
                    userIdSet.add(one.getFuserid());
                    roleIdSet.add(one.getFroleid());
                }
            }
            if(CollectionUtils.isNotEmpty(updateList)) {
                for (PermUserRole one : updateList) {
                    userIdSet.add(one.getFuserid());
                    roleIdSet.add(one.getFroleid());
                }
            }

            // 1、生成日志差异详情
            saveDiffDetail(fid, delList, addList, updateList, userIdSet, roleIdSet, langStr);

            // 2、获取受影响用户的信息
            List<User> userList = UserHelper.getUserListBySet(userIdSet, langStr);

            // 3、保存用户信息
            saveInfluenceUser(fid, userList);

            // 4、标识差异信息生成成功
            GenDiffService.updateHasGenDiff(fid, "success");

            // This runs after the success mark but is still inside the try. If it throws, control
            // reaches the catch and the success mark is overwritten with the error message.
            permChangedExt("perm_userrole", uncompress, fid);
        } catch (Exception e) {
            // A failure in parsing, in a lookup or in an insert leaves the log entry marked with
            // e.getMessage() instead of success. Throwable.getMessage can be null.
            log.error("UserRoleLogDiffHandler.saveLogDiff error", e);
            // 标识差异信息生成失败
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    /**
     * Builds one UserRoleDim per changed link and saves them all in one batch. Links are first
     * grouped by dimension type so that dimension names are fetched once per type. For example,
     * del (type X, org 1), add (type X, org 2) and update (type Y, org 3) give {X: {1, 2}, Y:
     * {3}}, which means two getDimMap calls.
     */
    private void saveDiffDetail(Long fid, List<PermUserRole> delList, List<PermUserRole> addList, List<PermUserRole> updateList, Set<Long> changedUserIdSet, Set<String> changedRoleIdSet, String langStr) {
        // 1、将集合的权限机制按照类型分类,生成map
        Map<String, Set<Long>> dimTypeDimIdMap = new HashMap<>(8);
        // Each of the three loops puts the link's org id into the set for its dimension type,
        // creating that set the first time the type is seen.
        for (PermUserRole pur : delList) {
            if (dimTypeDimIdMap.get(pur.getFdimtype()) == null) {
                Set<Long> dimIdSet = new HashSet<>(8);
                dimIdSet.add(pur.getForgid());
                dimTypeDimIdMap.put(pur.getFdimtype(), dimIdSet);
            } else {
                Set<Long> dimIdSet = dimTypeDimIdMap.get(pur.getFdimtype());
                dimIdSet.add(pur.getForgid());
            }
        }
        for (PermUserRole pur : addList) {
            if (dimTypeDimIdMap.get(pur.getFdimtype()) == null) {
                Set<Long> dimIdSet = new HashSet<>(8);
                dimIdSet.add(pur.getForgid());
                dimTypeDimIdMap.put(pur.getFdimtype(), dimIdSet);
            } else {
                Set<Long> dimIdSet = dimTypeDimIdMap.get(pur.getFdimtype());
                dimIdSet.add(pur.getForgid());
            }
        }
        for (PermUserRole pur : updateList) {
            if (dimTypeDimIdMap.get(pur.getFdimtype()) == null) {
                Set<Long> dimIdSet = new HashSet<>(8);
                dimIdSet.add(pur.getForgid());
                dimTypeDimIdMap.put(pur.getFdimtype(), dimIdSet);
            } else {
                Set<Long> dimIdSet = dimTypeDimIdMap.get(pur.getFdimtype());
                dimIdSet.add(pur.getForgid());
            }
        }
        // 判空
        if (null == dimTypeDimIdMap || dimTypeDimIdMap.isEmpty()) {
            // Reached only when all three lists are empty; in that case nothing is written to the
            // detail table.
            return;
        }
        // 2、遍历数据生成日志差异详情
        List<UserRoleDim> list = new ArrayList<>(10);
        // Keyed by dimension type; each value carries the localized type name under fname, which
        // is used below as the type description.
        Map<String, Map<String, Object>> permCtrlTypeMap = IsoDimHelper.getPermCtrlTypeMap(langStr);
        // 获取用户信息用于补充
        Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(changedUserIdSet, langStr);
        // 获取角色信息用于补充
        Map<String, ComRole> comRoleBaseMap = PermRoleHelper.getComRoleBaseMap(changedRoleIdSet, null);
        EnumsDataChangeType delEnum = EnumsDataChangeType.DEL;
        EnumsDataChangeType addEnum = EnumsDataChangeType.ADD;
        EnumsDataChangeType updateEnum = EnumsDataChangeType.UPDATE;
        // Localized change words. Each is reused as a row's change-type description and, joined
        // with the org-user text for the dimension type, as its operation description.
        String delDesc = ConstantsHelper.getDel();
        String addDesc = ConstantsHelper.getAdd();
        String updateDesc = ConstantsHelper.getUpdate();
        String includeDesc = ConstantsHelper.getInclude();
        String notIncludeDesc = ConstantsHelper.getNotInclude();
        // Rows are appended type by type, and within a type as deleted, then added, then updated
        // links. The order of the types follows HashMap iteration, so it is not fixed.
        for (Map.Entry<String, Set<Long>> dimTypeDimId : dimTypeDimIdMap.entrySet()) {
            String key = dimTypeDimId.getKey();
            Set<Long> value = dimTypeDimId.getValue();
            if (null == value || value.isEmpty()) {
                continue;
            }
            // Only the org ids collected for this type are looked up. A link whose id is missing
            // from the result keeps no dimension number or name.
            Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(new LinkedList<>(value), key);
            Map<String, Object> dimTypeMap = permCtrlTypeMap.get(key);
            String dimTypeName = (String) dimTypeMap.get("fname");
            String orgUserDesc = ConstantsHelper.getOrgUser(dimTypeName);
            String delOpDesc = delDesc + orgUserDesc;
            String addOpDesc = addDesc + orgUserDesc;
            String updateOpDesc = updateDesc + orgUserDesc;
            // Each stream scans its whole list but keeps only links of the current type, so across
            // the loop every link is converted exactly once.
            List<UserRoleDim> del = delList.stream().filter(x -> Objects.equals(x.getFdimtype(), key)).map(pur -> pur2ldu(dimMap, userInfoMap, comRoleBaseMap, pur, delEnum, delDesc, delOpDesc, dimTypeName, includeDesc, notIncludeDesc)).collect(Collectors.toList());
            List<UserRoleDim> add = addList.stream().filter(x -> Objects.equals(x.getFdimtype(), key)).map(pur -> pur2ldu(dimMap, userInfoMap, comRoleBaseMap, pur, addEnum, addDesc, addOpDesc, dimTypeName, includeDesc, notIncludeDesc)).collect(Collectors.toList());
            List<UserRoleDim> update = updateList.stream().filter(x -> Objects.equals(x.getFdimtype(), key)).map(pur -> pur2ldu(dimMap, userInfoMap, comRoleBaseMap, pur, updateEnum, updateDesc, updateOpDesc, dimTypeName, includeDesc, notIncludeDesc)).collect(Collectors.toList());
            list.addAll(del);
            list.addAll(add);
            list.addAll(update);
        }
        // 3、保存日志差异
        save2DB(list, fid);
    }

    /**
     * 保存日志差异数据到中间表（t_perm_log_diff_urdim）
     *
     * @param diffList 差异数据集合
     * @param fid      日志id
     */
    private void save2DB(List<UserRoleDim> diffList, Long fid) {
        // The role id written to the table is resolved again from the role number that pur2ldu
        // set, not copied from the source link. The stored role id therefore depends on that
        // number resolving through getRoleNumIdMap.
        Set<String> roleNumSet = diffList.stream().map(UserRoleDim::getRoleNumber).collect(Collectors.toSet());
        Map<String, String> roleNumIdMap = PermRoleHelper.getRoleNumIdMap(roleNumSet);

        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append("t_perm_log_diff_urdim");
        sb.append("(fid, fperm_logid, froleid, frole_number, frole_name, fdim_id, fdim_number, fdim_name, finclude_suborg, ")
                .append("finclude_suborg_desc, fdimtype, fdimtypedesc, fuser_id, fuser_name, fuser_number, fuser_username, ")
                .append("fphone, fstarttime, fendtime, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
        // Twenty-three placeholders, matching the column list above and the order of the parameter
        // array built in the loop.
        sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        int size = diffList.size();
        // One generated id per row, used as the row's fid; ids[i] pairs with diffList.get(i).
        long[] ids = ID.genLongIds(size);
        List<Object[]> paramList = new ArrayList<>(size);
        // Taken once, so every row of this batch gets the same fcreate_time.
        LocalDateTime curTime = LocalDateTime.now();
        Object[] obj = null;
        for (int i = 0; i < size; i++) {
            UserRoleDim one = diffList.get(i);
            // Text columns pass through nullAbleStr before binding; id, flag and time values are
            // bound as they are.
            String roleNumber = StrUtil.nullAbleStr(one.getRoleNumber());
            String roleName = StrUtil.nullAbleStr(one.getRoleName());
            String dimNumber = StrUtil.nullAbleStr(one.getDimNumber());
            String dimName = StrUtil.nullAbleStr(one.getDimName());
            String includesuborgDesc = StrUtil.nullAbleStr(one.getIncludeSubDesc());
            String dimType = StrUtil.nullAbleStr(one.getDimType());
            String dimTypeDesc = StrUtil.nullAbleStr(one.getDimTypeDesc());
            String trueName = StrUtil.nullAbleStr(one.getTrueName());
            String userNumber = StrUtil.nullAbleStr(one.getUserNumber());
            String userName = StrUtil.nullAbleStr(one.getUserName());
            String phone = StrUtil.nullAbleStr(one.getPhone());
            String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
            // Both fdatachange_type and fdatachange_type_desc come from the change type's
            // getType(); the description column stores its string form.
            obj = new Object[]{
                    ids[i], fid, roleNumIdMap.get(roleNumber), roleNumber, roleName, one.getDimId(),
                    dimNumber, dimName, one.getIncludeSub(), includesuborgDesc, dimType, dimTypeDesc,
                    one.getUserId(), trueName, userNumber, userName, phone, one.getStartTime(),
                    one.getEndTime(), opDesc, curTime, one.getDataChangeType().getType(), String.valueOf(one.getDataChangeType().getType())
            };
            paramList.add(obj);
        }
        // Inserts through the log database route, in batches sized by SQL_INSERT_BATCH_NUM_5000.
        SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
    }


    /**
     * 用户角色关系转换为用户角色机制信息
     *
     * @param dimMap          维度信息
     * @param userInfoMap     用户信息
     * @param comRoleBaseMap  角色信息
     * @param pur             用户角色关系信息
     * @param dataChangeType  变更类型
     * @param dataChangeTypeDesc 变更类型描述
     * @param opDesc          发生的变更操作描述
     * @param dimTypeName     机制维度类型名称
     * @param includeDesc     包含下级名称
     * @param notIncludeDesc  不包含下级名称
     * @return 用户角色与机制信息
     */
    private UserRoleDim pur2ldu(Map<Long, Dim> dimMap, Map<Long, User> userInfoMap, Map<String, ComRole> comRoleBaseMap, PermUserRole pur, EnumsDataChangeType dataChangeType, String dataChangeTypeDesc, String opDesc, String dimTypeName, String includeDesc, String notIncludeDesc) {
        // Fills a new UserRoleDim from one link. A lookup that misses leaves the user, role or
        // dimension fields unset rather than failing.
        UserRoleDim ldu = new UserRoleDim();
        Long fuserid = pur.getFuserid();
        ldu.setUserId(fuserid);

        User user = userInfoMap.get(fuserid);
        if (null != user) {
            ldu.setTrueName(user.getFtruename());
            ldu.setUserNumber(user.getFnumber());
            ldu.setUserName(user.getFusername());
            ldu.setPhone(user.getFphone());
            ldu.setEmail(user.getFemail());
        }

        // The role map is keyed by the link's string role id.
        ComRole comRole = comRoleBaseMap.get(pur.getFroleid());
        if (null != comRole) {
            ldu.setRoleNumber(comRole.getNumber());
            ldu.setRoleName(comRole.getName());
        }

        Long dimId = pur.getForgid();
        ldu.setDimId(dimId);
        Dim dim = dimMap.get(dimId);
        if (null != dim) {
            ldu.setDimNumber(dim.getDimNumber());
            ldu.setDimName(dim.getDimName());
        }

        // Only the string 1 counts as including sub-orgs. For example, 1 gives true and
        // includeDesc, 0 gives false and notIncludeDesc, and null or empty gives false and an
        // empty description.
        String fisincludesuborg = pur.getFisincludesuborg();
        ldu.setIncludeSub(StringUtils.isNotEmpty(fisincludesuborg) && Objects.equals("1", fisincludesuborg) ? Boolean.TRUE : Boolean.FALSE);
        String fisincludesuborgDesc = StringUtils.isEmpty(fisincludesuborg) ? "" : ("1".equals(fisincludesuborg) ? includeDesc : notIncludeDesc);

        ldu.setIncludeSubDesc(fisincludesuborgDesc);
        ldu.setDimType(pur.getFdimtype());
        // The type description is the name taken from the permission control type map, shared by
        // every row of this type.
        ldu.setDimTypeDesc(dimTypeName);
        ldu.setStartTime(pur.getFstarttime());
        ldu.setEndTime(pur.getFendtime());
        ldu.setDataChangeType(dataChangeType);
        ldu.setDataChangeTypeDesc(dataChangeTypeDesc);
        ldu.setOpDesc(opDesc);
        return ldu;
    }
}
