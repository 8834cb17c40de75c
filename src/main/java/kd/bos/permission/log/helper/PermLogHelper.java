/*
 * Builds a PermLogReq that describes a permission operation, or returns null when permission
 * logging is disabled, when ENTSAVE_PERMLOG is present with a value other than "1", or when any
 * step throws. Each field comes from a paramMap key, with the matching default parameter used when
 * the key is empty. App and cloud ids come from AppHelper, the time from TimeServiceHelper, and
 * the client type and IP from the current RequestContext.
 */
package kd.bos.permission.log.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class PermLogHelper {

	private static final Log log = LogFactory.getLog(PermLogHelper.class);
	
	/**
	 * 适用角色，用户，用户组等分配的权限，包含功能权限，禁止功能，维度权限
	 * @param paramMap
	 * @param defaultFormFlag
	 * @param defaultPermlogBusitype
	 * @param defaultOp
	 * @param defaultOpbtn
	 * @param defaultPermlogInterfacemethod
	 * @return
	 */
	public static PermLogReq wrapOperPermLogReq(Map<String, String> paramMap, String defaultFormFlag, String defaultPermlogBusitype, 
			String defaultOp, String defaultOpbtn, String defaultPermlogInterfacemethod) {
		
		try {
			// 不启用日志记录，返回空的
			if (!PermCommonUtil.isEnablePermLog()) {
				return null;
			}
			
			// A null map is treated as empty, so every field falls back to its default.
			paramMap = null == paramMap ? new HashMap<>(0) : paramMap;
			
			//ENTSAVE_PERMLOG参数为空时默认记录日志
			String entSavePermLog = StringUtils.isEmpty(paramMap.get("ENTSAVE_PERMLOG")) ?
					"1" : paramMap.get("ENTSAVE_PERMLOG");
			if (!Objects.equals("1", entSavePermLog)) {
				return null;
			}
			
			String permlog_appid = paramMap.get("permlog_appid");
			String formNum = StringUtils.isEmpty(paramMap.get("permlog_formnum")) ?
					defaultFormFlag : paramMap.get("permlog_formnum"); 
			String permlogBusitype = StringUtils.isEmpty(paramMap.get("permlog_busitype")) 
					? defaultPermlogBusitype 
					: paramMap.get("permlog_busitype");
					
			String op = StringUtils.isEmpty(paramMap.get("permlog_op")) 
					? defaultOp 
					: paramMap.get("permlog_op");
			String opbtn = StringUtils.isEmpty(paramMap.get("permlog_opbtn")) 
					? defaultOpbtn 
					: paramMap.get("permlog_opbtn");
			String interfacemethod = StringUtils.isEmpty(paramMap.get("permlog_interfacemethod")) 
					? defaultPermlogInterfacemethod 
					: paramMap.get("permlog_interfacemethod");
			
			PermLogReq permLogReq = new PermLogReq();
			
			//业务来源
			PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType(permlogBusitype);
			// An unrecognized business type leaves both the source and the type as empty strings.
			permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
			permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
			
			
			//业务标识
			permLogReq.setFormIdentity(formNum);
			
			//应用ID
			String curAppId = AppHelper.getCurAppId(formNum, paramMap.get("currbizappid"));
			
			//应用ID权重大于currbizappid
			curAppId = StringUtils.isNotEmpty(permlog_appid) ? permlog_appid : curAppId;
			
			permLogReq.setAppId(curAppId);
			//云ID
			String cloudId = AppHelper.getMetaAppInfo(curAppId).getCloudId();
			permLogReq.setCloudId(cloudId);
			
			//操作类型
			permLogReq.setOp(op);
			//操作按钮
			permLogReq.setOpbtn(opbtn);
			
			//接口方法
			permLogReq.setInterfaceMethod(interfacemethod);
			
			permLogReq.setQueryFL(true);
			
			//操作时间
			permLogReq.setOperTime(TimeServiceHelper.now());
			
			//客户端类型
			permLogReq.setClientType(RequestContext.get().getClient());
			
			//客户端IP
			permLogReq.setClientIp(RequestContext.get().getLoginIP());
			
			return permLogReq;
			
		}catch (Exception e) {
			
			log.error("PermLogHelper.wrapOperPermLogReq error.", e);
			
			return null;
		}
	}
	
}
