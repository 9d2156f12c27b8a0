import javax.microedition.lcdui.Graphics;

public final class TextField extends Widget
{
    private TextPainter textPainter;

    private int textWidth;
    private int blinkCounter = 0;

    MenuController owner;

    public TextField(String name, String text, int x, int y, int width,
                     int height)
    {
	this.name = name;
        this.text = text;
        this.textWidth = this.font.stringWidth(text);

        this.textPainter = new TextPainter(text, x, y, width, height);
        this.textPainter.setTransparent(true);

        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;

        this.setSelectable(true);
    }

    public final void setAlignment(int textAlign)
    {
        super.textAlign = (byte)textAlign;
        this.textPainter.setAlignment(textAlign);
    }

    protected final void attach(ItemContainer target)
    {
        this.listener = target;
        this.setState(2);
        UiLoader.activate(owner);
    }

    public final void setText(String text)
    {
	super.setText(text);

        this.text = text;
        this.textWidth = super.font.stringWidth(this.text);
        this.textPainter.setText(text);
    }

    protected final void onPress()
    {
	listener.setStateAndUpdate(2);
	select();
    }

    public final void paint(Graphics g, int offsetX, int offsetY)
    {
	blinkCounter ++;
        super.paintBackground(g, offsetX, offsetY);

	switch (this.state)
	{
        case '\u0001':
	{
	    g.setColor(this.fillColor);

            // blinking caret after the text
            if (blinkCounter % 24 > 12)
            {
                g.drawLine(posX + offsetX + textWidth + super.padding,
			   posY + offsetY + (height - lineHeight) / 2,
			   posX + offsetX + textWidth + super.padding,
			   posY + offsetY + (height - lineHeight) / 2 + lineHeight);
            }

            break;
        }
	}

        this.textPainter.setTextColor(super.textColor);
        this.textPainter.paint(g, offsetX, offsetY);

        super.paintBorder(g, offsetX, offsetY);
    }
}
