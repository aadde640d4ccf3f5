package app.touch.model;

public class TextHolder {
    private String text;

    public TextHolder(String text) {
        // A null argument leaves getText() returning null.
        this.text = text;
    }

    public String getText() {
        return this.text;
    }
}
