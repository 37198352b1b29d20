package app.map.view;

/** The same lookup as Accessor, under the name the search models use. */
public interface Cache<P, I> extends Accessor<P, I> {
}
