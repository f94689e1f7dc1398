/*
 * Builds the expression list for a generated cache key from a method's parameters. keys walks each
 * parameter's annotations and matches the given annotation by full or simple name. For each match
 * it appends either the parameter itself or getter calls for the properties named in the
 * annotation's attribute. joinKey wraps the collected list in one call to Help.joinKey, so at run
 * time the key is the non-empty values joined by ':'.
 */
package shz.ast;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;

/**
 * 缓存key的语法树构造
 */
public final class KeyHelp {
    private KeyHelp() {
    }

    /**
     * 对带有annotation注解的每个参数，attribute属性为空时追加参数本身，否则追加参数各属性的getter调用
     */
    public static ListBuffer<JCTree.JCExpression> keys(MethodHelp methodHelp, List<JCTree.JCVariableDecl> params, ListBuffer<JCTree.JCExpression> keys, String annotation, String attribute) {
        // For "a.b.Key" this gives "Key". With no dot, lastIndexOf is -1 and the whole name is
        // kept, so an annotation written with either its imported or its qualified name matches.
        String simpleName = annotation.substring(annotation.lastIndexOf('.') + 1);
        for (JCTree.JCVariableDecl param : params) {
            for (JCTree.JCAnnotation a : param.mods.annotations) {
                String type = a.annotationType.toString();
                if (!type.equals(annotation) && !type.equals(simpleName)) continue;
                ListBuffer<String> properties = new ListBuffer<>();
                for (JCTree.JCExpression arg : a.args) {
                    // Only name=value arguments for the requested attribute count. A bare value
                    // such as @Key("id") is a JCLiteral, not a JCAssign, so it is skipped.
                    if (!(arg instanceof JCTree.JCAssign) || !((JCTree.JCAssign) arg).lhs.toString().equals(attribute)) continue;
                    JCTree.JCExpression rhs = ((JCTree.JCAssign) arg).rhs;
                    // Both {"a","b"} and a single "a" reduce to a list of elements. Each element
                    // is cast to JCLiteral, so the attribute must be written with literal strings.
                    List<JCTree.JCExpression> values = rhs instanceof JCTree.JCNewArray ? ((JCTree.JCNewArray) rhs).elems : List.of(rhs);
                    for (JCTree.JCExpression value : values) properties.append(String.valueOf(((JCTree.JCLiteral) value).getValue()));
                }
                String name = param.name.toString();
                // No properties means the parameter is keyed as a whole. A matching annotation
                // repeated on one parameter appends again.
                if (properties.isEmpty()) keys.append(methodHelp.ident(name));
                for (String property : properties)
                    keys.append(methodHelp.apply(name + ".get" + Character.toUpperCase(property.charAt(0)) + property.substring(1)));
            }
        }
        return keys;
    }

    /**
     * 以':'连接非空部分的String表达式
     */
    public static JCTree.JCExpression joinKey(MethodHelp methodHelp, ListBuffer<JCTree.JCExpression> keys) {
        return methodHelp.apply("shz.core.Help.joinKey", keys.toList());
    }
}
