/*
 * Stand-in for the host platform's Elasticsearch settings (not part of this module): a tenant's
 * settings for a log type are the JSON object in the system property "bdlog.es.<logType>";
 * unset gives an empty object.
 */
package kd.bos.bd.log.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class EsUtils {

    public static JSONObject getTenantEsProperties(String logType) {
        String json = System.getProperty("bdlog.es." + logType);
        return json == null || json.isEmpty() ? new JSONObject() : JSON.parseObject(json);
    }
}
