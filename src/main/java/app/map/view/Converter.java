package app.map.view;

/** Wraps an implementation into a new public object. */
public interface Converter<P, I> {
    P convert(I impl);
}
