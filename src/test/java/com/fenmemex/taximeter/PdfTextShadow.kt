/*
 * Lets PdfDocument run on the JVM. The shadows hand out fixed document and page pointers in place
 * of native ones, copy every string drawn on a page's canvas as that page finishes, and have
 * writeTo emit the collected text after a PDF header. Tests can then read the written file as
 * text.
 */
package com.fenmemex.taximeter

import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.OutputStream

/**
 * Test helper: Robolectric runs no PDF natives, so this shadow gives PdfDocument a document and
 * page pointer and writes "%PDF-1.4" followed by the text each page's canvas drew (as Robolectric's
 * canvas records it), so a test can read the app's PDF back.
 */
@Implements(PdfDocument::class)
class PdfTextShadow {
    @RealObject private lateinit var real: PdfDocument
    private val text = StringBuilder()

    @ForType(PdfDocument::class)
    interface Real { @Direct fun finishPage(page: PdfDocument.Page) }

    /**
     * Returns 1 for the document, and nativeStartPage returns 1 for each page, because no native
     * object is ever made.
     */
    @Implementation protected fun nativeCreateDocument(): Long = 1

    @Implementation fun finishPage(page: PdfDocument.Page) {
        val canvas = Shadow.extract<ShadowCanvas>(page.canvas)
        for (i in 0 until canvas.textHistoryCount) text.append(canvas.getDrawnTextEvent(i).text).append('\n')
        // Calls the platform's own finishPage directly, skipping this shadow so it does not call
        // itself, after the page's text has been copied.
        reflector(Real::class.java, real).finishPage(page)
    }

    @Implementation fun writeTo(out: OutputStream) = out.write("%PDF-1.4\n$text".toByteArray())

    companion object {
        // The platform method is static native, so the shadow lives in the companion object with
        // @JvmStatic.
        @JvmStatic @Implementation protected fun nativeStartPage(d: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long = 1
    }

    /** A finished page drops its canvas without releasing a native canvas that never was. */
    @Implements(PdfDocument.Page::class)
    class Page {
        @RealObject private lateinit var real: PdfDocument.Page
        @Implementation protected fun finish() = ReflectionHelpers.setField(real, "mCanvas", null)
    }
}
