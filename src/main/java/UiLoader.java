/*
 * Builds a widget tree from a panel file. loadWidget reads the resource as text through readFile,
 * makes a root TextPainter the size of the screen, and hands each meaningful line to parseLine.
 * parseLine either reconfigures the root or returns a new child, and the root then takes its
 * children and item count at the end. The class keeps its settings in static fields: the command
 * target, the screen size and the image source. create, setScreenSize and setImageResolver should
 * therefore run before loadWidget, because the root's size and image resolution read them while
 * loading.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Panel files (/ui/NAME.uid, UTF-8) hold one widget per line; blank lines and lines starting
 * with '#' are skipped, a line that cannot be read is printed and skipped:
 *     TYPE NAME X Y W H [#RRGGBB] [TEXT]
 * TYPE: panel (the root itself: the colour fills it, without one it is transparent; TEXT is an
 * optional image path), label (left-aligned), title (centred), num (right-aligned), box (text
 * area with border, TEXT wraps), bar (ProgressBar), image (TEXT is an image path), item (entry;
 * TEXT|COMMAND shows TEXT and sends COMMAND, plain TEXT sends itself). The colour is the text
 * (bar: fill) colour. X Y are screen pixels; every widget is a direct child of the root, and
 * items are numbered 0, 1, ... in file order (the root's count and selectedIndex).
 */
public final class UiLoader
{
    /**
     * Read by TextItem.onSelect. Each create call replaces it, so items in every loaded panel send
     * their commands to the controller from the latest create.
     */
    static MenuController owner;
    static MenuController activeOwner;
    static ImageSource imageSource;
    /**
     * These 240x320 defaults size the root until setScreenSize is called.
     */
    static int screenWidth = 240;
    static int screenHeight = 320;

    private UiLoader()
    {
    }

    public static UiLoader create(MenuController owner)
    {
        UiLoader.owner = owner;
        return new UiLoader();
    }

    public static void setScreenSize(int width, int height)
    {
        screenWidth = width;
        screenHeight = height;
    }

    public static void setImageResolver(ImageSource source)
    {
        imageSource = source;
    }

    /**
     * Records that a text field of the given controller's panel takes the keys.
     */
    public static void activate(MenuController target)
    {
        activeOwner = target;
    }

    /**
     * Reads a panel file from the classpath; returns its root widget, or null when the file is
     * missing.
     */
    public Widget loadWidget(String path)
    {
        String content = readFile(path);

        if (null == content)
        {
            System.out.println("UiLoader: no panel file " + path);
            return null;
        }

        // The root starts out covering the whole screen with no name from the file. A panel line
        // later overwrites its name, position and size.
        TextPainter root = new TextPainter("", 0, 0, screenWidth, screenHeight);
        root.name = "root";
        root.setShowBorder(false);
        Vector widgets = new Vector();
        int items = 0;
        int start = 0;
        int lineNumber = 0;

        while (start < content.length())
        {
            int end = content.indexOf('\n', start);

            if (end < 0)
            {
                end = content.length();
            }

            String line = content.substring(start, end).trim();
            start = end + 1;
            // The count includes blank and '#' lines, so the number printed for a skipped line
            // matches the line's place in the file.
            lineNumber++;

            if ((line.length() == 0) || (line.charAt(0) == '#'))
            {
                continue;
            }

            // Passing the running item count gives each item its index in file order. For example,
            // a third item gets index 2.
            Widget widget = parseLine(line, root, items);

            if (null == widget)
            {
                System.out.println("UiLoader: skipped line " + lineNumber + " of " + path + ": " + line);
            }
            else if (widget != root)
            {
                if (widget instanceof TextItem)
                {
                    items++;
                }

                widgets.addElement(widget);
            }
        }

        root.children = new Widget[widgets.size()];
        widgets.copyInto(root.children);
        // Both counts are stored as bytes, so a panel holds at most 127 children or items before
        // the values wrap.
        root.childCount = (byte) widgets.size();
        root.count = (byte) items;
        root.selectedIndex = 0;
        root.updateSelection();

        return root;
    }

    private static Widget parseLine(String line, TextPainter root, int items)
    {
        // Exactly six fields must come first, separated by any characters at or below ' ', which
        // includes tabs. If one is missing, the line is rejected.
        String[] fields = new String[6];
        int length = line.length();
        int pos = 0;

        for (int i = 0; i < 6; i++)
        {
            while ((pos < length) && (line.charAt(pos) <= ' '))
            {
                pos++;
            }

            int tokenEnd = pos;

            while ((tokenEnd < length) && (line.charAt(tokenEnd) > ' '))
            {
                tokenEnd++;
            }

            if (tokenEnd == pos)
            {
                return null;
            }

            fields[i] = line.substring(pos, tokenEnd);
            pos = tokenEnd;
        }

        // The remainder keeps its inner spaces. For example, "label hp 10 20 60 16 #FF0000 HP 100"
        // gives the six fields, then the colour 0xFF0000, and then the text "HP 100".
        String rest = line.substring(pos).trim();
        String type = fields[0];
        int x;
        int y;
        int w;
        int h;
        int color = -1;

        try
        {
            x = Integer.parseInt(fields[2]);
            y = Integer.parseInt(fields[3]);
            w = Integer.parseInt(fields[4]);
            h = Integer.parseInt(fields[5]);

            // Any remainder starting with '#' is read as a colour, so text cannot begin with '#'.
            // A bad colour, or a bare "#", throws and rejects the whole line.
            if (rest.startsWith("#"))
            {
                int colorEnd = rest.indexOf(' ');

                if (colorEnd < 0)
                {
                    colorEnd = rest.length();
                }

                color = Integer.parseInt(rest.substring(1, colorEnd), 16);
                rest = rest.substring(colorEnd).trim();
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }

        // A colour on the panel line fills the root's background, and only then is the root made
        // opaque.
        if (type.equals("panel"))
        {
            root.name = fields[1];
            root.posX = x;
            root.posY = y;
            root.width = w;
            root.height = h;

            if (color >= 0)
            {
                root.setBackColor(color);
                root.setTransparent(false);
            }

            if (rest.length() > 0)
            {
                root.setImage(resolve(rest));
            }

            return root;
        }

        Widget widget;

        if (type.equals("item"))
        {
            // An item needs text. The remainder is split at its first '|'. For example,
            // "Start|newgame" shows "Start" and sends "newgame", while plain "Start" sends
            // "Start".
            if (rest.length() == 0)
            {
                return null;
            }

            String command = rest;
            int bar = rest.indexOf('|');

            if (bar >= 0)
            {
                command = rest.substring(bar + 1).trim();
                rest = rest.substring(0, bar).trim();
            }

            widget = new TextItem(rest, x, y, w, h);
            // This overrides the command that the TextItem constructor set from the display text.
            widget.setCommandText(command);
            widget.setIndex(items);
            widget.setSelectable(true);
            widget.setTransparent(false);
            widget.setBackColor(0x283850);
            widget.setFillColor(0x4868A8);
            widget.setBorderColor(0x8090B0);
            widget.setFocusColor(0xFFD060);
        }
        else if (type.equals("bar"))
        {
            // Bars get their name through the constructor and start with the text "0".
            widget = new ProgressBar(fields[1], x, y, w, h);
            widget.setText("0");
            widget.setBorderColor(0x8090B0);
        }
        else if (type.equals("label") || type.equals("title") || type.equals("num")
                 || type.equals("box") || type.equals("image"))
        {
            // An image widget gets no text, and its remainder is used only as the image path.
            TextPainter painter = new TextPainter(type.equals("image") ? "" : rest, x, y, w, h);
            painter.setShowBorder(false);

            if (type.equals("label"))
            {
                painter.setAlignment(0);
            }
            else if (type.equals("num"))
            {
                painter.setAlignment(2);
            }
            else if (type.equals("title"))
            {
                painter.setTextColor(0xFFD060);
            }
            else if (type.equals("box"))
            {
                painter.wrapText = true;
                painter.setTransparent(false);
                painter.setBackColor(0x182030);
                painter.setShowBorder(true);
                painter.setBorderColor(0x6070A0);
            }
            else
            {
                painter.setImage(resolve(rest));
            }

            widget = painter;
        }
        else
        {
            return null;
        }

        // A colour from the file is applied last as the text colour, so it also overrides the gold
        // that title sets above.
        widget.name = fields[1];

        if (color >= 0)
        {
            widget.setTextColor(color);
        }

        return widget;
    }

    /**
     * This returns null when no resolver is set or when resolving throws, so the widget then
     * simply has no image.
     */
    private static Image resolve(String path)
    {
        if (null == imageSource)
        {
            return null;
        }

        try
        {
            return imageSource.resolveImage(path);
        }
        catch (Exception e)
        {
            // the game's image arrays may not be loaded yet
            return null;
        }
    }

    /**
     * Returns null for a null path, a missing resource or a read error. Once the stream is opened,
     * it is closed in every case.
     */
    private static String readFile(String path)
    {
        if (null == path)
        {
            return null;
        }

        InputStream in = UiLoader.class.getResourceAsStream(path);

        if (null == in)
        {
            return null;
        }

        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int read;

            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }

            String content = new String(out.toByteArray(), "UTF-8");

            // A leading byte-order mark is not removed by trim, since its value is above ' '. If
            // it stayed, it would join the first token, and a type such as "panel" would no longer
            // match.
            if ((content.length() > 0) && (content.charAt(0) == '\uFEFF'))
            {
                content = content.substring(1);
            }

            return content;
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (Exception e)
            {
            }
        }
    }
}
