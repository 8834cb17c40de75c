/*
 * Builds JSON or map snapshots ("images") of a business role's permission state for the permission
 * log: base info, linked common roles, functional permissions, forbidden functions, dimension
 * ranges and assigned users. The single-role methods query the basedata database with SQL, resolve
 * display names for the given locale, and serialize the result with Jackson. When an error is
 * caught, it is logged and the method returns the exception message instead of JSON. The set-based
 * overload collects per-role data through PermBusiRoleHelper and the entity cache into a nested
 * map keyed by role id. The isAfterImage flag separates before-images from after-images, and only
 * after-images fill in the affected users.
 */
package kd.bos.permission.log.helper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.log.model.LogBizRole;
import kd.bos.permission.log.model.LogBusiRoleAssignUser;
import kd.bos.permission.log.model.LogBusiRoleSave;
import kd.bos.permission.log.model.LogCommonRole;
import kd.bos.permission.log.model.LogDimRange;
import kd.bos.permission.log.model.LogPermBc;
import kd.bos.permission.log.model.LogPermDis;
import kd.bos.permission.log.model.LogUser;
import kd.bos.permission.model.perm.BusiRole;
import kd.bos.permission.model.perm.busirole.BusiRoleBcFuncPerm;
import kd.bos.permission.model.perm.busirole.BusiRoleComRole;
import kd.bos.permission.model.perm.busirole.BusiRoleDimObj;
import kd.bos.permission.model.perm.busirole.BusiRoleDisFuncPerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class PermBusiRoleLogHelper {

	/**
	 * Shared logger: debug level when input is skipped, warn level for caught exceptions.
	 */
	private static final Log log = LogFactory.getLog(PermBusiRoleLogHelper.class);
	
	
	/**
	 * 根据角色Id获取日志镜像
	 * @param bizRoleId
	 * @param langStr
	 * @return
	 */
	@Deprecated
	public static String busiRoleEventImage(Long bizRoleId, String langStr, boolean isAfterImage) {
		
		// The empty object is serialized when the id is invalid, so that case still yields valid
		// JSON rather than null.
		LogBusiRoleSave logSave = new LogBusiRoleSave();
		
		try {
			
			//如果数据库主键id为空，则不记录日志
			if(null == bizRoleId || 0L == bizRoleId) {
				log.debug("PermBusiRoleLogHelper.busiRoleEventImage bizRoleId illegal, bizRoleId:{}, langStr:{}", bizRoleId, langStr);
				return new ObjectMapper().writeValueAsString(logSave);
			}
			
			//角色通用角色
			List<LogCommonRole> commonRoleDiffList = getCommonRoleList(bizRoleId, langStr);
			
			//功能权限
			List<LogPermBc> bcDiffList = getPermBcDiffList(bizRoleId, langStr);
			
			//禁止功能
			List<LogPermDis> forbidDiffList = getPermDisDiffList(bizRoleId, langStr);
			
			//业务对象维度
			List<LogDimRange> orgRangeDiffList = getOrgDiffList(bizRoleId, langStr);
			
			//用户列表
			List<User> userList = new ArrayList<>(1);
			// Before-images keep this empty list, so only an after-image reports the users
			// currently assigned to the role.
			if(isAfterImage) {
				userList = PermBusiRoleHelper.getUserList(bizRoleId, langStr);
			}
			
			logSave = new LogBusiRoleSave(null, commonRoleDiffList, bcDiffList, forbidDiffList, orgRangeDiffList);
			logSave.setAffectUserList(userList);
			
			return new ObjectMapper().writeValueAsString(logSave);
			
		}catch (Exception e) {
			log.warn("PermBusiRoleLogHelper.busiRoleEventImage error, bizRoleId:{}, langStr:{}", bizRoleId, langStr, e);
			// On any failure the caller receives the exception text, not JSON, so the result is
			// parseable only on success.
			return e.getMessage();
		}
		
	}

	/**
	 * Returns a map from each role id string to an inner map with keys baseInfoDB, dynStr,
	 * comRoleSetDB, dimObjSetDB, bcFuncPermSetDB, disFuncPermSetDB and roleUserIdSet. queryFL
	 * decides whether the four relation sets are loaded, and isAfterImage decides whether user ids
	 * are loaded. A caught exception is logged, and the roles already added are returned.
	 */
	public static Map<String, Object> busiRoleEventImage(Set<String> bizRoleIdSet, boolean isAfterImage, boolean queryFL) {
		
		Map<String, Object> resultMap = new HashMap<>(8);
		try {
			// These start as empty maps, so when a flag skips a query, the later get calls yield
			// null for that key instead of throwing.
			Map<Long, BusiRole> baseInfoMap = new HashMap<>(1);
			Map<Object, DynamicObject> dynMap = new HashMap<>(0);
			Map<String, Set<BusiRoleComRole>> comRoleSetMap = new HashMap<>(1);
			Map<String, Set<BusiRoleDimObj>> dimObjSetMap = new HashMap<>(1);
			Map<String, Set<BusiRoleBcFuncPerm>> bcFuncPermSetMap = new HashMap<>(1);
			Map<String, Set<BusiRoleDisFuncPerm>> disFuncPermSetMap = new HashMap<>(1);
			Map<String, Set<Long>> roleUserIdSetMap = new HashMap<>(1);
			
			// A null or empty id set returns an empty map.
			if(CollectionUtils.isEmpty(bizRoleIdSet)) {
				log.debug("PermBusiRoleLogHelper.busiRoleEventImage, bizRoleIdSet is empty, bizRoleIdSet:{}", bizRoleIdSet);
				return resultMap;
			}
			
			// Every id must parse as a long. A non-numeric id throws here, before any role is
			// added, so the result is an empty map.
			Set<Long> busiRoleIdSet = bizRoleIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());
			
			//角色基础信息
			baseInfoMap = PermBusiRoleHelper.getBusiRoleBaseMap(busiRoleIdSet, null);
			
			//角色扩展信息 通过动态实体加载
			dynMap = BusinessDataServiceHelper.loadFromCache("perm_busirole", "id,number,name, usertype, description, group ", 
					new QFilter[]{new QFilter("id", "in", busiRoleIdSet)});
			
			if(queryFL) {
				//角色关联通用角色
				comRoleSetMap = PermBusiRoleHelper.getComRoleSetMap(bizRoleIdSet, "id");
				
				//角色维度
				dimObjSetMap = PermBusiRoleHelper.getDimObjSetMap(bizRoleIdSet, "id");
				
				//角色功能权限
				bcFuncPermSetMap = PermBusiRoleHelper.getBcFuncPermSetMap(bizRoleIdSet, "id");
				
				//角色禁止功能
				disFuncPermSetMap = PermBusiRoleHelper.getDisFuncPermSetMap(bizRoleIdSet, "id");
			}
			
			//角色用户列表
			if(isAfterImage) {
				roleUserIdSetMap = PermBusiRoleHelper.getUserIdSetMap(bizRoleIdSet, "id");
			}
			
			Map<String, Object> map = null;
			for(String roleId : bizRoleIdSet) {
				map = new HashMap<>(8);
				Long roleIdL = Long.valueOf(roleId);
				map.put("baseInfoDB", baseInfoMap.get(roleIdL));
				DynamicObject dynamicObject = dynMap.get(roleIdL);
				// A role missing from the cache gets an empty string for dynStr rather than null.
				if(null == dynamicObject) {
					map.put("dynStr", "");
				}else {
					// The serializer takes an array, so the single object is wrapped in a
					// one-element array.
					Object [] dyns = new Object [1];
					dyns[0] = dynamicObject;
					String value = DynamicObjectSerializeUtil.serialize(dyns, dynamicObject.getDynamicObjectType());
					map.put("dynStr", value);
				}
				map.put("comRoleSetDB", comRoleSetMap.get(roleId));
				map.put("dimObjSetDB", dimObjSetMap.get(roleId));
				map.put("bcFuncPermSetDB", bcFuncPermSetMap.get(roleId));
				map.put("disFuncPermSetDB", disFuncPermSetMap.get(roleId));
				Set<Long> value = roleUserIdSetMap.get(roleId);
				// User ids are turned into strings, and a missing or empty set becomes an empty
				// set, so roleUserIdSet is never null; for example {1001L, 1002L} becomes {"1001",
				// "1002"}.
				Set<String> roleUserIdSet = null != value && !value.isEmpty() ? value.stream().map(String::valueOf).collect(Collectors.toSet()) 
						: new HashSet<>(1);
				map.put("roleUserIdSet", roleUserIdSet);
				
				// A failure in a later iteration leaves the roles put here in the returned map.
				resultMap.put(roleId, map);
			}
			
		}catch (Exception e) {
			log.warn("PermBusiRoleLogHelper.busiRoleEventImage error, bizRoleIdSet:{}", bizRoleIdSet, e);
		}
		
		return resultMap;
	}
	
	/**
	 * Serializes the role's number, name and current users. For an after-image, the affected users
	 * are the current users plus any users listed in preImg, so users who were removed and users
	 * who were added are both reported. For example, pre-image users {1,2} and current users {2,3}
	 * give affected users {1,2,3}.
	 */
	public static String busiRoleAssignUserImage(Long bizRoleId, String langStr, boolean isAfterImage, String preImg) {
		
		LogBusiRoleAssignUser logAssignUser = new LogBusiRoleAssignUser();
		
		try {
			
			//如果数据库主键id为空，则不记录日志
			if(null == bizRoleId || 0L == bizRoleId) {
				log.debug("PermBusiRoleLogHelper.busiRoleAssignUserImage bizRoleId illegal, bizRoleId:{}, langStr:{}", bizRoleId, langStr);
				return new ObjectMapper().writeValueAsString(logAssignUser);
			}
			
			//角色基础信息
			LogBizRole baseInfo = getRoleBaseInfo(bizRoleId, langStr);
			// With no base info, the empty object is returned and no user lookup is done.
			if(null == baseInfo) {
				log.debug("PermBusiRoleLogHelper.busiRoleAssignUserImage baseInfo is empty, bizRoleId:{}, langStr:{}", bizRoleId, langStr);
				return new ObjectMapper().writeValueAsString(logAssignUser);
			}
			
			//角色对应用户列表
			List<LogUser> logUserList = getUsersByRoleId(bizRoleId, langStr);
			
			logAssignUser = new LogBusiRoleAssignUser(baseInfo.getFnumber(), baseInfo.getFname(), logUserList);
			// The affected list taken from the new object is appended to in place and then set
			// back on the same object.
			List<User> affectUserList = logAssignUser.getAffectUserList();
			
			
			if(isAfterImage) {
				//后置镜像
				Set<Long> userIdSet = logUserList.stream().map(kd.bos.permission.log.model.common.User::getUserId).collect(Collectors.toSet());
				
				//前置镜像为空
				if(StringUtils.isEmpty(preImg)) {
					affectUserList.addAll(UserHelper.getUserListBySet(userIdSet, langStr));
					logAssignUser.setAffectUserList(affectUserList);
					return new ObjectMapper().writeValueAsString(logAssignUser);
				}
				
				//前置镜像不为空
				LogBusiRoleAssignUser pre = new ObjectMapper().readValue(preImg, LogBusiRoleAssignUser.class);
				
				// If the pre-image has no users, the affected users are just the current ones.
				if(null == pre || CollectionUtils.isEmpty(pre.getUserList())) {
					affectUserList.addAll(UserHelper.getUserListBySet(userIdSet, langStr));
					logAssignUser.setAffectUserList(affectUserList);
					return new ObjectMapper().writeValueAsString(logAssignUser);
				}
				
				Set<Long> preUserSet = pre.getUserList().stream().map(kd.bos.permission.log.model.common.User::getUserId).collect(Collectors.toSet());
				// Adds the pre-image user ids to the current ones so that the single user lookup
				// below covers both sets.
				userIdSet.addAll(preUserSet);
				
				affectUserList.addAll(UserHelper.getUserListBySet(userIdSet, langStr));
				logAssignUser.setAffectUserList(affectUserList);
				return new ObjectMapper().writeValueAsString(logAssignUser);
				
			}else {
				//前置镜像
				logAssignUser.setAffectUserList(affectUserList);
				return new ObjectMapper().writeValueAsString(logAssignUser);
			}
			
		}catch (Exception e) {
			log.warn("PermBusiRoleLogHelper.busiRoleAssignUserImage error, bizRoleId:{}, langStr:{}", bizRoleId, langStr, e);
			return e.getMessage();
		}
		
	}
	
	/**
	 * Reads the role's user ids from the user-role table, then resolves them to users in the given
	 * language. If either step comes back empty, an empty list is returned, and ids that
	 * UserHelper does not resolve are left out.
	 */
	public static List<LogUser> getUsersByRoleId(Long bizRoleId, String langStr) {
		
		StringBuilder sql = new StringBuilder("select fuserid from t_perm_userbizrole where fbizroleid=?");
		Object[] params = {bizRoleId};
		
		// Collecting into a set drops duplicate user rows.
		Set<Long> userIdSet = new HashSet<>(8);
		DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws SQLException {
				
				while (rs.next()) {
					userIdSet.add(rs.getLong("fuserid"));
				}
				
				return null;
			}
		});
		
		if(CollectionUtils.isEmpty(userIdSet)) {
			return new ArrayList<LogUser>(1);
		}
		
		List<User> userList = UserHelper.getUserListBySet(userIdSet, langStr);
		
		if(CollectionUtils.isEmpty(userList)) {
			return new ArrayList<LogUser>(1);
		}
		
		return userList.stream().map(x -> {
			LogUser logUser = new LogUser();
			logUser.setUserId(x.getFid());
			logUser.setTrueName(x.getFtruename());
			logUser.setUserNumber(x.getFusername());	//记录的日志用户名取后台的username
			// userName holds the same username value as userNumber.
			logUser.setUserName(x.getFusername());		
			logUser.setPhone(x.getFphone());
			logUser.setEmail(x.getFemail());
			
			return logUser;
		}).collect(Collectors.toList());
		
	}
	
	/**
	 * 获取角色通用角色列表
	 * @param bizRoleId
	 * @param langStr
	 * @return
	 */
	public static List<LogCommonRole> getCommonRoleList(Long bizRoleId, String langStr) {
		
		// Both joins are inner joins, so a common role with no role row or no name for langStr is
		// left out of the list.
		StringBuilder sb = new StringBuilder("select a.froleid, b.fnumber, c.fname, a.fenable");
		sb.append(" from t_perm_bizrolecomrole a");
		sb.append(" inner join t_perm_role b on a.froleid  = b.fid");
		sb.append(" inner join t_perm_role_l c on a.froleid  = c.fid");
		sb.append(" where a.fid = ? and c.flocaleid = ? ");
		
		Object[] params = {bizRoleId, langStr};
		
		return DB.query(DBRoute.basedata, sb.toString(), params, new ResultSetHandler<List<LogCommonRole>>() {
			
			@Override
			public List<LogCommonRole> handle(ResultSet rs) throws SQLException {
				List<LogCommonRole> list = new ArrayList<>(8);
				
				LogCommonRole one = null;
				
				while(rs.next()) {
					String froleid = rs.getString("froleid");
					String fnumber = rs.getString("fnumber");
					String fname = rs.getString("fname");
					String fenable = rs.getString("fenable");
					
					// An empty value or "0" maps to the disabled text, and any other value maps to
					// the enabled text; for example "1" gives the enabled text.
					String enableDesc =  StringUtils.isEmpty(fenable) || "0".equals(fenable) ? 
							kd.bos.permission.cache.helper.ConstantsHelper.getDisable() 
							: kd.bos.permission.cache.helper.ConstantsHelper.getEnable();
					
					one = new LogCommonRole(froleid, fnumber, fname, fenable, enableDesc);
					
					list.add(one);
				}
				
				return list;
			}
		});
		
	}
	
	/**
	 * 角色功能权限列表
	 * @param bizRoleId
	 * @param langStr
	 * @return
	 */
	private static List<LogPermBc> getPermBcDiffList(Long bizRoleId, String langStr) {
		
		//所有云中心
		Map<String, DynamicObject> appCloudMap = AppHelper.getAllCloudMap();
		
		//所有应用
		Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
		
		//所有实体
		Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(langStr);
		
		//所有功能权限点
		Map<String,  String> allPermitemMap =  PermItemHelper.getAllPermItemIdNameMap();
		
		// The cloud, app, entity and permission-item lookup maps are loaded once before the query,
		// and each row resolves its names from them. An unknown id gives a null name, and an app
		// with no cloud entry gives empty cloud fields.
		StringBuilder sb = new StringBuilder("select fbizappid, fentitytypeid, fpermitemid from t_perm_bizroleperm where fid = ? ");
		
		Object[] params = {bizRoleId};
		
		return DB.query(DBRoute.basedata, sb.toString(), params, new ResultSetHandler<List<LogPermBc>>() {
			@Override
			public List<LogPermBc> handle(ResultSet rs) throws SQLException {
				
				List<LogPermBc> list = new ArrayList<>(8);
				LogPermBc one = null;
				
				String cloudId = "";
				String cloudName = "";
				String appName = "";
				String entityName = "";
				String permItemName = "";
				
				while(rs.next()) {
					
					String appId = rs.getString("fbizappid");
					String entityId = rs.getString("fentitytypeid");
					String permItemId = rs.getString("fpermitemid");
					
					// The cloud fields are reset for each row so that a row without a cloud entry
					// does not carry over the previous row's cloud.
					cloudId = "";
					cloudName = "";
					DynamicObject cloudObj = appCloudMap.get(appId);
					if(null != cloudObj) {
						cloudId = cloudObj.getString("bizcloud.id");
						cloudName = cloudObj.getString("bizcloud.name");
					}
					
					// Names are reassigned on every row, so an id missing from a map gives null
					// for that row and not the previous row's value.
					appName = appIdNameMap.get(appId);
					
					entityName = entityNameMap.get(entityId);
					
					permItemName = allPermitemMap.get(permItemId);
					
					one = new LogPermBc();
					one.setPermItemId(permItemId);
					one.setPermItemName(permItemName);
					one.setCloudId(cloudId);
					one.setCloudName(cloudName);
					one.setAppId(appId);
					one.setAppName(appName);
					one.setEntityId(entityId);
					one.setEntityName(entityName);
					
					list.add(one);
				}
				
				return list;
			}
		});
		
	}
	
	/**
	 * 角色禁止功能列表
	 * @param bizRoleId
	 * @param langStr
	 * @return
	 */
	private static List<LogPermDis> getPermDisDiffList(Long bizRoleId, String langStr) {
		
		//所有云中心
		Map<String, DynamicObject> appCloudMap = AppHelper.getAllCloudMap();
		
		//所有应用
		Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
		
		//所有实体
		Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(langStr);
		
		//所有功能权限点
		Map<String, String> allPermitemMap = PermItemHelper.getAllPermItemIdNameMap();
		
		// Uses the same lookup and name resolution as the functional permission list, but reads
		// the forbidden-permission table.
		StringBuilder sb = new StringBuilder(
				"select fbizappid, fentitytypeid, fpermitemid from t_perm_bizroledisperm where fid = ? ");
		
		Object[] params = {bizRoleId};
		
		return DB.query(DBRoute.basedata, sb.toString(), params, new ResultSetHandler<List<LogPermDis>>() {

			@Override
			public List<LogPermDis> handle(ResultSet rs) throws SQLException {
				
				List<LogPermDis> list = new ArrayList<>(8);
				LogPermDis lpd = null;
				
				String cloudId = "";
				String cloudName = "";
				String appName = "";
				String entityName = "";
				String permItemName = "";
				
				while(rs.next()) {
					String appId = rs.getString("fbizappid");
					String entityId = rs.getString("fentitytypeid");
					String permItemId = rs.getString("fpermitemid");
					
					// Reset for each row, for the same reason as in the functional permission
					// list.
					cloudId = "";
					cloudName = "";
					DynamicObject cloudObj = appCloudMap.get(appId);
					if(null != cloudObj) {
						cloudId = cloudObj.getString("bizcloud.id");
						cloudName = cloudObj.getString("bizcloud.name");
					}
					
					appName = appIdNameMap.get(appId);
					
					entityName = entityNameMap.get(entityId);
					
					permItemName = allPermitemMap.get(permItemId);
					
					lpd = new LogPermDis();
					lpd.setCloudId(cloudId);
					lpd.setCloudName(cloudName);
					lpd.setAppId(appId);
					lpd.setAppName(appName);
					lpd.setEntityId(entityId);
					lpd.setEntityName(entityName);
					lpd.setPermItemId(permItemId);
					lpd.setPermItemName(permItemName);
					
					list.add(lpd);
				}
				
				return list;
			}
			
		});
		
	}
	
	/**
	 * 角色业务对象维度列表
	 * @param bizRoleId
	 * @param langStr
	 * @return
	 */
	public static List<LogDimRange> getOrgDiffList(Long bizRoleId, String langStr) {
		
		// Reads one dimension-range row per organization for the role, together with its
		// include-sub-organization flag and its dimension type.
		StringBuilder sb = new StringBuilder("select forgid, fisincludesuborg, fdimtype from t_perm_bizroleorg where fid = ? ");
		
		Object[] params = {bizRoleId};
		
		return DB.query(DBRoute.basedata, sb.toString(), params, new ResultSetHandler<List<LogDimRange>>() {
			@Override
			public List<LogDimRange> handle(ResultSet rs) throws SQLException {
				
				List<LogDimRange> list = new ArrayList<>(8);
				
				LogDimRange one = null;
				String orgNumber = "";
				String orgName = "";
				
				while(rs.next()) {
					
					// getLong returns 0 for a SQL NULL, so a null organization id becomes 0 and
					// not null.
					Long forgid = rs.getLong("forgid");
					String fisincludesuborg = rs.getString("fisincludesuborg");
					String fdimtype = rs.getString("fdimtype");
					
					// An empty flag gives an empty description, "1" gives the include text, and
					// any other value gives the not-include text.
					String fisincludesuborgDesc = StringUtils.isEmpty(fisincludesuborg) ? "" : 
						"1".equals(fisincludesuborg) ? kd.bos.permission.cache.helper.ConstantsHelper.getInclude()
								: kd.bos.permission.cache.helper.ConstantsHelper.getNotInclude();

					one = new LogDimRange(forgid, orgNumber, orgName, fisincludesuborg, fisincludesuborgDesc, fdimtype);

					list.add(one);
				}
				
				return list;
			}
		});
	}
	
	/**
	 * 业务角色基础信息
	 * @param bizRoleId
	 * @param langStr
	 * @return
	 */
	public static LogBizRole getRoleBaseInfo(Long bizRoleId, String langStr) {
		
		// Joins the localized table on the locale and always returns an object. If no row matches,
		// the LogBizRole comes back with its fields unset rather than as null.
		StringBuilder sql = new StringBuilder("select a.fid, a.fmasterid, a.fnumber, a.fusertype, a.fstatus, a.fenable,");
		sql.append(" a.fcreatetime, a.fcreatorid, a.fmodifytime, a.fmodifierid, a.fdisablerid, a.fdisabledate, b.fname, b.fdescription");
		sql.append(" from t_perm_bizrole a ");
		sql.append(" inner join t_perm_bizrole_l b on a.fid = b.fid ");
		sql.append(" where a.fid = ? and b.flocaleid = ? ");
		
		Object[] queryParams = {bizRoleId, langStr};
		
		return DB.query(DBRoute.basedata, sql.toString(), queryParams, new ResultSetHandler<LogBizRole>() {
			@Override
			public LogBizRole handle(ResultSet rs) throws SQLException {
				LogBizRole role = new LogBizRole();
				
				// If several rows match, the fields end up holding the values from the last row
				// read.
				while (rs.next()) {
					role.setFid(rs.getLong("fid"));
					role.setFmasterid(rs.getLong("fmasterid"));
					role.setFnumber(rs.getString("fnumber"));
					role.setFusertype(rs.getString("fusertype"));
					role.setFstatus(rs.getString("fstatus"));
					role.setFenable(rs.getString("fenable"));
					role.setFcreatetime(rs.getString("fcreatetime"));
					role.setFcreatorid(rs.getLong("fcreatorid"));
					role.setFmodifytime(rs.getString("fmodifytime"));
					role.setFmodifierid(rs.getLong("fmodifierid"));
					role.setFdisablerid(rs.getLong("fdisablerid"));
					role.setFdisabledate(rs.getString("fdisabledate"));
					role.setFname(rs.getString("fname"));
					role.setFdescription(rs.getString("fdescription"));
				}
				
				return role;
			}
		});
		
	}
	
}
