/*
 * Renders each character of a UTF-8 file, except spaces and line breaks, with an AWT font one
 * pixel shorter than the cell height, and prints its code, a clamped width and a cell-by-width
 * grid of lit pixels. One image twice the cell wide is reused and cleared to black before each
 * character.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.nio.file.*;

/** Prints, for each char of argv[1] (a UTF-8 file), "code width" then cell rows of 0/1. */
public class Glyphs {
    public static void main(String[] a) throws Exception {
        int cell = Integer.parseInt(a[0]);
        String chars = new String(Files.readAllBytes(Paths.get(a[1])), "UTF-8");
        Font f = new Font(a.length > 2 ? a[2] : "DejaVu Sans", Font.PLAIN, cell - 1);
        BufferedImage img = new BufferedImage(cell * 2, cell, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setFont(f);
        FontMetrics fm = g.getFontMetrics();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            if (c == ' ' || c == '\n' || c == '\r') continue;
            // Advance plus one, clamped to 1..2*cell-1 so x stays inside the image; with cell 16,
            // an advance of 40 gives 31.
            int w = Math.max(1, Math.min(cell * 2 - 1, fm.charWidth(c) + 1));
            g.setColor(Color.BLACK); g.fillRect(0, 0, cell * 2, cell);
            g.setColor(Color.WHITE); g.drawString(String.valueOf(c), 0, fm.getAscent() - 1);
            out.append((int) c).append(' ').append(w).append('\n');
            for (int y = 0; y < cell; y++) {
                // Only the low (blue) byte is tested; white text on black makes any pixel brighter
                // than 110 count as 1.
                for (int x = 0; x < w; x++) out.append((img.getRGB(x, y) & 0xff) > 110 ? '1' : '0');
                out.append('\n');
            }
        }
        System.out.print(out);
    }
}
