import java.io.InputStream;

// Reads a resource, its bytes one char each as the handset's ISO-8859-1 reads them;
// a section of it opens with a line "[Name]" and ends at the next "[" line
final class TextReader {
    String text = "";

    TextReader(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            StringBuffer buffer = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                buffer.append((char) c);
            }
            in.close();
            text = buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    String readSection(String name) {
        int start = text.indexOf("[" + name + "]\n");
        if (start < 0) {
            return "";
        }
        start += name.length() + 3;
        int end = text.indexOf("\n[", start);
        if (end < 0) {
            end = text.length();
        }
        return text.substring(start, end).trim();
    }
}
