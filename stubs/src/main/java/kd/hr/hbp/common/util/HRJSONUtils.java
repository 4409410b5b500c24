/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.hr.hbp.common.util;

import java.io.IOException;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class HRJSONUtils {
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <T> List<T> cast(String json, Class<List> collectionType, Class<T> elementType) throws IOException {
        try {
            return JSON.parseArray(json, elementType);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
