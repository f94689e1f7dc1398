/*
 * Exercises route lookup in ApiInfo, the per-handler ApiInfoDto records that ApiInfo.consumerDto
 * builds from the running context, DocHelp's reading of Javadoc from sources, and the failure on a
 * negative Permission. Proxies enables async support, so DocController, which has an @Async
 * method, is injected as an AOP proxy. The dto checks must still see each mapped method exactly
 * once.
 */
package shz.spring.api;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import shz.core.PRException;
import shz.spring.BeanContainer;
import shz.spring.DocHelp;
import shz.spring.TestApplication;

@SpringBootTest(classes = {TestApplication.class, ApiInfoTest.Proxies.class})
class ApiInfoTest {
    @EnableAsync
    static class Proxies {
    }

    @Autowired
    DocController controller;

    @Test
    void routeTree() {
        ApiInfo<String> info = ApiInfo.of();
        // {} matches any single segment, and a literal segment such as me is chosen over it, as
        // the next assertions show.
        info.put("GET", "/users/{}", "user");
        info.put("GET", "/users/me", "me");
        info.put("GET", "/", "root");
        info.put("POST", "/users/", "create");
        assertEquals("user", info.get("GET", "/users/42"));
        assertEquals("me", info.get("GET", "/users/me"));
        assertEquals("root", info.get("GET", "/"));
        // Leading and trailing slashes do not matter: /users/ and users name the same route.
        assertEquals("create", info.get("POST", "users"));
        // Every GET route under users has two segments, so /users alone finds nothing.
        assertNull(info.get("GET", "/users"));
        assertNull(info.get("GET", "/nothing"));
        assertNull(info.get("DELETE", "/users/1"));
    }

    @Test
    void consumerDtoReadsEveryMappedMethod() {
        assertTrue(AopUtils.isAopProxy(controller));
        Map<String, ApiInfoDto> dtos = new HashMap<>();
        // Only methods from this package are kept, and assertNull fails if a method name is
        // reported twice.
        ApiInfo.consumerDto((dto, method) -> {
                    if (method.getDeclaringClass().getPackage() == ApiInfoTest.class.getPackage())
                        assertNull(dtos.put(method.getName(), dto));
                },
                (notePath, path) -> path.endsWith("users") ? 5 : null);
        assertEquals(Stream.of("user", "create", "put", "patch", "delete", "request", "page").sorted().collect(Collectors.toList()),
                dtos.keySet().stream().sorted().collect(Collectors.toList()));

        ApiInfoDto user = dtos.get("user");
        // path resolves ${test.base} and turns {id} into {}, while notePath keeps the mapping as
        // written. The expected 12 pairs class Permission(10) with method Permission(2).
        assertEquals(List.of("GET", "/base/api/users/{}", "${test.base}/api/users/{id}", 12, true),
                List.of(user.getMethod(), user.getPath(), user.getNotePath(), user.getPermission(), user.isLogin()));
        assertEquals("文档控制器", user.getClassDoc().commentText());
        assertEquals("查询用户", user.getMethodDoc().commentText());
        assertEquals("创建用户", dtos.get("create").getMethodDoc().commentText());
        assertEquals(List.of("POST", "/base/api/users", 5, true), summary(dtos.get("create")));
        // put has an explicit Permission(0) and expects 0 with login true. patch has no annotation
        // and no supplied value, and expects 0 with login false.
        assertEquals(List.of("PUT", "/base/api/users/{}", 0, true), summary(dtos.get("put")));
        assertEquals(List.of("PATCH", "/base/api/p", 0, false), summary(dtos.get("patch")));
        assertEquals(List.of("DELETE", "/base/api/d/{}/{}", 0, false), summary(dtos.get("delete")));
        assertEquals(List.of("POST", "/base/api/r", 0, false), summary(dtos.get("request")));
        // PageController has no class mapping and no HTTP method, and is reported as GET /page.
        assertEquals(List.of("GET", "/page", 0, false), summary(dtos.get("page")));
        assertEquals("PageController", dtos.get("page").getClassDoc().name());
    }

    static List<Object> summary(ApiInfoDto dto) {
        return List.of(dto.getMethod(), dto.getPath(), dto.getPermission(), dto.isLogin());
    }

    @Test
    void docHelpOnAClassAndASourcePath() {
        Map<String, String> docs = new HashMap<>();
        DocHelp.execute(DocController.class, c -> docs.put(c.name(), c.commentText()),
                m -> docs.put(m.name(), m.commentText()), f -> docs.put(f.name(), f.commentText()));
        assertEquals("文档控制器", docs.get("DocController"));
        assertEquals("查询用户", docs.get("user"));
        assertEquals("名称", docs.get("name"));
        assertEquals("", docs.get("patch"));

        List<String> classes = new java.util.ArrayList<>();
        // The source-directory form hands the classes found under this path to the consumer as
        // arrays.
        DocHelp.execute("src/test/java/shz/spring/api", array -> Stream.of(array).forEach(c -> classes.add(c.name())));
        assertTrue(classes.containsAll(List.of("DocController", "PageController", "ApiInfoTest")), classes.toString());
    }

    @RestController
    static class Bad {
        @GetMapping("/bad")
        @Permission(-1)
        public String bad() {
            return "bad";
        }
    }

    @Test
    void negativePermissionFails(@Autowired ApplicationContext context) {
        // A separate context containing only BeanContainer and Bad; consumerDto then sees Bad's
        // route and rejects Permission(-1).
        try (AnnotationConfigApplicationContext bad = new AnnotationConfigApplicationContext(BeanContainer.class, Bad.class)) {
            PRException e = assertThrows(PRException.class, () -> ApiInfo.consumerDto((dto, method) -> {
            }, null));
            assertTrue(e.getMessage().contains("权限值不能小于0"), e.getMessage());
        } finally {
            // Rebinds BeanContainer to the test context and replays its refresh event, so later
            // tests read routes from it rather than from the closed one.
            BeanContainer container = context.getBean(BeanContainer.class);
            container.setApplicationContext(context);
            container.onApplicationEvent(new ContextRefreshedEvent(context));
        }
    }
}
