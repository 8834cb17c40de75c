/*
 * Turns a compressed JSON diff of user-role assignments into log detail rows. saveLogDiff
 * decompresses the payload and converts its role-assignment section (diffPURMap) into typed
 * PermUserRole lists and its dimension-distribution section (diffDimDisMap) into LogDimDis lists.
 * It hands these to saveDimRoleDiff and saveDimDisDiff. Both helpers add the user ids they touch
 * to one shared set, and saveDimDisDiff also passes on a shared entity-number set, so the
 * influenced users and entities are written only after both sections have run. pur2ldr labels each
 * role row with role and dimension names looked up in bulk, and a successful run ends by marking
 * the diff as generated.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.LogDimDis;
import kd.bos.permission.log.model.LogDimRole;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.util.StringUtils;

public class UserAssignRoleSaveLogDiffHandler implements PermLogDiffHandler
{

	private static final Log log = LogFactory.getLog(UserAssignRoleSaveLogDiffHandler.class);

	@SuppressWarnings("unchecked")
	@Override
	public void delChildTab(String fidStr) {
		// Removes rows for the given log id string from the dimension-role diff,
		// dimension-distribution diff, influenced-user and influenced-entity tables.
		PermLogService.delChildTab("t_perm_log_diff_dimrole",fidStr);
		PermLogService.delChildTab("t_perm_log_diff_dimdis",fidStr);
		PermLogService.delChildTab("t_perm_log_user", fidStr);
		PermLogService.delChildTab("t_perm_log_ent", fidStr);
	}

	/**
	 * Does nothing: this handler builds its rows from the diff passed to saveLogDiff, not from
	 * before and after images.
	 */
	@Override
	public void genLogDiff(Long fid, String preImage, String afterImage) {
	}

	@Override
	public void saveLogDiff(Long fid, String diffContent){
		try
		{
			// After uncompressing, the payload is JSON whose top level holds diffPURMap,
			// diffDimDisMap and langStr; the raw uncompressed text is reused at the end for
			// permChangedExt.
			String uncompress = StrUtil.uncompress(diffContent);
			Map<String, Object> diffMap = new ObjectMapper().readValue(uncompress, Map.class);
			Map<String, Object> diffPURMap = (Map<String, Object>)diffMap.get("diffPURMap");
			Map<String, Object> diffDimDisMap = (Map<String, Object>)diffMap.get("diffDimDisMap");
			String langStr = (String)diffMap.get("langStr");
			// Shared accumulators filled by both save helpers; they must be complete before the
			// influenced users and entities are written below.
			Set<Long> influenceUserIdSet = new HashSet<Long>(8);
			Set<String> influenceEntNumSet = new HashSet<String>(8);
			if(!CollectionUtils.isEmpty(diffPURMap))
			{
				ObjectMapper delPURObjMapper = new ObjectMapper();
				// Writing the generic map value back to JSON and reading it as List<PermUserRole>
				// turns the untyped maps into typed objects; a missing del key is written as JSON
				// null and reads back as null, hence the empty-list default on the next line.
				List<PermUserRole> delPURList = delPURObjMapper.readValue(delPURObjMapper.writeValueAsString(diffPURMap.get("del")), delPURObjMapper.getTypeFactory().constructParametricType(List.class, PermUserRole.class));
				delPURList = null == delPURList ? new ArrayList<PermUserRole>(0) : delPURList;
				ObjectMapper addPURObjMapper = new ObjectMapper();
				List<PermUserRole> addPURList = addPURObjMapper.readValue(addPURObjMapper.writeValueAsString(diffPURMap.get("add")), addPURObjMapper.getTypeFactory().constructParametricType(List.class, PermUserRole.class));
				addPURList = null == addPURList ? new ArrayList<PermUserRole>(0) : addPURList;
				ObjectMapper updatePURObjMapper = new ObjectMapper();
				List<PermUserRole> updatePURList = updatePURObjMapper.readValue(updatePURObjMapper.writeValueAsString(diffPURMap.get("update")), updatePURObjMapper.getTypeFactory().constructParametricType(List.class, PermUserRole.class));
				updatePURList = null == updatePURList ? new ArrayList<PermUserRole>(0) : updatePURList;
				saveDimRoleDiff(fid, delPURList, addPURList, updatePURList, langStr, influenceUserIdSet);
			}
			if(!CollectionUtils.isEmpty(diffDimDisMap))
			{
				ObjectMapper delDimDisObjMapper = new ObjectMapper();
				// Same round trip for the distribution section, which carries only del and add
				// entries and no update.
				List<LogDimDis> delDimDisList = delDimDisObjMapper.readValue(delDimDisObjMapper.writeValueAsString(diffDimDisMap.get("del")), delDimDisObjMapper.getTypeFactory().constructParametricType(List.class, LogDimDis.class));
				delDimDisList = null == delDimDisList ? new ArrayList<LogDimDis>(0) : delDimDisList;
				ObjectMapper addDimDisObjMapper = new ObjectMapper();
				List<LogDimDis> addDimDisList = addDimDisObjMapper.readValue(addDimDisObjMapper.writeValueAsString(diffDimDisMap.get("add")), addDimDisObjMapper.getTypeFactory().constructParametricType(List.class, LogDimDis.class));
				addDimDisList = null == addDimDisList ? new ArrayList<LogDimDis>(0) : addDimDisList;
				saveDimDisDiff(fid, delDimDisList, addDimDisList, langStr, influenceUserIdSet, influenceEntNumSet);
			}

			// User details are fetched for every id gathered by either section; when neither
			// section was present, the set passed in is empty.
			List<User> userList = UserHelper.getUserListBySet(influenceUserIdSet, langStr);
			saveInfluenceUser(fid, userList);
			PermLogService.saveInfluenceEnt(fid, influenceEntNumSet);

			// Reached only when every step above succeeded; any exception jumps to the catch,
			// which stores the exception message in place of success.
			GenDiffService.updateHasGenDiff(fid, "success");

			String permChanged = "perm_userrole_save";
			// The whole uncompressed payload, not just the parsed parts, is passed on under the
			// perm_userrole_save key.
			permChangedExt(permChanged, uncompress, fid);
		}catch(Exception e){
			log.error("UserAssignRoleSaveLogDiffHandler.saveLogDiff error", e);
			GenDiffService.updateHasGenDiff(fid, e.getMessage());
			return;
		}
	}

	private void saveDimDisDiff(Long fid, List<LogDimDis> delDimDisList, List<LogDimDis> addDimDisList
		, String langStr, Set<Long> influenceUserIdSet, Set<String> influenceEntNumSet)
	{
		// Returns before touching the shared sets when both lists are empty.
		if(CollectionUtils.isEmpty(delDimDisList) && CollectionUtils.isEmpty(addDimDisList))
		{
			return;
		}
		// Appends the add rows onto the del list, so the caller's del list is changed and one
		// combined list is saved; for example, 2 deletions and 3 additions give 5 rows.
		delDimDisList.addAll(addDimDisList);
		Set<Long> delDimDisUserIdSet = delDimDisList.stream().map(LogDimDis::getUserId).collect(Collectors.toSet());
		influenceUserIdSet.addAll(delDimDisUserIdSet);
		// The entity-number set is passed along with the rows; saveLogDiff reads it after this
		// call when writing influenced entities.
		LogDimDis.save2DB(delDimDisList, fid, null, influenceEntNumSet);
	}

	private void saveDimRoleDiff(Long fid, List<PermUserRole> delPURList, List<PermUserRole> addPURList
		, List<PermUserRole> updatePURList, String langStr, final Set<Long> influenceUserIdSet){
		if(CollectionUtils.isEmpty(delPURList) && CollectionUtils.isEmpty(addPURList) && CollectionUtils.isEmpty(updatePURList)){
			return;
		}

		// Groups dimension ids by dimension type across all three lists so each type needs one
		// dimension lookup; for example, a deletion for type A on dim 1, an addition for A on dim
		// 2 and an update for B on dim 1 give {A:[1,2], B:[1]}. User ids and role ids are
		// collected in the same pass.
		Set<String> changedRoleIdSet = new HashSet<String>(8);
		Map<String, Set<Long>> dimTypeDimIdMap = new HashMap<String, Set<Long>>(8);
		for(PermUserRole pur : delPURList){
			dimTypeDimIdMap.computeIfAbsent(pur.getFdimtype(), k -> new HashSet<Long>(8)).add(pur.getForgid());
			influenceUserIdSet.add(pur.getFuserid());
			changedRoleIdSet.add(pur.getFroleid());
		}
		for(PermUserRole pur : addPURList){
			dimTypeDimIdMap.computeIfAbsent(pur.getFdimtype(), k -> new HashSet<Long>(8)).add(pur.getForgid());
			influenceUserIdSet.add(pur.getFuserid());
			changedRoleIdSet.add(pur.getFroleid());
		}
		for(PermUserRole pur : updatePURList){
			dimTypeDimIdMap.computeIfAbsent(pur.getFdimtype(), k -> new HashSet<Long>(8)).add(pur.getForgid());
			influenceUserIdSet.add(pur.getFuserid());
			changedRoleIdSet.add(pur.getFroleid());
		}

		if(null == dimTypeDimIdMap || dimTypeDimIdMap.isEmpty())
		{
			return;
		}

		List<LogDimRole> list = new ArrayList<LogDimRole>(10);
		// Lookups that do not depend on the dimension type are made once before the loop:
		// control-type names for the language, role details for every changed role id, and the
		// localized operation words.
		final Map<String, Map<String, Object>> permCtrlTypeMap = IsoDimHelper.getPermCtrlTypeMap(langStr);
		Map<String, Map<String, Object>> roleMap = PermRoleHelper.getRoleMap(new LinkedList<>(changedRoleIdSet), langStr);
		EnumsDataChangeType delEnum = EnumsDataChangeType.DEL;
		EnumsDataChangeType addEnum = EnumsDataChangeType.ADD;
		EnumsDataChangeType updateEnum = EnumsDataChangeType.UPDATE;
		String delDesc = ConstantsHelper.getDel();
		String addDesc = ConstantsHelper.getAdd();
		String updateDesc = ConstantsHelper.getUpdate();
		String includeDesc = ConstantsHelper.getInclude();
		String notIncludeDesc = ConstantsHelper.getNotInclude();
		for (final Map.Entry<String, Set<Long>> dimTypeDimId : dimTypeDimIdMap.entrySet())
		{
			String key = dimTypeDimId.getKey();
			Set<Long> value = dimTypeDimId.getValue();
			if(null == value || value.isEmpty())
			{
				continue;
			}
			// One dimension lookup per type, covering every id of that type gathered above.
			Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(
				new LinkedList<>(value), key);
			Map<String, Object> dimTypeMap = permCtrlTypeMap.get(key);
			String dimTypeName = (String)dimTypeMap.get("fname");
			// The operation text is the localized verb followed by this label, so each type gets
			// its own delete, add and update wording.
			String dimTypeNameDesc = ConstantsHelper.getOrgUser(dimTypeName);
			final String delOpDesc = delDesc + dimTypeNameDesc;
			final String addOpDesc = addDesc + dimTypeNameDesc;
			final String updateOpDesc = updateDesc + dimTypeNameDesc;
			// Each list is filtered to the current type, so every row is converted once across the
			// loop; within a type, rows are appended as del, then add, then update, while the
			// order of types follows HashMap iteration.
			List<LogDimRole> del = delPURList.stream().filter(x -> Objects.equals(x.getFdimtype(), key))
				.map(pur -> pur2ldr(dimMap, roleMap,
					pur, delEnum, delDesc, delOpDesc, dimTypeName, includeDesc, notIncludeDesc))
				.collect(Collectors.toList());

			List<LogDimRole> add = addPURList.stream().filter(x -> Objects.equals(x.getFdimtype(), key))
				.map(pur -> pur2ldr(dimMap, roleMap,
					pur, addEnum, addDesc, addOpDesc, dimTypeName, includeDesc, notIncludeDesc))
				.collect(Collectors.toList());

			List<LogDimRole> update = updatePURList.stream().filter(x -> Objects.equals(x.getFdimtype(), key))
				.map(pur -> pur2ldr(dimMap, roleMap,
					pur, updateEnum, updateDesc, updateOpDesc, dimTypeName, includeDesc, notIncludeDesc))
				.collect(Collectors.toList());

			list.addAll(del);
			list.addAll(add);
			list.addAll(update);
		}
		
		// Rows for all types are written in one call under the log id.
		LogDimRole.save2DB(list, fid);
	}
	
	/**
	 * Builds one log row from an assignment; role and dimension names stay unset when the lookup
	 * maps lack the id, while the ids themselves are always copied.
	 */
	private LogDimRole pur2ldr(Map<Long, Dim> dimMap, Map<String, Map<String, Object>> roleMap, PermUserRole pur,
			EnumsDataChangeType dataChangeType, String dataChangeTypeDesc, String opDesc,
			String dimTypeName, String includeDesc, String notIncludeDesc) {
		LogDimRole ldr = new LogDimRole();
		String froleid = pur.getFroleid();
		ldr.setRoleId(froleid);
		Map<String, Object> role = roleMap.get(froleid);
		if(!CollectionUtils.isEmpty(role)){
			ldr.setRoleNumber((String)role.get("fnumber"));
			ldr.setRoleName((String)role.get("fname"));
		}
		Long dimId = pur.getForgid();
		ldr.setDimId(dimId);
		Dim dim = dimMap.get(dimId);
		if(null != dim){
			ldr.setDimNumber(dim.getDimNumber());
			ldr.setDimName(dim.getDimName());
		}
		String fisincludesuborg = pur.getFisincludesuborg();
		ldr.setIncludesuborg(fisincludesuborg);
		// The value "1" maps to the include text, null or empty maps to an empty string, and any
		// other value, such as "0", maps to the not-include text.
		String fisincludesuborgDesc = StringUtils.isEmpty(fisincludesuborg) ? ""
				: "1".equals(fisincludesuborg) ? includeDesc : notIncludeDesc;
		ldr.setIncludesuborgDesc(fisincludesuborgDesc);
		ldr.setDimType(pur.getFdimtype());
		ldr.setDimTypeDesc(dimTypeName);
		ldr.setFstarttime(pur.getFstarttime());
		ldr.setFendtime(pur.getFendtime() );
		ldr.setDataChangeType(dataChangeType);
		ldr.setDataChangeTypeDesc(dataChangeTypeDesc);
		ldr.setOpDesc(opDesc);
		return ldr;
	}

	
}
