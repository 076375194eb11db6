/*
 * Resolves an object from a Provider, whose get() supplies the value.
 */
package lazy;

public interface LazyResolver {
    Object resolve(Provider factory);

    public interface Provider {
       public Object get();
    }
}
