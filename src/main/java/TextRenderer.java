import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Draws the game's text with the Graphics' own font and colour, and measures it:
// textWidth in the menus' font, measureWidth in the name box's
final class TextRenderer {
    private static Font menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font boxFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    static int textWidth(String text) {
        return menuFont.stringWidth(text);
    }

    static int measureWidth(String text) {
        return boxFont.stringWidth(text);
    }

    static int measureWidth(char c) {
        return boxFont.charWidth(c);
    }
}
