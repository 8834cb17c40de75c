/*
 * Stand-in for the host platform's metadata cache (not part of this module): reads the entities of
 * src/main/resources/entity-metadata.json once and hands them out by name.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class EntityMetadataCache {

    private static Map<String, MainEntityType> types;

    private static synchronized Map<String, MainEntityType> types() {
        if (types == null) {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entity-metadata.json")) {
                JSONObject all = JSON.parseObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
                Map<String, MainEntityType> map = new HashMap<>();
                all.forEach((k, v) -> map.put(k, new MainEntityType(k, (JSONObject) v)));
                types = map;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return types;
    }

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = types().get(entityName);
        if (type == null) {
            throw new IllegalArgumentException("entity metadata not found: " + entityName);
        }
        return type;
    }
}
