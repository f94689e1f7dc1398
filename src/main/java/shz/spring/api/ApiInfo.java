/*
 * Collects and matches web endpoints. A tree is keyed first by HTTP method and then by path
 * segment, and it stores one value per route, with every {} segment sent to a single wildcard
 * child. Lookups prefer a literal segment and fall back to the wildcard. The static side scans
 * controller beans and works out each handler method's path, HTTP method, permission and login
 * flag. It attaches javadoc from DocHelp and hands the result to a callback, first collapsing
 * {name} placeholders to {} so paths fit the tree.
 */
package shz.spring.api;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.MethodDoc;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import shz.core.AccessibleHelp;
import shz.core.FileHelp;
import shz.core.NullHelp;
import shz.core.RegexHelp;
import shz.core.msg.ServerFailureMsg;
import shz.core.tuple.Tuple3;
import shz.spring.BeanContainer;
import shz.spring.DocHelp;

public final class ApiInfo<T> {

    private T data;
    /**
     * Wildcard branch for {} segments, while childes holds literal segments and, on the root only,
     * HTTP method names.
     */
    private ApiInfo<T> child;
    private Map<String, ApiInfo<T>> childes;

    private ApiInfo() {
    }

    /**
     * Only the root starts with a map; inner nodes create theirs lazily in put.
     */
    public static <T> ApiInfo<T> of() {
        ApiInfo<T> apiInfo = new ApiInfo<T>();
        apiInfo.childes = new HashMap<>();
        return apiInfo;
    }

    public final void put(String method, String path, T data) {
        ApiInfo<T> apiInfo = childes.computeIfAbsent(method, k -> new ApiInfo<T>());
        String[] array = format(path).split("/");
        for (int i = 0; i < array.length; i++) {
            String key = array[i];
            // Only the exact token {} counts as a wildcard, so named placeholders must already be
            // collapsed, as formatPath does.
            if (key.length() == 2 && key.charAt(0) == '{' && key.charAt(1) == '}') {
                if (apiInfo.child == null) {
                    apiInfo.child = new ApiInfo<T>();
                }
                apiInfo = apiInfo.child;
            } else {
                if (apiInfo.childes == null) {
                    apiInfo.childes = new HashMap<>();
                }
                apiInfo = apiInfo.childes.computeIfAbsent(key, k -> new ApiInfo<T>());
            }
        }
        // Registering the same method and path again replaces the earlier data.
        apiInfo.data = data;
    }

    /**
     * Strips one leading and one trailing slash but keeps a single character as is: "/a/b/"
     * becomes "a/b", and "/" stays "/". Splitting "/" on "/" yields no segments, so the root path
     * is stored on the method node itself.
     */
    private String format(String path) {
        if (path.length() == 1) {
            return path;
        }
        if (path.charAt(0) == '/') {
            path = path.substring(1);
        }
        if (path.length() == 1) {
            return path;
        }
        if (path.charAt(path.length() - 1) == '/') {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    public final T get(String method, String path) {
        ApiInfo<T> apiInfo = childes.get(method);
        if (apiInfo == null) {
            return null;
        }

        String[] array = format(path).split("/");
        for (int i = 0; i < array.length; i++) {
            // A wildcard child wins unless this node has a literal child for the segment; if that
            // literal branch later has no match, null is returned without trying the wildcard.
            if (apiInfo.child != null && (apiInfo.childes == null || !apiInfo.childes.containsKey(array[i]))) {
                apiInfo = apiInfo.child;
            } else {
                if (apiInfo.childes == null) {
                    return null;
                }
                apiInfo = apiInfo.childes.get(array[i]);
                if (apiInfo == null) {
                    return null;
                }
            }
        }

        // Null when the path ends on a node that was only passed through and never registered.
        return apiInfo.data;
    }

    public static void consumerDto(BiConsumer<ApiInfoDto, Method> consumer, BiFunction<String, String, Integer> pathFun) {
        // Shared by both scans so that a bean returned by each of them is processed once.
        Set<String> beanNames = new HashSet<>();
        // 提取所有controller中的方法
        BeanContainer.consumerBeanAnnotatedWith(RestController.class, (name, bean) -> consumerDto0(consumer, pathFun, beanNames, name, bean));
        BeanContainer.consumerBeanAnnotatedWith(Controller.class, (name, bean) -> consumerDto0(consumer, pathFun, beanNames, name, bean));
    }

    private static void consumerDto0(BiConsumer<ApiInfoDto, Method> consumer, BiFunction<String, String, Integer> pathFun, Set<String> beanNames, String beanName, Object bean) {
        if (beanNames.contains(beanName)) {
            return;
        }
        beanNames.add(beanName);
        Object targetBean = BeanContainer.getTargetBean(bean);
        Class<?> cls = targetBean.getClass();
        String typeName = cls.getTypeName();

        // 类权限
        Permission cPermission = cls.getAnnotation(Permission.class);
        int cPer;
        if (cPermission == null) {
            cPer = 0;
        } else {
            cPer = cPermission.value();
            ServerFailureMsg.requireNon(cPer < 0, "类:%s,权限值不能小于0", typeName);
        }

        // Doc results arrive through callbacks, and methods are keyed by name, so overloads keep
        // only the last doc seen.
        AtomicReference<ClassDoc> classDocRef = new AtomicReference<>();
        Map<String, MethodDoc> methodDocMap = new HashMap<>();
        DocHelp.execute(cls, classDocRef::set, methodDoc -> methodDocMap.put(methodDoc.name(), methodDoc), null);

        // 类路径
        ApiInfoDto cDto = apiInfoDto(cls.getAnnotation(RequestMapping.class)
                , a -> Tuple3.apply(a.path(), a.value(), null));
        // Without a class-level RequestMapping, method paths stand alone.
        String basePath = cDto == null ? "" : cDto.path;
        AccessibleHelp.methods(cls, m -> {
            ApiInfoDto dto = apiInfoDto(m.getAnnotation(RequestMapping.class)
                    , a -> Tuple3.apply(a.path(), a.value(), a.method().length == 0 ? "GET" : a.method()[0].name()));
            if (dto == null) {
                dto = apiInfoDto(m.getAnnotation(GetMapping.class), a -> Tuple3.apply(a.path(), a.value(), "GET"));
            }
            if (dto == null) {
                dto = apiInfoDto(m.getAnnotation(PostMapping.class), a -> Tuple3.apply(a.path(), a.value(), "POST"));
            }
            if (dto == null) {
                dto = apiInfoDto(m.getAnnotation(PutMapping.class), a -> Tuple3.apply(a.path(), a.value(), "PUT"));
            }
            if (dto == null) {
                dto = apiInfoDto(m.getAnnotation(PatchMapping.class), a -> Tuple3.apply(a.path(), a.value(), "PATCH"));
            }
            if (dto == null) {
                dto = apiInfoDto(m.getAnnotation(DeleteMapping.class), a -> Tuple3.apply(a.path(), a.value(), "DELETE"));
            }
            if (dto == null) {
                return false;
            }
            // notePath keeps the raw joined path for pathFun and docs, while path has its
            // placeholders collapsed, for example "/user/{id}" to "/user/{}", and is given a
            // leading slash.
            dto.notePath = FileHelp.jointPath(basePath, dto.path);
            dto.path = FileHelp.jointPath(formatPath(basePath), formatPath(dto.path));
            if (NullHelp.isBlank(dto.path)) {
                dto.path = "/";
            } else if (dto.path.charAt(0) != '/') {
                dto.path = '/' + dto.path;
            }

            String methodName = m.getName();
            // 方法权限
            Permission permission = m.getAnnotation(Permission.class);
            boolean login;
            int per;
            if (permission == null) {
                Integer per0;
                // Without @Permission, pathFun may supply a positive value, which also requires
                // login; null, zero or a negative value leaves the endpoint open.
                if (pathFun != null && (per0 = pathFun.apply(dto.notePath, dto.path)) != null && per0 > 0) {
                    login = true;
                    per = per0;
                } else {
                    login = false;
                    per = 0;
                }
            } else {
                ServerFailureMsg.requireNon(permission.value() < 0, "类:%s,方法:%s,权限值不能小于0", typeName, methodName);
                login = true;

                // An explicit 0 means login is required with no permission level; otherwise the
                // class value is added, so class 10 and method 2 give 12.
                if (permission.value() == 0) {
                    per = 0;
                } else {
                    per = cPer + permission.value();
                }
            }

            dto.permission = per;
            dto.login = login;
            dto.classDoc = classDocRef.get();
            dto.methodDoc = methodDocMap.get(m.getName());
            consumer.accept(dto, m);
            return false;
        });
    }

    private static String formatPath(String path) {
        if (NullHelp.isBlank(path)) {
            return "";
        }
        // Expressions are resolved before placeholders are collapsed, so "/item/{id}/{type}"
        // becomes "/item/{}/{}".
        return RegexHelp.replace(BeanContainer.getExpressionProperty(path), "\\{[^}]+?\\}", matcher -> "{}");
    }

    private static <A extends Annotation> ApiInfoDto apiInfoDto(A a, Function<A, Tuple3<String[], String[], String>> func) {
        ApiInfoDto dto = null;
        if (a != null) {
            Tuple3<String[], String[], String> tuple3 = func.apply(a);
            dto = new ApiInfoDto();
            // path takes precedence over value, only the first entry of either is used, and if
            // both are empty the path is empty.
            dto.path = tuple3._1.length != 0 ? tuple3._1[0] : (tuple3._2.length != 0 ? tuple3._2[0] : "");
            dto.method = tuple3._3;
        }
        return dto;
    }

}
