package app.map.view;

/** A named layer of the map widget; two schemes with the same name are the same layer. */
public class MapScheme {
    private final String name;

    public MapScheme(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MapScheme && name.equals(((MapScheme) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
