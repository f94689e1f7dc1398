/*
 * Rewrites, at compile time, the javac syntax trees of methods marked with GetRedisCache or
 * DelRedisCache; both annotations have SOURCE retention, so they exist only for this step. Each
 * marked method body is replaced by generated statements. These look up a RedisCacheManager from
 * BeanContainer, build a RedisCacheParam, call its setters from the annotation values and the
 * method's key parameters, and then pass the original body as a lambda to the manager's execute.
 * treeMaker and methodHelp, inherited from BaseAnnotationProcessor, build every generated node.
 */
package shz.spring.redis;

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
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

import shz.ast.BaseAnnotationProcessor;
import shz.ast.KeyHelp;
import shz.core.NullHelp;
import shz.core.ToSet;

/**
 * @see RedisCacheManager#execute(RedisCacheParam, Supplier)
 */
public final class RedisCacheAnnotationProcessor extends BaseAnnotationProcessor {

    @Override
    public boolean process(Set<? extends TypeElement> annotation, RoundEnvironment env) {
        // In a round with errors, and in the final round, no trees are touched; only a note is
        // printed.
        if (env.errorRaised()) {
            messager.printMessage(Diagnostic.Kind.NOTE, "LocalCacheAnnotationProcessor:errorRaised");
        } else if (env.processingOver()) {
            messager.printMessage(Diagnostic.Kind.NOTE, "LocalCacheAnnotationProcessor:processingOver");
        } else {
            for (var element : env.getElementsAnnotatedWith(GetRedisCache.class)) {
                var getCache = element.getAnnotation(GetRedisCache.class);
                // The annotation targets methods only, so visitMethodDef receives the annotated
                // declaration itself. The super call then continues the normal traversal over the
                // rewritten body.
                javacTrees.getTree(element).accept(new TreeTranslator() {
                    @Override
                    public void visitMethodDef(JCTree.JCMethodDecl jcMethodDecl) {
                        visitMethodDef0(jcMethodDecl, s -> setCacheParam(getCache, s, jcMethodDecl));
                        super.visitMethodDef(jcMethodDecl);
                    }
                });
            }

            for (var element : env.getElementsAnnotatedWith(DelRedisCache.class)) {
                var delCache = element.getAnnotation(DelRedisCache.class);
                javacTrees.getTree(element).accept(new TreeTranslator() {
                    @Override
                    public void visitMethodDef(JCTree.JCMethodDecl jcMethodDecl) {
                        visitMethodDef0(jcMethodDecl, s -> setCacheParam(delCache, s, jcMethodDecl));
                        super.visitMethodDef(jcMethodDecl);
                    }
                });
            }
        }
        // Returning false leaves the annotations unclaimed, so other processors still see them.
        return false;
    }

    private void visitMethodDef0(JCTree.JCMethodDecl jcMethodDecl, Consumer<ListBuffer<JCTree.JCStatement>> setCacheParam) {
        // Positioning treeMaker at the method gives every generated node the method's source
        // position for diagnostics.
        treeMaker.pos = jcMethodDecl.pos;
        ListBuffer<JCTree.JCStatement> statements = new ListBuffer<>();
        // The generated locals carry a $_ suffix, which keeps them apart from the method's own
        // names. The emitted code amounts to: RedisCacheManager redisCacheManager$_ =
        // BeanContainer.get(RedisCacheManager.class); RedisCacheParam cacheParam$_ = new
        // RedisCacheParam();
        statements.append(methodHelp.varDef(Flags.PARAMETER, "redisCacheManager$_", "shz.spring.redis.RedisCacheManager", methodHelp.apply("shz.spring.BeanContainer.get", "shz.spring.redis.RedisCacheManager.class")));
        statements.append(methodHelp.varDef(Flags.PARAMETER, "cacheParam$_", "shz.spring.redis.RedisCacheParam", methodHelp.newClass("shz.spring.redis.RedisCacheParam", List.nil())));
        // The setter calls must be appended here, after the two declarations and before the
        // execute call, so that they run on the new param before it is passed along.
        setCacheParam.accept(statements);
        // A void method cannot return the call's result. Its body becomes a one-parameter lambda
        // taking an unused Void argument, and the call becomes a plain statement.
        if ("void".equals(jcMethodDecl.restype.type.toString())) {
            statements.append(treeMaker.Exec(methodHelp.apply("redisCacheManager$_.execute",
                    List.of(methodHelp.ident("cacheParam$_"),
                            treeMaker.Lambda(List.of(methodHelp.varDef(Flags.LAMBDA_METHOD, "unused$_", "Void", null)),
                                    jcMethodDecl.body)))));
        } else {
            // A non-void method gets a no-argument lambda around its original body, and returns
            // whatever execute returns.
            statements.append(treeMaker.Return(methodHelp.apply("redisCacheManager$_.execute",
                    List.of(methodHelp.ident("cacheParam$_"),
                            treeMaker.Lambda(List.nil(), jcMethodDecl.body)))));
        }
        // The new block keeps the original body's flags, while its statements are fully replaced
        // by the generated ones.
        jcMethodDecl.body = treeMaker.Block(jcMethodDecl.body.flags, statements.toList());
    }

    private void setCacheParam(GetRedisCache getCache, ListBuffer<JCTree.JCStatement> statements, JCTree.JCMethodDecl jcMethodDecl) {
        statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setOperate", "shz.spring.redis.GetJco." + getCache.operate().name())));
        if (getCache.time() > 0) {
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setTime", List.of(treeMaker.Literal(TypeTag.LONG, getCache.time())))));
        }
        if (getCache.unit() != TimeUnit.MILLISECONDS) {
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setUnit", "java.util.concurrent.TimeUnit." + getCache.unit().name())));
        }
        // A value of 2000, or any value of zero or below, emits nothing and leaves
        // RedisCacheParam's own value in place.
        if (getCache.timeoutMillis() > 0 && getCache.timeoutMillis() != 2000) {
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setTimeoutMillis", List.of(treeMaker.Literal(TypeTag.LONG, getCache.timeoutMillis())))));
        }
        // The same applies here with 120: that value, or any value of zero or below, produces no
        // call.
        if (getCache.nullKeySeconds() > 0 && getCache.nullKeySeconds() != 120) {
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setNullKeySeconds", List.of(treeMaker.Literal(TypeTag.INT, getCache.nullKeySeconds())))));
        }
        if (getCache.ttlRefreshMillis() > 0) {
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setTtlRefreshMillis", List.of(treeMaker.Literal(TypeTag.LONG, getCache.ttlRefreshMillis())))));
        }

        // The default -1, or any negative db, emits no setDb call.
        if (getCache.db() > -1) {
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setDb", List.of(treeMaker.Literal(TypeTag.INT, getCache.db())))));
        }

        setKey(getCache.key(), statements, jcMethodDecl);
    }

    /**
     * setKey is always emitted. Its argument is built by KeyHelp.joinKey from the annotation's key
     * literal followed by whatever KeyHelp.keys gathers from parameters marked
     * shz.core.cache.CacheKey. An empty key literal is still passed in first.
     */
    private void setKey(String cacheKey, ListBuffer<JCTree.JCStatement> statements, JCTree.JCMethodDecl jcMethodDecl) {
        statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setKey", List.of(
                KeyHelp.joinKey(methodHelp,
                        KeyHelp.keys(methodHelp, jcMethodDecl.params, ListBuffer.of(treeMaker.Literal(cacheKey)), "shz.core.cache.CacheKey", "keys")
                )
        ))));

        ListBuffer<JCTree.JCExpression> keys = new ListBuffer<>();
        // Only parameters marked shz.core.cache.HashKey feed this buffer. It starts empty, so
        // setHashKey is emitted only when such a parameter exists.
        KeyHelp.keys(methodHelp, jcMethodDecl.params, keys, "shz.core.cache.HashKey", "keys");
        if (keys.size() > 0) {
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setHashKey", List.of(
                    KeyHelp.joinKey(methodHelp, keys))
            )));
        }
    }

    /**
     * Deletes carry no expiry settings. Only the operation, the optional hash field names, the db
     * and the key are written.
     */
    private void setCacheParam(DelRedisCache delCache, ListBuffer<JCTree.JCStatement> statements, JCTree.JCMethodDecl jcMethodDecl) {
        statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setOperate", "shz.spring.redis.DelJco." + delCache.operate().name())));
        // Each configured field name becomes a string literal argument of a single setKeys call.
        // Example: keys = {"a", "b"} yields cacheParam$_.setKeys("a", "b").
        if (NullHelp.nonEmpty(delCache.keys())) {
            ListBuffer<JCTree.JCExpression> array = new ListBuffer<>();
            for (String s : delCache.keys()) {
                array.append(treeMaker.Literal(s));
            }
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setKeys", array.toList())));
        }
        if (delCache.db() > -1) {
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setDb", List.of(treeMaker.Literal(TypeTag.INT, delCache.db())))));
        }
        setKey(delCache.key(), statements, jcMethodDecl);
    }

    /**
     * Canonical names are used because javac matches supported annotation types by their fully
     * qualified names.
     */
    @Override
    public Set<String> getSupportedAnnotationTypes() {
        return ToSet.asSet(
                GetRedisCache.class.getCanonicalName(),
                DelRedisCache.class.getCanonicalName()
        );
    }
}
