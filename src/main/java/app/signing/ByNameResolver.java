package app.signing;

public interface ByNameResolver
{
    /**
     * Looks up an X4.a_2 value by its name.
     */
    X4.a_2 findByName(String name);

}
