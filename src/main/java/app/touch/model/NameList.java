package app.touch.model;

public class NameList {
    private String[] names;
    private int count;
    private int limit;

    public NameList(int count, int limit, String[] names) {
        // The 64-slot array is replaced by the caller's array, which is kept uncopied. count and
        // limit are not checked against its length.
        this.names = new String[64];
        this.count = count;
        this.limit = limit;
        this.names = names;
    }

    public int getCount() {
        return this.count;
    }

    public int getLimit() {
        return this.limit;
    }

    public String[] getNames() {
        return this.names;
    }
}
