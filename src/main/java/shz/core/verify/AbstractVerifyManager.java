/*
 * Stores a random code with its content and lifetime through the subclass's storage. verify
 * deletes the code only when the content matches, so a wrong guess leaves it usable.
 */
package shz.core.verify;

import java.util.UUID;

/**
 * 验证码管理：签发验证码并校验其内容，验证成功后验证码失效
 */
public abstract class AbstractVerifyManager<T extends Verifiable> {

    protected abstract void put(String code, String content, int seconds);

    protected abstract String get(String code);

    protected abstract void delete(String code);

    /**
     * 签发验证码
     */
    public final String issue(T verifiable) {
        // A random UUID without hyphens: 32 hex characters.
        String code = UUID.randomUUID().toString().replace("-", "");
        put(code, verifiable.content(), verifiable.seconds());
        return code;
    }

    /**
     * 校验验证码的内容
     */
    public final boolean verify(String code, String content) {
        String value = get(code);
        // Content must equal the stored text exactly; a code that get does not find fails.
        if (value == null || !value.equals(content)) return false;
        delete(code);
        return true;
    }
}
