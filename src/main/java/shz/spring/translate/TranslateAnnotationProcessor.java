/*
 * Rewrites, while javac compiles, the bodies of methods carrying Translate, GetMapping or
 * PostMapping so that every returned value passes through TranslateHandler.translate before it
 * leaves the method. Each such method gets two leading locals: the handler instance, and a result
 * holder set to null. Every return statement is swapped for a block that stores the returned
 * expression, translates it and returns the stored value. The type name handed to translate is
 * empty when the method carries Translate, and otherwise the return type's name. process returns
 * false, so other processors still see the same annotations.
 */
package shz.spring.translate;

import com.sun.source.tree.Tree;
import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeTranslator;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;

import shz.ast.BaseAnnotationProcessor;
import shz.core.AccessibleHelp;
import shz.core.ToSet;
import shz.core.cl.ClassLoaderHelp;

public final class TranslateAnnotationProcessor extends BaseAnnotationProcessor {

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // A round that already raised errors, or the final round, only gets a note and is never
        // rewritten.
        if (roundEnv.errorRaised()) {
            messager.printMessage(Diagnostic.Kind.NOTE, "TranslateAnnotationProcessor:errorRaised");
        } else if (roundEnv.processingOver()) {
            messager.printMessage(Diagnostic.Kind.NOTE, "TranslateAnnotationProcessor:processingOver");
        } else {
            // A set, so a method carrying several of the three annotations is rewritten once
            // rather than once per annotation.
            Set<Element> elements = new HashSet<>();
            elements.addAll(roundEnv.getElementsAnnotatedWith(Translate.class));
            elements.addAll(roundEnv.getElementsAnnotatedWith(GetMapping.class));
            elements.addAll(roundEnv.getElementsAnnotatedWith(PostMapping.class));
            for (Element element : elements) {
                javacTrees.getTree(element)
                        .accept(new TreeTranslator() {
                            @Override
                            public void visitMethodDef(JCTree.JCMethodDecl jcMethodDecl) {
                                // Methods without a body, such as abstract or interface methods,
                                // are skipped, as are return types javac has not resolved.
                                if (jcMethodDecl.body != null && jcMethodDecl.restype != null && jcMethodDecl.restype.type != null) {
                                    String type = jcMethodDecl.restype.type.toString();
                                    Class<?> cls = ClassLoaderHelp.load(type);
                                    // Void methods and return classes that AccessibleHelp.isCommon
                                    // accepts are left unchanged.
                                    if (cls != Void.class && cls != void.class && !AccessibleHelp.isCommon(cls)) {
                                        // An empty type makes translate skip its cached has(type)
                                        // check and always walk the result.
                                        visitMethodDef0(jcMethodDecl, element.getAnnotation(Translate.class) != null ? "" : type);
                                    }
                                }
                                super.visitMethodDef(jcMethodDecl);
                            }
                        });
            }
        }
        return false;
    }

    private void visitMethodDef0(JCTree.JCMethodDecl jcMethodDecl, String type) {
        // Generated tree nodes take the method's source position.
        treeMaker.pos = jcMethodDecl.pos;
        ListBuffer<JCTree.JCStatement> statements = new ListBuffer<>();
        statements.append(methodHelp.varDef(Flags.PARAMETER, "translateHandler$_"
                , "shz.spring.translate.TranslateHandler"
                , methodHelp.apply("shz.spring.translate.TranslateHandler.getInstance")
        ));
        // The TypeTag.BOT literal is the null literal, so result$_ starts as null with the
        // method's declared return type.
        statements.append(methodHelp.varDef(Flags.PARAMETER, "result$_"
                , jcMethodDecl.restype, treeMaker.Literal(TypeTag.BOT, null)
        ));
        // The callback turns each return into assign, translate, return, so the returned
        // expression is evaluated only once; all other statements are passed through as they are.
        methodHelp.visit(statements, jcMethodDecl.body, stat -> {
            if (stat.getKind() == Tree.Kind.RETURN) {
                JCTree.JCReturn jcReturn = (JCTree.JCReturn) stat;
                return methodHelp.block(List.of(
                        treeMaker.Exec(methodHelp.assign("result$_", jcReturn.expr)),
                        treeMaker.Exec(methodHelp.apply("translateHandler$_.translate"
                                , List.of(
                                        treeMaker.Literal(type),
                                        methodHelp.ident("result$_")
                                ))
                        ),
                        treeMaker.Return(methodHelp.ident("result$_"))
                ));
            }
            return stat;
        });
        // The new statement list replaces the body and keeps the flags of the old block.
        jcMethodDecl.body = treeMaker.Block(jcMethodDecl.body.flags, statements.toList());
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        return ToSet.asSet(
                Translate.class.getCanonicalName(),
                GetMapping.class.getCanonicalName(), PostMapping.class.getCanonicalName()
        );
    }
}
