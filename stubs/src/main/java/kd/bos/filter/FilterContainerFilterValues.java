// Stand-in of the kd.bos platform: the values a list's filter container holds (fast filter and common
// filter values, field name -> values), serialised as JSON into the list's page cache.
package kd.bos.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

public class FilterContainerFilterValues {
    private Map<String, List<Object>> fastFilterValues;
    private Map<String, List<Object>> otherFilterValues;

    public FilterContainerFilterValues(Map<String, List<Object>> fastFilterValues, Map<String, List<Object>> otherFilterValues) {
        this.fastFilterValues = fastFilterValues;
        this.otherFilterValues = otherFilterValues;
    }

    public Map<String, List<Object>> getFastFilterValues() {
        return fastFilterValues;
    }

    public Map<String, List<Object>> getOtherFilterValues() {
        return otherFilterValues;
    }

    public String serialize() {
        JSONObject json = new JSONObject(true);
        json.put("fastFilterValues", fastFilterValues);
        json.put("otherFilterValues", otherFilterValues);
        return json.toJSONString();
    }

    public static FilterContainerFilterValues deSerialize(String text) {
        JSONObject json = JSON.parseObject(text);
        TypeReference<LinkedHashMap<String, List<Object>>> type = new TypeReference<LinkedHashMap<String, List<Object>>>() {
        };
        Map<String, List<Object>> fast = json.containsKey("fastFilterValues") && json.get("fastFilterValues") != null
                ? JSON.parseObject(json.getString("fastFilterValues"), type) : null;
        Map<String, List<Object>> other = json.containsKey("otherFilterValues") && json.get("otherFilterValues") != null
                ? JSON.parseObject(json.getString("otherFilterValues"), type) : null;
        return new FilterContainerFilterValues(fast, other);
    }
}
