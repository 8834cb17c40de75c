/*
 * Records the users affected by a clear-permission save and forwards the before and after images
 * under the perm_clearallcache change. genLogDiff does all the work; saveLogDiff is left empty.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.log.model.LogUserClearPermSave;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;

public class UserClearPermSaveLogHandler implements PermLogDiffHandler
{

	private static final Log log = LogFactory.getLog(UserClearPermSaveLogHandler.class);

	@Override
	public void delChildTab(String fidStr) {
		PermLogService.delChildTab("t_perm_log_user", fidStr);
	}

	@Override
	public void genLogDiff(Long fid, String preImage, String afterImage) {
		try
		{
			// Only the after image is parsed; its affected-user list becomes the influenced users.
			LogUserClearPermSave after = new ObjectMapper().readValue(afterImage, LogUserClearPermSave.class);
			saveInfluenceUser(fid, after.getAffectUserList());
			GenDiffService.updateHasGenDiff(fid, "success");
			// Both raw images are wrapped in one JSON object under the keys preImage and
			// afterImage.
			Map<String, String> map = new HashMap<>(2);
			map.put("preImage", preImage);
			map.put("afterImage", afterImage);
			permChangedExt("perm_clearallcache", SerializationUtils.toJsonString(map), fid);
		}catch(Exception e){
			// On any error, the exception message is stored instead of success.
			log.error("UserClearPermSaveLogHandler.genLogDiff error", e);
			GenDiffService.updateHasGenDiff(fid, e.getMessage());
			return;
		}
	}

	@Override
	public void saveLogDiff(Long fid, String diffContent)
	{

	}
}
