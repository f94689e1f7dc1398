/*
 * Plain holder of the key string that EncryptManager uses as its HMAC key.
 */
package shz.core.encrypt;

/**
 * 加密信息
 */
public class EncryptDetail {
	/** 密钥 **/
	protected String secretKey;

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}
}
