/*
 * Texts the permission log writes into its detail rows (change kinds, object kinds, yes/no),
 * in the current language through ResManager.
 */
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.enums.EnumsFieldPermCtrlMode;

/**
 * Every getter calls ResManager on each use and keeps nothing, so the text follows the language of
 * the current request. The first argument is the Chinese text and the second is the resource key.
 */
public class ConstantsHelper {
    /**
     * The resource project that every key below is looked up in. All calls in this class share it,
     * so a key added here must exist under this project.
     */
    private static final String PROJECT = "bos-permission-log";

    /**
     * The Add, Del and Update texts name the kind of change a log detail row records.
     */
    public static String getAdd() {
        return ResManager.loadKDString("新增", "ConstantsHelper_Add", PROJECT);
    }

    public static String getDel() {
        return ResManager.loadKDString("删除", "ConstantsHelper_Del", PROJECT);
    }

    public static String getUpdate() {
        return ResManager.loadKDString("修改", "ConstantsHelper_Update", PROJECT);
    }

    /**
     * Include and NotInclude describe whether a range also covers its subordinate members.
     */
    public static String getInclude() {
        return ResManager.loadKDString("包含", "ConstantsHelper_Include", PROJECT);
    }

    public static String getNotInclude() {
        return ResManager.loadKDString("不包含", "ConstantsHelper_NotInclude", PROJECT);
    }

    /**
     * The texts from here down to getAppRange name the kind of permission object a log row is
     * about.
     */
    public static String getDataRule() {
        return ResManager.loadKDString("数据规则", "ConstantsHelper_DataRule", PROJECT);
    }

    public static String getFuncPerm() {
        return ResManager.loadKDString("功能权限", "ConstantsHelper_FuncPerm", PROJECT);
    }

    public static String getFieldPerm() {
        return ResManager.loadKDString("字段权限", "ConstantsHelper_FieldPerm", PROJECT);
    }

    public static String getOrgRange() {
        return ResManager.loadKDString("组织范围", "ConstantsHelper_OrgRange", PROJECT);
    }

    public static String getFpsSensitive() {
        return ResManager.loadKDString("敏感字段权限方案", "ConstantsHelper_FpsSensitive", PROJECT);
    }

    public static String getFps() {
        return ResManager.loadKDString("字段权限方案", "ConstantsHelper_Fps", PROJECT);
    }

    public static String getBusiUnitRange() {
        return ResManager.loadKDString("业务单元范围", "ConstantsHelper_BusiUnitRange", PROJECT);
    }

    /**
     * Yes and No render boolean flags in log rows.
     */
    public static String getYesDesc() {
        return ResManager.loadKDString("是", "ConstantsHelper_YesDesc", PROJECT);
    }

    public static String getNoDesc() {
        return ResManager.loadKDString("否", "ConstantsHelper_NoDesc", PROJECT);
    }

    public static String getUserGroupUserRelate() {
        return ResManager.loadKDString("用户组用户关系", "ConstantsHelper_UserGroupUserRelate", PROJECT);
    }

    public static String getUserGroupBusiRoleRelate() {
        return ResManager.loadKDString("用户组业务角色关系", "ConstantsHelper_UserGroupBusiRoleRelate", PROJECT);
    }

    public static String getUserBusiRoleRelateDesc() {
        return ResManager.loadKDString("用户业务角色关系", "ConstantsHelper_UserBusiRoleRelateDesc", PROJECT);
    }

    public static String getUser() {
        return ResManager.loadKDString("用户", "ConstantsHelper_User", PROJECT);
    }

    public static String getUseScopeRange() {
        return ResManager.loadKDString("使用范围", "ConstantsHelper_UseScopeRange", PROJECT);
    }

    public static String getGoverOrgRangeAddUser() {
        return ResManager.loadKDString("管辖组织范围添加用户", "ConstantsHelper_GoverOrgRangeAddUser", PROJECT);
    }

    public static String getForbidPerm() {
        return ResManager.loadKDString("禁用权限", "ConstantsHelper_ForbidPerm", PROJECT);
    }

    /**
     * Enable and Disable describe a switch of state. They are separate from getForbidPerm, which
     * names the kind of object.
     */
    public static String getEnable() {
        return ResManager.loadKDString("启用", "ConstantsHelper_Enable", PROJECT);
    }

    public static String getDisable() {
        return ResManager.loadKDString("禁用", "ConstantsHelper_Disable", PROJECT);
    }

    /**
     * The Copy texts name the operations that copy a user's permissions of one kind.
     */
    public static String getCopyForbidPerm() {
        return ResManager.loadKDString("复制禁用权限", "ConstantsHelper_CopyForbidPerm", PROJECT);
    }

    public static String getCopyDirectPerm() {
        return ResManager.loadKDString("复制直接授权", "ConstantsHelper_CopyDirectPerm", PROJECT);
    }

    public static String getCopyCommonRole() {
        return ResManager.loadKDString("复制通用角色", "ConstantsHelper_CopyCommonRole", PROJECT);
    }

    public static String getCopyBusiRole() {
        return ResManager.loadKDString("复制业务角色", "ConstantsHelper_CopyBusiRole", PROJECT);
    }

    public static String getCommonRole() {
        return ResManager.loadKDString("通用角色", "ConstantsHelper_CommonRole", PROJECT);
    }

    public static String getBcPerm() {
        return ResManager.loadKDString("业务角色功能权限", "ConstantsHelper_BcPerm", PROJECT);
    }

    public static String getAppRange() {
        return ResManager.loadKDString("应用范围", "ConstantsHelper_AppRange", PROJECT);
    }

    /** "<dimension type> user", e.g. the users of an organization dimension. */
    public static String getOrgUser(String dimTypeName) {
        // The dimension type name and the user text are joined with no separator between them. For
        // example, a dimension type name of "组织" gives "组织用户".
        return dimTypeName + getUser();
    }

    /** "<dimension type> user group". */
    public static String getDimUsrGrp(String dimTypeName) {
        // Joined the same way as getOrgUser, but with its own key ConstantsHelper_UsrGrp.
        return dimTypeName + ResManager.loadKDString("用户组", "ConstantsHelper_UsrGrp", PROJECT);
    }

    public static String getControlModelDesc(String controlMode) {
        // The description comes entirely from EnumsFieldPermCtrlMode, not from this project's
        // resources.
        return EnumsFieldPermCtrlMode.getDesc(controlMode);
    }
}
