/*
 * Thin wrappers over java.net.http. jointUrl appends URL-encoded query parameters. request builds
 * a fresh HttpClient for each call, sends one request synchronously and returns the body as UTF-8
 * text, turning I/O and interrupt failures into PRException.
 */
package shz.core;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.StringJoiner;

/**
 * http辅助
 */
public final class HttpHelp {
    private HttpHelp() {
    }

    /**
     * url拼接查询参数
     */
    public static String jointUrl(String url, Map<String, Object> params) {
        if (NullHelp.isEmpty(params)) return url;
        StringJoiner joiner = new StringJoiner("&");
        // Keys and values are form-encoded, so spaces become '+'. A null value is sent as an empty
        // value, as in k=.
        params.forEach((k, v) -> joiner.add(URLEncoder.encode(k, StandardCharsets.UTF_8) + '='
                + URLEncoder.encode(v == null ? "" : v.toString(), StandardCharsets.UTF_8)));
        // Appends with '&' when the URL already has a query, so "/a?x=1" with y=2 gives
        // /a?x=1&y=2.
        return url + (url.indexOf('?') == -1 ? '?' : '&') + joiner;
    }

    /**
     * 发送请求，body不为null时以json发送
     *
     * @param proxyPort 代理端口，proxyHost为空时忽略
     * @param connectTimeoutMills 连接超时(ms)，不大于0时不限制
     * @param readTimeoutMills 响应超时(ms)，不大于0时不限制
     * @return 响应文本
     */
    public static String request(String url, String method, String body, String proxyHost, int proxyPort, int connectTimeoutMills, int readTimeoutMills) {
        HttpClient.Builder clientBuilder = HttpClient.newBuilder();
        // A blank host means no proxy, and the port is then unused.
        if (NullHelp.nonBlank(proxyHost)) clientBuilder.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort)));
        if (connectTimeoutMills > 0) clientBuilder.connectTimeout(Duration.ofMillis(connectTimeoutMills));
        // A null body sends no body. Any other string, including an empty one, is sent with the
        // JSON content type set below.
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(URI.create(url)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        if (body != null) requestBuilder.header("Content-Type", "application/json;charset=UTF-8");
        // This timeout covers waiting for the response; the connect timeout is set on the client.
        if (readTimeoutMills > 0) requestBuilder.timeout(Duration.ofMillis(readTimeoutMills));
        try {
            // The status code is not checked, so an error response's body is returned like any
            // other.
            return clientBuilder.build().send(requestBuilder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (IOException e) {
            throw PRException.of(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that throwing InterruptedException cleared, so callers
            // up the stack still see it.
            Thread.currentThread().interrupt();
            throw PRException.of(e);
        }
    }
}
