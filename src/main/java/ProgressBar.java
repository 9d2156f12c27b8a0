/*
 * Draws a bar filled to a percentage parsed from its text, between the inherited background and
 * border; any text that is not an integer makes it 10.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget
{
    private int percent = 0;

    public ProgressBar(String name, int x, int y, int width, int height)
    {
        this.name = name;
        posX = x;
        posY = y;
        this.width = width;
        this.height = height;
	setText("10");
    }

    public final void setText(String text)
    {
        try
        {
            this.percent = Integer.parseInt(text);
        }
        catch (Exception e)
        {
            this.percent = 10;
        }
    }

    public final void paint(Graphics g, int offsetX, int offsetY)
    {
        super.paintBackground(g, offsetX, offsetY);

        g.setColor(this.textColor);
        // Width 100, padding 4 and percent 50 give (100 - 4 + 1) * 50 / 100 = 48 pixels, inset by
        // padding / 2 = 2.
        g.fillRect(posX + offsetX + (padding >> 1),
                   posY + offsetY + (padding >> 1),
                   (width - padding + 1) * percent / 100,
                   height - padding + 1);

        super.paintBorder(g, offsetX, offsetY);
    }
}
