/*
 * Turns a compressed JSON diff of user-to-business-role links into log rows. saveLogDiff
 * decompresses and parses the payload, converts its del, add and update entries into UserBusiRole
 * lists, and gathers the user ids and business-role ids they mention. saveDiffDetail then fills
 * each entry in place with user and role details plus change-type text, and save2DB inserts the
 * entries in batches into the business-role diff table. The influenced users are saved after the
 * diff rows, and the diff is marked as generated only if no step threw.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.BusiRole;
import kd.bos.permission.model.perm.userbusirole.UserBusiRole;
import kd.bos.util.CollectionUtils;

public class UserBusiRoleLogDiffHandler implements PermLogDiffHandler
{

	private static final Log log = LogFactory.getLog(UserBusiRoleLogDiffHandler.class);

	@SuppressWarnings("unchecked")
	@Override
	public void delChildTab(String fidStr) {
		// Removes rows for the given log id string from the business-role diff table and the
		// influenced-user table.
		PermLogService.delChildTab("t_perm_log_diff_ubizrole",fidStr);
		PermLogService.delChildTab("t_perm_log_user", fidStr);
	}

	/**
	 * Does nothing: the rows are built in saveLogDiff from the compressed diff.
	 */
	@Override
	public void genLogDiff(Long fid, String preImage, String afterImage) {
	}

	@Override
	public void saveLogDiff(Long fid, String diffContent){
		try
		{
			String uncompress = StrUtil.uncompress(diffContent);
			Map<String, Object> diffMap = new ObjectMapper().readValue(uncompress, Map.class);
			String langStr = (String)diffMap.get("langStr");
			ObjectMapper delObjMapper = new ObjectMapper();
			// The untyped value is written back to JSON and read as List<UserBusiRole>; an absent
			// key round-trips to null, which the next line replaces with an empty list.
			List<UserBusiRole> delList = delObjMapper.readValue(delObjMapper.writeValueAsString(diffMap.get("del")), delObjMapper.getTypeFactory().constructParametricType(List.class, UserBusiRole.class));
			delList = null == delList ? new ArrayList<UserBusiRole>(0) : delList;
			ObjectMapper addObjMapper = new ObjectMapper();
			List<UserBusiRole> addList = addObjMapper.readValue(addObjMapper.writeValueAsString(diffMap.get("add")), addObjMapper.getTypeFactory().constructParametricType(List.class, UserBusiRole.class));
			addList = null == addList ? new ArrayList<UserBusiRole>(0) : addList;
			ObjectMapper updateObjMapper = new ObjectMapper();
			List<UserBusiRole> updateList = updateObjMapper.readValue(updateObjMapper.writeValueAsString(diffMap.get("update")), updateObjMapper.getTypeFactory().constructParametricType(List.class, UserBusiRole.class));
			updateList = null == updateList ? new ArrayList<UserBusiRole>(0) : updateList;

			// Ids are gathered once across all three lists so that user and role details can be
			// fetched in bulk; duplicate ids collapse in the sets.
			Set<Long> userIdSet = new HashSet<Long>(8);
			Set<String> busiRoleIdSet = new HashSet<String>(8);
			if(CollectionUtils.isNotEmpty(delList)){
				for(UserBusiRole one : delList){
					userIdSet.add(one.getUserId());
					busiRoleIdSet.add(one.getBusiRoleId());
				}
			}
			if(CollectionUtils.isNotEmpty(addList)){
				for(UserBusiRole one : addList){
					userIdSet.add(one.getUserId());
					busiRoleIdSet.add(one.getBusiRoleId());
				}
			}
			if(CollectionUtils.isNotEmpty(updateList)){
				for(UserBusiRole one : updateList){
					userIdSet.add(one.getUserId());
					busiRoleIdSet.add(one.getBusiRoleId());
				}
			}
			
			saveDiffDetail(fid, delList, addList, updateList, userIdSet, busiRoleIdSet, langStr);

			// User details are fetched again here, as a list, for the influenced-user rows.
			List<User> userList = UserHelper.getUserListBySet(userIdSet, langStr);

			saveInfluenceUser(fid, userList);
			GenDiffService.updateHasGenDiff(fid, "success");

			String permChanged = "perm_userbizrole";
			permChangedExt(permChanged, uncompress, fid);
		}catch(Exception e){
			log.error("UserBusiRoleLogDiffHandler.saveLogDiff error", e);
			// Any failure, including a non-numeric business-role id, stores the exception message
			// instead of success; nothing is rethrown.
			GenDiffService.updateHasGenDiff(fid, e.getMessage());
		}
	}

	private void saveDiffDetail(Long fid, List<UserBusiRole> delList
		, List<UserBusiRole> addList, List<UserBusiRole> updateList
		, final Set<Long> changedUserIdSet, final Set<String> changedBusiRoleIdSet, String langStr) {
		List<UserBusiRole> list = new ArrayList<UserBusiRole>(10);
		Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(changedUserIdSet, langStr);
		// Business-role ids arrive as strings and are parsed to Long for the lookup; a non-numeric
		// id throws NumberFormatException, which ends the whole save.
		Map<Long, BusiRole> busiRoleBaseMap = PermBusiRoleHelper.getBusiRoleBaseMap(changedBusiRoleIdSet.stream().map(x -> Long.valueOf(x)).collect(Collectors.toSet()), null);
		EnumsDataChangeType delEnum = EnumsDataChangeType.DEL;
		EnumsDataChangeType addEnum = EnumsDataChangeType.ADD;
		EnumsDataChangeType updateEnum = EnumsDataChangeType.UPDATE;
		String delDesc = ConstantsHelper.getDel();
		String addDesc = ConstantsHelper.getAdd();
		String updateDesc = ConstantsHelper.getUpdate();
		String userBusiRoleRelateDesc = ConstantsHelper.getUserBusiRoleRelateDesc();
		final String delOpDesc = delDesc + userBusiRoleRelateDesc;
		final String addOpDesc = addDesc + userBusiRoleRelateDesc;
		final String updateOpDesc = updateDesc + userBusiRoleRelateDesc;
		// fullUbr changes the entries in place, so the three lists are afterwards simply
		// concatenated in del, add, update order.
		delList.stream().forEach(ubr -> fullUbr(userInfoMap, busiRoleBaseMap,
			ubr, delEnum, delDesc, delOpDesc));
		addList.stream().forEach(ubr -> fullUbr(userInfoMap, busiRoleBaseMap,
			ubr, addEnum, addDesc, addOpDesc));
		updateList.stream().forEach(ubr -> fullUbr(userInfoMap, busiRoleBaseMap,
			ubr, updateEnum, updateDesc, updateOpDesc));
		list.addAll(delList);
		list.addAll(addList);
		list.addAll(updateList);
		save2DB(list, fid);
	}
	
	private void save2DB(List<UserBusiRole> diffList, Long fid){
        if(null == diffList || diffList.isEmpty()){
            return;
        }

        // The role id column is filled from this number-to-id lookup, keyed by the number that
        // fullUbr copied from the role details, rather than from the entry's own role id.
        Set<String> roleNumSet = diffList.stream().map(UserBusiRole::getBusiRoleNumber).collect(Collectors.toSet());
        Map<String, Long> numIdMap = PermBusiRoleHelper.getNumIdMap(roleNumSet);

        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append("t_perm_log_diff_ubizrole");
        // The sixteen columns, the sixteen placeholders and the sixteen values built below must
        // stay in the same order.
        sb.append("(fid, fperm_logid, fuser_id, fuser_name, fuser_number, fuser_username, fphone, frole_id, frole_number, frole_name, fstarttime, fendtime, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
        sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        int size = diffList.size();
        // One id per row is generated up front, and every row shares a single creation time.
        long[] ids = ID.genLongIds(size);
        List<Object[]> paramList = new ArrayList<Object[]>(size);
        LocalDateTime curTime = LocalDateTime.now();
        Object[] obj = null;
        for(int i=0; i<size; i++){
            UserBusiRole one = diffList.get(i);
            String busiRoleNumber = StrUtil.nullAbleStr(one.getBusiRoleNumber());
            String busiRoleName = StrUtil.nullAbleStr(one.getBusiRoleName());
            String trueName = StrUtil.nullAbleStr(one.getTrueName());
            String userNumber = StrUtil.nullAbleStr(one.getUserNumber());
			String userName = StrUtil.nullAbleStr(one.getUserName());
			String phone = StrUtil.nullAbleStr(one.getPhone());
            String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
            // Text fields pass through nullAbleStr before binding; the change type is written both
            // as its type code and as that code in string form.
            obj = new Object[]{
                    ids[i], fid, one.getUserId(), trueName, userNumber, userName, phone, numIdMap.get(busiRoleNumber), busiRoleNumber, busiRoleName,
                    one.getStartTime(), one.getEndTime(), opDesc, curTime, one.getDataChangeType().getType(), String.valueOf(one.getDataChangeType().getType())};
            paramList.add(obj);
        }
        // Rows are inserted in batches of the shared batch-size constant on the log database
        // route.
        SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
    }
	
	/**
	 * Copies user and role details onto the entry when the lookups find them, and always sets the
	 * change type and its texts; an entry whose role id does not parse as a number throws.
	 */
	private void fullUbr(Map<Long, User> userInfoMap, Map<Long, BusiRole> busiRoleBaseMap, UserBusiRole ubr,
		EnumsDataChangeType dataChangeType, String dataChangeTypeDesc, String opDesc) {
		Long fuserid = ubr.getUserId();
			User user = userInfoMap.get(fuserid);
			if(null != user){
				ubr.setTrueName(user.getFtruename());
				ubr.setUserNumber(user.getFnumber());
				ubr.setUserName(user.getFusername());
				ubr.setPhone(user.getFphone());
				ubr.setEmail(user.getFemail());
			}
			BusiRole busiRole = busiRoleBaseMap.get(Long.valueOf(ubr.getBusiRoleId()));
			if(null != busiRole){
				ubr.setBusiRoleNumber(busiRole.getNumber());
				ubr.setBusiRoleName(busiRole.getName());
			}
			ubr.setDataChangeType(dataChangeType);
			ubr.setDataChangeTypeDesc(dataChangeTypeDesc);
			ubr.setOpDesc(opDesc);
	}

	
}
