import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget
{
    public Font font = Font.getFont(Font.FACE_SYSTEM,
				    Font.STYLE_PLAIN,
				    Font.SIZE_SMALL);
    byte maxItems = 127;
    public Widget[] children;
    private Image image = null;
    private Image selectedImage = null;
    private byte imageTransform = 0;
    private byte selectedImageTransform = 0;
    ItemContainer listener;
    byte lineHeight = (byte)font.charWidth('中');
    byte padding = 4;
    byte textAlign = 1;
    private byte imageAlign = 1;
    public int posX;
    public int posY;
    public int width;
    public int height;
    byte columns = 1;
    byte step = 1;
    protected boolean transparent = true;
    protected int backColor = 0x444444;
    protected boolean showBorder = true;
    protected int borderColor = 0xFFFFFF;
    protected int textColor = 0xFFFFFF;
    protected char state = '\0';
    protected int focusColor = 0xFFFFFF;
    protected int fillColor = 0x999999;
    protected byte index;
    public byte count;
    public byte selectedIndex = 0;
    private boolean selectable;
    public byte childCount;
    protected byte mode;
    public String name = "";
    protected String commandText = "command";
    protected String text = "";
    private int textWidth;
    private int imageWidth;
    private int imageHeight;
    private int selectedImageWidth;
    private int selectedImageHeight;

    public final void setImage(Image image)
    {
        this.image = image;

        if (null != this.image)
        {
            imageWidth = this.image.getWidth();
            imageHeight = this.image.getHeight();
        }
    }

    public final void setSelectedImage(Image image)
    {
        this.selectedImage = image;

        if (null != this.selectedImage)
        {
            selectedImageWidth = this.selectedImage.getWidth();
            selectedImageHeight = this.selectedImage.getHeight();
        }
    }

    public final void setTransparent(boolean transparent)
    {
        this.transparent = transparent;
    }

    public final void setTextColor(int color)
    {
        textColor = color;

        for (int i = 0; i < childCount; i++)
        {
            children[i].setTextColor(textColor);
        }
    }

    public final void setBackColor(int color)
    {
        backColor = color;
    }

    public final void setShowBorder(boolean showBorder)
    {
        this.showBorder = showBorder;
    }

    public final void setBorderColor(int color)
    {
        borderColor = color;

        for (int i = 0; i < childCount; i++)
        {
            children[i].setBorderColor(borderColor);
        }
    }

    public final void setState(int value)
    {
        this.state = (char) value;
    }

    public final void setFocusColor(int color)
    {
        this.focusColor = color;
    }

    public final void setFillColor(int color)
    {
        this.fillColor = color;
    }

    public final void setCommandText(String text)
    {
        this.commandText = text;
    }

    public void setText(String text)
    {
	if (!text.equals(this.text))
        {
	    this.text = text;
	    this.textWidth = this.font.stringWidth(this.text);
	}
    }

    public void setAlignment(int textAlign)
    {
        this.textAlign = (byte)textAlign;
    }

    public final void setImageAlign(int imageAlign)
    {
        this.imageAlign = (byte)imageAlign;
    }

    public final void setSelectable(boolean value)
    {
        this.selectable = value;
    }

    protected final boolean isSelectable()
    {
	return selectable;
    }

    protected final void setIndex(int index)
    {
        this.index = (byte) index;
    }

    public void onKey(int keyStates)
    {
    }

    public final void select()
    {
        this.state = '\u0001';
    }

    public void onSelect()
    {
    }

    protected void attach(ItemContainer target)
    {
    }

    public void paint(Graphics g, int offsetX, int offsetY)
    {
    }

    public final void setImageTransform(int transform)
    {
	this.imageTransform = (byte)transform;
    }

    public final void setSelectedImageTransform(int transform)
    {
	this.selectedImageTransform = (byte)transform;
    }

    public final Widget findChild(String name)
    {
        Widget result = null;

        for (int i = 0; i < childCount; i++)
        {
            if (this.children[i].name.equals(name))
            {
                result = this.children[i];
                break;
            }
        }

        return result;
    }

    protected final void navigate(int key)
    {
        switch (key)
        {
        case 2:
	{
	    selectedIndex += step;

            if ((selectedIndex > count - step) && (selectedIndex > count - 1))
            {
                if (selectedIndex >= count + step - 1)
                {
                    selectedIndex = 0;
                }
                else
                {
                    selectedIndex = (byte)((selectedIndex + 1) % step);
                }
            }

	    break;
	}
        case 1:
	{
	    selectedIndex -= step;

            if (selectedIndex < 0)
            {
                if (selectedIndex + step == 0)
                {
                    selectedIndex = (byte)(count - 1);
                }
                else
                {
                    selectedIndex = (byte)((selectedIndex + step * columns - 1) % (step * columns));
                }
            }

	    break;
	}
        case 8:
	{
	    selectedIndex++;

            if (selectedIndex > count - 1)
            {
                selectedIndex = 0;
            }

	    break;
	}
        case 4:
	{
	    selectedIndex--;

            if (selectedIndex < 0)
            {
                selectedIndex = (byte)(count - 1);
            }

	    break;
	}
        case 16:
	{
	    this.onPress();
	 }
        }
    }

    protected void onPress()
    {
    }

    protected void updateSelection()
    {
        for (int i = 0; i < childCount; i++)
        {
            if (children[i].selectable)
            {
                if (children[i].index == selectedIndex)
                {
		    children[i].state = '\u0001';
                }
                else
                {
		    children[i].state = '\0';
                }
            }
        }
    }

    protected final int findChildIndex(int itemId)
    {
        for (int i = 0; i < childCount; i++)
        {
            if (children[i].selectable && (children[i].index == itemId))
            {
                return i;
            }
        }

        return -1;
    }

    protected final void paintBackground(Graphics g, int offsetX, int offsetY)
    {
        g.setFont(font);

	if (state == '\0')
        {
            if (!transparent)
            {
                g.setColor(backColor);
                g.fillRect(posX + offsetX, posY + offsetY, width, height);
            }

            if (null != image)
            {
                paintImage(g, image, imageWidth, imageHeight, offsetX, offsetY, imageTransform);
                return;
            }
        }
        else
        {
            if (!transparent)
            {
                g.setColor(this.fillColor);
                g.fillRect(posX + offsetX, posY + offsetY, width, height);
            }

	   if (null != selectedImage)
	   {
	       paintImage(g, selectedImage, selectedImageWidth,
			  selectedImageHeight, offsetX, offsetY, selectedImageTransform);
	   }
        }
    }

    protected final void paintBorder(Graphics g, int offsetX, int offsetY)
    {
        if (showBorder)
        {
            g.setColor(borderColor);
            g.drawRect(posX + offsetX, posY + offsetY, width, height);

	    if (state == '\u0001')
            {
                g.setColor(focusColor);
                g.drawRect(posX + offsetX - 1, posY + offsetY - 1,
			   width + 2, height + 2);
            }
        }
    }

    protected final void paintText(Graphics g, String text, int offsetX, int offsetY)
    {
	g.setColor(textColor);

	switch (textAlign)
	{
	case 0:
	{
	    g.drawString(text, posX + offsetX + (padding >> 1),
			 posY + offsetY + (height - lineHeight) / 2,
			 0);
	    break;
	}
	case 1:
	{
	    g.drawString(text, posX + offsetX + (width - textWidth) / 2,
			 posY + offsetY + (height - lineHeight) / 2,
			 0);
	    break;
	}
	case 2:
	{
	    g.drawString(text, posX + offsetX + (width - textWidth) - (padding >> 1),
			 posY + offsetY + (height - lineHeight) / 2,
			 0);
	}
	}
    }

    private void paintImage(Graphics g, Image image, int imageWidth, int imageHeight,
			    int offsetX, int offsetY, int transform)
    {
        if (null == image)
	{
	    return;
	}

        int x = 0;
        int y = 0;

        // transforms of 4 and above rotate the image, swapping width and height
        if (transform < 4)
        {
            switch (imageAlign)
            {
                case 0:
                    x = posX + offsetX;
                    y = posY + offsetY + (height - imageHeight) / 2;
                    break;
                case 1:
                    x = posX + offsetX + (width - imageWidth) / 2;
                    y = posY + offsetY + (height - imageHeight) / 2;
                    break;
                case 2:
                    x = posX + offsetX + (width - imageWidth);
                    y = posY + offsetY + (height - imageHeight) / 2;
            }
        }
	else
        {
            switch (imageAlign)
            {
            case 0:
                x = posX + offsetX;
                y = posY + offsetY + (height - imageWidth) / 2;
                break;
            case 1:
                x = posX + offsetX + (width - imageHeight) / 2;
                y = posY + offsetY + (height - imageWidth) / 2;
                break;
            case 2:
                x = posX + offsetX + (width - imageHeight);
                y = posY + offsetY + (height - imageWidth) / 2;
            }
        }

        if (transform > 0)
        {
            g.drawRegion(image, 0, 0, imageWidth, imageHeight, transform, x, y, 0);
        }
	else
        {
            g.drawImage(image, x, y, 0);
        }
    }
}
