/*
 * Example REST endpoint that returns a User built only from the path id. The result is marked for
 * a 60-second local cache under key user, with the id as cache key.
 */
package shz.example;

import java.util.concurrent.TimeUnit;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

import shz.core.cache.CacheKey;
import shz.spring.cache.GetLocalCache;
import shz.spring.translate.IsOrNot;

@RestController
public class UserController {

    public static class User {
        public Long id;
        /** 查询时间，缓存命中时不变 */
        public long loadedAt;
        @IsOrNot(refField = "vipName")
        public Boolean vip;
        public String vipName;
    }

    @GetMapping("/user/{id}")
    @GetLocalCache(key = "user", time = 60, unit = TimeUnit.SECONDS)
    public User user(@CacheKey @PathVariable Long id) {
        User user = new User();
        user.id = id;
        user.loadedAt = System.currentTimeMillis();
        // Even ids are VIP: id 4 gives true and id 7 gives false.
        user.vip = id % 2 == 0;
        return user;
    }
}
