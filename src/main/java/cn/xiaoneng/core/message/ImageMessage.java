package cn.xiaoneng.core.message;

/**
 * An image to send: the file, its thumbnail, and type 0 for a picture.
 */
public class ImageMessage {
    public String filePath;
    public String thumbPath;
    public int type;
}
