/*
 * Stand-in for the host platform's entity object serializer (not part of this module): writes the
 * objects as a JSON array of their values, nested objects and entries included.
 */
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] objects, MainEntityType type) {
        List<Object> list = new ArrayList<>(objects.length);
        for (Object one : objects) {
            list.add(plain(one));
        }
        return JSON.toJSONString(list);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) value).getValues().forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object one : (List<?>) value) {
                list.add(plain(one));
            }
            return list;
        }
        return value;
    }
}
