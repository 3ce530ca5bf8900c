/*
 * Keeps each open PDF renderer and its file descriptor under a document id, and a null id is a
 * valid key. openWithPassword opens a descriptor with platform load parameters that carry the
 * password.
 */
package pdfviewer

import android.content.Context
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

class PdfRendererHolder(val context: Context) {
    val documents = HashMap<String?, PdfDocumentEntry>()

    companion object {
        fun openWithPassword(descriptor: ParcelFileDescriptor, password: String) =
            PdfRenderer(descriptor, LoadParams.Builder().setPassword(password).build())
    }
}

class PdfDocumentEntry {
    var renderer: PdfRenderer? = null
    var descriptor: ParcelFileDescriptor? = null
}
