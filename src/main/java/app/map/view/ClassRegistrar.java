package app.map.view;

/** The same as ClassInitHelper, under the name the models use. */
public final class ClassRegistrar {
    private ClassRegistrar() {
    }

    public static void register(Class<?> c) {
        ClassInitHelper.init(c);
    }
}
