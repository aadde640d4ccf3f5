/*
 * An empty class with no fields or methods, so instances carry no data.
 */
package app.touch.model;

public class Placeholder {
}
