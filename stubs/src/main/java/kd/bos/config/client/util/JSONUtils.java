// Stand-in for the host platform's JSON writer.
package kd.bos.config.client.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }
}
