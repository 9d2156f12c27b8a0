/*
 * A fixed-position, fixed-size widget that draws its text with the painting helpers it inherits.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemPainter extends Widget
{
    public ItemPainter(String name, int x, int y, int width, int height)
    {
        this.name = name;
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
    }

    public final void paint(Graphics g, int offsetX, int offsetY)
    {
        // The background goes first so the text stays visible, and the border goes last so it sits
        // on top.
        super.paintBackground(g, offsetX, offsetY);
        super.paintText(g, this.text, offsetX, offsetY);
        super.paintBorder(g, offsetX, offsetY);
    }
}
