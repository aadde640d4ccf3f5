/*
 * A type whose single constructor takes a string, and which declares no fields.
 */
package app.touch.model;

public class StringHolder {
    public StringHolder(String string) {

    }
}
