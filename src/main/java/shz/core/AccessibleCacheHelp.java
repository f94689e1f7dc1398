/*
 * Reflection helpers that keep results per class. getParameterizedType finds, from a subclass,
 * which class a generic superclass's type variable is bound to. setField assigns every field of an
 * object from a callback, reusing a per-class field map held in FIELDS.
 */
package shz.core;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import shz.core.constant.NullConstant;

/**
 * 带缓存的反射辅助
 */
public final class AccessibleCacheHelp {
    private AccessibleCacheHelp() {
    }

    /**
     * Field maps keyed by class. Each is built on the first setField for that class and shared by
     * all later calls and threads.
     */
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

    /**
     * 沿继承链解析父类类型变量typeVarName绑定的类
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getParameterizedType(Class<?> cls, Class<?> superClass, String typeVarName) {
        // Maps each type variable of every generic superclass met on the way up to the type
        // argument the subclass gave it.
        Map<TypeVariable<?>, Type> bindings = new HashMap<>();
        // Stops on reaching superClass, since its own type variables are what is looked up.
        for (Class<?> c = cls; c != null && c != superClass; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                TypeVariable<?>[] vars = ((Class<?>) ((ParameterizedType) type).getRawType()).getTypeParameters();
                Type[] args = ((ParameterizedType) type).getActualTypeArguments();
                for (int i = 0; i < vars.length; i++) bindings.put(vars[i], args[i]);
            }
        }
        for (TypeVariable<?> var : superClass.getTypeParameters()) {
            if (!var.getName().equals(typeVarName)) continue;
            Type type = var;
            while (type instanceof TypeVariable && bindings.containsKey(type)) type = bindings.get(type);
            return (Class<T>) AccessibleHelp.typeToClass(type);
        }
        // Reached when superClass has no type variable named typeVarName.
        return null;
    }

    /**
     * 逐个字段设置func返回的值，返回{@link NullConstant#OBJECT}时不设置
     */
    public static void setField(Object obj, BiFunction<Map<String, Field>, Field, Object> func) {
        Map<String, Field> fields = FIELDS.computeIfAbsent(obj.getClass(), cls -> {
            Map<String, Field> map = new LinkedHashMap<>();
            // The walk goes from subclass upward, so putIfAbsent keeps the subclass field when a
            // superclass field has the same name, leaving one field per name.
            AccessibleHelp.fields(cls).forEach(f -> map.putIfAbsent(f.getName(), f));
            return map;
        });
        for (Field field : fields.values()) {
            Object value = func.apply(fields, field);
            // The NullConstant.OBJECT marker is compared by identity. This lets func skip a field,
            // while a plain null still sets the field to null.
            if (value != NullConstant.OBJECT) FieldSetter.simpleSet(field, obj, value);
        }
    }
}
