/*
 * Walks a returned object graph and rewrites fields marked Scheme or IsOrNot, either in place or
 * into a field named by refField. translate can first consult has(type), a cached reflective
 * search for annotated fields reachable from the type names, and skips the walk when there are
 * none. A queue together with a visited set drives translate0, which puts collection elements, map
 * values and array items on the queue, and which for other objects converts annotated fields of
 * common type and enqueues the remaining non-empty field values. codeValueMap turns a Scheme
 * expression into a code-to-text map built from enums or from dictByType. getInstance resolves one
 * shared instance lazily through BeanContainer.
 */
package shz.spring.translate;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import shz.core.AccessibleCacheHelp;
import shz.core.AccessibleHelp;
import shz.core.FieldSetter;
import shz.core.Help;
import shz.core.NullHelp;
import shz.core.ToList;
import shz.core.ToMap;
import shz.core.cl.ClassLoaderHelp;
import shz.core.constant.NullConstant;
import shz.core.enums.EnumHelp;
import shz.core.enums.IEnum;
import shz.core.enums.TypeEnum;
import shz.core.model.CodeValue;
import shz.core.st.tst.ZTST;
import shz.spring.BeanContainer;

/**
 * 转换输出的结果 (即 return 的结果) 中的所有 {@link Scheme} 及 {@link IsOrNot} 字段值, <br>
 * 如果是 Map, 集合或数组, 则递归转换
 */
public class TranslateHandler {
    /**
     * Results are cached per type string. A name list from AccessibleHelp.getTypes gives true as
     * soon as one entry loads to a class that reaches an annotated field; an empty list gives
     * false.
     */
    private static boolean has(String type) {
        if (NullHelp.isBlank(type)) {
            return false;
        }
        char[] chars = type.toCharArray();
        Boolean has = HAS_CACHE.get(chars);
        if (has == null) {
            Set<Class<?>> exist = new HashSet<>();
            List<String> types = AccessibleHelp.getTypes(type);
            if (!types.isEmpty()) {
                for (String e : types) {
                    if (has0(ClassLoaderHelp.load(e), exist)) {
                        has = true;
                        break;
                    }
                    has = false;
                }
            }else{
                has = false;
            }
            HAS_CACHE.put(chars, has);
        }
        return has;
    }
    /**
     * Keyed by the type string's characters, so repeated calls with the same return type skip the
     * reflective search.
     */
    private static final ZTST HAS_CACHE = ZTST.of();
    /**
     * Containers are not searched here; their element types are reached through the field's
     * generic type names instead. exist stops endless recursion when classes refer to each other
     * or to themselves.
     */
    private static boolean has0(Class<?> cls, Set<Class<?>> exist) {
        if (cls != null && !exist.contains(cls) && cls != Void.class && cls != void.class) {
            if (Collection.class.isAssignableFrom(cls) || Map.class.isAssignableFrom(cls) || Object[].class.isAssignableFrom(cls)) {
                return false;
            }else{
                return !AccessibleHelp.isCommon(cls) && (exist.add(cls) && AccessibleHelp.fields(cls).stream().anyMatch(field -> has0(field, exist)));
            }
        }
        return false;
    }
    /**
     * An annotated field answers true at once; otherwise both the field's resolved type and the
     * type names that getTypes yields for it are searched.
     */
    private static boolean has0(Field field, Set<Class<?>> exist) {
        if (field.isAnnotationPresent(Scheme.class) || field.isAnnotationPresent(IsOrNot.class)) {
            return true;
        }else{
            return  has0(AccessibleHelp.typeToClass(field.getGenericType()), exist) ||
                    has0(AccessibleHelp.getTypes(field), exist);
        }
    }
    /**
     * Null entries are skipped, and the search stops at the first match.
     */
    private static boolean has0(Type[] types, Set<Class<?>> exist) {
        for (Type type : types) {
            if (type != null) {
                if (has0(type.getTypeName(), exist)) {
                    return true;
                }
            }
        }
        return false;
    }
    private static boolean has0(String type, Set<Class<?>> exist) {
        for (String e : AccessibleHelp.getTypes(type)) {
            if (has0(ClassLoaderHelp.load(e), exist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Volatile, so the double-checked locking in getInstance never publishes a partly built
     * instance.
     */
    private static volatile TranslateHandler instance;
    public static TranslateHandler getInstance() {
        if (instance == null) {
            synchronized (TranslateHandler.class) {
                if (instance == null) {
                    // TranslateHandler::new is supplied to BeanContainer.get for this first
                    // lookup; whatever it returns is then kept for every later call.
                    instance = BeanContainer.get(TranslateHandler.class, TranslateHandler::new);
                }
            }
        }
        return instance;
    }

    /**
     * A non-blank type with no reachable annotated fields, or an object rejected by filter, ends
     * the call before any work is done.
     */
    public final void translate(String type, Object obj) {
        if ((NullHelp.nonBlank(type) && !has(type)) || !filter(obj)) {
            return;
        }
        Queue<Object> queue = new LinkedList<>();
        queue.add(obj);
        // Visited objects are tracked through equals and hashCode, so cycles end, and an object
        // equal to one already seen is not processed a second time.
        Set<Object> exist = new HashSet<>();
        while (!queue.isEmpty()) {
            Object poll = queue.poll();
            if (exist.contains(poll)) {
                continue;
            }
            exist.add(poll);
            translate0(queue, poll);
        }
    }
    /**
     * Empty values, void and common classes are rejected, while collections, maps and object
     * arrays always pass.
     */
    private boolean filter(Object obj) {
        if (NullHelp.isEmpty(obj)) {
            return false;
        }
        if (obj instanceof Collection || obj instanceof Map || obj instanceof Object[]) {
            return true;
        }else{
            Class<?> cls = obj.getClass();
            return cls != Void.class && cls != void.class && !AccessibleHelp.isCommon(cls);
        }
    }
    private void translate0(Queue<Object> queue, Object obj) {
        if (obj instanceof Collection) {
            Collection<?> collection = (Collection<?>) obj;
            // Only elements that pass filter are queued; for maps only the values are walked and
            // the keys are left alone.
            queue.addAll(ToList.explicitCollect(collection.stream().filter(this::filter), collection.size()));
        }else if (obj instanceof Map) {
            Collection<?> collection = ((Map<?, ?>) obj).values();
            queue.addAll(ToList.explicitCollect(collection.stream().filter(this::filter), collection.size()));
        }else if (obj instanceof Object[]) {
            List<Object> collection = Arrays.asList((Object[]) obj);
            queue.addAll(ToList.explicitCollect(collection.stream().filter(this::filter), collection.size()));
        }else{
            // Each field is handed to this callback together with a name-to-field map;
            // NullConstant.OBJECT is returned on every path that does not rewrite the field in
            // place.
            AccessibleCacheHelp.setField(obj, (map, f)->{
                if (Modifier.isStatic(f.getModifiers())) {
                    return NullConstant.OBJECT;
                }
                Object value = AccessibleHelp.getField(f, obj);
                // Null or empty values are never looked up or converted.
                if (NullHelp.isEmpty(value)) {
                    return NullConstant.OBJECT;
                }
                // Only a single value in a field of common type is converted; containers and other
                // objects are queued so they are walked later.
                if (!(value instanceof Collection || value instanceof Map || value instanceof Object[])
                        && AccessibleHelp.isCommon(f.getType())) {
                    Scheme scheme = f.getAnnotation(Scheme.class);
                    if (scheme != null) {
                        Map<String, String> codeValueMap = codeValueMap(scheme.value());
                        // When the expression resolves to nothing, the field keeps its original
                        // value.
                        if (codeValueMap.isEmpty()) {
                            return NullConstant.OBJECT;
                        }
                        if (NullHelp.isEmpty(scheme.refField())) {
                            // The lookup key is value.toString(); for example an Integer 1 looks
                            // up "1", and FieldSetter.parse turns the mapped text into the field's
                            // own type.
                            Object translateValue = FieldSetter.parse(codeValueMap.get(value.toString()), f.getType());
                            if (translateValue == null) {
                                return NullConstant.OBJECT;
                            }
                            return translateValue;
                        } else {
                            // With refField set, the source field stays unchanged and the text
                            // goes to the named field; an unknown name writes nothing.
                            Field refField = map.get(scheme.refField());
                            if (refField != null) {
                                FieldSetter.simpleSet(refField, obj, codeValueMap.get(value.toString()));
                            }
                            return NullConstant.OBJECT;
                        }
                    }
                    // Only reached when the field has no Scheme, because the Scheme branch always
                    // returns first.
                    IsOrNot isOrNot = f.getAnnotation(IsOrNot.class);
                    if (isOrNot != null) {
                        if (NullHelp.isEmpty(isOrNot.refField())) {
                            // For example, a Boolean true with the default texts is replaced by
                            // the is() text, but only when the field's type can hold that text.
                            Object translateValue = FieldSetter.parse(Help.isTrue(value) ? isOrNot.is() : isOrNot.not(), f.getType());
                            if (translateValue == null) {
                                return NullConstant.OBJECT;
                            }
                            return translateValue;
                        }else{
                            Field refField = map.get(isOrNot.refField());
                            if (refField != null) {
                                FieldSetter.simpleSet(refField, obj, Help.isTrue(value) ? isOrNot.is() : isOrNot.not());
                            }
                            return NullConstant.OBJECT;
                        }
                    }
                    return NullConstant.OBJECT;
                }else{
                    queue.add(value);
                }
                return NullConstant.OBJECT;
            });
        }
    }
    /**
     * 解析转换表达式, 格式为<br>
     * 1. 枚举类型: 使用 {@link IEnum} 的 code 到 value 的映射<br>
     * 2. 枚举类型:枚举名: 使用该 {@link TypeEnum} 的 codeValues<br>
     * 3. DICT:字典类型: 使用 {@link #dictByType(String)} 的结果
     */
    public final Map<String, String> codeValueMap(String expression) {
        if (NullHelp.isBlank(expression)) {
            return Collections.emptyMap();
        }
        int idx = expression.indexOf(":");
        if (idx != -1) {
            // A trailing colon, as in "DICT:", yields an empty map.
            if (idx == expression.length() - 1) {
                return Collections.emptyMap();
            }
            // For a "DICT:" prefix the first colon is at index 4, so the dictionary type is
            // everything after it.
            if (expression.startsWith("DICT:")) {
                String type = expression.substring(idx + 1);
                List<CodeValue> values = dictByType(type);
                if (NullHelp.isEmpty(values)) {
                    return Collections.emptyMap();
                }
                return ToMap.explicitCollect(values.stream(), CodeValue::getCode, CodeValue::getValue, values.size(), 0, true);
            }else{
                String type = expression.substring(0, idx);
                List<IEnum<?, ?>> enums = EnumHelp.enumSet(type);
                if (enums.isEmpty()) {
                    return Collections.emptyMap();
                }
                String enumName = expression.substring(idx + 1);
                // The first constant whose name() matches is taken; no match gives null, which
                // leads to an empty map.
                IEnum<?, ?> iEnum = enums.stream().filter(e -> enumName.equals(e.name())).findFirst().orElse(null);
                if (iEnum instanceof TypeEnum) {
                    List<CodeValue> values = ((TypeEnum) iEnum).codeValues();
                    if (NullHelp.isEmpty(values)) {
                        return Collections.emptyMap();
                    }
                    return ToMap.explicitCollect(values.stream(), CodeValue::getCode, CodeValue::getValue, values.size(), 0, true);
                }else{
                    return Collections.emptyMap();
                }
            }
        }else{
            List<IEnum<?, ?>> enums = EnumHelp.enumSet(expression);
            if (enums.isEmpty()) {
                return Collections.emptyMap();
            }
            // For example, a constant with code 1 and value "On" becomes the entry "1" → "On".
            return ToMap.explicitCollect(enums.stream(), e -> Help.toString(e.getCode()), e -> Help.toString(e.getValue()), enums.size(), 0, true);
        }
    }
    /**
     * 字典转换
     */
    protected List<CodeValue> dictByType(String type) {
        // Always empty here, so every DICT expression gives an empty map and leaves its field
        // unchanged unless a subclass overrides this method.
        return Collections.emptyList();
    }
}
