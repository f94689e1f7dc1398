/*
 * Defines what an application bean supplies: interceptors, each tied to one annotation type, that
 * receive the target method, its arguments and a supplier for the rest of the chain.
 */
package shz.spring;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Supplier;

import shz.core.AccessibleCacheHelp;

/**
 * 注解切面处理器<br>
 * 需要具体实现类实现并声明为spring bean<br>
 */
public abstract class AspectAnnotationHandler {

    /**
     * <p>注解切面列表<p/>
     */
    protected abstract List<InterceptorInfo<?>> interceptorInfoList();

    /**
     * <p>注解切面<p/>
     */
    protected static abstract class InterceptorInfo<A extends Annotation> {

        /**
         * The annotation type that the advice and pointcut in SpringAutoConfiguration look for on
         * target methods.
         */
        final Class<A> cls;

        public InterceptorInfo() {
            this.cls = AccessibleCacheHelp.getParameterizedType(this.getClass(), InterceptorInfo.class, "A");
        }

        /**
         * 执行
         *
         * @param method   目标方法
         * @param args     方法参数
         * @param supplier 拦截链中的下一环
         */
        public abstract Object invoke(Method method, Object[] args, Supplier<Object> supplier);


    }
}
