package app.map.view;

/** Looks up the implementation behind a public object. */
public interface Accessor<P, I> {
    I get(P publicObject);
}
