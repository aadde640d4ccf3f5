/*
 * Holds one title string, set at construction and returned by getTitle().
 */
package app.touch.model;

public class Title {
    private String title;

    public Title(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }
}
