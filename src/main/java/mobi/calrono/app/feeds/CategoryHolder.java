/*
 * Holds one mutable category string, read and written through a plain getter and setter.
 */
package mobi.calrono.app.feeds;

public class CategoryHolder {
    private String category;

    public void setEnabled(boolean b) {
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
