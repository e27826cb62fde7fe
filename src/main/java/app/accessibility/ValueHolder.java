/*
 * Immutable holder for a single arbitrary object, set once at construction.
 */
package app.accessibility;

public class ValueHolder {
    private final Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
