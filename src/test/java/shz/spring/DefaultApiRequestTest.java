/*
 * Runs DefaultApiRequest subclasses against a loopback JDK HttpServer. The server answers every
 * path with a JSON Echo of the method, URI and body it received. It starts inside the
 * DynamicPropertySource method, so its random port is known before the context resolves the api.*
 * placeholders used in ApiRequest. It is stopped after all tests.
 */
package shz.spring;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson2.JSON;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import shz.core.PRException;
import shz.core.api.ApiIgnore;
import shz.core.api.ApiRequest;
import shz.core.api.ApiResponse;

@SpringBootTest(classes = TestApplication.class)
class DefaultApiRequestTest {
    static HttpServer server;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // /slow waits 600 ms, longer than Slow's 200 ms read timeout.
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    Thread.sleep(600);
                } catch (InterruptedException ignored) {
                }
            }
            Echo echo = new Echo();
            echo.method = exchange.getRequestMethod();
            echo.uri = exchange.getRequestURI().toString();
            // A GET arrives without a body, so body is the empty string.
            echo.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = JSON.toJSONBytes(echo);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        registry.add("api.url", () -> "http://localhost:" + server.getAddress().getPort());
        registry.add("api.method", () -> "GET");
        registry.add("api.timeout", () -> "2000");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    public static class Echo implements ApiResponse {
        public String method, uri, body;
    }

    @ApiRequest(url = "${api.url}/users/{id}", method = "${api.method}", readTimeoutMills = "${api.timeout}", connectTimeoutMills = "1000")
    static class GetUser extends DefaultApiRequest<Object, Echo> {
        /**
         * Static, so never sent.
         */
        static String skipped = "s";
        /**
         * Consumed by {id} in the url.
         */
        Long id = 7L;
        /**
         * Left over on a GET and sent as the query, where the space is form-encoded: name=a+b.
         */
        String name = "a b";
        @ApiIgnore
        String ignored = "i";
        /**
         * Null, so omitted from the request.
         */
        String empty;
    }

    @ApiRequest(url = "${api.url}/users", method = "POST")
    static class PostUser extends DefaultApiRequest<Object, Echo> {
        String name = "n";
        /**
         * A primitive is never null, so age is always in the JSON body, here as 3.
         */
        int age = 3;
    }

    @ApiRequest(url = "${api.url}/users/{name}")
    static class GetByName extends DefaultApiRequest<Object, Echo> {
        /**
         * The slash and question mark are encoded as well, which keeps the value in one path
         * segment.
         */
        String name = "a b/c?d";
    }

    @ApiRequest(url = "${api.url}/slow", readTimeoutMills = "200")
    static class Slow extends DefaultApiRequest<Object, Echo> {
    }

    @Test
    void getSendsAQueryAndPostAJsonBody() {
        Echo get = new GetUser().request();
        assertEquals("GET", get.method);
        assertEquals("/users/7?name=a+b", get.uri);
        assertEquals("", get.body);
        assertEquals("/users/a%20b%2Fc%3Fd", new GetByName().request().uri);

        Echo post = new PostUser().request();
        assertEquals("POST", post.method);
        assertEquals("/users", post.uri);
        assertEquals(Map.of("name", "n", "age", 3), JSON.parseObject(post.body));
    }

    @Test
    void readTimeoutEndsInAnError() {
        assertThrows(PRException.class, () -> new Slow().request());
    }
}
