package app.map.view;

/** The same lookup as Accessor, under the name the road elements use. */
public interface ElementFactory<P, I> extends Accessor<P, I> {
}
