/*
 * Exercises AbstractJwtService through a small subclass whose secret, encrypt manager and
 * not-before delay are plain mutable fields, so a test can change them between calls. The first
 * test creates tokens through three create overloads and decodes them with the static helpers. It
 * then checks that verification is bound to the signing secret and to the device, and that a null
 * device passes. The second test shows that a nonzero delay moves the not-before time forward, so
 * verifying at once fails, and that creating without a manager throws.
 */
package shz.spring.jwt;

import static org.junit.jupiter.api.Assertions.*;

import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Map;

import org.junit.jupiter.api.Test;

import shz.core.PRException;
import shz.core.encrypt.EncryptDetail;
import shz.core.encrypt.EncryptManager;

class JwtServiceTest {
    /**
     * Each field is read on every call, so assigning it after construction changes the next create
     * or verify.
     */
    static class Service extends AbstractJwtService {
        String secret = "secret-1";
        EncryptManager manager = new EncryptManager();
        int delay;

        @Override
        protected EncryptManager encryptManager() {
            return manager;
        }

        @Override
        protected EncryptDetail encryptDetail(Long userid, String username) {
            // Only the secret key is filled in, so the signature depends on nothing else; a second
            // instance with secret-2 therefore rejects a secret-1 token.
            EncryptDetail detail = new EncryptDetail();
            detail.setSecretKey(secret);
            return detail;
        }

        @Override
        protected int delaySecond(Long userid, String username) {
            return delay;
        }
    }

    final Service service = new Service();

    @Test
    void createDecodeAndVerify() {
        DecodedJWT jwt = AbstractJwtService.decode(service.create(1L, "tom", "device-1"));
        assertEquals(1L, AbstractJwtService.getUserid(jwt));
        assertEquals("tom", AbstractJwtService.getUsername(jwt));
        // 12 * 60 * 60 * 1000 = 43,200,000 ms, so the token must live exactly 12 hours from issue
        // to expiry.
        assertEquals(12 * 60 * 60 * 1000L, jwt.getExpiresAt().getTime() - jwt.getIssuedAt().getTime());
        assertTrue(service.verify(jwt, 1L, "tom", "device-1"));
        assertFalse(service.verify(jwt, 1L, "tom", "device-2"));
        assertTrue(service.verify(jwt, 1L, "tom", null));
        Service other = new Service();
        other.secret = "secret-2";
        assertFalse(other.verify(jwt, 1L, "tom", "device-1"));

        DecodedJWT full = AbstractJwtService.decode(service.create("jid", 2L, "ann", null, Map.of("role", "admin")));
        assertEquals("jid", full.getId());
        assertEquals("admin", full.getClaim("role").asString());
        assertEquals(2L, AbstractJwtService.getUserid(full));
        assertEquals(5, AbstractJwtService.decode(service.create(3L, "c", "x", Map.of("k", 5))).getClaim("k").asInt());

        // Malformed input must give null rather than an exception, and getUserid must accept that
        // null.
        assertNull(AbstractJwtService.decode("not a token"));
        assertNull(AbstractJwtService.getUserid(null));
    }

    @Test
    void notBeforeAndMissingManager() {
        // JUnit gives each test a fresh instance by default, so setting delay and clearing manager
        // here does not reach the other test.
        service.delay = 60;
        DecodedJWT jwt = AbstractJwtService.decode(service.create(1L, "tom", "x"));
        // A 60-second delay is 60,000 ms between issue and not-before, allowed 1000 ms either way.
        assertEquals(60_000, jwt.getNotBefore().getTime() - jwt.getIssuedAt().getTime(), 1000);
        assertFalse(service.verify(jwt, 1L, "tom", "x"));

        service.manager = null;
        PRException e = assertThrows(PRException.class, () -> service.create(1L, "tom", "x"));
        assertEquals("缺少加密实例", e.getMessage());
    }
}
