package shz.core.id;

/**
 * id生产者
 *
 * @param <T> id类型
 * @param <A> 解析结果类型
 */
public interface IdProducer<T, A> {
    T next();

    A analyze(T t);
}
