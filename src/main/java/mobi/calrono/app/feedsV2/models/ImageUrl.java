package mobi.calrono.app.feedsV2.models;

/**
 * Holds a single package-private url string, with no accessors.
 */
public class ImageUrl {
    public ImageUrl() {
    }

    String url;
}
