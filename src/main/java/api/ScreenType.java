package api;

/**
 * A kind of screen or page (for example the one a page names in its init data). Its name is what is
 * sent as a "screen_types" entry.
 */
public final class ScreenType {
    private final String name;

    public ScreenType(String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ScreenType && name.equals(((ScreenType) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
