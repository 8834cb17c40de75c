/*
 * Serializes a field permission scheme to JSON for logging. It loads the scheme by id through
 * FieldPermSchemeHelper and, for an after-image, records the ids of the users the scheme
 * influences. Empty ids and unknown schemes both produce an empty FieldPermScheme, and any
 * exception returns its message instead of JSON.
 */
package kd.bos.permission.log.helper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.FieldPermSchemeHelper;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class FieldPermSchemeLogHelper {

    private static final Log log = LogFactory.getLog(FieldPermSchemeLogHelper.class);

    public static String snapshot(Long id, boolean isAfterImage){
        FieldPermScheme scheme = new FieldPermScheme();
        try {
            if (null == id || 0L == id) {
                log.debug("FieldPermSchemeLogHelper.snapshot id is empty, id:{}", id);
                return new ObjectMapper().writeValueAsString(scheme);
            }

            Map<Long, FieldPermScheme> fpsMap = FieldPermSchemeHelper.getFpsMap(Sets.newHashSet(id));
            // A null or empty map, or one without this id, falls back to a new empty scheme, so
            // the after-image step always has an object to fill.
            scheme = !CollectionUtils.isEmpty(fpsMap) && null != fpsMap.get(id) ? fpsMap.get(id) : new FieldPermScheme();

            if (isAfterImage) {
                // 后操作对象查询
                Set<Long> userIdSet = FieldPermSchemeHelper.getUserIdSet(Sets.newHashSet(id));
                scheme.setInfluenceUserIdSet(userIdSet);
            }

            return new ObjectMapper().writeValueAsString(scheme);
        }catch (Exception e){
            log.warn("FieldPermSchemeLogHelper.snapshot error, dataRuleId:{}",id,e);
            return e.getMessage();
        }
    }
}
