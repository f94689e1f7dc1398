/*
 * Stand-in for com.sun.tools.javadoc.Main, removed from the JDK after 12: only the call shz-spring makes.
 * It hands the parsing to the JDK's own javadoc tool (javax.tools.DocumentationTool) with a
 * jdk.javadoc.doclet.Doclet adapter, then calls the old-style doclet's static start(RootDoc).
 */
package com.sun.tools.javadoc;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.Doc;
import com.sun.javadoc.FieldDoc;
import com.sun.javadoc.MethodDoc;
import com.sun.javadoc.RootDoc;
import com.sun.source.doctree.DocCommentTree;
import com.sun.source.doctree.TextTree;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.ElementFilter;
import javax.tools.DocumentationTool;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import jdk.javadoc.doclet.Doclet;
import jdk.javadoc.doclet.DocletEnvironment;
import jdk.javadoc.doclet.Reporter;

public final class Main {
    private static String docletName;

    private Main() {
    }

    /**
     * Reads -doclet, -encoding and the source paths (files or folders); -docletpath is ignored.
     *
     * @return 0 when the doclet ran and returned true
     */
    public static synchronized int execute(String[] args) {
        String encoding = null;
        List<File> sources = new ArrayList<>();
        // Any argument other than -doclet, -encoding and -docletpath is read as a source file or
        // folder. Other options of the JDK javadoc tool, such as -sourcepath, are therefore taken
        // as paths here instead of being understood.
        for (int i = 0; i < args.length; i++) {
            if ("-doclet".equals(args[i])) docletName = args[++i];
            else if ("-encoding".equals(args[i])) encoding = args[++i];
            else if ("-docletpath".equals(args[i])) i++;
            else sources.addAll(javaFiles(new File(args[i])));
        }
        DocumentationTool tool = ToolProvider.getSystemDocumentationTool();
        try (StandardJavaFileManager fileManager = tool.getStandardFileManager(null, null,
                encoding == null ? null : Charset.forName(encoding))) {
            // -private is always passed, so private classes and members reach the doclet, whereas
            // the JDK javadoc tool by default documents only public and protected ones.
            List<String> options = List.of("-private", "-quiet", "-classpath", System.getProperty("java.class.path"));
            Iterable<? extends JavaFileObject> units = fileManager.getJavaFileObjectsFromFiles(sources);
            return tool.getTask(null, fileManager, null, Adapter.class, options, units).call() ? 0 : 1;
        } catch (IOException e) {
            return 1;
        }
    }

    private static List<File> javaFiles(File file) {
        if (!file.isDirectory()) return List.of(file);
        try (Stream<Path> paths = Files.walk(file.toPath())) {
            return paths.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList());
        } catch (IOException e) {
            return List.of();
        }
    }

    /** the new-style doclet that builds the old-style RootDoc and calls the old doclet's start(RootDoc) */
    public static final class Adapter implements Doclet {
        @Override
        public void init(Locale locale, Reporter reporter) {
        }

        @Override
        public String getName() {
            return "com.sun.tools.javadoc.Main.Adapter";
        }

        @Override
        public Set<? extends Option> getSupportedOptions() {
            return Collections.emptySet();
        }

        @Override
        public SourceVersion getSupportedSourceVersion() {
            return SourceVersion.latestSupported();
        }

        @Override
        public boolean run(DocletEnvironment env) {
            ClassDoc[] classes = ElementFilter.typesIn(env.getIncludedElements()).stream()
                    .map(type -> new TypeDoc(env, type)).toArray(ClassDoc[]::new);
            RootDoc root = () -> classes;
            try {
                Object ok = Class.forName(docletName).getMethod("start", RootDoc.class).invoke(null, root);
                return !Boolean.FALSE.equals(ok);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String commentText(DocletEnvironment env, Element element) {
        DocCommentTree tree = env.getDocTrees().getDocCommentTree(element);
        return tree == null ? "" : tree.getFullBody().stream()
                .map(doc -> doc instanceof TextTree ? ((TextTree) doc).getBody() : doc.toString()).collect(Collectors.joining()).trim();
    }

    /** filter: leave out private members, as the old API did */
    private static MemberDoc[] members(DocletEnvironment env, List<? extends Element> elements, boolean filter) {
        return elements.stream().filter(e -> !filter || !e.getModifiers().contains(Modifier.PRIVATE))
                .map(e -> new MemberDoc(e.getSimpleName().toString(), commentText(env, e))).toArray(MemberDoc[]::new);
    }

    private static class NamedDoc implements Doc {
        private final String name, comment;

        private NamedDoc(String name, String comment) {
            this.name = name;
            this.comment = comment;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public String commentText() {
            return comment;
        }
    }

    private static final class MemberDoc extends NamedDoc implements MethodDoc, FieldDoc {
        private MemberDoc(String name, String comment) {
            super(name, comment);
        }
    }

    private static final class TypeDoc extends NamedDoc implements ClassDoc {
        private final DocletEnvironment env;
        private final TypeElement type;

        private TypeDoc(DocletEnvironment env, TypeElement type) {
            super(type.getSimpleName().toString(), Main.commentText(env, type));
            this.env = env;
            this.type = type;
        }

        @Override
        public MethodDoc[] methods(boolean filter) {
            return members(env, ElementFilter.methodsIn(type.getEnclosedElements()), filter);
        }

        @Override
        public FieldDoc[] fields(boolean filter) {
            return members(env, ElementFilter.fieldsIn(type.getEnclosedElements()), filter);
        }
    }
}
