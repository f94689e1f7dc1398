package shz.core.api;

/**
 * 接口响应
 */
public interface ApiResponse {
}
