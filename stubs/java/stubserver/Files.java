package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The files the stand-in server serves, made in code: a PDF and receipt images. */
final class Files {

    private Files() {
    }

    /**
     * A valid PDF (Helvetica, no embedded fonts) showing a title and lines of text; a line "\f"
     * (form feed) starts a new page.
     */
    static byte[] pdf(String title, List<String> lines) {
        List<StringBuilder> pages = new ArrayList<>();
        pages.add(new StringBuilder("BT /F1 18 Tf 72 720 Td (").append(escape(title)).append(") Tj /F1 11 Tf"));
        for (String line : lines) {
            if (line.equals("\f")) {
                pages.get(pages.size() - 1).append(" ET");
                pages.add(new StringBuilder("BT /F1 11 Tf 72 740 Td"));
            } else {
                pages.get(pages.size() - 1).append(" 0 -20 Td (").append(escape(line)).append(") Tj");
            }
        }
        pages.get(pages.size() - 1).append(" ET");
        // Objects: 1 catalog, 2 page tree, 3 font, then a page and its content stream for each page.
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pages.size(); i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents " + (5 + 2 * i) + " 0 R"
                    + " /Resources << /Font << /F1 3 0 R >> >> >>");
            objects.add("<< /Length " + pages.get(i).length() + " >>\nstream\n" + pages.get(i) + "\nendstream");
        }

        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') b.append('\\');
            b.append(c < 256 ? c : '?');
        }
        return b.toString();
    }

    /**
     * A small PNG of a paper receipt. Drawn with shapes only (no fonts, so it works headless):
     * the merchant and amount decide the pattern of the printed rows and the barcode.
     */
    static byte[] receiptPng(String merchant, String amount) {
        int seed = (merchant + amount).hashCode();
        BufferedImage image = new BufferedImage(120, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE0E0E0));
        g.fillRect(0, 0, 120, 200);
        g.setColor(Color.WHITE);
        g.fillRect(10, 5, 100, 190);
        g.setColor(new Color(0x303030));
        g.fillRect(25, 15, 40 + Math.floorMod(seed, 40), 8);
        for (int row = 0; row < 8; row++) {
            int width = 30 + Math.floorMod(seed >> row, 50);
            g.fillRect(18, 35 + row * 12, width, 4);
            g.fillRect(82, 35 + row * 12, 20, 4);
        }
        g.fillRect(18, 140, 84, 2);
        g.fillRect(60, 148, 42, 6);
        for (int bar = 0; bar < 40; bar++) {
            if (((seed >> (bar % 31)) & 1) == 1) g.fillRect(20 + bar * 2, 165, 1, 20);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
