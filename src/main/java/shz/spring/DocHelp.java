/*
 * Runs the JDK javadoc tool in-process with DocHelp itself as the doclet, so javadoc calls the
 * static start method and leaves the parsed RootDoc in a static field for execute to read
 * afterwards. Source is given as a path or found from a class name. Callers receive either the
 * class array or separate callbacks per class, method and field.
 */
package shz.spring;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.FieldDoc;
import com.sun.javadoc.MethodDoc;
import com.sun.javadoc.RootDoc;
import com.sun.tools.javadoc.Main;

import java.io.File;
import java.util.Objects;
import java.util.function.Consumer;

import shz.core.FileHelp;
import shz.core.NullHelp;

/**
 * doc 辅助工具类
 */
public final class DocHelp {

    /**
     * Links the doclet callback to execute and holds the result of the most recent run.
     */
    private static RootDoc rootDoc;

    /**
     * 启动文档解析
     *
     * @return 成功失败
     */
    public static boolean start(RootDoc rootDoc) {
        // Invoked by the javadoc tool, not by callers, because this class is named as the doclet.
        DocHelp.rootDoc = rootDoc;
        return true;
    }

    /**
     * 执行文档解析
     */
    public static void execute(String path, Consumer<ClassDoc[]> consumer) {
        // A non-zero exit code means parsing failed, and the consumer is not called; -docletpath
        // points at the classpath root so javadoc can load this class.
        if (Main.execute(new String[]{"-doclet", DocHelp.class.getName(), "-docletpath", Objects.requireNonNull(DocHelp.class.getResource("/")).getPath(), "-encoding", "utf-8", path}) != 0) return;
        ClassDoc[] classes = rootDoc.classes();
        if (NullHelp.nonEmpty(classes)) {
            consumer.accept(classes);
        }
    }

    public static void execute(Class<?> cls, Consumer<ClassDoc[]> consumer) {
        String path = getPath(cls);
        if (path != null)
            execute(path, consumer);
    }

    private static String getPath(Class<?> cls) {
        File file = FileHelp.findFile("**/" + cls.getName().replace('.', '/') + ".java");
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * 执行文档解析
     */
    public static void execute(String path, Consumer<ClassDoc> cConsumer, Consumer<MethodDoc> mConsumer, Consumer<FieldDoc> fConsumer) {
        execute(path, classes -> {
            for (ClassDoc classDoc : classes) {
                if (cConsumer != null) cConsumer.accept(classDoc);
                if (mConsumer != null) {
                    // Passing false asks javadoc for every method, not only those kept by its
                    // access filter.
                    MethodDoc[] methods = classDoc.methods(false);
                    if (NullHelp.nonEmpty(methods))
                        for (MethodDoc methodDoc : methods) {
                            mConsumer.accept(methodDoc);
                        }
                }
                if (fConsumer != null) {
                    FieldDoc[] fields = classDoc.fields(false);
                    if (NullHelp.nonEmpty(fields)) {
                        for (FieldDoc fieldDoc : fields) {
                            fConsumer.accept(fieldDoc);
                        }
                    }
                }
            }
        });
    }

    public static void execute(Class<?> cls, Consumer<ClassDoc> cConsumer, Consumer<MethodDoc> mConsumer, Consumer<FieldDoc> fConsumer) {
        String path = getPath(cls);
        if (path != null) {
            execute(path, cConsumer, mConsumer, fConsumer);
        }
    }
}
