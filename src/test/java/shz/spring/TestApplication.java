/*
 * Boot configuration for the tests; component scanning starts at package shz.spring.
 */
package shz.spring;

import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class TestApplication {
}
