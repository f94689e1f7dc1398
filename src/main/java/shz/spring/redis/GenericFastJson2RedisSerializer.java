/*
 * Adapts JsonHelp to Spring Data Redis's RedisSerializer, so template values are turned into bytes
 * and back only through JsonHelp.
 */
package shz.spring.redis;

import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;

import shz.spring.JsonHelp;

/**
 * Object Redis序列化模板
 */
public final class GenericFastJson2RedisSerializer implements RedisSerializer<Object> {

    /** 序列化 */
    @Override
    public byte[] serialize(final Object obj) throws SerializationException {
        return JsonHelp.toJSONBytes(obj);
    }

    /** 反序列化 */
    @Override
    public Object deserialize(final byte[] bytes) throws SerializationException {
        // The runtime type of the returned value is whatever JsonHelp.parseObject builds from the
        // bytes.
        return JsonHelp.parseObject(bytes);
    }
}
