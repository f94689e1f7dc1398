package shz.spring;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.aopalliance.aop.Advice;
import org.aopalliance.intercept.MethodInterceptor;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;

import shz.core.PRException;
import shz.core.msg.ServerFailureMsg;
import shz.spring.redis.RedisCacheManager;
import shz.spring.redis.RedisService;

/**
 * Bean methods are not proxied, so beans reach each other through method parameters, as done here.
 */
@Configuration(proxyBeanMethods = false)
class SpringAutoConfiguration {

    // aspect annotation ================================================

    @Bean("aspectAnnotationAdvice")
    @ConditionalOnProperty(name = "handler.aspect", havingValue = "true", matchIfMissing = true)
    @ConditionalOnBean(AspectAnnotationHandler.class)
    Advice aspectAnnotationAdvice(AspectAnnotationHandler aspectAnnotationHandler) {
        // The interceptor list is fetched and checked on every invocation, and an empty list fails
        // with a server failure message.
        return (MethodInterceptor) invocation -> {
            List<AspectAnnotationHandler.InterceptorInfo<?>> interceptorInfoList = aspectAnnotationHandler.interceptorInfoList();
            ServerFailureMsg.requireNonEmpty(interceptorInfoList, "注解切面列表为空");
            Method method = invocation.getMethod();
            Object[] args = invocation.getArguments();

            // The innermost step proceeds to the real method; any throwable is wrapped by
            // PRException.of because a Supplier cannot throw checked exceptions.
            AtomicReference<Supplier<Object>> supplier = new AtomicReference<>(() -> {
                try {
                    return invocation.proceed();
                } catch (Throwable t) {
                    throw PRException.of(t);
                }
            });
            // Each matching interceptor wraps the chain built so far, so the last matching entry
            // runs first; for example, a list [A, B] with both present runs B, then A, then the
            // method.
            for (AspectAnnotationHandler.InterceptorInfo<?> interceptorInfo : interceptorInfoList) {
                Annotation annotation = method.getAnnotation(interceptorInfo.cls);
                if (annotation == null) continue;
                // 捕获当前链条，作为新一环的下一步
                Supplier<Object> next = supplier.get();
                supplier.set(() -> interceptorInfo.invoke(method, args, next));
            }
            // When the method carries none of the listed annotations, the chain is just the call
            // to proceed.
            return supplier.get().get();
        };
    }

    @Bean("aspectAnnotationAdvisor")
    @ConditionalOnBean(name = "aspectAnnotationAdvice")
    Advisor aspectAnnotationAdvisor(AspectAnnotationHandler aspectAnnotationHandler
            , @Qualifier("aspectAnnotationAdvice") Advice aspectAnnotationAdvice) {
        // 定义一个切入点
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // Joins one @annotation clause per interceptor with ||; for example, two types give
        // "@annotation(x.A) || @annotation(x.B)", so only methods carrying a listed annotation are
        // advised.
        String expression = aspectAnnotationHandler.interceptorInfoList().stream()
                .map(interceptorInfo -> "@annotation(" + interceptorInfo.cls.getTypeName() + ")")
                .collect(Collectors.joining(" || "));

        pointcut.setExpression(expression);
        //DefaultPointcutAdvisor来整合 Pointcut和 Advice
        return new DefaultPointcutAdvisor(pointcut, aspectAnnotationAdvice);
    }


    // redis =====================================================================

    @Bean
    @ConditionalOnBean(RedisProperties.class)
    @ConditionalOnMissingBean(RedisCacheManager.class)
    RedisCacheManager redisCacheManager(RedisProperties properties) {
        return new RedisCacheManager(properties);
    }

    @Bean
    @ConditionalOnBean(RedisCacheManager.class)
    @ConditionalOnMissingBean(RedisService.class)
    RedisService redisService(RedisCacheManager redisCacheManager) {
        return redisCacheManager.service();
    }

    @Bean
    @ConditionalOnBean(RedisService.class)
    @ConditionalOnMissingBean(RedisTemplate.class)
    RedisTemplate<String, Object> redisTemplate(RedisService redisService) {
        return redisService.template();
    }

    // redisson =====================================================================

    @Bean
    @ConditionalOnProperty(name = "spring.redis.redisson.enabled", havingValue = "true")
    @ConfigurationProperties(prefix = "spring.redis.redisson.config")
    @ConditionalOnMissingBean(Config.class)
    Config config() {
        // Starts empty; Spring binds properties under spring.redis.redisson.config onto it through
        // ConfigurationProperties.
        return new Config();
    }

    /**
     * shutdown is invoked on the client when the application context is destroyed.
     */
    @Bean(destroyMethod = "shutdown")
    @ConditionalOnProperty(name = "spring.redis.redisson.enabled", havingValue = "true")
    @ConditionalOnBean(Config.class)
    @ConditionalOnMissingBean(RedissonClient.class)
    RedissonClient redissonClient(Config config) {
        return Redisson.create(config);
    }

}
