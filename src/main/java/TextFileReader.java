/*
 * Reads a whole resource into memory once, decodes it as UTF-8 and keeps its non-blank lines,
 * trimmed, in order. The instance methods then give different views of those lines: readAll groups
 * them into pages, readSection takes only the first page, and readLines splits each line into
 * comma columns. The static readLines(String) opens a classpath resource and returns every row
 * with its columns.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the game's UTF-8 text resources. A file is a list of lines; a line holding only "#"
 * ends a page, and a row's columns are split by ",".
 */
public final class TextFileReader
{
    private String[] lines;

    public TextFileReader(InputStream stream)
    {
        Vector found = new Vector();
        try
        {
            byte[] buffer = new byte[512];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The loop ends on the first read that returns 0 or -1, so all bytes are gathered
            // before the text is decoded.
            for (int n = stream.read(buffer); n > 0; n = stream.read(buffer))
            {
                bytes.write(buffer, 0, n);
            }

            stream.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            // Running i up to text.length() flushes the last line even when it has no closing
            // '\n'. The trim also strips the '\r' of CRLF files. Blank lines are dropped, so line
            // indices count only non-blank lines.
            for (int i = 0; i <= text.length(); i++)
            {
                if (i == text.length() || text.charAt(i) == '\n')
                {
                    String line = text.substring(start, i).trim();
                    if (line.length() > 0)
                    {
                        found.addElement(line);
                    }

                    start = i + 1;
                }
            }
        }
        catch (Exception e)
        {
            // A failed read keeps whatever lines were found before the failure. A null stream,
            // such as a missing resource, throws at the first read and leaves no lines at all.
            e.printStackTrace();
        }

        this.lines = new String[found.size()];
        found.copyInto(this.lines);
    }

    /**
     * The pages of the file, each the lines between two "#" lines.
     */
    public final String[][] readAll()
    {
        Vector pages = new Vector();
        Vector page = new Vector();
        for (int i = 0; i <= this.lines.length; i++)
        {
            // A page is emitted only when it holds something, so leading, trailing or repeated "#"
            // lines make no empty pages. For example, the lines a, #, #, b give {{a}, {b}}.
            if (i == this.lines.length || this.lines[i].equals("#"))
            {
                if (page.size() > 0)
                {
                    String[] entries = new String[page.size()];
                    page.copyInto(entries);
                    pages.addElement(entries);
                    page = new Vector();
                }
            }
            else
            {
                page.addElement(this.lines[i]);
            }
        }

        String[][] result = new String[pages.size()][];
        pages.copyInto(result);
        return result;
    }

    /**
     * The first page alone.
     */
    public final String[] readSection()
    {
        String[][] pages = this.readAll();
        return pages.length > 0 ? pages[0] : new String[0];
    }

    /**
     * The rows from line first on, each split into its columns.
     */
    public final String[][] readLines(int first)
    {
        // first must lie between 0 and lines.length. When first equals lines.length, the result is
        // an empty array.
        String[][] rows = new String[this.lines.length - first][];
        for (int i = first; i < this.lines.length; i++)
        {
            Vector columns = new Vector();
            String line = this.lines[i];
            // Every comma ends a column, so empty columns are kept. For example, "a,,b" gives
            // {"a", "", "b"}, and "a," gives {"a", ""}.
            for (int comma = line.indexOf(','); comma >= 0; comma = line.indexOf(','))
            {
                columns.addElement(line.substring(0, comma));
                line = line.substring(comma + 1);
            }

            columns.addElement(line);
            rows[i - first] = new String[columns.size()];
            columns.copyInto(rows[i - first]);
        }

        return rows;
    }

    public static String[][] readLines(String path)
    {
        return new TextFileReader(TextFileReader.class.getResourceAsStream(path)).readLines(0);
    }
}
