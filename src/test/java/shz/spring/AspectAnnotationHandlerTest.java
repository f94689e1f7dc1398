/*
 * Checks the annotation interceptor chain on a proxied Target bean. Handler registers one Tracing
 * interceptor per annotation; each logs into the shared static trace and wraps the result in its
 * own name. The tests clear trace before each check and compare both the returned nesting and the
 * call order.
 */
package shz.spring;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import shz.core.PRException;

@SpringBootTest(classes = {TestApplication.class, AspectAnnotationHandlerTest.Handler.class, AspectAnnotationHandlerTest.Target.class})
class AspectAnnotationHandlerTest {
    @Retention(RetentionPolicy.RUNTIME)
    @interface First {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Second {
    }

    static final List<String> trace = new ArrayList<>();

    static class Handler extends AspectAnnotationHandler {
        /** InterceptorInfo subclassed once more: A is resolved through the hierarchy */
        abstract static class Tracing<A extends Annotation> extends InterceptorInfo<A> {
            @Override
            public Object invoke(Method method, Object[] args, Supplier<Object> supplier) {
                // The anonymous subclass's generic superclass prints as ...Tracing<...$First>; the
                // regex keeps the last $-segment before the closing >, which gives First.
                String name = getClass().getGenericSuperclass().getTypeName().replaceAll(".*\\$(\\w+)>$", "$1");
                trace.add(name + ":" + args[0]);
                // supplier.get runs the rest of the chain or the method body, so an outer
                // interceptor's text encloses the inner one's.
                return name + "(" + supplier.get() + ")";
            }
        }

        @Override
        protected List<InterceptorInfo<?>> interceptorInfoList() {
            // The empty bodies create anonymous subclasses, so the type arguments First and Second
            // survive erasure. The test expects Second, listed last, to run outermost.
            return List.of(new Tracing<First>() {
            }, new Tracing<Second>() {
            });
        }
    }

    static class Target {
        @First
        @Second
        public String both(String arg) {
            trace.add("body");
            return arg;
        }

        public String none(String arg) {
            trace.add("body");
            return arg;
        }

        @First
        public String fail(String arg) {
            throw new IllegalStateException(arg);
        }
    }

    @Autowired
    Target target;

    @Test
    void chainRunsInOrderAndReturnsTheResult() {
        trace.clear();
        assertEquals("Second(First(x))", target.both("x"));
        assertEquals(List.of("Second:x", "First:x", "body"), trace);

        trace.clear();
        // none carries no annotation, so only the body runs.
        assertEquals("y", target.none("y"));
        assertEquals(List.of("body"), trace);

        // The IllegalStateException from fail reaches the caller wrapped in PRException, with its
        // message intact.
        PRException e = assertThrows(PRException.class, () -> target.fail("boom"));
        assertInstanceOf(IllegalStateException.class, e.getCause());
        assertEquals("boom", e.getCause().getMessage());
    }

    @Test
    void propertyTurnsTheAspectOff() {
        // A bare context holding just the auto-configuration and Handler, without
        // TestApplication's scanning.
        ApplicationContextRunner runner = new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(SpringAutoConfiguration.class))
                .withBean(Handler.class);
        runner.run(context -> assertTrue(context.containsBean("aspectAnnotationAdvisor")));
        runner.withPropertyValues("handler.aspect=false")
                .run(context -> assertFalse(context.containsBean("aspectAnnotationAdvice")));
    }
}
