/*
 * Handles difference logs for admin-group changes, where only the affected users are recorded.
 * saveLogDiff decompresses the stored diff, reads the language and the affected user ids, resolves
 * them to users and stores them as influence rows. genLogDiff is left empty.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;

public class AdminLogDiffHandler implements PermLogDiffHandler {

    private static final Log log = LogFactory.getLog(AdminLogDiffHandler.class);

    public AdminLogDiffHandler() {
    }

    @Override
    public void delChildTab(String fidStr) {
        // Only the t_perm_log_user child table is cleared, because this handler writes no
        // diff-detail rows.
        PermLogService.delChildTab("t_perm_log_user", fidStr);
    }

    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
    }

    @Override
    public void saveLogDiff(Long fid, String diffContent) {
        try {
            String uncompress = StrUtil.uncompress(diffContent);
            ObjectMapper objectMapper = new ObjectMapper();
            Map<String, Object> diffMap = objectMapper.readValue(uncompress, Map.class);
            String langStr = (String)diffMap.get("langStr");
            ObjectMapper influenUserIdSetMapper = new ObjectMapper();
            // The influenUserIdSet value is serialized back to JSON and re-read with a
            // List<String> type, so it becomes typed whatever shape the generic map gave it.
            List<String> influenUserIdSet = influenUserIdSetMapper.readValue(influenUserIdSetMapper.writeValueAsString(diffMap.get("influenUserIdSet")), influenUserIdSetMapper.getTypeFactory().constructParametricType(List.class, String.class));
            // A missing or empty list becomes an empty set. A non-numeric id makes Long.valueOf
            // throw, which falls into the catch.
            Set<Long> influenUser = null == influenUserIdSet || influenUserIdSet.isEmpty() ? Collections.EMPTY_SET : influenUserIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());
            List<User> userList = UserHelper.getUserListBySet(influenUser, langStr);
            boolean existsDiff = this.saveInfluenceUser(fid, userList);
            // When saveInfluenceUser returns false, the log record for fid is deleted, and neither
            // the status nor the change relation is written.
            if (!existsDiff) {
                PermLogService.del(Sets.newHashSet(fid));
                return;
            }

            GenDiffService.updateHasGenDiff(fid, "success");
            this.permChangedExt("perm_useradmingroup", uncompress, fid);
        } catch (Exception e) {
            log.warn("AdminLogDiffHandler.saveLogDiff error", e);
            // On any failure, the exception message is stored as the generation status in place of
            // success.
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }

    }

}
