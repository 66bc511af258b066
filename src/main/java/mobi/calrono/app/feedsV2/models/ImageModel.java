/*
 * Plain holder for one image entry: the image string, its pic_color and its seq_id.
 */
package mobi.calrono.app.feedsV2.models;

public class ImageModel {
    public ImageModel() {
    }
    public String image;
    public String pic_color;
    public String seq_id;
}
