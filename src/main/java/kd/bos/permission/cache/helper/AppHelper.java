/*
 * Reads applications (entity bos_devportal_bizapp, table t_meta_bizapp) and their clouds. An
 * extension application names its original application in masterid.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.App;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppHelper {

    private static final String APP_ENTITY = "bos_devportal_bizapp";

    /** Each application object (with its bizcloud), by app id; null or empty ids take all. */
    public static Map<String, DynamicObject> getCloudMap(List<String> appIds) {
        QFilter[] filters = null == appIds || appIds.isEmpty() ? null : new QFilter[] {new QFilter("id", "in", appIds)};
        Map<String, DynamicObject> result = new HashMap<>();
        for (DynamicObject app : BusinessDataServiceHelper.load(APP_ENTITY, "id,number,name,masterid,bizcloud", filters)) {
            result.put(app.getString("id"), app);
        }
        return result;
    }

    public static Map<String, DynamicObject> getAllCloudMap() {
        return getCloudMap(null);
    }

    /** Name of each application, by app id. */
    public static Map<String, String> getAllAppIdNameMap() {
        return getAllAppIdNameMap(null);
    }

    public static Map<String, String> getAllAppIdNameMap(Set<String> appIds) {
        Map<String, String> result = new HashMap<>();
        getCloudMap(null == appIds ? null : new ArrayList<>(appIds)).forEach((id, app) -> result.put(id, app.getString("name")));
        return result;
    }

    /** Original application of each application, by app id; an app that extends none maps to its own id. */
    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        Map<String, String> result = new HashMap<>();
        getCloudMap(null).forEach((id, app) -> result.put(id, StringUtils.defaultIfEmpty(app.getString("masterid"), id)));
        return result;
    }

    /**
     * Number of each application's original application (its own number when it extends none),
     * by app id.
     */
    public static Map<String, String> getAppIdOriNumMap(Set<String> appIds) {
        Map<String, DynamicObject> all = getCloudMap(null);
        Map<String, String> result = new HashMap<>();
        for (String appId : appIds) {
            DynamicObject app = all.get(appId);
            if (null != app) {
                DynamicObject original = all.get(app.getString("masterid"));
                result.put(appId, (null == original ? app : original).getString("number"));
            }
        }
        return result;
    }

    /**
     * The application a form runs in: the given current app id when there is one, else the app
     * that owns the form (t_meta_entity).
     */
    public static String getCurAppId(String formNum, Object currBizAppId) {
        if (null != currBizAppId && StringUtils.isNotEmpty(currBizAppId.toString())) {
            return currBizAppId.toString();
        }
        Map<String, Object> form = FormHelper.getForm(formNum);
        return null == form ? "" : (String) form.get("fbizappid");
    }

    /** The application with its cloud; an unknown id gives an App with only the id set. */
    public static App getMetaAppInfo(String appId) {
        App info = new App();
        info.setAppId(appId);
        DynamicObject app = getCloudMap(List.of(StringUtils.defaultString(appId))).get(appId);
        if (null != app) {
            info.setAppName(app.getString("name"));
            info.setCloudId(app.getString("bizcloud.id"));
            info.setCloudName(app.getString("bizcloud.name"));
        }
        return info;
    }
}
