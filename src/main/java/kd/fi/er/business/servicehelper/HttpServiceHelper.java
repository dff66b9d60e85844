/*
 * Fetches the content at a URL through FileServer.get and returns it as a byte-array stream under
 * the key "in" of a new map.
 */
package kd.fi.er.business.servicehelper;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import fileserver.FileServer;

/**
 * HTTP 访问
 */
public class HttpServiceHelper {

    /** GET 地址，返回响应流（"in"，取不到时为 null） */
    public static Map<String, Object> doGetInputStream(String url) {
        Map<String, Object> data = new HashMap<>();
        byte[] content = FileServer.get(url);
        // A null body maps "in" to null rather than leaving the key out.
        data.put("in", content == null ? null : new ByteArrayInputStream(content));
        return data;
    }
}
