/*
 * Checks PrintActivity and the screens it opens: the preview editor, the Bluetooth device picker,
 * printing to a paired printer, and sharing a PDF. Each test builds the same fixed hire and passes
 * it to PrintActivity as Gson JSON, with "EUR" and "c" as the currency texts. It drives buttons
 * with click(), which idles the main looper after each one. Results from the started screens are
 * handed back by hand with receiveResult, and printed() reads the printer bytes from the shadow
 * Bluetooth socket. The default locale is captured when the test instance is made and restored
 * after each test, because the first test switches it.
 */
package com.fenmemex.taximeter

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfTextShadow::class, PdfTextShadow.Page::class])
class PrintTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val printer = "00:11:22:33:44:55"
    private val savedLocale = Locale.getDefault()

    /**
     * Granted before each test, so the Bluetooth calls in the print and picker paths run with the
     * connect permission.
     */
    @Before
    fun grantBluetooth() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)

    @After
    fun restoreLocale() = Locale.setDefault(savedLocale)

    /**
     * Fixed hire: initial fare 3.50, distance 4.5 charged 9.00, waiting off, fare 12.50 and, when
     * taxed, 1.25 tax for 13.75 in all. Its end time is what the receipt prints as the reference
     * number.
     */
    private fun hire(taxed: Boolean) = Hire(7).apply {
        initialActive = true; initialCharge = 3.5f
        distanceActive = true; distance = 4.5f; distanceCharge = 9f
        waitActive = false; waitCharge = 1f; waitCount = 2f
        extrasDetail = ""; taxActive = taxed; taxCharge = 1.25f; charge = 12.5f
        longStarted = 1_700_000_000_000L; longEnded = 1_700_000_900_000L
    }

    private fun open(h: Hire): PrintActivity {
        // Same hire, currency and cent extras each time, so texts and totals can be compared
        // across tests.
        val intent = Intent(app, PrintActivity::class.java).putExtra("HIRE", Gson().toJson(h))
            .putExtra("CURRENCY", "EUR").putExtra("CENT", "c")
        return Robolectric.buildActivity(PrintActivity::class.java, intent).setup().get()
    }

    /**
     * Runs only the work due now on the paused main looper, without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick(); idle()
    }

    private fun previewIntent(a: PrintActivity): Intent {
        click(a, R.id.previewButton)
        // The preview is started for a result, so its edits can later come back through
        // receiveResult.
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(14, started.requestCode)
        return started.intent
    }

    /** Reads what the activity writes to the printer socket until [end] arrives. */
    private fun printed(end: String): String {
        // Gets the socket for the address and UUID the printer connection uses, and reads what was
        // written to it from the shadow's sink.
        val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(printer)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val sink = shadowOf(socket).outputStreamSink
        val out = ByteArrayOutputStream()
        val deadline = System.currentTimeMillis() + 10_000
        // ISO-8859-1 maps each byte to one char, so control bytes and text compare one to one. The
        // loop stops at end or after ten seconds, idling the looper on each pass and sleeping 10
        // ms when nothing is waiting.
        while (!String(out.toByteArray(), Charsets.ISO_8859_1).endsWith(end) && System.currentTimeMillis() < deadline) {
            idle()
            val n = sink.available()
            if (n > 0) ByteArray(n).also { out.write(it, 0, sink.read(it)) } else Thread.sleep(10)
        }
        return String(out.toByteArray(), Charsets.ISO_8859_1)
    }

    /**
     * The German locale formats with commas (3,50 and 4,5) until print_language 1 switches texts
     * and numbers to English, whatever the locale.
     */
    @Test
    fun receiptTextsFollowPrintLanguageAndPreviewEditsReachSms() {
        Locale.setDefault(Locale.GERMANY)
        val device = previewIntent(open(hire(true)))
        assertEquals("3,50", device.getStringExtra("INITIAL_CHARGE"))
        assertEquals("Distance 4,5 km : ", device.getStringExtra("TEXT_DIS"))

        // tax_desc replaces the tax label, which becomes "VAT : ".
        prefs.edit().putInt("print_language", 1).putString("tax_desc", "VAT").commit()
        val print = open(hire(true))
        val english = previewIntent(print)
        // The start line carries a three-letter month, a two-digit day and a four-digit year,
        // followed by end-time and period lines.
        assertTrue(english.getStringExtra("TEXT_FROM")!!.matches(Regex(
            "Start time  : \\w{3} \\d\\d, \\d{4} .*\nEnd time    : .*\nPeriod : .+", RegexOption.DOT_MATCHES_ALL)))
        assertEquals("3.50", english.getStringExtra("INITIAL_CHARGE"))
        assertEquals("Initial fare : ", english.getStringExtra("TEXT_INIT"))
        assertEquals("VAT : ", english.getStringExtra("TEXT_TAX"))
        // 12.50 fare plus 1.25 tax.
        assertEquals("13.75", english.getStringExtra("TOTAL_TAX_CHARGE"))
        // The default is true, so false shows the extra really says waiting is off.
        assertFalse(english.getBooleanExtra("WAITING_ACTIVE", true))

        // The preview shows the texts, only the active lines, and hands back the edits.
        val preview = Robolectric.buildActivity(PreviewActivity::class.java, english).setup().get()
        val header = preview.findViewById<EditText>(R.id.textHeader)
        assertEquals("Taxi receipt", header.text.toString())
        // Only active lines are visible: the initial fare and the taxed total, not waiting.
        assertEquals(View.VISIBLE, preview.findViewById<View>(R.id.initialCharge).visibility)
        assertEquals(View.GONE, preview.findViewById<View>(R.id.textWait).visibility)
        assertEquals(View.GONE, preview.findViewById<View>(R.id.waitCharge).visibility)
        assertEquals(View.VISIBLE, preview.findViewById<View>(R.id.totalTaxCharge).visibility)
        // These two edits are what the SMS body has to carry later.
        header.setText("Cab 42")
        preview.findViewById<EditText>(R.id.textInit).setText("Flag fall : ")
        click(preview, R.id.fab)
        assertTrue(preview.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(preview).resultCode)
        // Handing the preview's result to the print screen replaces its header and its
        // initial-fare label.
        shadowOf(print).receiveResult(english, Activity.RESULT_OK, shadowOf(preview).resultIntent)

        val sms = ComponentName("com.example.sms", "com.example.sms.Compose")
        shadowOf(app.packageManager).addActivityIfNotPresent(sms)
        shadowOf(app.packageManager).addIntentFilterForActivity(sms, IntentFilter(Intent.ACTION_SENDTO).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("smsto")
        })
        click(print, R.id.smsButton)
        // Skips the earlier started activities until the SENDTO one; the sequence ends at null, so
        // first() throws if none was started.
        val body = generateSequence { shadowOf(print).nextStartedActivity }
            .first { it.action == Intent.ACTION_SENDTO }.getStringExtra("sms_body")!!
        assertTrue(body, body.startsWith("Cab 42\nStart time"))
        // The body carries the edited label, the distance 9.00, the 12.50 fare, the 1.25 VAT and
        // the 13.75 total.
        assertTrue(body, body.contains("\nFlag fall : EUR3.50\nDistance 4.5 km : EUR9.00\nTotal : EUR12.50\nVAT : EUR1.25\nTotal fare : EUR13.75"))
        assertFalse(body.contains("Wait"))
    }

    @Test
    fun printSaysWhenBluetoothIsMissingOrOff() {
        // With no Bluetooth support, the print button only shows the errorBluetooth toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val a = open(hire(false))
        click(a, R.id.printButton)
        assertEquals(app.getString(R.string.errorBluetooth), ShadowToast.getTextOfLatestToast())

        ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        // Supported but switched off: print asks for Bluetooth to be enabled, and a cancelled
        // answer shows the bluetoothNotEnabled toast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        click(a, R.id.printButton)
        val ask = shadowOf(a).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.action)
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.bluetoothNotEnabled), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savedPrinterGetsLogoThenReceiptAndResetForgetsIt() {
        val logo = File(app.filesDir, "logo.png")
        // A 16 by 30 pixel logo is written and its file URI saved as logo_path; with print_logo
        // on, it is sent ahead of the receipt.
        ImageIO.write(BufferedImage(16, 30, BufferedImage.TYPE_INT_RGB), "png", logo)
        prefs.edit().putString("printer_address", printer).putBoolean("print_logo", true)
            .putString("logo_path", logo.toURI().toString()).commit()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val a = open(hire(false))
        click(a, R.id.printButton)
        // Waits for the receipt's last line, the reference number followed by a blank line.
        val bytes = printed("Ref. No: 1700000900000\n \n")

        // Logo: reset, normal font, centre, 24-dot line spacing, two ESC * 33 bands of 16 dots.
        assertTrue(bytes.startsWith("\u001b@\u001b!\u0000\u001ba\u0001\u001b3\u0018\u001b*\u0021\u0010\u0000"))
        // The receipt proper starts right after the four-character sequence that closes the logo
        // block, hence the + 4.
        val receipt = bytes.substring(bytes.indexOf("\u001b3\u001e\n") + 4)
        assertTrue(receipt, receipt.startsWith("\u001b@\u001ba\u0001\u001b!\u0000Taxi receipt\n\u001b!\u0000\u001ba\u0000Start time  : "))
        // Sorting by position gives back this list only if the pieces appear in this order. The
        // contains check below is still needed, because a missing piece has index -1 and could
        // sort into place.
        val order = listOf("\u001ba\u0002EUR\n", "Initial fare : ", "3.50\n", "Distance 4.5 km  ", "9.00\n",
            "\u001b!\u0008", "Total : ", "12.50\n", "Thank you\n", "\u001b!\u0001Ref. No: 1700000900000\n \n")
        assertEquals(order.sortedBy { receipt.indexOf(it) }, order)
        assertTrue(order.all { receipt.contains(it) })
        // Untaxed and with waiting off, so there is no waiting line, tax line or tax-inclusive
        // total.
        assertFalse(receipt.contains("Wait") || receipt.contains("Tax : ") || receipt.contains("Total fare"))

        val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(printer)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        assertTrue(socket.isConnected)
        // Reset forgets the saved printer, closes the socket and shows the printerDisconnected
        // toast.
        click(a, R.id.resetButton)
        assertNull(prefs.getString("printer_address", null))
        assertFalse(socket.isConnected)
        assertEquals(app.getString(R.string.printerDisconnected), ShadowToast.getTextOfLatestToast())
    }

    /**
     * With no printer_address saved, print opens DeviceListActivity for a result; the address it
     * returns is saved and shown in a toast.
     */
    @Test
    fun withoutSavedPrinterThePickedOneIsSavedAndUsed() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val a = open(hire(false))
        click(a, R.id.printButton)
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(DeviceListActivity::class.java.name, pick.intent.component!!.className)

        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(printer)
        // A connect failure is set on the device's socket before the picked address is handed
        // back.
        shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).setConnectException(IOException("off"))
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("DeviceAddress", printer))
        assertEquals(printer, prefs.getString("printer_address", null))
        assertTrue(ShadowToast.getTextOfLatestToast().toString().endsWith(" : $printer"))
    }

    @Test
    fun pickerListsPairedDevicesAndReturnsThePickedAddress() {
        // One named and one unnamed bonded device; a named row reads as the name, a newline, then
        // the address.
        val cab = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01").also { shadowOf(it).setName("Cab printer") }
        val other = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:02")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(linkedSetOf(cab, other))
        val picker = Robolectric.buildActivity(DeviceListActivity::class.java).setup().get()
        val list = picker.findViewById<ListView>(R.id.paired_devices)
        assertEquals(2, list.adapter.count)
        // The row is found by its text, not by position, since the list order is not asserted.
        val row = (0..1).first { list.adapter.getItem(it) == "Cab printer\nAA:BB:CC:DD:EE:01" }
        list.performItemClick(null, row, row.toLong())
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals("AA:BB:CC:DD:EE:01", shadowOf(picker).resultIntent.getStringExtra("DeviceAddress"))

        val left = Robolectric.buildActivity(DeviceListActivity::class.java).setup().get()
        // Backing out returns a cancelled result with no data.
        left.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).resultCode)
        assertNull(shadowOf(left).resultIntent)
    }

    @Test
    fun pdfIsWrittenAndShared() {
        val a = open(hire(true))
        click(a, R.id.pdfButton)
        // Polls the application's started activities every 20 ms for up to ten seconds, without
        // idling the looper.
        val deadline = System.currentTimeMillis() + 10_000
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The file name joins "Taximeter", the receipt header and the hire's end time.
        val file = File(app.filesDir, "Taximeter" + "Taxi receipt" + "1700000900000.pdf")
        val text = file.readText()
        assertTrue(text, text.startsWith("%PDF") && text.contains("Taxi receipt"))
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The PDF is shared through the app's FileProvider authority rather than as a raw file
        // path.
        assertEquals("com.fenmemex.taximeter.provider", uri.authority)
        assertNotNull(uri.lastPathSegment)
    }
}
