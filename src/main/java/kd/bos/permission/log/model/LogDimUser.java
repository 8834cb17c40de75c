/*
 * Records user-dimension changes for the permission log and writes them to
 * t_perm_log_diff_dimuser. Equality adds the start and end times to the comparison that DimUser
 * makes. save2DB maps each entry to one parameter row with a generated id and the parent log id.
 * It then inserts all rows synchronously on the log route, in batches sized by the shared
 * PermHelperConst constant.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.common.DimUser;

public class LogDimUser extends DimUser implements Serializable {
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;
		LogDimUser that = (LogDimUser) o;
		// Only the validity period is added here; super.equals compares the user and dimension
		// fields.
		return Objects.equals(starTime, that.starTime) && Objects.equals(endTime, that.endTime);
	}

	@Override
	public int hashCode() {
		// Mirrors equals, so entries that compare equal produce the same hash.
		return Objects.hash(super.hashCode(), starTime, endTime);
	}

	public static void save2DB(List<LogDimUser> diffList, Long fid) {
		StringBuilder sb = new StringBuilder();
		sb.append("insert into ").append("t_perm_log_diff_dimuser");
		sb.append("(fid, fperm_logid, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fdimtypedesc, fuser_id, fuser_name, fuser_number, fuser_username, fphone, fstarttime, fendtime, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
		sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		
		int size = diffList.size();
		// ids[i] is paired with diffList.get(i), so each row gets its own id.
		long[] ids = ID.genLongIds(size);
		List<Object[]> paramList = new ArrayList<>(size);
		Object[] obj = null;
		// One timestamp is shared by every row of the call as fcreate_time.
		LocalDateTime curTime = LocalDateTime.now();
		
		for (int i = 0;i < size;i++) {
			LogDimUser one = diffList.get(i);
			
			String dimNumber = StrUtil.nullAbleStr(one.getDimNumber());
			String dimName = StrUtil.nullAbleStr(one.getDimName());
			String includesuborg = StrUtil.nullAbleStr(one.getIncludesuborg());
			String includesuborgDesc = StrUtil.nullAbleStr(one.getIncludesuborgDesc());
			String dimType = StrUtil.nullAbleStr(one.getDimType());
			String dimTypeDesc = StrUtil.nullAbleStr(one.getDimTypeDesc());
			
			String trueName = StrUtil.nullAbleStr(one.getTrueName());
			String userNumber = StrUtil.nullAbleStr(one.getUserNumber());
			String userName = StrUtil.nullAbleStr(one.getUserName());
			String phone = StrUtil.nullAbleStr(one.getPhone());
			String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
			
			// The order must match the column list. getTrueName fills fuser_name while getUserName
			// fills fuser_username, and the change type is stored both raw and as a string.
			obj = new Object[] {ids[i], fid, one.getDimId(), dimNumber, dimName, includesuborg, includesuborgDesc, dimType, dimTypeDesc, one.getUserId(), trueName, userNumber, userName, phone, one.getStarTime(), one.getEndTime(), opDesc, curTime, one.getDataChangeType().getType(), String.valueOf(one.getDataChangeType().getType())};
			
			paramList.add(obj);
		}
		
		SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
	}

	private static final long serialVersionUID = -5924920080790916053L;
	
	/**
	 * save2DB writes this to fstarttime, and it also takes part in equals and hashCode.
	 */
	private Date starTime;
	
	private Date endTime;
	
	public LogDimUser() {
		super();
	}

	public Date getStarTime() {
		return starTime;
	}

	public void setStarTime(Date starTime) {
		this.starTime = starTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
}
