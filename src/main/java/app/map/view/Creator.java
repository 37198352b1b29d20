package app.map.view;

/** Wraps an implementation into a new public object. */
public interface Creator<P, I> {
    P create(I impl);
}
