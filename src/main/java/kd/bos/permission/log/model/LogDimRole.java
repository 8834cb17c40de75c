/*
 * Models one role-dimension change for the permission log and writes lists of such changes to
 * t_perm_log_diff_dimrole. Equality adds the role number and the start and end times to the
 * dimension fields that Dim compares, so entries that differ only in validity period are distinct.
 * save2DB turns each entry into one row under the given log id and resolves role ids from role
 * numbers in one batched lookup. It then inserts all rows synchronously on the log route.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.common.Dim;
import kd.bos.util.CollectionUtils;

public class LogDimRole extends Dim implements Serializable {

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;
		LogDimRole that = (LogDimRole) o;
		// Only roleNumber and the validity period are compared here, not roleId or roleName;
		// super.equals compares the dimension part.
		return Objects.equals(roleNumber, that.roleNumber) && Objects.equals(fstarttime, that.fstarttime) && Objects.equals(fendtime, that.fendtime) ;
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal entries hash alike.
		return Objects.hash(super.hashCode(), roleNumber, fstarttime, fendtime);
	}
	
	public static void save2DB(List<LogDimRole> diffList, Long fid) {		
		// Returns before any ids are generated or roles are queried when there is nothing to
		// write.
		if (CollectionUtils.isEmpty(diffList)) {
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("insert into ").append("t_perm_log_diff_dimrole");
		sb.append("(fid, fperm_logid, frole_id, frole_number, frole_name, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fdimtypedesc, fstarttime, fendtime, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
		sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		
		int size = diffList.size();
		// ids[i] is paired with diffList.get(i), so every row gets its own id, while fid links all
		// rows to the same parent log.
		long[] ids = ID.genLongIds(size);
		
		// The set removes duplicate numbers, so the role lookup runs once for the whole batch.
		Set<String> roleNumSet = diffList.stream().map(LogDimRole ::getRoleNumber).collect(Collectors.toSet());
		Map<String, String> roleNumIdMap = PermRoleHelper.getRoleNumIdMap(roleNumSet);
		
		List<Object[]> paramList = new ArrayList<>(size);
		Object[] obj = null;
		// Taken once, so all rows of one call share the same fcreate_time.
		LocalDateTime curTime = LocalDateTime.now();
		for (int i = 0;i < size;i++) {
			LogDimRole one = diffList.get(i);
			
			String roleNumber = StrUtil.nullAbleStr(one.getRoleNumber());
			String roleName = StrUtil.nullAbleStr(one.getRoleName());
			Long dimId = one.getDimId();
			String dimNumber = StrUtil.nullAbleStr(one.getDimNumber());
			String dimName = StrUtil.nullAbleStr(one.getDimName());
			String includesuborg = StrUtil.nullAbleStr(one.getIncludesuborg());
			String includesuborgDesc = StrUtil.nullAbleStr(one.getIncludesuborgDesc());
			String dimType = StrUtil.nullAbleStr(one.getDimType());
			String dimTypeDesc = StrUtil.nullAbleStr(one.getDimTypeDesc());
			String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
			
			// Values follow the column order of the insert. frole_id comes from the number lookup,
			// not from the roleId field, and the change type is stored both as its raw value and
			// as a string.
			obj = new Object[] {ids[i], fid, roleNumIdMap.get(roleNumber), roleNumber, roleName, dimId, dimNumber, dimName, includesuborg, includesuborgDesc, dimType, dimTypeDesc, one.getFstarttime(), one.getFendtime(), opDesc, curTime, one.getDataChangeType().getType(), String.valueOf(one.getDataChangeType().getType())};
			
			paramList.add(obj);
		}
		
		SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
	}

	private static final long serialVersionUID = -7040775850282392236L;

	/**
	 * save2DB never reads this field; it derives the stored role id from roleNumber.
	 */
	private String roleId;
	
	private String roleNumber;
	
	private String roleName;
	
	private Date fstarttime;
	
	private Date fendtime;
	
	public LogDimRole() {
		super();
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getRoleNumber() {
		return roleNumber;
	}

	public void setRoleNumber(String roleNumber) {
		this.roleNumber = roleNumber;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public Date getFstarttime() {
		return fstarttime;
	}

	public void setFstarttime(Date fstarttime) {
		this.fstarttime = fstarttime;
	}

	public Date getFendtime() {
		return fendtime;
	}

	public void setFendtime(Date fendtime) {
		this.fendtime = fendtime;
	}
}
