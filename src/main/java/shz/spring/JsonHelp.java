/*
 * Serializes values together with their class names and reads them back, resolving types only
 * through the accept list held in autoTypeFilter. The list starts with this library's redis
 * package. It is rebuilt once BeanContainer hands over the application context.
 */
package shz.spring;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.filter.Filter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.autoconfigure.AutoConfigurationPackages;

import shz.spring.redis.RedisCacheParam;

/**
 * json辅助，保留类名以便按原类型读回<br>
 * 只按类名读回本库redis包及应用自动配置包(上下文刷新后)中的类型，其余读为JSONObject
 */
public final class JsonHelp {
    /**
     * The trailing dot limits the prefix match to that package and its subpackages.
     */
    private static final String OWN_PACKAGE = RedisCacheParam.class.getPackageName() + ".";
    /**
     * Volatile because the BeanContainer callback replaces it while other threads may be parsing.
     */
    private static volatile Filter autoTypeFilter = JSONReader.autoTypeFilter(true, OWN_PACKAGE);

    static {
        BeanContainer.set(context -> {
            // Without auto-configuration packages, the initial filter stays in place.
            if (!AutoConfigurationPackages.has(context)) return;
            List<String> acceptNames = new ArrayList<>();
            acceptNames.add(OWN_PACKAGE);
            AutoConfigurationPackages.get(context).forEach(p -> acceptNames.add(p + "."));
            autoTypeFilter = JSONReader.autoTypeFilter(true, acceptNames.toArray(new String[0]));
        });
    }

    private JsonHelp() {
    }

    public static byte[] toJSONBytes(Object obj) {
        return obj == null ? null : JSON.toJSONBytes(obj, JSONWriter.Feature.WriteClassName);
    }

    public static Object parseObject(byte[] bytes) {
        return bytes == null || bytes.length == 0 ? null : JSON.parseObject(bytes, Object.class, autoTypeFilter);
    }
}
