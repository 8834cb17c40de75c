/*
 * Defines the contract for handlers that turn one permission-change log record into detail rows in
 * the log database. Each handler builds its rows in one of two ways: genLogDiff compares a before
 * snapshot with an after snapshot, and saveLogDiff expands a diff that was stored earlier.
 * delChildTab lets a handler clear the child tables it writes to. Two shared defaults follow the
 * detail rows: one writes the users affected by a change into t_perm_log_user, keyed by the log id
 * fid, and the other passes the change to IPermExt extension plugins that are selected by an
 * identity string.
 */
package kd.bos.permission.log.handler;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginCall;
import kd.bos.extplugin.PluginProxy;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.util.StringUtils;

/**
 * 流水处理
 */
public interface PermLogDiffHandler {

    /**
     * A field declared in an interface is implicitly public static final. The implementing classes
     * declare their own private log, which hides this one inside their bodies.
     */
    static final Log log = LogFactory.getLog(PermLogDiffHandler.class);

    /**
     * 生成流水
     * @param fid
     * @param preImage
     * @param afterImage
     */
    public void genLogDiff(Long fid, String preImage, String afterImage);

    /**
     * 保存流水
     * @param fid
     * @param diffContent
     */
    public void saveLogDiff(Long fid, String diffContent);

    /**
     * 删除子表数据
     * @param fidStr
     */
    default void delChildTab(String fidStr) {
    }

    /**
     * 将affectedUser 写入日志用户表
     * 注意：生成的是用户id,查询会多查一次用户信息
     * @param fid
     * @param influenceUserIdSet
     * @return
     */
    default boolean saveInfluenceUserByUserId(Long fid, Set<Long> influenceUserIdSet) {
        try {
            // Resolves the ids to User records in the current request language and then reuses
            // saveInfluenceUser. Any failure, including one from the lookup, is logged and
            // rethrown as a KDBizException with code "0" that carries the original message.
            List<User> userList = UserHelper.getUserListBySet(influenceUserIdSet, RequestContext.get().getLang().name());
            return saveInfluenceUser(fid, userList);
        } catch (Exception e) {
            log.error("PermLogDiffHandler.saveInfluenceUser tx error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * 将affectedUser 写入日志用户表
     * 注意：生成的是用户对象
     * @param fid
     * @param userList
     * @return
     */
    default boolean saveInfluenceUser(Long fid, List<User> userList) {
        try {
            // A null or empty list inserts nothing and returns false, so a caller can tell that no
            // affected users were recorded.
            if (CollectionUtils.isEmpty(userList)) {
                return false;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_user");
            sb.append("(fid, fperm_logid, fuser_id, fname, fnumber, fuser_name, fphone, fremark, fcreate_time)");
            sb.append(" values(?,?,?,?,?,?,?,?,?)");

            int size = userList.size();
            // One generated id per user: ids[i] becomes the primary key of row i, while fid links
            // every row to the same log record. All rows from one call share the same creation
            // time.
            long[] ids = ID.genLongIds(size);

            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                User one = userList.get(i);
                String fremark = StrUtil.nullAbleStr(one.getFremark());
                String ftruename = StrUtil.nullAbleStr(one.getFtruename());
                String fnumber = StrUtil.nullAbleStr(one.getFnumber());
                String fusername = StrUtil.nullAbleStr(one.getFusername());
                String fphone = StrUtil.nullAbleStr(one.getFphone());
                // The value order must match the nine columns and placeholders in the statement
                // built above.
                obj = new Object[] { ids[i], fid, one.getFid(), ftruename, fnumber, fusername, fphone, fremark, curTime };
                paramList.add(obj);
            }
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
            return true;
        } catch (Exception e) {
            log.error("PermLogDiffHandler.saveInfluenceUser tx error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * 权限变更扩展插件
     *
     * @param reqExtIdentity
     * @param contentJstr
     * @param permLogId
     * @return
     */
    default PermResult permChangedExt(String reqExtIdentity, String contentJstr, Long permLogId) {
        try {
            // An empty identity returns null rather than PermResult.ok(), and no plugin lookup
            // happens.
            if (!StringUtils.isNotEmpty(reqExtIdentity)) {
                return null;
            }
            // 根据身份得到插件
            final PluginProxy<IPermExt> pluginProxy = PluginProxy.create(null, IPermExt.class, "kd.bos.permission.api.ext.IPermExt", null);

            // Every loaded IPermExt is offered the change, but only one whose getExtIdentity
            // equals reqExtIdentity runs permChanged. All the others contribute null.
            PluginCall<IPermExt, PermResult> call = plugin -> {
                IPermExt ext = plugin;
                if (ext != null) {
                    String extIdentity = ext.getExtIdentity();
                    if (Objects.equals(extIdentity, reqExtIdentity)) {
                        return ext.permChanged(permLogId, contentJstr);
                    }
                }
                return null;
            };

            List<PermResult> pluginResults = pluginProxy.callReplaceIfPresent(call);
            if (null == pluginResults || pluginResults.isEmpty()) {
                return PermResult.ok();
            }
            
            // 去除null的
            pluginResults.removeIf(x -> null == x);
            
            if (null == pluginResults || pluginResults.isEmpty()) {
                return PermResult.ok();
            }

            // After the nulls are dropped, the first remaining result wins. For example, results
            // [null, r1, r2] return r1.
            return pluginResults.get(0);
        } catch (Exception e) {
            // Any failure here, including one thrown by a plugin, is logged and reported as ok, so
            // an extension error never reaches the caller.
            log.error("PermLogDiffHandler.permChangedExt error.", e);
            return PermResult.ok();
        }
    }
}
