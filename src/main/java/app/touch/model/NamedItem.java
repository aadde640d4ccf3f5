/*
 * Abstract base whose subclasses supply a name through getName().
 */
package app.touch.model;

public abstract class NamedItem {
    public abstract String getName();
}
