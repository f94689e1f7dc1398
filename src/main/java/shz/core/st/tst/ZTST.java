/*
 * Ternary search trie keyed by char arrays. Each node holds one char; left and right hold smaller
 * and larger chars at the same position, and mid moves to the next position. Both public methods
 * lock the instance.
 */
package shz.core.st.tst;

/**
 * 三向单词查找树，key为char[]
 */
public final class ZTST {
    private static final class Node {
        private final char c;
        private Node left, mid, right;
        private Object val;

        private Node(char c) {
            this.c = c;
        }
    }

    private Node root;

    private ZTST() {
    }

    public static ZTST of() {
        return new ZTST();
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(char[] key) {
        if (key == null || key.length == 0) return null;
        Node x = root;
        int d = 0;
        while (x != null) {
            // Example: after put("ab"), get("a") stops at the 'a' node on the last index and
            // returns its val, which is null, since only the 'b' node below holds a value.
            if (key[d] < x.c) x = x.left;
            else if (key[d] > x.c) x = x.right;
            else if (d < key.length - 1) {
                x = x.mid;
                d++;
            } else return (T) x.val;
        }
        return null;
    }

    public synchronized void put(char[] key, Object val) {
        if (key == null || key.length == 0) return;
        root = put(root, key, val, 0);
    }

    private Node put(Node x, char[] key, Object val, int d) {
        // A missing node is created for key[d], so a new key grows the trie one node per remaining
        // char; on an existing key, the final node's val is replaced.
        if (x == null) x = new Node(key[d]);
        if (key[d] < x.c) x.left = put(x.left, key, val, d);
        else if (key[d] > x.c) x.right = put(x.right, key, val, d);
        else if (d < key.length - 1) x.mid = put(x.mid, key, val, d + 1);
        else x.val = val;
        return x;
    }
}
