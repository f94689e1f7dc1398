/*
 * Rewrites, at compile time, the body of each method carrying GetLocalCache or DelLocalCache so
 * that the original body runs inside LocalCacheManager.execute. The new body declares the manager
 * and a fresh CacheParam as locals, emits setter calls on the param from the annotation's values,
 * then hands the old body to execute as a lambda, returning its result for non-void methods. GET
 * and DEL differ only in which setters are emitted; both end with setKey, which builds the key
 * from the annotation's key literal and the method's parameters.
 */
package shz.spring.cache;

import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeTranslator;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

import shz.ast.BaseAnnotationProcessor;
import shz.ast.KeyHelp;
import shz.core.NullHelp;
import shz.core.ToSet;

/**
 * 本地缓存注解处理
 */
public final class LocalCacheAnnotationProcessor extends BaseAnnotationProcessor {
    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // No rewriting happens in a round that already has errors or in the final round; a note is
        // printed instead.
        if (roundEnv.errorRaised()) {
            messager.printMessage(Diagnostic.Kind.NOTE, "LocalCacheAnnotationProcessor:errorRaised");
        } else if (roundEnv.processingOver()) {
            messager.printMessage(Diagnostic.Kind.NOTE, "LocalCacheAnnotationProcessor:processingOver");
        } else {
            for (Element element : roundEnv.getElementsAnnotatedWith(GetLocalCache.class)) {
                final GetLocalCache getCache = element.getAnnotation(GetLocalCache.class);
                ((JCTree) javacTrees.getTree(element)).accept(new TreeTranslator() {
                    @Override
                    public void visitMethodDef(JCTree.JCMethodDecl jcMethodDecl) {
                        // The annotation instance is captured so the setter statements use this
                        // method's own values.
                        visitMethodDef0(jcMethodDecl, statements -> setCacheParam(getCache, statements, jcMethodDecl));

                        super.visitMethodDef(jcMethodDecl);
                    }
                });
            }

            for (Element element : roundEnv.getElementsAnnotatedWith(DelLocalCache.class)) {
                final DelLocalCache delCache = element.getAnnotation(DelLocalCache.class);
                ((JCTree) javacTrees.getTree(element)).accept(new TreeTranslator() {
                    @Override
                    public void visitMethodDef(JCTree.JCMethodDecl jcMethodDecl) {
                        visitMethodDef0(jcMethodDecl, statements -> setCacheParam(delCache, statements, jcMethodDecl));

                        super.visitMethodDef(jcMethodDecl);
                    }
                });
            }
        }
        // Returning false leaves the annotations unclaimed, so other processors may handle them
        // too.
        return false;
    }

    private void visitMethodDef0(JCTree.JCMethodDecl jcMethodDecl, Consumer<ListBuffer<JCTree.JCStatement>> setCacheParam) {
        // Trees created from here on take the method's position, so diagnostics in the rewritten
        // body point at the method.
        treeMaker.pos = jcMethodDecl.pos;

        ListBuffer<JCTree.JCStatement> statements = new ListBuffer<>();
        statements.append(methodHelp.varDef(Flags.PARAMETER, "localCacheManager$_", "shz.spring.cache.LocalCacheManager",
                methodHelp.apply("shz.spring.cache.LocalCacheManager.getInstance")));
        statements.append(methodHelp.varDef(Flags.PARAMETER, "cacheParam$_", "shz.core.cache.CacheParam",
                methodHelp.newClass("shz.core.cache.CacheParam", List.nil())));

        setCacheParam.accept(statements);

        // Void methods get a lambda with one unused Void parameter and execute's result is
        // discarded; other methods return execute's result from a no-argument lambda wrapping the
        // original body.
        if ("void".equals(jcMethodDecl.restype.type.toString())) {
            statements.append(treeMaker.Exec(methodHelp.apply("localCacheManager$_.execute", List.of(methodHelp.ident("cacheParam$_"),
                    treeMaker.Lambda(List.of(methodHelp.varDef(Flags.LAMBDA_METHOD, "unused$_", "Void", null)), jcMethodDecl.body)))));
        } else {
            statements.append(treeMaker.Return(methodHelp.apply("localCacheManager$_.execute", List.of(methodHelp.ident("cacheParam$_"),
                    treeMaker.Lambda(List.nil(), jcMethodDecl.body)))));
        }

        // The original block's flags are kept while its statements are replaced.
        jcMethodDecl.body = treeMaker.Block(jcMethodDecl.body.flags, statements.toList());
    }

    private void setCacheParam(GetLocalCache getCache, ListBuffer<JCTree.JCStatement> statements, JCTree.JCMethodDecl jcMethodDecl) {
        statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setOperate",
                "shz.spring.cache.LocalCacheOperate.GET")));
        // Only values differing from the annotation defaults are emitted, otherwise CacheParam
        // keeps its own initial values; a zero or negative time, timeout, nullKeySeconds or
        // ttlRefreshMillis emits nothing. For example time=5, unit=SECONDS emits setTime(5L) and
        // setUnit(TimeUnit.SECONDS) but no timeout call.
        if (getCache.time()>0)
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setTime",
                    List.of(treeMaker.Literal(TypeTag.LONG, getCache.time())))));
        if (getCache.unit()!=TimeUnit.MILLISECONDS)
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setUnit",
                    "java.util.concurrent.TimeUnit."+getCache.unit().name())));
        if (getCache.timeoutMillis()>0 && getCache.timeoutMillis()!=2000)
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setTimeoutMillis",
                    List.of(treeMaker.Literal(TypeTag.LONG, getCache.timeoutMillis())))));
        if (getCache.nullKeySeconds()>0 && getCache.nullKeySeconds()!=120)
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setNullKeySeconds",
                    List.of(treeMaker.Literal(TypeTag.INT, getCache.nullKeySeconds())))));
        if (getCache.ttlRefreshMillis()>0)
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setTtlRefreshMillis",
                    List.of(treeMaker.Literal(TypeTag.LONG, getCache.ttlRefreshMillis())))));

        setKey(getCache.key(), statements, jcMethodDecl);
    }

    private void setKey(String key, ListBuffer<JCTree.JCStatement> statements, JCTree.JCMethodDecl jcMethodDecl) {
        // The key literal is passed through KeyHelp.keys with CacheKey, that result again with
        // HashKey, both against the method's parameters, and the joined expression becomes
        // setKey's single argument.
        statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setKey", List.of(KeyHelp.joinKey(methodHelp,
                KeyHelp.keys(methodHelp, jcMethodDecl.params,
                        KeyHelp.keys(methodHelp, jcMethodDecl.params, ListBuffer.of(treeMaker.Literal(key)), "shz.core.cache.CacheKey", "keys"),
                        "shz.core.cache.HashKey", "keys")
        )))));
    }

    private void setCacheParam(DelLocalCache delCache, ListBuffer<JCTree.JCStatement> statements, JCTree.JCMethodDecl jcMethodDecl) {
        statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setOperate",
                "shz.spring.cache.LocalCacheOperate.DEL")));
        // Each prefix becomes a separate string argument to setKeys; with none declared, the call
        // is omitted.
        if (NullHelp.nonEmpty(delCache.keys())) {
            ListBuffer<JCTree.JCExpression> array = new ListBuffer<>();
            for (String s : delCache.keys()) array.append(treeMaker.Literal(s));
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setKeys", array.toList())));
        }

        setKey(delCache.key(), statements, jcMethodDecl);
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        // Only these two annotations are routed to this processor.
        return ToSet.asSet(GetLocalCache.class.getCanonicalName(), DelLocalCache.class.getCanonicalName());
    }
}
