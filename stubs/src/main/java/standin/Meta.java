// Stand-in of the kd.bos platform: reads the metadata JSON files (metadata/<id>.json) of forms and entities.
package standin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.exception.KDBizException;

public final class Meta {
    private static final Map<String, Meta> CACHE = new ConcurrentHashMap<>();

    public final String id;
    public final JSONObject json;

    private Meta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    public static boolean exists(String id) {
        return id != null && (CACHE.containsKey(id) || Meta.class.getClassLoader().getResource(path(id)) != null);
    }

    /** The metadata of a form or entity; a missing file fails with a clear error. */
    public static Meta get(String id) {
        Meta meta = CACHE.get(id);
        if (meta != null) {
            return meta;
        }
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(path(id))) {
            if (in == null) {
                throw new KDBizException("No metadata for form or entity '" + id + "' (metadata/" + id + ".json)");
            }
            byte[] bytes = readAll(in);
            JSONObject json = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField);
            meta = new Meta(id, json);
            CACHE.put(id, meta);
            return meta;
        } catch (java.io.IOException e) {
            throw new KDBizException("Unreadable metadata " + id + ": " + e.getMessage());
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String path(String id) {
        return "metadata/" + id + ".json";
    }

    /** The entity a form or list shows: its own id unless "entity" says otherwise. */
    public String entity() {
        String entity = json.getString("entity");
        return entity == null ? id : entity;
    }

    public Map<String, String> fields() {
        return strings(json.getJSONObject("fields"));
    }

    public Map<String, JSONObject> entries() {
        Map<String, JSONObject> result = new LinkedHashMap<>();
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                result.put(key, entries.getJSONObject(key));
            }
        }
        return result;
    }

    public Map<String, String> controls() {
        return strings(json.getJSONObject("controls"));
    }

    public List<String> plugins() {
        return list("plugins");
    }

    public List<String> listPlugins() {
        return list("listPlugins");
    }

    /** An operation's definition ({type, plugins, field, value}), or null. */
    public JSONObject operation(String key) {
        JSONObject ops = json.getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(key);
    }

    public List<String> list(String key) {
        JSONArray array = json.getJSONArray(key);
        return array == null ? Collections.emptyList() : array.toJavaList(String.class);
    }

    static Map<String, String> strings(JSONObject object) {
        Map<String, String> result = new LinkedHashMap<>();
        if (object != null) {
            for (Map.Entry<String, Object> e : object.entrySet()) {
                result.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return result;
    }
}
