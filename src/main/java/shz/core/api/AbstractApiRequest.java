/*
 * Base class for an outbound HTTP call whose request data is the subclass's own field values.
 * request reads the ApiRequest annotation into config and collects the fields into an ordered map.
 * url then consumes the placeholders it fills, and body receives the rest. Finally it calls
 * before, HttpHelp.request, after and analysis in that order.
 */
package shz.core.api;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import shz.core.AccessibleCacheHelp;
import shz.core.AccessibleHelp;
import shz.core.HttpHelp;
import shz.core.NullHelp;
import shz.core.RegexHelp;
import shz.core.msg.ServerFailureMsg;

/**
 * 接口请求：请求自身的非静态、无{@link ApiIgnore}字段作为请求数据，配置来自类上的{@link ApiRequest}
 *
 * @param <T> 响应类型
 */
public abstract class AbstractApiRequest<D, T extends ApiResponse> {
    @ApiIgnore
    protected final Class<T> tCls = AccessibleCacheHelp.getParameterizedType(getClass(), AbstractApiRequest.class, "T");
    @ApiIgnore
    protected ApiRequestConfig config;

    /**
     * Rebuilt from the class annotation on every request call, with each value copied as the
     * annotation holds it.
     */
    protected ApiRequestConfig getConfig() {
        ApiRequest request = getClass().getAnnotation(ApiRequest.class);
        ServerFailureMsg.requireNonNull(request, "类:%s,缺少请求配置@ApiRequest", getClass().getName());
        ApiRequestConfig config = new ApiRequestConfig();
        config.setUrl(request.url());
        config.setMethod(request.method());
        config.setProxyHost(request.proxyHost());
        config.setProxyPort(request.proxyPort());
        config.setConnectTimeoutMills(request.connectTimeoutMills());
        config.setReadTimeoutMills(request.readTimeoutMills());
        return config;
    }

    /**
     * 以数据中的同名值(按路径段编码)替换url中的{字段名}，替换过的数据不再发送
     */
    protected String url(Map<String, Object> dataMap) {
        // Matches {name} with no closing brace inside; for example, with name a b/c?d the url
        // .../users/{name} becomes .../users/a%20b%2Fc%3Fd.
        return RegexHelp.replace(config.getUrl(), "\\{([^}]+)\\}", matcher -> {
            // Removing the entry keeps a value used in the path out of the body or query; a
            // missing or null value leaves the segment empty.
            Object value = dataMap.remove(matcher.group(1));
            // URLEncoder uses form encoding and turns spaces into +. A literal + is already %2B at
            // this point, so this replace only rewrites spaces.
            return value == null ? "" : URLEncoder.encode(value.toString(), StandardCharsets.UTF_8).replace("+", "%20");
        });
    }

    protected abstract String body(Map<String, Object> dataMap);

    protected abstract void before(String url, String body);

    protected abstract void after(String url, String body, String response);

    protected abstract T analysis(String response);

    /**
     * 发送请求并解析响应
     */
    public final T request() {
        config = getConfig();
        Map<String, Object> dataMap = new LinkedHashMap<>();
        for (Field field : AccessibleHelp.fields(getClass())) {
            if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(ApiIgnore.class)) continue;
            Object value = AccessibleHelp.getField(field, this);
            // Null fields are not sent. putIfAbsent keeps the first value AccessibleHelp.fields
            // yields when two fields share a name.
            if (value != null) dataMap.putIfAbsent(field.getName(), value);
        }
        // url must run before body so that path values are already gone from the map body sees.
        String url = url(dataMap);
        String body = body(dataMap);
        before(url, body);
        String response = HttpHelp.request(url, config.getMethod(), body, config.getProxyHost(), toInt(config.getProxyPort()),
                toInt(config.getConnectTimeoutMills()), toInt(config.getReadTimeoutMills()));
        after(url, body, response);
        return analysis(response);
    }

    private static int toInt(String s) {
        // Blank text means 0; any other text must be an integer after trimming, or parseInt
        // throws.
        return NullHelp.isBlank(s) ? 0 : Integer.parseInt(s.trim());
    }
}
