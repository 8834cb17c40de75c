/*
 * Builds the log content for a user's direct-authorization operations: JSON images for role
 * assignment, permission copy and permission clearing, and lists of business roles, disabled
 * functions, function permission details, field permissions and data rules. Each image method
 * checks the user id, loads user info through UserHelper, fills a log model and serializes it with
 * Jackson's ObjectMapper; on any exception it returns the exception message instead of JSON. Each
 * query method starts from a fuserid filter, adds optional dimension id and dimension type
 * filters, and maps rows to log models in a ResultSetHandler passed to DB.query. The two
 * function-permission entry points split the dimension ids into batches, query each batch on
 * PermThreadPools, and wait on a CountDownLatch before gathering the futures. The static logger is
 * the only shared state.
 */
package kd.bos.permission.log.helper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.log.model.LogBusiRole;
import kd.bos.permission.log.model.LogCopyTarUser;
import kd.bos.permission.log.model.LogDimDis;
import kd.bos.permission.log.model.LogDimField;
import kd.bos.permission.log.model.LogDimFunc;
import kd.bos.permission.log.model.LogDimNewDr;
import kd.bos.permission.log.model.LogDimNewDrPr;
import kd.bos.permission.log.model.LogDimNewDrWrapper;
import kd.bos.permission.log.model.LogUserAsignBusiRole;
import kd.bos.permission.log.model.LogUserClearPermSave;
import kd.bos.permission.log.model.LogUserCopyPermSave;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Description：权限管理模块，用户直接授权相关操作的日志帮助类
 */
@SdkInternal
public class PermDirectLogHelper {

    /**
     * Shared by every method: debug records the early returns for a missing user, and warn records
     * failures before they are turned into a message string or a KDBizException.
     */
    private static final Log log = LogFactory.getLog(PermDirectLogHelper.class);

    /**
     * Description 用户的角色分配操作表
     *
     * @param userId 用户内码
     * @param langStr 语言环境
     * @param isAfterImage 是否为操作后映像
     * @return : 用户的角色分配操作表日志的日志内容
     */
    public static String userAssignBusiRoleSaveImage(Long userId, String langStr, boolean isAfterImage) {
        // The empty model is created before the try so that each early return can still serialize
        // a valid, empty image rather than return null.
        LogUserAsignBusiRole logObj = new LogUserAsignBusiRole();
        try {
            // A null or zero id serializes the empty model and never reaches the database, so
            // callers always receive a JSON string for bad ids.
            if (null == userId || 0L == userId) {
                log.debug("PermDirectLogHelper.userAssignBusiRoleSaveImage userId illegal, userId:{}, langStr:{}", userId, langStr);
                return new ObjectMapper().writeValueAsString(logObj);
            }
            // 获取用户的基本信息User
            Map<Long, User> baseInfoMap = UserHelper.getUserInfoMapByIds(Sets.newHashSet(userId), langStr);
            // The info map is keyed by user id and is looked up with the same id that was passed
            // in; an empty map means the user could not be loaded, and the empty image is
            // returned.
            if (CollectionUtils.isEmpty(baseInfoMap)) {
                log.debug("PermDirectLogHelper.userAssignBusiRoleSaveImage baseInfo is empty, userId:{}, langStr:{}", userId, langStr);
                return new ObjectMapper().writeValueAsString(logObj);
            }
            // The map is not empty at this point, but the entry for userId may still be missing,
            // in which case baseInfo is null and is carried into the after image as a null
            // element.
            User baseInfo = baseInfoMap.get(userId);
            // 加载出来每一个角色的基本信息，包括角色ID、角色编码、角色名称、开始时间、结束时间
            List<LogBusiRole> dimRoleList = getBusiRoleList(userId, langStr);
            // The before image keeps an empty affected-user list, so only the after image names
            // the user whose roles changed.
            List<User> userList = new ArrayList<>(1);
            // The after image wraps the single loaded user in an immutable singleton list; nothing
            // appends to it later.
            if(isAfterImage) {
                userList = Collections.singletonList(baseInfo);
            }
            // The role list comes from getBusiRoleList, which is queried afresh on each call, so a
            // before image and an after image taken around a save show the role rows as they stood
            // at each moment.
            logObj = new LogUserAsignBusiRole(dimRoleList);
            logObj.setAffectUserList(userList);
            // A new ObjectMapper is built for every serialization, so the method keeps no mapper
            // state between calls.
            return new ObjectMapper().writeValueAsString(logObj);
        } catch (Exception e) {
            log.warn("PermDirectLogHelper.userAssignBusiRoleSaveImage error, userId:{}, langStr:{}",
                    userId, langStr, e);
            // Any failure, including an error while serializing, is logged with its stack trace,
            // and the caller receives the exception's message in place of the JSON content.
            return e.getMessage();
        }
    }

    /**
     * Description 日志-复制用户权限-保存映像
     *
     * @param userId          用户ID
     * @param langStr         语言编码
     * @param isAfterImage    是否为操作后映像
     * @param targetUserIds   目标用户内码
     * @param isCopyRole      是否复制通用角色
     * @param isCopyBizRole   是否复制业务角色
     * @param isCopyDisfunperm 是否复制禁用授权
     * @param isCopyUserperm  是否复制直接授权
     * @return String
     */
    public static String copyPermSaveImage(Long userId,
                                           String langStr,
                                           boolean isAfterImage,
                                           List<Long> targetUserIds,
                                           boolean isCopyRole,
                                           boolean isCopyBizRole,
                                           boolean isCopyDisfunperm,
                                           boolean isCopyUserperm) {
        // Returned as-is when the source user id is invalid or the source user cannot be loaded,
        // so the serialized image then has no target rows.
        LogUserCopyPermSave logObj = new LogUserCopyPermSave();
        try {
            if (null == userId || 0L == userId) {
                log.debug("PermDirectLogHelper.copyPermSaveImage userId illegal, userId:{}, langStr:{}", userId, langStr);
                return new ObjectMapper().writeValueAsString(logObj);
            }
            // The source and target ids go into one set so that a single UserHelper call loads
            // them all; duplicate targets collapse into one entry here, and targetUserIds must not
            // be null or addAll throws, which the catch turns into a message string.
            Set<Long> allUserIdSet = new HashSet<>(8);
            allUserIdSet.add(userId);
            allUserIdSet.addAll(targetUserIds);
            // The loaded map holds the source user and every target that UserHelper could find;
            // targets it cannot find simply do not appear.
            Map<Long, User> baseInfoMap = UserHelper.getUserInfoMapByIds(allUserIdSet, langStr);
            // 获取用户的基本信息User
            User sourceUserInfo = baseInfoMap.get(userId);
            // Only the source user is required. Without it no rows are built, even if some of the
            // targets were loaded.
            if (null == sourceUserInfo) {
                log.debug("PermDirectLogHelper.copyPermSaveImage sourceUserInfo is empty, userId:{}, langStr:{}", userId, langStr);
                return new ObjectMapper().writeValueAsString(logObj);
            }
            /*
             * 每个目标用户按复制的内容各生成一条记录：[目标用户，具体操作节点，数据变化类型]
             * 比如 [用户1 , 复制通用角色 , comrole]
             */
            baseInfoMap.remove(userId);
            // The source entry has already been removed from the map, so the loop sees only target
            // users; if the source id was also listed as a target, it gets no rows.
            List<LogCopyTarUser> tarUserList = new ArrayList<>(baseInfoMap.size());
            List<User> affectUserList = new ArrayList<>(10);
            LogCopyTarUser logCopyTarUser;
            // Rows follow the map's iteration order, not the order of targetUserIds. With two
            // targets and only isCopyRole and isCopyBizRole set, the loop produces four rows:
            // comrole and busirole for each user.
            for (Map.Entry<Long, User> baseInfo : baseInfoMap.entrySet()) {
                User x = baseInfo.getValue();
                // Null values are skipped, so those users add neither an affected-user entry nor
                // any copy rows.
                if (null == x) {
                    continue;
                }
                // Each loaded target is counted once as affected, whatever the flags are, so the
                // affected list can be filled even when all four flags are false and no rows are
                // built.
                affectUserList.add(x);
                // Each flag adds one row with the same user identity fields, an operation
                // description from ConstantsHelper and a fixed change-type code (comrole,
                // busirole, directdis or direct) that identifies what was copied.
                if (isCopyRole) {
                    logCopyTarUser = new LogCopyTarUser();
                    logCopyTarUser.setUserId(x.getFid());
                    logCopyTarUser.setTrueName(x.getFtruename());
                    logCopyTarUser.setUserNumber(x.getFnumber());
                    logCopyTarUser.setUserName(x.getFusername());
                    logCopyTarUser.setOpDesc(ConstantsHelper.getCopyCommonRole());
                    logCopyTarUser.setDataChangeTypeDesc("comrole");
                    tarUserList.add(logCopyTarUser);
                }
                if (isCopyBizRole) {
                    logCopyTarUser = new LogCopyTarUser();
                    logCopyTarUser.setUserId(x.getFid());
                    logCopyTarUser.setTrueName(x.getFtruename());
                    logCopyTarUser.setUserNumber(x.getFnumber());
                    logCopyTarUser.setUserName(x.getFusername());
                    logCopyTarUser.setOpDesc(ConstantsHelper.getCopyBusiRole());
                    logCopyTarUser.setDataChangeTypeDesc("busirole");
                    tarUserList.add(logCopyTarUser);
                }
                if (isCopyDisfunperm) {
                    logCopyTarUser = new LogCopyTarUser();
                    logCopyTarUser.setUserId(x.getFid());
                    logCopyTarUser.setTrueName(x.getFtruename());
                    logCopyTarUser.setUserNumber(x.getFnumber());
                    logCopyTarUser.setUserName(x.getFusername());
                    logCopyTarUser.setOpDesc(ConstantsHelper.getCopyForbidPerm());
                    logCopyTarUser.setDataChangeTypeDesc("directdis");
                    tarUserList.add(logCopyTarUser);
                }
                if (isCopyUserperm) {
                    logCopyTarUser = new LogCopyTarUser();
                    logCopyTarUser.setUserId(x.getFid());
                    logCopyTarUser.setTrueName(x.getFtruename());
                    logCopyTarUser.setUserNumber(x.getFnumber());
                    logCopyTarUser.setUserName(x.getFusername());
                    logCopyTarUser.setOpDesc(ConstantsHelper.getCopyDirectPerm());
                    logCopyTarUser.setDataChangeTypeDesc("direct");
                    tarUserList.add(logCopyTarUser);
                }
            }
            // The model is rebuilt from the collected rows, replacing the empty one, before the
            // affected users are attached and the whole model is serialized.
            logObj = new LogUserCopyPermSave(tarUserList);
            logObj.setAffectUserList(affectUserList);
            return new ObjectMapper().writeValueAsString(logObj);
        } catch (Exception e) {
            log.warn("PermDirectLogHelper.copyPermSaveImage error, userId:{}, langStr:{}",
                    userId, langStr, e);
            return e.getMessage();
        }
    }

    /**
     * Description 日志-用户清除权限
     *
     * @param userId 用户内码
     * @param langStr 语言环境
     * @param isAfterImage 是否为操作后映像
     * @return String
     */
    public static String clearPermSaveImage(Long userId,
                                            String langStr,
                                            boolean isAfterImage) {
        // Clearing permissions records no permission rows; the image carries only the affected
        // users, and it lists them only for the after image.
        LogUserClearPermSave logObj = new LogUserClearPermSave();
        try {
            if (null == userId || 0L == userId) {
                log.debug("PermDirectLogHelper.clearPermSaveImage userId illegal, userId:{}, langStr:{}", userId, langStr);
                return new ObjectMapper().writeValueAsString(logObj);
            }
            // The map lookup is used only to confirm that the user exists; the user objects
            // written to the image come from getUserListBySet below.
            Map<Long, User> baseInfoMap = UserHelper.getUserInfoMapByIds(Sets.newHashSet(userId), langStr);
            // A user who cannot be loaded yields the empty model, which is the same output as for
            // an invalid id.
            if (CollectionUtils.isEmpty(baseInfoMap)) {
                log.debug("PermDirectLogHelper.clearPermSaveImage baseInfo is empty, userId:{}, langStr:{}", userId, langStr);
                return new ObjectMapper().writeValueAsString(logObj);
            }
            // 获取用户的基本信息User
            List<User> affectUserList = logObj.getAffectUserList();
            // Users are appended to the list returned by the model's getter, so they reach the
            // JSON only if that getter returns the non-null list the model itself holds.
            if(isAfterImage) {
                Set<Long> set = new HashSet<>(1);
                set.add(userId);
                // A one-element set is built because getUserListBySet takes a set; it loads the
                // cleared user in the requested language.
                affectUserList.addAll(UserHelper.getUserListBySet(set, langStr));
            }
            // The before image serializes the model with an untouched affected-user list.
            return new ObjectMapper().writeValueAsString(logObj);
        } catch (Exception e) {
            log.warn("PermDirectLogHelper.clearPermSaveImage error, userId:{}, langStr:{}",
                    userId, langStr, e);
            return e.getMessage();
        }
    }

    /**
     * Description 获取业务角色的映射，包含角色ID、角色编码、角色名称、开始时间、结束时间的所有业务角色
     *
     * @param userId      用户ID
     * @param langStr     语言编码
     * @return List<LogBusiRole>
     */
    public static List<LogBusiRole> getBusiRoleList(Long userId, String langStr) {
        // An invalid id returns an empty mutable list without querying, so callers can add to the
        // result without a null check.
        if (null == userId || 0L == userId) {
            return new ArrayList<>(1);
        }
        // The first and second names come from t_perm_bizrole and its multilingual table, which is
        // why the handler reads them by position. Left joins keep every assignment row even when
        // the role or its translation is missing.
        StringBuilder sql = new StringBuilder("select b.fid, b.fnumber , b.fname , c.fname, a.fstarttime, a.fendtime ");
        sql.append(" from t_perm_userbizrole a ");
        sql.append(" left join t_perm_bizrole b on a.fbizroleid  = b.fid");
        // The locale placeholder sits in the join condition, which comes before the where clause,
        // so langStr must be the first bound parameter and userId the second.
        sql.append(" left join t_perm_bizrole_l c on c.fid = b.fid and c.flocaleid = ?");
        sql.append(" where a.fuserid = ?");
        Object[] params = {langStr, userId};
        // Runs on the basedata route and returns one LogBusiRole for each row of
        // t_perm_userbizrole belonging to the user.
        return DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<List<LogBusiRole>>() {
            @Override
            public List<LogBusiRole> handle(ResultSet rs) throws SQLException {
                List<LogBusiRole> list = new ArrayList<>(8);
                LogBusiRole one = null;
                // The result grows by one entry per assignment row. A user with no assignments
                // gets an empty list, not null.
                while (rs.next()) {
                    one = new LogBusiRole();
                    one.setRoleNumber(rs.getString("fnumber"));
                    one.setBizRoleId(rs.getString("fid"));
                    // 两列同名，按位置读取 b.fname 与 c.fname
                    String bName = rs.getString(3);
                    String cName = rs.getString(4);
                    // The localized name wins when it is present. If the translation row is
                    // missing or blank, the name stored on the role itself is used.
                    one.setRoleName(StringUtils.isEmpty(cName)? bName: cName);
                    String startTimeStr = rs.getString("fstarttime");
                    String endTimeStr = rs.getString("fendtime");
                    // The pattern yyyy-MM-dd HH:mm:ss is 19 characters long, so only the first 19
                    // characters of the stored text are parsed and any fractional-second suffix is
                    // dropped. A blank value becomes a null date, and a non-blank value shorter
                    // than 19 characters makes substring throw.
                    Date startTime = StringUtils.isEmpty(startTimeStr)?null: DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                    Date endTime = StringUtils.isEmpty(endTimeStr)?null:DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                    one.setStarTime(startTime);
                    one.setEndTime(endTime);
                    list.add(one);
                }
                return list;
            }
        });
    }

    /**
     * Description 获取用户的禁用授权，包含维度、权限项、应用、实体等信息
     *
     * @param userId      用户ID
     * @param dimIdSet    过滤各表的组织主键ID
     * @param dimType     维度类型
     * @param langStr     语言编码
     * @return List<LogDimDis>
     */
    public static List<LogDimDis> getDimDisList(Long userId, Set<Long> dimIdSet, String dimType, String langStr) {
        // An invalid user id short-circuits to an empty list, with no query run.
        if (null == userId || 0L == userId) {
            return new ArrayList<>(1);
        }
        // Reads the user's rows from t_perm_disfunperm on the basedata route, one LogDimDis per
        // row, including the row id fid.
        StringBuilder sb = new StringBuilder("select a.forgid, a.fdimtype, a.fpermitemid, a.fbizappid , a.fentitytypeid , a.fisincludesuborg, a.fid");
        sb.append(" from t_perm_disfunperm a");
        sb.append(" where a.fuserid = ? ");
        List<Object> params = new ArrayList<>(2);
        params.add(userId);
        // Dimension ids are written into the SQL text as numbers rather than bound. For ids 101
        // and 202 the clause reads and a.forgid in(101,202). A null or empty set leaves the
        // organization filter off entirely.
        if(!CollectionUtils.isEmpty(dimIdSet)) {
            List<String> dimIdList = dimIdSet.parallelStream().map(String::valueOf).collect(Collectors.toList());
            String dimIdIdStr = String.join(",", dimIdList);
            // Because the ids are Longs, String.valueOf produces plain digits; parallelStream with
            // toList keeps the set's own iteration order.
            sb.append(" and a.forgid in(").append(dimIdIdStr).append(')');
        }
        // The dimension type is bound as a second parameter, after userId, so the order in params
        // matches the order of the placeholders.
        if(StringUtils.isNotEmpty(dimType)) {
            sb.append(" and a.fdimtype = ?");
            params.add(dimType);
        }
        // The parameter array always starts with userId; it contains one element, or two when a
        // dimension type filter was added.
        return DB.query(DBRoute.basedata, sb.toString(), params.toArray(), new ResultSetHandler<List<LogDimDis>>() {
            @Override
            public List<LogDimDis> handle(ResultSet rs) throws SQLException {
                List<LogDimDis> list = new ArrayList<>(8);
                LogDimDis one = null;
                // These holders are reassigned from the current row on every pass, so each
                // LogDimDis carries only that row's values.
                Long dimId = 0L;
                String includesuborg = "";
                String dimType = "";
                String fid = "";
                while (rs.next()) {
                    String appId = rs.getString("fbizappid");
                    String entityId = rs.getString("fentitytypeid");
                    String permItemId = rs.getString("fpermitemid");
                    // getLong returns 0 when forgid is SQL NULL, so such rows appear with
                    // dimension id 0.
                    dimId = rs.getLong("forgid");
                    includesuborg = rs.getString("fisincludesuborg");
                    dimType = rs.getString("fdimtype");
                    fid = rs.getString("fid");
                    one = new LogDimDis();
                    one.setFid(fid);
                    // userId comes from the method argument, not from the result set, because the
                    // query does not select fuserid; the filter makes every row belong to this
                    // user anyway.
                    one.setUserId(userId);
                    one.setDimId(dimId);
                    one.setIncludesuborg(includesuborg);
                    one.setDimType(dimType);
                    one.setPermItemId(permItemId);
                    one.setAppId(appId);
                    one.setEntityId(entityId);
                    list.add(one);
                }
                return list;
            }
        });
    }

    /**
     * Description 获取用户的禁用授权，包含维度、权限项、应用、实体等信息
     *
     * @param userId      用户ID
     * @param dimIdSet    过滤各表的组织主键ID
     * @param dimTypeInfos 维度类型信息
     * @param dimInfoMap  维度信息
     * @param langStr     语言编码
     * @return List<LogDimDis>
     */
    public static List<LogDimDis> getDimDisListMulti(Long userId, Set<Long> dimIdSet, Map<String, String[]> dimTypeInfos, Map<String, String> dimInfoMap, String langStr) {
        // Same query and mapping as getDimDisList, except that the dimension types are the keys
        // of dimTypeInfos; a null or empty map applies no type filter.
        if (null == userId || 0L == userId) {
            return new ArrayList<>(1);
        }
        StringBuilder sb = new StringBuilder("select a.forgid, a.fdimtype, a.fpermitemid, a.fbizappid , a.fentitytypeid , a.fisincludesuborg, a.fid");
        sb.append(" from t_perm_disfunperm a");
        sb.append(" where a.fuserid = ? ");
        // As in getDimDisList, the ids are inlined as digits; an empty set loads the user's
        // disabled rows for all organizations.
        if(!CollectionUtils.isEmpty(dimIdSet)) {
            List<String> dimIdList = dimIdSet.parallelStream().map(String::valueOf).collect(Collectors.toList());
            String dimIdIdStr = String.join(",", dimIdList);
            sb.append(" and a.forgid in(").append(dimIdIdStr).append(')');
        }
        // userId and the type codes are the bound parameters because the organization ids are
        // part of the SQL text.
        List<Object> params = new ArrayList<>(8);
        params.add(userId);
        if (!CollectionUtils.isEmpty(dimTypeInfos)) {
            Set<String> dimTypeSet = dimTypeInfos.keySet();
            sb.append(" and a.fdimtype IN (").append(String.join(",", Collections.nCopies(dimTypeSet.size(), "?"))).append(") ");
            params.addAll(dimTypeSet);
        }
        // The handler builds one LogDimDis per row with userId filled in from the argument, on the
        // basedata route.
        return DB.query(DBRoute.basedata, sb.toString(), params.toArray(), new ResultSetHandler<List<LogDimDis>>() {
            @Override
            public List<LogDimDis> handle(ResultSet rs) throws SQLException {
                List<LogDimDis> list = new ArrayList<>(8);
                LogDimDis one = null;
                Long dimId = 0L;
                String includesuborg = "";
                String dimType = "";
                String fid = "";
                while (rs.next()) {
                    String appId = rs.getString("fbizappid");
                    String entityId = rs.getString("fentitytypeid");
                    String permItemId = rs.getString("fpermitemid");
                    dimType = rs.getString("fdimtype");
                    dimId = rs.getLong("forgid");
                    includesuborg = rs.getString("fisincludesuborg");
                    fid = rs.getString("fid");
                    one = new LogDimDis();
                    one.setFid(fid);
                    one.setUserId(userId);
                    one.setDimId(dimId);
                    one.setIncludesuborg(includesuborg);
                    one.setDimType(dimType);
                    one.setPermItemId(permItemId);
                    one.setAppId(appId);
                    one.setEntityId(entityId);
                    list.add(one);
                }
                return list;
            }
        });
    }

    /**
     * Description 获取用户直接授权的功能权限明细
     *
     * @param userId         用户ID
     * @param dimIdSet       组织编码
     * @param dimTypeInfos   维度类型信息，以维度类型为键
     * @return List<LogDimFunc>
     */
    private static List<LogDimFunc> getFuncPermListDoMulti(Long userId,
                                                      Set<String> dimIdSet,
                                                      Map<String, String[]> dimTypeInfos) {
        // Worker for getFuncPermListMulti. It returns raw detail rows with no names resolved, and
        // it is called once per batch on a pool thread or once directly when no ids are given.
        if (null == userId || 0L == userId) {
            return new ArrayList<>(1);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fdimtype, a.fdimid , a.fisincludesub, a.fbizappid , a.fentitytypeid , a.fpermitemid");
        sb.append(" from t_perm_userpermdetail a");
        sb.append(" where a.fuserid = ?");
        List<Object> params = new ArrayList<>(8);
        params.add(userId);
        if (CollectionUtils.isEmpty(dimIdSet)) {
            // 如果传入的组织编码为空的话, 则所有的组织都需要加载
            sb.append(" and a.fdimid > 0");
        } else {
            // One placeholder per id: three ids give in(?,?,?). Each id string is trimmed and
            // parsed with Long.valueOf, so a non-numeric id throws NumberFormatException and no
            // query runs.
            sb.append(" and a.fdimid in(").append(String.join(",", Collections.nCopies(dimIdSet.size(), "?"))).append(')');
            for (String dimIdStr : dimIdSet) {
                params.add(Long.valueOf(dimIdStr.trim()));
            }
        }
        // Only the keys of dimTypeInfos are used, as dimension type codes; the array values are
        // ignored here. A null or empty map applies no type filter.
        if (!CollectionUtils.isEmpty(dimTypeInfos)) {
            Set<String> dimTypeSet = dimTypeInfos.keySet();
            sb.append(" and a.fdimtype IN (").append(String.join(",", Collections.nCopies(dimTypeSet.size(), "?"))).append(") ");
            // The type codes are bound after userId and the ids, matching the order in which their
            // placeholders were appended.
            params.addAll(dimTypeSet);
        }

        // Queries t_perm_userpermdetail on the base route, not basedata.
        return DB.query(DBRoute.base, sb.toString(), params.toArray(), new ResultSetHandler<List<LogDimFunc>>() {
            @Override
            public List<LogDimFunc> handle(ResultSet rs) throws Exception {
                List<LogDimFunc> list = new ArrayList<>(8);
                LogDimFunc one = null;
                // cloudId stays an empty string for every row, since this variant has no cloud map
                // to look the application up in.
                String cloudId = "";
                Long dimId = 0L;
                String includesuborg = "";
                String dimType = "";
                while (rs.next()) {
                    String appId = rs.getString("fbizappid");
                    String entityId = rs.getString("fentitytypeid");
                    String permItemId = rs.getString("fpermitemid");
                    dimId = rs.getLong("fdimid");
                    dimType = rs.getString("fdimtype");
                    includesuborg = rs.getString("fisincludesub");
                    one = new LogDimFunc();
                    // Only ids and codes are set on each row; names and descriptions are left for
                    // the caller to resolve.
                    one.setUserId(userId);
                    one.setCloudId(cloudId);
                    one.setAppId(appId);
                    one.setEntityId(entityId);
                    one.setPermItemId(permItemId);
                    one.setDimId(dimId);
                    one.setIncludesuborg(includesuborg);
                    one.setDimType(dimType);
                    list.add(one);
                }
                return list;
            }
        });
    }

    /**
     * Worker for getFuncPermList. It runs the same detail query as the multi variant but filters
     * on a single dimension type and resolves cloud, application, form, permission item and
     * dimension names from the maps the caller supplies. The maps are only read, and they are
     * shared by all concurrent batches.
     */
    private static List<LogDimFunc> getFuncPermListDo(Long userId,
                                                      Set<String> dimIdSet,
                                                      String dimType,
                                                      Map<String, DynamicObject> allCloudMap,
                                                      Map<String, String> allAppIdNameMap,
                                                      Map<String, String> entityNameMap,
                                                      Map<String, String> allPermitemMap,
                                                      Map<Long, Dim> dimMap,
                                                      String dimTypeDesc,
                                                      String includeDesc,
                                                      String notIncludeDesc) {
        if (null == userId || 0L == userId) {
            return new ArrayList<>(1);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fdimtype, a.fdimid , a.fisincludesub, a.fbizappid , a.fentitytypeid , a.fpermitemid");
        sb.append(" from t_perm_userpermdetail a");
        sb.append(" where a.fuserid = ?");
        List<Object> params = new ArrayList<>(8);
        params.add(userId);
        // A null or empty id set loads every dimension with a positive id rather than none.
        if(CollectionUtils.isEmpty(dimIdSet)) {
            // 如果传入的组织编码为空的话, 则所有的组织都需要加载
            sb.append(" and a.fdimid > 0");
        } else {
            sb.append(" and a.fdimid in(").append(String.join(",", Collections.nCopies(dimIdSet.size(), "?"))).append(')');
            for (String dimIdStr : dimIdSet) {
                params.add(Long.valueOf(dimIdStr.trim()));
            }
        }
        // A blank dimType drops the type filter, so every dimension type is returned, yet each row
        // is still labeled with the single dimTypeDesc passed in.
        if(StringUtils.isNotEmpty(dimType)) {
            sb.append(" and a.fdimtype = ?");
            params.add(dimType);
        }
        // Each call opens its own query on the base route, so parallel batches do not share a
        // result set.
        return DB.query(DBRoute.base, sb.toString(), params.toArray(), new ResultSetHandler<List<LogDimFunc>>() {
            @Override
            public List<LogDimFunc> handle(ResultSet rs) throws Exception {
                List<LogDimFunc> list = new ArrayList<>(8);
                LogDimFunc one = null;
                String cloudId = "";
                String cloudName = "";
                String appName = "";
                String entityName = "";
                String permItemName = "";
                Long dimId = 0L;
                String dimNumber = "";
                String dimName = "";
                String includesuborg = "";
                String includesuborgDesc = "";
                String dimType = "";
                while (rs.next()) {
                    String appId = rs.getString("fbizappid");
                    String entityId = rs.getString("fentitytypeid");
                    String permItemId = rs.getString("fpermitemid");
                    // allCloudMap is keyed by application id, and the cloud id and name are read
                    // from the bizcloud reference of the stored object. An application missing
                    // from the map does not stop the row from being built.
                    cloudId = "";
                    cloudName = "";
                    DynamicObject cloudObj = allCloudMap.get(appId);
                    if(null != cloudObj) {
                        cloudId = cloudObj.getString("bizcloud.id");
                        cloudName = cloudObj.getString("bizcloud.name");
                    }
                    // A plain map lookup, so an unknown application, form or permission item gives
                    // a null name on the row.
                    appName = allAppIdNameMap.get(appId);
                    entityName = entityNameMap.get(entityId);
                    permItemName = allPermitemMap.get(permItemId);

                    // dimMap is keyed by Long, so the id is read as a long before the lookup. A
                    // NULL column reads as 0.
                    dimId = rs.getLong("fdimid");
                    dimNumber = "";
                    dimName = "";
                    Dim dim = dimMap.get(dimId);
                    if(null != dim) {
                        dimNumber = dim.getDimNumber();
                        dimName = dim.getDimName();
                    }
                    includesuborg =  rs.getString("fisincludesub");
                    // The flag value 1 maps to includeDesc, any other non-empty value maps to
                    // notIncludeDesc, and an empty or null flag gives an empty description.
                    includesuborgDesc = StringUtils.isEmpty(includesuborg)?"":("1".equals(includesuborg)? includeDesc: notIncludeDesc);
                    dimType = rs.getString("fdimtype");
                    one = new LogDimFunc();
                    one.setCloudId(cloudId);
                    one.setCloudName(cloudName);
                    one.setAppId(appId);
                    one.setAppName(appName);
                    one.setEntityId(entityId);
                    one.setEntityName(entityName);
                    one.setPermItemId(permItemId);
                    one.setPermItemName(permItemName);
                    one.setDimId(dimId);
                    one.setDimNumber(dimNumber);
                    one.setDimName(dimName);
                    one.setIncludesuborg(includesuborg);
                    one.setIncludesuborgDesc(includesuborgDesc);
                    one.setDimType(dimType);
                    // The description is the single value supplied by the caller, so it is
                    // identical on every row of this call.
                    one.setDimTypeDesc(dimTypeDesc);
                    list.add(one);
                }
                return list;
            }
        });
    }

    /**
     * Description 获取用户直接授权的功能权限明细，按组织分批并行查询
     *
     * @param userId         用户ID
     * @param dimIdSet       组织编码
     * @param dimTypeInfos   维度类型信息，以维度类型为键
     * @return List<LogDimFunc>
     */
    public static List<LogDimFunc> getFuncPermListMulti(Long userId, Set<String> dimIdSet, Map<String, String[]> dimTypeInfos) {
        // The whole body sits in one try, so any failure, including a failed batch or an
        // interrupted wait, ends as a KDBizException with a localized message and the cause is
        // only logged.
        try {
            if (null == userId || 0L == userId) {
                return new ArrayList<>(1);
            }
            // With no ids there is nothing to split; the worker runs once on the calling thread
            // and loads all positive dimension ids.
            if (CollectionUtils.isEmpty(dimIdSet)) {
                return getFuncPermListDoMulti(userId, dimIdSet, dimTypeInfos);
            }
            // 根据传入的维度大小进行拆分
            int m = SqlUtil.getBatchCount(4, dimIdSet.size());
            // The ids are copied into a list and divided into the sublists returned by
            // averageAssign, using the count m from SqlUtil.getBatchCount; one pool task is
            // submitted per sublist.
            List<List<String>> listAvg = ListUtil.averageAssign(new LinkedList<>(dimIdSet), m);
            int size = listAvg.size();
            List<Future<List<LogDimFunc>>> futureList = new ArrayList<>(size);
            // The latch starts at the number of sublists, and each task counts it down exactly
            // once, whatever the outcome.
            CountDownLatch countDownLatch = new CountDownLatch(size);
            for (int i = 0; i < size; i++) {
                final List<String> scheme = listAvg.get(i);
                // Tasks are submitted under the PERM_PERMDIRECTLOGHELPER task type; each future is
                // kept in submission order, so the merged result follows batch order.
                futureList.add(PermThreadPools.submit(new Callable<List<LogDimFunc>>() {
                    @Override
                    public List<LogDimFunc> call() throws Exception {
                        try {
                            // Each batch becomes its own set; userId and dimTypeInfos are shared
                            // read-only by all tasks.
                            return getFuncPermListDoMulti(userId, new HashSet<>(scheme), dimTypeInfos);
                        } catch (Exception e) {
                            log.warn("PermDirectLogHelper.getFuncPermList.call error.", e);
                            // The worker's failure is logged on the pool thread and rethrown;
                            // future.get then surfaces it as an ExecutionException in the caller.
                            throw new Exception(e);
                        } finally {
                            // Counting down in finally keeps await from blocking forever when a
                            // batch throws.
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                }, PermTaskType.PERM_PERMDIRECTLOGHELPER));
            }
            // Blocks until every task has finished, so the get calls below return without waiting;
            // an interrupt here is caught by the outer catch.
            countDownLatch.await();
            List<LogDimFunc> resultList = new LinkedList<>();
            // Results are appended into a LinkedList in batch order. Any failed future throws at
            // this point and discards the rows already gathered.
            for (Future<List<LogDimFunc>> future : futureList) {
                resultList.addAll(future.get());
            }
            return resultList;
        } catch (Exception e) {
            log.warn("PermDirectLogHelper.getFuncPermList error", e);
            // The message is loaded through ResManager under key PermDirectLogHelper_0 in
            // bos-permission-log, so callers see localized text instead of the underlying cause.
            throw new KDBizException(ResManager.loadKDString("获取用户直接授权的功能权限树，发生异常。","PermDirectLogHelper_0",
                    "bos-permission-log"));
        }
    }

    /**
     * Description 获取用户直接授权的功能权限明细，按组织分批并行查询，应用名称、实体名称等均没有默认值需要判断是否为空
     *
     * @param userId         用户ID
     * @param dimIdSet       组织编码
     * @param dimType        维度类型，如公司、配置项等
     * @param allCloudMap    云与应用的日志关系Map<应用ID, DynamicObject>,该值可能不存在
     * @param allAppIdNameMap 应用映射<应用ID, 应用名称>
     * @param entityNameMap  表单映射<实体ID, 表单名称>
     * @param allPermitemMap 权限项映射<权限项ID, 权限项名称>
     * @param dimMap         维度映射<维度ID, 维度编码, 维度名称>,该值可能不存在
     * @param dimTypeDesc    维度类型描述
     * @return List<LogDimFunc>
     */
    public static List<LogDimFunc> getFuncPermList(Long userId,
                                                   Set<String> dimIdSet,
                                                   String dimType,
                                                   Map<String, DynamicObject> allCloudMap,
                                                   Map<String, String> allAppIdNameMap,
                                                   Map<String, String> entityNameMap,
                                                   Map<String, String> allPermitemMap,
                                                   Map<Long, Dim> dimMap,
                                                   String dimTypeDesc) {
        try {
            if (null == userId || 0L == userId) {
                return new ArrayList<>(1);
            }
            // Both descriptions are fetched once on the calling thread and handed to every batch,
            // so the pool tasks never call ConstantsHelper.
            String includeDesc = ConstantsHelper.getInclude();
            String notIncludeDesc = ConstantsHelper.getNotInclude();
            // No ids means a single unbatched query over all positive dimension ids, run on the
            // current thread.
            if (CollectionUtils.isEmpty(dimIdSet)) {
                return getFuncPermListDo(userId, dimIdSet, dimType, allCloudMap, allAppIdNameMap, entityNameMap, allPermitemMap, dimMap, dimTypeDesc, includeDesc, notIncludeDesc);
            }
            // 根据传入的维度大小进行拆分
            int m = SqlUtil.getBatchCount(4, dimIdSet.size());
            // Batching works as in getFuncPermListMulti: one task per sublist returned by
            // averageAssign, joined with a latch and read back through futures in submission
            // order.
            List<List<String>> listAvg = ListUtil.averageAssign(new LinkedList<>(dimIdSet), m);
            int size = listAvg.size();
            List<Future<List<LogDimFunc>>> futureList = new ArrayList<>(size);
            CountDownLatch countDownLatch = new CountDownLatch(size);
            for (int i = 0; i < size; i++) {
                final List<String> scheme = listAvg.get(i);
                futureList.add(PermThreadPools.submit(new Callable<List<LogDimFunc>>() {
                    @Override
                    public List<LogDimFunc> call() throws Exception {
                        try {
                            // Every batch receives the same lookup maps and description strings,
                            // so all workers read those maps at the same time and none of them
                            // should change while the batches run.
                            return getFuncPermListDo(userId, new HashSet<>(scheme), dimType, allCloudMap, allAppIdNameMap, entityNameMap, allPermitemMap, dimMap, dimTypeDesc, includeDesc, notIncludeDesc);
                        } catch (Exception e) {
                            log.warn("PermDirectLogHelper.getFuncPermList.call error.", e);
                            throw new Exception(e);
                        } finally {
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                }, PermTaskType.PERM_PERMDIRECTLOGHELPER));
            }
            // The wait and the merge match the multi variant; a failure in any batch becomes the
            // same KDBizException for the whole call.
            countDownLatch.await();
            List<LogDimFunc> resultList = new LinkedList<>();
            for (Future<List<LogDimFunc>> future : futureList) {
                resultList.addAll(future.get());
            }
            return resultList;
        } catch (Exception e) {
            log.warn("PermDirectLogHelper.getFuncPermList error", e);
            throw new KDBizException(ResManager.loadKDString("获取用户直接授权的功能权限树，发生异常。","PermDirectLogHelper_0",
                    "bos-permission-log"));
        }
    }
    /**
     * Loads the user's field permissions from t_perm_userfieldperm, joined to their field details,
     * filtered by organization ids and by every dimension type key in dimTypeInfos. The query runs
     * on the calling thread with no batching.
     */
    public static List<LogDimField> getFieldPermListMulti(Long userId, Set<String> dimIdSet, Map<String, String[]> dimTypeInfos){
        if (null == userId || 0L == userId) {
            return new ArrayList<>(1);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select a.forgid, a.fdimtype, a.fisincludesuborg, b.fbizappid, b.fentitytypeid, b.ffieldname, b.fcontrolmode");
        sb.append(" from t_perm_userfieldperm a ");
        sb.append(" left join t_perm_fieldpermdetail b on a.ffieldpermid = b.fid");
        sb.append(" where a.fuserid = ?");
        List<Object> params = new ArrayList<>(8);
        params.add(userId);
        // An empty id set loads every organization with a positive id; otherwise each id is
        // trimmed, parsed to a Long and bound, so a non-numeric id throws NumberFormatException.
        if(CollectionUtils.isEmpty(dimIdSet)) {
            // 如果传入的组织编码为空的话, 则所有的组织都需要加载
            sb.append(" and a.forgid > 0");
        } else {
            sb.append(" and a.forgid in(").append(String.join(",", Collections.nCopies(dimIdSet.size(), "?"))).append(')');
            for (String dimIdStr : dimIdSet) {
                params.add(Long.valueOf(dimIdStr.trim()));
            }
        }
        if (!CollectionUtils.isEmpty(dimTypeInfos)) {
            Set<String> dimTypeSet = dimTypeInfos.keySet();
            sb.append(" and a.fdimtype IN (").append(String.join(",", Collections.nCopies(dimTypeSet.size(), "?"))).append(") ");
            params.addAll(dimTypeSet);
        }
        // Because of the left join, application, form, field and control mode can be null for a
        // permission with no matching detail row, and they are copied onto the model as they are.
        return DB.query(DBRoute.base, sb.toString(), params.toArray(), new ResultSetHandler<List<LogDimField>>() {
            @Override
            public List<LogDimField> handle(ResultSet rs) throws Exception {
                List<LogDimField> list = new ArrayList<>(8);
                LogDimField one = null;
                String cloudId = "";
                String cloudName = "";
                String appName = "";
                String entityName = "";
                String fieldComment = "";
                String controlModeDesc = "";
                Long dimId = 0L;
                String dimNumber = "";
                String dimName = "";
                String includesuborg = "";
                String includesuborgDesc = "";
                String dimType = "";
                while (rs.next()) {
                    String appId = rs.getString("fbizappid");
                    String entityId = rs.getString("fentitytypeid");
                    String ffieldname = rs.getString("ffieldname");
                    String fcontrolmode = rs.getString("fcontrolmode");
                    dimId = rs.getLong("forgid");
                    dimType = rs.getString("fdimtype");
                    includesuborg = rs.getString("fisincludesuborg");
                    // Cloud, application and form names, field comment, control mode description,
                    // dimension number, dimension name and the include description all stay empty
                    // strings; only ids, codes and flags come from the query.
                    one = new LogDimField();
                    one.setCloudId(cloudId);
                    one.setCloudName(cloudName);
                    one.setAppId(appId);
                    one.setAppName(appName);
                    one.setEntityId(entityId);
                    one.setEntityName(entityName);
                    one.setFieldName(ffieldname);
                    one.setFieldComment(fieldComment);
                    one.setControlMode(fcontrolmode);
                    one.setControlModeDesc(controlModeDesc);
                    one.setDimId(dimId);
                    one.setDimNumber(dimNumber);
                    one.setDimName(dimName);
                    one.setIncludesuborg(includesuborg);
                    one.setIncludesuborgDesc(includesuborgDesc);
                    one.setDimType(dimType);
                    list.add(one);
                }
                return list;
            }
        });
    }
    /**
     * Single-type counterpart of getFieldPermListMulti. Its map parameters are accepted but none
     * is read below, so rows carry ids and codes plus the supplied dimTypeDesc.
     */
    public static List<LogDimField> getFieldPermList(Long userId,
                                                     Set<String> dimIdSet,
                                                     String dimType,
                                                     Map<String, DynamicObject> allCloudMap,
                                                     Map<String, String> allAppIdNameMap,
                                                     Map<String, String> entityNameMap,
                                                     Map<Long, Dim> dimMap,
                                                     String dimTypeDesc){
        if (null == userId || 0L == userId) {
            return new ArrayList<>(1);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select a.forgid, a.fdimtype, a.fisincludesuborg, b.fbizappid, b.fentitytypeid, b.ffieldname, b.fcontrolmode");
        sb.append(" from t_perm_userfieldperm a ");
        sb.append(" left join t_perm_fieldpermdetail b on a.ffieldpermid = b.fid");
        sb.append(" where a.fuserid = ?");
        List<Object> params = new ArrayList<>(8);
        params.add(userId);
        if (CollectionUtils.isEmpty(dimIdSet)) {
            // 如果传入的组织编码为空的话, 则所有的组织都需要加载
            sb.append(" and a.forgid > 0");
        } else {
            sb.append(" and a.forgid in(").append(String.join(",", Collections.nCopies(dimIdSet.size(), "?"))).append(')');
            for (String dimIdStr : dimIdSet) {
                params.add(Long.valueOf(dimIdStr.trim()));
            }
        }
        // A blank dimType drops the type filter while every row is still labeled with dimTypeDesc;
        // a non-blank one is bound after userId and the ids.
        if (StringUtils.isNotEmpty(dimType)) {
            sb.append(" and a.fdimtype = ?");
            params.add(dimType);
        }
        return DB.query(DBRoute.base, sb.toString(), params.toArray(), new ResultSetHandler<List<LogDimField>>() {
            @Override
            public List<LogDimField> handle(ResultSet rs) throws Exception {
                List<LogDimField> list = new ArrayList<>(8);
                LogDimField one = null;
                String cloudId = "";
                Long dimId = 0L;
                String includesuborg = "";
                String dimType = "";
                while (rs.next()) {
                    String appId = rs.getString("fbizappid");
                    String entityId = rs.getString("fentitytypeid");
                    String ffieldname = rs.getString("ffieldname");
                    String fcontrolmode = rs.getString("fcontrolmode");
                    dimId = rs.getLong("forgid");
                    includesuborg = rs.getString("fisincludesuborg");
                    dimType = rs.getString("fdimtype");
                    // Only ids, the field name, the control mode, the organization, the include
                    // flag and the type are set; cloudId stays an empty string on every row.
                    one = new LogDimField();
                    one.setCloudId(cloudId);
                    one.setAppId(appId);
                    one.setEntityId(entityId);
                    one.setFieldName(ffieldname);
                    one.setControlMode(fcontrolmode);
                    one.setDimId(dimId);
                    one.setIncludesuborg(includesuborg);
                    one.setDimType(dimType);
                    // The same description is written to every row because it comes from the
                    // argument, not from the row.
                    one.setDimTypeDesc(dimTypeDesc);
                    list.add(one);
                }
                return list;
            }
        });
    }
    /**
     * Builds a wrapper of permission-item rules and base-data property rules from the user's data
     * rules record. Every cloud, application, form and rule name is resolved during the call, and
     * rules from all entries are merged into the two wrapper lists.
     */
    @Deprecated
    public static LogDimNewDrWrapper getNewDataRule(Long userId,
                                             String langStr,
                                             Map<String, String> allAppIdNameMap,
                                             Map<String, String> entityNameMap,
                                             Map<String, String> allPermitemMap,
                                             Map<Long, Dim> dimMap,
                                             String dimTypeDesc) {
        LogDimNewDrWrapper wrapper = new LogDimNewDrWrapper();
        if (null == userId || 0L == userId) {
            return wrapper;
        }
        // Only the first row returned is used; if a user had several records, which one is picked
        // depends on the database's row order.
        StringBuilder sql = new StringBuilder("select fdatarulesid from t_perm_userdatarules where fuserid = ?");
        Object[] params = {userId};
        // The handler returns 0 when no row exists, and getLong also returns 0 for a NULL column,
        // so both cases lead to the empty wrapper.
        Long fdatarulesid = DB.query(DBRoute.basedata, sql.toString(), params,
                new ResultSetHandler<Long>() {
                    @Override
                    public Long handle(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            return rs.getLong("fdatarulesid");
                        }
                        return 0L;
                    }
                });
        if (0L == fdatarulesid) {
            return wrapper;
        }
        // Loads the perm_datarules object with the listed fields. A record that the service cannot
        // find is not checked for before its entry collection is read.
        DynamicObject dataRulesObj = BusinessDataServiceHelper.loadSingle(fdatarulesid,
                "perm_datarules", "id,bizapp,entity,datarule,modifier,modifytime,creator,createtime,number,name");
        // Each entry pairs an application and a form with one data rule id; an empty collection
        // returns the still-empty wrapper.
        DynamicObjectCollection entryc = dataRulesObj.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryc)) {
            return wrapper;
        }
        // Application ids are gathered into a set first, so AppHelper.getCloudMap is called once
        // for all entries instead of once per entry.
        Set<String> appIdsSet = entryc.stream().map(rowObj -> rowObj.getString("bizapp_id")).collect(Collectors.toSet());
        Map<String, DynamicObject> appCloudMap = AppHelper.getCloudMap(new ArrayList<>(appIdsSet));
        String cloudId = "";
        String cloudName = "";
        // The rule lists are accumulated across entries. Two entries with one permission-item rule
        // each give a rule list of two.
        for (DynamicObject rowObj : entryc) {
            String appId = rowObj.getString("bizapp_id");
            String appName = allAppIdNameMap.get(appId);
            String entityId = rowObj.getString("entity_id");
            String entityName = rowObj.getString("entity.name");
            // The cloud is looked up by application id in the batch-loaded map, and its id and
            // name are read from the bizcloud reference.
            cloudId = "";
            cloudName = "";
            DynamicObject cloudObj = appCloudMap.get(appId);
            if(null != cloudObj) {
                cloudId = cloudObj.getString("bizcloud.id");
                cloudName = cloudObj.getString("bizcloud.name");
            }
            Long dataRuleId = rowObj.getLong("datarule_id");
            StringBuilder processInfo = new StringBuilder();
            // Each entry's rule is fetched from DataRuleCache with an id filter; an empty result
            // skips the entry entirely.
            DataRuleInfo[] queryDataRule = DataRuleCache.queryDataRule(new QFilter[] {new QFilter("id", "=", dataRuleId)}, processInfo);
            if (ArrayUtils.isNotEmpty(queryDataRule)) {
                // 权限项数据规则部分
                List<LogDimNewDr> rList = CollectionUtils.isEmpty(wrapper.getRuleList())?new ArrayList<>(1): wrapper.getRuleList();
                // Only the first returned rule is read; the filter is by id, so at most one match
                // is expected.
                DataRuleInfo dataRuleInfo = queryDataRule[0];
                List<DataRuleInfo.PermItemsDataRule> permItemsDataRule = dataRuleInfo.getPermItemsDataRule();
                if (!CollectionUtils.isEmpty(permItemsDataRule)) {
                    List<LogDimNewDr> ruleList = new ArrayList<>(permItemsDataRule.size());
                    LogDimNewDr newDataRule = null;
                    for (DataRuleInfo.PermItemsDataRule dataRule : permItemsDataRule) {
                        DataRuleInfo rule = dataRule.getDataRule();
                        String permItemId = dataRule.getPermItemId();
                        // Each permission-item rule records the nested rule's id and
                        // locale-specific name, not the entry's own data rule id.
                        Long id = rule.getId();
                        String name = rule.getName().getLocaleValue();
                        newDataRule = new LogDimNewDr();
                        newDataRule.setCloudId(cloudId);
                        newDataRule.setCloudName(cloudName);
                        newDataRule.setAppId(appId);
                        newDataRule.setAppName(appName);
                        newDataRule.setEntityId(entityId);
                        newDataRule.setEntityName(entityName);

                        newDataRule.setPermItemId(permItemId);
                        // The permission item name is taken from allPermitemMap, so an unknown
                        // item gives a null name.
                        newDataRule.setPermItemName(allPermitemMap.get(permItemId));
                        newDataRule.setDataRuleId(id);
                        newDataRule.setDataRuleName(name);
                        ruleList.add(newDataRule);
                    }
                    rList.addAll(ruleList);
                    wrapper.setRuleList(rList);
                }
                // 基础资料属性数据规则部分
                List<DataRuleInfo.BdPropsDataRule> bdPropsDataRule = dataRuleInfo.getBdPropsDataRule();
                if(!CollectionUtils.isEmpty(bdPropsDataRule)) {
                    // Property rules are merged across entries in the same way as permission-item
                    // rules.
                    List<LogDimNewDrPr> pList = CollectionUtils.isEmpty(wrapper.getPropList())?new ArrayList<>(1): wrapper.getPropList();
                    List<LogDimNewDrPr> propList = new ArrayList<>(bdPropsDataRule.size());
                    // A new cache is made for each entry and passed to every FormHelper lookup for
                    // that entry's properties.
                    Map<String, Map<String, Object>> hasLoadMap = new HashMap<>(8);
                    LogDimNewDrPr newDataRuleProp = null;
                    for (DataRuleInfo.BdPropsDataRule prop : bdPropsDataRule) {
                        String propKey = prop.getPropKey();
                        // The property name is resolved against the entry's form using the
                        // property key.
                        String propName = FormHelper.getEntityFieldNameMultiEnt(hasLoadMap, entityId, propKey, false);
                        String propEntNum = prop.getPropEntNum();
                        DataRuleInfo rule = prop.getDataRule();
                        Long id = rule.getId();
                        String name = rule.getName().getLocaleValue();
                        String propEntName = entityNameMap.get(propEntNum);
                        newDataRuleProp = new LogDimNewDrPr();
                        newDataRuleProp.setCloudId(cloudId);
                        newDataRuleProp.setCloudName(cloudName);
                        newDataRuleProp.setAppId(appId);
                        newDataRuleProp.setAppName(appName);
                        newDataRuleProp.setEntityId(entityId);
                        newDataRuleProp.setEntityName(entityName);
                        newDataRuleProp.setPropKey(propKey);
                        newDataRuleProp.setPropName(propName);
                        // A blank base-data entity number is stored as an empty string, while its
                        // display name is looked up in entityNameMap and may be null.
                        newDataRuleProp.setPropEntNum(StringUtils.isEmpty(propEntNum)?"":propEntNum);
                        newDataRuleProp.setPropEntName(propEntName);
                        newDataRuleProp.setDataRuleId(id);
                        newDataRuleProp.setDataRuleName(name);
                        propList.add(newDataRuleProp);
                    }
                    // The new property rows are appended to the list and set back on the wrapper,
                    // so it holds the accumulated result.
                    pList.addAll(propList);
                    wrapper.setPropList(pList);
                }
            }
        }
        // The wrapper is returned even when nothing matched; its lists are then left as the model
        // constructed them.
        return wrapper;
    }
}
