// Stand-in for the platform PdfRenderer, whose native side does not run on this host: it reads
// the file it is opened on and counts the document's own page objects.
package shadows;

import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfRenderer.class)
public final class ShadowPdfRenderer {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b");
    private int pageCount;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // An encrypted document opens only with a password.
        if (read(input).contains("/Encrypt")) {
            throw new SecurityException("The document is encrypted");
        }
    }

    // The password is taken as given: it is not checked.
    @Implementation
    protected void __constructor__(ParcelFileDescriptor input, LoadParams params) throws IOException {
        read(input);
    }

    @Implementation
    protected int getPageCount() {
        return pageCount;
    }

    private String read(ParcelFileDescriptor input) throws IOException {
        // The stream is left open, because the descriptor stays the renderer's.
        byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("Not a PDF document");
        }
        // Only uncompressed page objects are counted, so pages inside object streams are missed
        // and a page rewritten by an incremental update counts twice, unlike PdfRenderer, which
        // reads the page tree.
        pageCount = (int) PAGE.matcher(text).results().count();
        return text;
    }
}
