package shz.spring;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.JSONWriter;

/**
 * json辅助，保留类名以便按原类型读回
 */
public final class JsonHelp {
    private JsonHelp() {
    }

    public static byte[] toJSONBytes(Object obj) {
        return obj == null ? null : JSON.toJSONBytes(obj, JSONWriter.Feature.WriteClassName);
    }

    public static Object parseObject(byte[] bytes) {
        return bytes == null || bytes.length == 0 ? null : JSON.parseObject(bytes, Object.class, JSONReader.Feature.SupportAutoType);
    }
}
