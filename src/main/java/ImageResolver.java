/*
 * Looks up a preloaded image from a path such as "img/head/12.png": the text between the first and
 * last '/' ("head") picks one of seven image arrays on the owner's game state, and the number
 * before the last '.' (12) indexes it. An empty path or an unknown folder returns null.
 */
import javax.microedition.lcdui.Image;

final class ImageResolver implements ImageSource
{
    private final MenuController owner;

    ImageResolver(MenuController owner)
    {
	this.owner = owner;
    }
    public final Image resolveImage(String path)
    {
        if (path.length() > 0)
        {
            String subDir = path.substring(path.indexOf('/') + 1,
                                           path.lastIndexOf('/'));
            // A non-numeric file name throws NumberFormatException, and an index past the array's
            // end throws ArrayIndexOutOfBoundsException.
            int imageIndex = Integer.valueOf(
                path.substring(path.lastIndexOf('/') + 1,
                               path.lastIndexOf('.')))
                .intValue();

            if (subDir.equals("wz"))        return owner.gameState.wzImages[imageIndex];
            if (subDir.equals("jm"))        return owner.gameState.jmImages[imageIndex];
            if (subDir.equals("xue"))       return owner.gameState.xueImages[imageIndex];
            if (subDir.equals("daoju"))     return owner.gameState.itemImages[imageIndex];
            if (subDir.equals("number1"))   return owner.gameState.number1Images[imageIndex];
            if (subDir.equals("smallMap"))  return owner.gameState.smallMapImages[imageIndex];
            if (subDir.equals("head"))      return owner.gameState.headImages[imageIndex];
        }

        return null;
    }
}
