/*
 * Static access to the Spring ApplicationContext, held by this bean. setApplicationContext stores
 * the context and marks it unrefreshed, and that context's ContextRefreshedEvent marks it
 * refreshed and runs the callbacks queued by set. Without a context, lookups return null or their
 * input.
 */
package shz.spring;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * spring bean容器，没有spring上下文时同样可用
 */
public class BeanContainer implements ApplicationContextAware, ApplicationListener<ContextRefreshedEvent> {
    private static volatile ApplicationContext context;
    private static volatile boolean refreshed;
    private static final List<Consumer<ApplicationContext>> consumers = new ArrayList<>();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        synchronized (consumers) {
            context = applicationContext;
            refreshed = false;
        }
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        List<Consumer<ApplicationContext>> list;
        synchronized (consumers) {
            // Refresh events from any other context are ignored.
            if (event.getApplicationContext() != context) return;
            refreshed = true;
            // The queue is copied and cleared under the lock, and the callbacks run outside it, so
            // each queued callback runs once and may itself call set, which then runs immediately.
            list = new ArrayList<>(consumers);
            consumers.clear();
        }
        list.forEach(consumer -> consumer.accept(context));
    }

    /**
     * 上下文已刷新时立即执行，否则在刷新后执行
     */
    public static void set(Consumer<ApplicationContext> consumer) {
        synchronized (consumers) {
            // This is checked under the same lock as the refresh, so a callback is either queued
            // before the drain or runs now on the caller's thread.
            if (!refreshed) {
                consumers.add(consumer);
                return;
            }
        }
        consumer.accept(context);
    }

    /**
     * 获取bean，没有上下文或bean时返回null
     */
    public static <T> T get(Class<T> cls) {
        ApplicationContext ctx = context;
        if (ctx == null) return null;
        try {
            // getBean throws when no bean, or more than one bean, matches; both cases become null
            // here.
            return ctx.getBean(cls);
        } catch (BeansException e) {
            return null;
        }
    }

    public static <T> T get(Class<T> cls, Supplier<T> supplier) {
        T bean = get(cls);
        // The supplier runs only when get yields null, and its result is not registered in the
        // context.
        return bean == null ? supplier.get() : bean;
    }

    /**
     * 解析${...}占位符
     */
    public static String getExpressionProperty(String expression) {
        ApplicationContext ctx = context;
        if (expression == null || ctx == null) return expression;
        // Per resolvePlaceholders, placeholders with no matching property are left as written.
        return ctx.getEnvironment().resolvePlaceholders(expression);
    }

    public static void consumerBeanAnnotatedWith(Class<? extends Annotation> annotation, BiConsumer<String, Object> consumer) {
        ApplicationContext ctx = context;
        // Passes each bean name and instance; nothing happens without a context.
        if (ctx != null) ctx.getBeansWithAnnotation(annotation).forEach(consumer);
    }

    /**
     * 取得aop代理后的目标bean
     */
    public static Object getTargetBean(Object bean) {
        Object target;
        while ((target = AopProxyUtils.getSingletonTarget(bean)) != null) bean = target;
        return bean;
    }
}
