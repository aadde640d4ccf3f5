/*
 * Holds one page number, fixed at construction and read through getPage().
 */
package app.touch.model;

public class PageNumber {
    private int page;

    public PageNumber(int page) {
        this.page = page;
    }

    public int getPage() {
        return this.page;
    }
}
