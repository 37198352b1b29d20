package app.map.view;

/** The same wrapping as Creator, under the name the models use. */
public interface Converter<P, I> extends Creator<P, I> {
    P convert(I impl);

    @Override
    default P create(I impl) {
        return convert(impl);
    }
}
