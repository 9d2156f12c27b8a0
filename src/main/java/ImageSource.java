/*
 * Declares a lookup that turns a path string into an lcdui Image.
 */
import javax.microedition.lcdui.Image;

public interface ImageSource
{
    Image resolveImage(String path);
}
