package app.map.view;

/**
 * Initialises a public class, whose static block then registers its functors with the
 * implementation class.
 */
public final class ClassInitHelper {
    private ClassInitHelper() {
    }

    public static void init(Class<?> c) {
        try {
            Class.forName(c.getName(), true, c.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
