/*
 * Signs an object as HMAC-SHA256 over its fastjson2 JSON text, keyed by the detail's key, and
 * checks a given signature by computing it again.
 */
package shz.core.encrypt;

import com.alibaba.fastjson2.JSON;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import shz.core.PRException;

/**
 * 加密管理：以加密信息的密钥对数据做HmacSHA256签名
 */
public class EncryptManager {
    private static final String ALGORITHM = "HmacSHA256";

    public String sign(EncryptDetail detail, Object data) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(detail.getSecretKey().getBytes(StandardCharsets.UTF_8), ALGORITHM));
            byte[] bytes = mac.doFinal(JSON.toJSONString(data).getBytes(StandardCharsets.UTF_8));
            // The 32 HMAC bytes become 43 URL-safe characters, since 256 bits / 6 = 42.7 rounds up
            // and no '=' padding is added.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        } catch (GeneralSecurityException e) {
            throw PRException.of(e);
        }
    }

    public boolean checkSign(EncryptDetail detail, String signature, Object data) {
        // A null signature fails before any signing. The match must be exact byte for byte, and
        // MessageDigest.isEqual does not stop at the first differing byte.
        return signature != null && MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8),
                sign(detail, data).getBytes(StandardCharsets.UTF_8));
    }
}
