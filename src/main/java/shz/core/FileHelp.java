/*
 * File system helpers. findFile searches the working directory tree for a glob match, and
 * jointPath joins two path strings with exactly one slash between them.
 */
package shz.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * 文件辅助
 */
public final class FileHelp {
    private FileHelp() {
    }

    /**
     * 在工作目录下查找第一个匹配glob的文件
     */
    public static File findFile(String glob) {
        Path root = Paths.get(System.getProperty("user.dir"));
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + glob);
        try (Stream<Path> paths = Files.walk(root)) {
            return paths.filter(p -> matcher.matches(root.relativize(p))).findFirst().map(Path::toFile).orElse(null);
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 以单个'/'连接两段路径
     */
    public static String jointPath(String path, String sub) {
        if (NullHelp.isEmpty(path)) return sub == null ? "" : sub;
        if (NullHelp.isEmpty(sub)) return path;
        // "a/" and "/b" give "a/b", and "a" and "b" also give "a/b". A null or empty side returns
        // the other, and two null sides give an empty string.
        boolean end = path.charAt(path.length() - 1) == '/', start = sub.charAt(0) == '/';
        if (end && start) return path + sub.substring(1);
        return end || start ? path + sub : path + '/' + sub;
    }
}
