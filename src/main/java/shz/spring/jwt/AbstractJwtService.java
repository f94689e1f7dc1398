/*
 * Issues and checks HMAC-signed tokens for a user, with subclasses supplying the EncryptManager
 * and the per-user EncryptDetail whose secret key signs the token. create builds the header, a
 * claim holding the manager's signature over caller data, optional id and user claims, and issue,
 * expiry and not-before times, then signs. verify rebuilds the algorithm from the same user's
 * secret, lets the library check signature and time claims, then checks the stored signature claim
 * against signData. The static helpers parse a token without verifying it and read the user claims
 * back.
 */
package shz.spring.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Date;
import java.util.Map;

import shz.core.NullHelp;
import shz.core.ToMap;
import shz.core.encrypt.EncryptDetail;
import shz.core.encrypt.EncryptManager;
import shz.core.msg.ServerFailureMsg;

/**
 * @functionDes: jwt 服务
 */
public abstract class AbstractJwtService {
	/**
	 * Claim names shared by create, verify and the static readers, so writing and reading stay
	 * matched.
	 */
	private static final String SIGNATURE = "JWT_SIGNATURE";
	private static final String USERID = "JWT_USERID";
	private static final String USERNAME = "JWT_USERNAME";

	/**
	 * @return 头部格式
	 */
	protected Map<String, Object> headerClaims() {
		// HS256 matches the default algorithm(), which uses HMAC256.
		return ToMap.get(2)
				.put("alg", "HS256")
				.put("typ", "JWT")
				.build();
	}

	protected abstract EncryptManager encryptManager();

	protected abstract EncryptDetail encryptDetail(Long userid, String username);

	/**
	 * 过期时间
	 *
	 * @return 过期秒
	 */
	protected int expireSecond(Long userid, String username) {
		//12hour
		return 12 * 60 * 60;
	}

	/**
	 * @return 延迟秒
	 */
	protected int delaySecond(Long userid, String username) {
		return 0;
	}

	protected Algorithm algorithm(Long userid, String username, String secret) {
		return Algorithm.HMAC256(secret);
	}

	/**
	 * 生成jwt
	 *
	 * @param jwtId         jwtId
	 * @param userid        用户id
	 * @param username      用户名
	 * @param signData      签名数据
	 * @param payloadClaims 载荷数值
	 * @return jwt
	 */
	public final String create(String jwtId, Long userid, String username, Object signData, Map<String, ?> payloadClaims) {
		JWTCreator.Builder builder = JWT.create()
				/*
				  Header
				 */
				.withHeader(headerClaims());
		// 加密管理
		EncryptManager encryptManager = encryptManager();
		ServerFailureMsg.requireNonNull(encryptManager, "缺少加密实例");
		// 加密信息
		EncryptDetail encryptDetail = encryptDetail(userid, username);
		ServerFailureMsg.requireNonNull(encryptDetail, "userid:%d,username:%s 缺少加密信息", userid, username);
		/*
		  Payload
		 */
		// 签名
		builder.withClaim(SIGNATURE, encryptManager.sign(encryptDetail, signData));
		// jwtID
		if (NullHelp.nonBlank(jwtId))
			builder.withJWTId(jwtId);
		// 用户id
		if (NullHelp.nonBlank(userid))
			builder.withClaim(USERID, userid);
		// 用户名
		if (NullHelp.nonBlank(username))
			builder.withClaim(USERNAME, username);
		// 签发日期
		long nowMillis = System.currentTimeMillis();
		builder.withIssuedAt(new Date(nowMillis));
		// 过期秒数，用于限制延迟时间
		int expireSecond = expireSecond(userid, username), delaySecond;
		// Long arithmetic keeps large second counts from overflowing int; the default 43200 s adds
		// 43,200,000 ms.
		builder.withExpiresAt(new Date(nowMillis + expireSecond * 1000L));
		// 延迟时间
		if ((delaySecond = delaySecond(userid, username)) > 0 && delaySecond < expireSecond)
			builder.withNotBefore(new Date(nowMillis + delaySecond * 1000L));
		// 数值载荷
		if (NullHelp.nonEmpty(payloadClaims))
			builder.withPayload(payloadClaims);
		/*
		  Signature
		 */
		return builder.sign(algorithm(userid, username, encryptDetail.getSecretKey()));
	}

	/**
	 * 生成jwt
	 *
	 * @param userid  用户id
	 */
	public final String create(Long userid, String username, Object signData, Map<String, ?> payloadClaims) {
		return create(null, userid, username, signData, payloadClaims);
	}

	/**
	 * 生成jwt
	 */
	public final String create(Long userid, String username, Object signData) {
		return create(userid, username, signData, null);
	}

	/**
	 * 解析jwt
	 */
	public static DecodedJWT decode(String token) {
		try {
			// Any parse failure yields null, which getUserid, getUsername and verify accept as no
			// token.
			return JWT.decode(token);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 获取用户id
	 */
	public static Long getUserid(DecodedJWT decodedJWT) {
		if (decodedJWT == null) return null;
		Claim claim = decodedJWT.getClaim(USERID);
		return claim == null ? null : claim.asLong();
	}

	/**
	 * 获取用户名
	 */
	public static String getUsername(DecodedJWT decodedJWT) {
		if (decodedJWT == null) return null;
		Claim claim = decodedJWT.getClaim(USERNAME);
		return claim == null ? null : claim.asString();
	}

	/**
	 * decodedJWT验证
	 */
	public final boolean verify(DecodedJWT decodedJWT, Long userid, String username, Object signData) {
		if (decodedJWT == null) return false;
		// 加密管理
		EncryptManager encryptManager = encryptManager();
		// A missing manager goes through requireNonNull, while a missing encryptDetail just
		// returns false.
		ServerFailureMsg.requireNonNull(encryptManager, "缺少加密实例");
		// 加密信息
		EncryptDetail encryptDetail = encryptDetail(userid, username);
		if (encryptDetail == null) return false;
		// 合法验证
		try {
			//验证合法
			JWT.require(algorithm(userid, username, encryptDetail.getSecretKey()))
					.build()
					.verify(decodedJWT);
		} catch (Exception e) {
			// Any verification exception, such as a bad signature or an expired or not-yet-valid
			// token, gives false.
			return false;
		}
		// With no signData the signature claim is not checked at all.
		if (signData == null)
			return true;
		// 是否验证负载
		Claim claim = decodedJWT.getClaim(SIGNATURE);
		if (claim == null) return false;
		String signature;
		// A missing or blank signature claim fails before checkSign is reached.
		if (NullHelp.isBlank(signature = claim.asString())) return false;
		// 验证负载
		return encryptManager.checkSign(encryptDetail, signature, signData);
	}
}
