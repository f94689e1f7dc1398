package shz.core.verify;

/**
 * 可验证的内容
 */
public interface Verifiable {
    /** 验证内容 **/
    String content();

    /** 有效时间(s) **/
    int seconds();
}
