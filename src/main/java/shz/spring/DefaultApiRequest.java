/*
 * Adapts the generic API request to this module. Connection settings and API values are resolved
 * through BeanContainer expression handling, and responses are parsed with fastjson2 into tCls.
 * The HTTP method decides whether request data goes in the URL or in a JSON body, and each
 * exchange is logged at info level.
 */
package shz.spring;

import com.alibaba.fastjson2.JSON;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shz.core.HttpHelp;
import shz.core.api.AbstractApiRequest;
import shz.core.api.ApiIgnore;
import shz.core.api.ApiRequestConfig;
import shz.core.api.ApiResponse;

/**
 * 默认请求
 */
public class DefaultApiRequest<D, T extends ApiResponse> extends AbstractApiRequest<D, T> {

    @ApiIgnore
    protected final static Logger log = LoggerFactory.getLogger(DefaultApiRequest.class);

    protected T analysis(String response) {
        return JSON.parseObject(response, tCls);
    }

    @Override
    protected ApiRequestConfig getConfig() {
        // The object returned by the superclass is edited in place and returned, with each of its
        // six string settings passed through the same expression lookup.
        ApiRequestConfig config = super.getConfig();
        config.setUrl(BeanContainer.getExpressionProperty(config.getUrl()));
        config.setMethod(BeanContainer.getExpressionProperty(config.getMethod()));
        config.setProxyHost(BeanContainer.getExpressionProperty(config.getProxyHost()));
        config.setProxyPort(BeanContainer.getExpressionProperty(config.getProxyPort()));
        config.setConnectTimeoutMills(BeanContainer.getExpressionProperty(config.getConnectTimeoutMills()));
        config.setReadTimeoutMills(BeanContainer.getExpressionProperty(config.getReadTimeoutMills()));
        return config;
    }

    protected String apiValue(String value) {
        return BeanContainer.getExpressionProperty(value);
    }

    @Override
    protected String url(Map<String, Object> dataMap) {
        String url = super.url(dataMap);
        // Methods whose name starts with P, such as POST, PUT or PATCH, carry their data in the
        // body, so the URL stays as built; any other method has dataMap joined onto it.
        if (config.getMethod().startsWith("P")) {
            return url;
        }
        return HttpHelp.jointUrl(url, dataMap);
    }

    protected String body(Map<String, Object> dataMap) {
        // Uses the same check as url, so data is sent in one place only; an empty map or a method
        // not starting with P gives a null body.
        if (dataMap.isEmpty() || !config.getMethod().startsWith("P")) {
            return null;
        }
        return JSON.toJSONString(dataMap);
    }

    protected void before(String url, String body) {
        if (log.isInfoEnabled()) {
            log.info("请求url:{},body:{}", url, body);
        }
    }

    protected void after(String url, String body, String response) {
        if (log.isInfoEnabled()) {
            log.info("请求url:{},body:{},响应:{}", url, body, response);
        }
    }

}
