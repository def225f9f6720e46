// Reads a string piece by piece, each piece ending at a delimiter or at the end
final class DelimitedReader {
    private String text;
    private int position = 0;
    boolean atEnd;

    DelimitedReader(String text) {
        this.text = text;
        atEnd = text.length() == 0;
    }

    String readUntil(char delimiter) {
        int end = text.indexOf(delimiter, position);
        if (end < 0) {
            end = text.length();
        }
        String piece = text.substring(position, end);
        position = end + 1;
        atEnd = position >= text.length();
        return piece;
    }
}
