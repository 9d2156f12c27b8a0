import javax.microedition.lcdui.Graphics;

public final class TextPainter extends Widget
{
    // set by UiLoader for text areas: the text is broken into lines that fit the width
    boolean wrapText = false;
    private String[] lines = null;

    public TextPainter(String text, int x, int y, int width, int height)
    {
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
        this.setText(text);
    }

    public final void setText(String text)
    {
        // null becomes "", so paint() can always call text.length().
        if (null == text)
        {
            text = "";
        }

        // Only a changed text drops the cached lines. Setting the same text again keeps them.
        if (!text.equals(this.text))
        {
            super.setText(text);
            this.lines = null;
        }
    }

    /**
     * Paints the background or image, the text (wrapped when wrapText is set), every child at
     * its own screen position, then the border.
     */
    public final void paint(Graphics g, int offsetX, int offsetY)
    {
        super.paintBackground(g, offsetX, offsetY);

        if (this.text.length() > 0)
        {
            if (this.wrapText)
            {
                this.paintLines(g, offsetX, offsetY);
            }
            else
            {
                super.paintText(g, this.text, offsetX, offsetY);
            }
        }

        for (int i = 0; i < this.childCount; i++)
        {
            // Children get the same offset as this widget, because their positions are screen
            // pixels rather than relative to it.
            this.children[i].paint(g, offsetX, offsetY);
        }

        super.paintBorder(g, offsetX, offsetY);
    }

    private void paintLines(Graphics g, int offsetX, int offsetY)
    {
        // Lines are cached and cleared only by setText, so a later change to width, padding or
        // font keeps the old breaks.
        if (null == this.lines)
        {
            // as many characters per line as wide characters fit the width
            int perLine = (this.width - this.padding) / this.font.charWidth('中');

            if (perLine < 1)
            {
                perLine = 1;
            }

            int length = this.text.length();
            // Rounds up: 35 characters at 16 a line make 3 lines.
            this.lines = new String[(length + perLine - 1) / perLine];

            for (int i = 0; i < this.lines.length; i++)
            {
                int end = (i + 1) * perLine;

                if (end > length)
                {
                    end = length;
                }

                this.lines[i] = this.text.substring(i * perLine, end);
            }
        }

        int step = this.font.getHeight();
        g.setColor(this.textColor);

        // lines below the bottom of the box are not drawn
        for (int i = 0; (i < this.lines.length)
                 && ((this.padding >> 1) + (i + 1) * step <= this.height); i++)
        {
            g.drawString(this.lines[i], this.posX + offsetX + (this.padding >> 1),
                         this.posY + offsetY + (this.padding >> 1) + i * step,
                         Graphics.TOP | Graphics.LEFT);
        }
    }
}
