import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Draws and measures the game's text with the Graphics' own font and colour
final class TextRenderer {
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    static int textWidth(String text) {
        return font.stringWidth(text);
    }

    static int measureWidth(String text) {
        return font.stringWidth(text);
    }

    static int measureWidth(char c) {
        return font.charWidth(c);
    }
}
