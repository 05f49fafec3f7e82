/*
 * Immutable pair of an integer size and a string value, both fixed at construction.
 */
package app.model;

public class SizedValue {
    private final int size;
    private final String value;

    public SizedValue(int size, String value) {
        this.size = size;
        this.value = value;
    }

    public int getSize() {
        return size;
    }

    public String getValue() {
        return value;
    }
}
