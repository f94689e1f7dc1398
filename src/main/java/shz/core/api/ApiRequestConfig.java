/*
 * Plain mutable holder with one string property per ApiRequest element, so settings from the
 * annotation or from elsewhere travel in one form.
 */
package shz.core.api;

/**
 * 请求配置
 */
public class ApiRequestConfig {
	protected String url;
	protected String method;
	protected String proxyHost;
	/**
	 * Port and timeouts stay strings here, as in the annotation. They must become ints before
	 * reaching HttpHelp.request, which takes int parameters.
	 */
	protected String proxyPort;
	protected String connectTimeoutMills;
	protected String readTimeoutMills;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getConnectTimeoutMills() {
		return connectTimeoutMills;
	}

	public void setConnectTimeoutMills(String connectTimeoutMills) {
		this.connectTimeoutMills = connectTimeoutMills;
	}

	public String getReadTimeoutMills() {
		return readTimeoutMills;
	}

	public void setReadTimeoutMills(String readTimeoutMills) {
		this.readTimeoutMills = readTimeoutMills;
	}
}
