package stubdevice;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for android.graphics.pdf.PdfRenderer, whose native PDF engine Robolectric lacks: the
 * document is read from the descriptor and its pages are drawn by Apache PDFBox, onto the bitmap
 * over what it already holds, as the device does. A file that is not a PDF fails with an
 * IOException, as on the device. Page sizes are in points (1/72 inch). Use with {@link Page} in
 * @Config(shadows=...).
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer renderer;
    private ParcelFileDescriptor input;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        // The stream is left open: closing it would close the caller's descriptor.
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        in.getChannel().position(0);
        document = Loader.loadPDF(in.readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
    }

    /** One page of the document. */
    @Implements(PdfRenderer.Page.class)
    public static class Page {
        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
            this.index = index;
        }

        @Implementation
        protected int getWidth() {
            return (int) document.getPage(index).getMediaBox().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) document.getPage(index).getMediaBox().getHeight();
        }

        /** Draws the page scaled to the whole bitmap (the app passes no clip and no transform). */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            if (destClip != null || transform != null) {
                throw new UnsupportedOperationException("clip and transform");
            }
            PDRectangle box = document.getPage(index).getMediaBox();
            float scale = destination.getWidth() / box.getWidth();
            BufferedImage page = new PDFRenderer(document).renderImage(index, scale, ImageType.ARGB);
            int width = Math.min(page.getWidth(), destination.getWidth());
            int height = Math.min(page.getHeight(), destination.getHeight());
            int[] under = new int[width * height];
            destination.getPixels(under, 0, width, 0, 0, width, height);
            int[] over = page.getRGB(0, 0, width, height, null, 0, width);
            for (int i = 0; i < under.length; i++) {
                under[i] = sourceOver(over[i], under[i]);
            }
            destination.setPixels(under, 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close() {
        }

        private static int sourceOver(int src, int dst) {
            int a = src >>> 24;
            int r = ((src >> 16 & 0xff) * a + (dst >> 16 & 0xff) * (255 - a)) / 255;
            int g = ((src >> 8 & 0xff) * a + (dst >> 8 & 0xff) * (255 - a)) / 255;
            int b = ((src & 0xff) * a + (dst & 0xff) * (255 - a)) / 255;
            int alpha = a + (dst >>> 24) * (255 - a) / 255;
            return alpha << 24 | r << 16 | g << 8 | b;
        }
    }
}
