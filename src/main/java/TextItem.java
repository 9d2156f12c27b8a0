import javax.microedition.lcdui.Graphics;

public final class TextItem extends Widget
{
    public TextItem(String text, int x, int y, int width, int height)
    {
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
        this.setText(text);
        // The command defaults to the shown text; UiLoader replaces it for TEXT|COMMAND entries.
        this.setCommandText(text);
    }

    /**
     * Sends this entry's command text to the MenuController the UiLoader was created with.
     */
    public final void onSelect()
    {
        // Does nothing until UiLoader.create has registered a MenuController. The static owner
        // means the latest create() serves every item.
        if (null != UiLoader.owner)
        {
            UiLoader.owner.handleCommand(this.commandText);
        }
    }

    /**
     * Fire (16) selects the entry; used when a MenuList passes its keys on.
     */
    public final void onKey(int keyStates)
    {
        // Only a state of exactly 16 selects; fire held together with another key is ignored.
        if (keyStates == 16)
        {
            this.onSelect();
        }
    }

    public final void paint(Graphics g, int offsetX, int offsetY)
    {
        super.paintBackground(g, offsetX, offsetY);
        super.paintText(g, this.text, offsetX, offsetY);
        super.paintBorder(g, offsetX, offsetY);
    }
}
