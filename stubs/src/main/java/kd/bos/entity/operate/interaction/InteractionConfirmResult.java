// Stand-in for the host platform's answers of interaction forms: sponsor name to the form's result text.
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class InteractionConfirmResult {

    private final Map<String, String> results = new HashMap<>();

    public static InteractionConfirmResult fromJsonString(String json) {
        InteractionConfirmResult result = new InteractionConfirmResult();
        if (json != null && !json.trim().isEmpty()) {
            JSON.parseObject(json).forEach((k, v) -> result.results.put(k, v == null ? null : v.toString()));
        }
        return result;
    }

    public Map<String, String> getResults() {
        return results;
    }
}
