package internal;

/**
 * Marks a constructor parameter that only tells overloads apart. No instance is ever made.
 */
public final class ConstructorMarker {

    private ConstructorMarker() {}
}
