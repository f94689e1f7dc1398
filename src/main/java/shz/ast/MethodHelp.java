/*
 * Builds javac tree nodes from dotted strings. ident turns a name such as a.b.C into nested Select
 * nodes, and varDef, apply, newClass and assign build on it, so callers write names as text. visit
 * copies a method body into a new statement list and swaps each return for a statement the caller
 * supplies. The TreeMaker and Names come from the compilation that created this helper, and the
 * package-private constructor keeps creation inside the package.
 */
package shz.ast;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.tree.TreeTranslator;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;
import com.sun.tools.javac.util.Names;

import java.util.function.Function;

/**
 * 语法树构造辅助
 */
public final class MethodHelp {
    private final TreeMaker treeMaker;
    private final Names names;

    MethodHelp(TreeMaker treeMaker, Names names) {
        this.treeMaker = treeMaker;
        this.names = names;
    }

    /**
     * 以'.'分隔的名称，如java.lang.String、a.b.C.class
     */
    public JCTree.JCExpression ident(String dotted) {
        // "java.lang.String" gives Ident(java), then Select(lang), then Select(String). "X.class"
        // ends with a Select of class, which javac reads as a class literal. A name with no dot is
        // a single Ident.
        String[] parts = dotted.split("\\.");
        JCTree.JCExpression expr = treeMaker.Ident(names.fromString(parts[0]));
        for (int i = 1; i < parts.length; i++) expr = treeMaker.Select(expr, names.fromString(parts[i]));
        return expr;
    }

    public JCTree.JCVariableDecl varDef(long flags, String name, String type, JCTree.JCExpression init) {
        return varDef(flags, name, ident(type), init);
    }

    public JCTree.JCVariableDecl varDef(long flags, String name, JCTree.JCExpression type, JCTree.JCExpression init) {
        return treeMaker.VarDef(treeMaker.Modifiers(flags), names.fromString(name), type, init);
    }

    public JCTree.JCMethodInvocation apply(String method) {
        // No type arguments and no arguments, as in obj.close().
        return apply(method, List.nil());
    }

    /**
     * @param dottedArg 参数，如X.class或枚举常量
     */
    public JCTree.JCMethodInvocation apply(String method, String dottedArg) {
        return apply(method, List.of(ident(dottedArg)));
    }

    public JCTree.JCMethodInvocation apply(String method, List<JCTree.JCExpression> args) {
        // The method name is resolved like any dotted name. "shz.core.Help.joinKey" becomes a
        // static call through the full path, and "req.getId" becomes a call on a local variable.
        return treeMaker.Apply(List.nil(), ident(method), args);
    }

    public JCTree.JCNewClass newClass(String type, List<JCTree.JCExpression> args) {
        // Null enclosing instance and null class body give a plain new Type(args), not an
        // anonymous class.
        return treeMaker.NewClass(null, List.nil(), ident(type), args, null);
    }

    public JCTree.JCAssign assign(String name, JCTree.JCExpression expr) {
        return treeMaker.Assign(ident(name), expr);
    }

    public JCTree.JCBlock block(List<JCTree.JCStatement> statements) {
        // Flag 0 makes an ordinary block, not a static initializer.
        return treeMaker.Block(0, statements);
    }

    /**
     * 将body的语句追加到out，其中每个return(含嵌套，不含lambda及内部类中的)替换为func的结果
     */
    public void visit(ListBuffer<JCTree.JCStatement> out, JCTree.JCBlock body, Function<JCTree.JCStatement, JCTree.JCStatement> func) {
        // TreeTranslator rebuilds the tree; each visit method sets result to the node that
        // replaces the one visited.
        TreeTranslator translator = new TreeTranslator() {
            @Override
            public void visitReturn(JCTree.JCReturn tree) {
                // Returns nested in if, loop or try blocks also reach here, since the translator
                // descends into them.
                result = func.apply(tree);
            }

            @Override
            public void visitLambda(JCTree.JCLambda tree) {
                // A return in a lambda or in a local or anonymous class leaves that body, not the
                // method. These nodes are therefore kept whole and their contents are not visited.
                result = tree;
            }

            @Override
            public void visitClassDef(JCTree.JCClassDecl tree) {
                result = tree;
            }
        };
        // Statements are translated one by one and appended, so out keeps the body's order after
        // whatever the caller already put in it.
        for (JCTree.JCStatement statement : body.stats) out.append(translator.translate(statement));
    }
}
