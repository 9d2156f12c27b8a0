import javax.microedition.lcdui.Graphics;

public final class MenuList extends Widget implements ItemContainer
{
    private ItemPainter[] itemPainters = new ItemPainter[maxItems];
    private int itemWidth = lineHeight * 3;
    private int itemHeight = lineHeight;

    public MenuList(int posX, int posY, int width, int height)
    {
        this.posX = 0;
        this.posY = 0;
        this.width = width;
        this.height = height;

        this.setState(2);
    }

    public final boolean addItem(String text)
    {
        if (childCount > (maxItems - 1))
        {
            System.out.println("Item index too big.");
            return false;
        }

        if (childCount == 0)
        {
            children = new Widget[childCount + 1];
        }
	else
        {
	    Widget[] tmpChildren = new Widget[childCount + 1];
            System.arraycopy(children, 0, tmpChildren, 0, childCount);
            children = new Widget[childCount + 1];
            System.arraycopy(tmpChildren, 0, children, 0, childCount);
	}

        children[childCount] = new TextItem(text, posX, posY, width, height);
        children[childCount].index = count;
        children[childCount].setText(text);
        itemPainters[childCount] = new ItemPainter(children[childCount].name,
                                                    posX, posY, itemWidth, itemHeight);
        itemPainters[childCount].setText(children[childCount].text);
        itemPainters[childCount].setShowBorder(showBorder);
        itemPainters[childCount].setTransparent(transparent);
        itemPainters[childCount].setBorderColor(borderColor);
        itemPainters[childCount].setTextColor(textColor);
        selectedIndex = count;
        count++;
        childCount++;
        updateSelection();

        return true;
    }

    public final void setStateAndUpdate(int value)
    {
        this.setState(value);
        this.updateSelection();
    }

    public final void onSelect()
    {
        ((TextItem) children[selectedIndex]).onSelect();
    }

    public final TextItem getSelectedItem()
    {
        return (TextItem)children[selectedIndex];
    }

    protected final void updateSelection()
    {
        for (int i = 0; i < childCount; i++)
        {
            if (children[i].index == selectedIndex)
            {
                children[i].setState(state);
		itemPainters[i].setState(state);
                children[i].attach(this);
            }
            else
            {
                children[i].setState(0);
                itemPainters[i].setState(0);
            }
        }
    }

    public final void onKey(int keyStates)
    {
        switch (this.state)
        {
        case '\0':
        {
            getSelectedItem().onKey(keyStates);
            break;
        }
        case '\u0001':
        {
	    getSelectedItem().onKey(keyStates);
        	break;
        }
        case '\u0002':
	{
            switch (keyStates)
            {
            case 4:
	    {
		selectedIndex--;

                if (selectedIndex < 0)
                {
                    selectedIndex = (byte)(count - 1);
                }

                updateSelection();
		break;
	    }
            case 8:
	    {
                selectedIndex++;

                if (selectedIndex > count - 1)
                {
                    selectedIndex = 0;
                }

                updateSelection();
		break;
	    }
            default:
            {
                getSelectedItem().onKey(keyStates);
		break;
	    }
            }
        }
	}
    }

    public final void paint(Graphics g, int offsetX, int offsetY)
    {
        for (int i = 0; i < childCount; i++)
        {
            if (children[i].transparent)
            {
                itemPainters[i].setText(children[i].text);
		itemPainters[i].paint(g,
				  offsetX + i * itemWidth,
				  offsetY);
            }
        }

        if (childCount > 0)
        {
            if (getSelectedItem().transparent)
            {
                // underline the selected tab
                g.setColor(backColor);
                g.drawLine(posX + offsetX + selectedIndex * itemWidth + 1,
			   posY + offsetY + itemHeight - 1,
			   posX + offsetX + selectedIndex * itemWidth + itemWidth - 1,
			   posY + offsetY + itemHeight - 1);
                g.drawLine(posX + offsetX + selectedIndex * itemWidth + 1,
			   posY + offsetY + itemHeight,
			   posX + offsetX + selectedIndex * itemWidth + itemWidth - 1,
			   posY + offsetY + itemHeight);
            }

	    getSelectedItem().paint(g, offsetX, offsetY);
        }
    }
}
