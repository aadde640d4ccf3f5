package app.touch.model;

public class TextHolder {
    private String text;

    public TextHolder(String text) {
        // This value is overwritten at once. A null argument leaves getText() returning null.
        this.text = "";
        this.text = text;
    }

    public String getText() {
        return this.text;
    }
}
