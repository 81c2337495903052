/*
 * Launches MainActivity once under Robolectric at a fixed 360x640 dp xhdpi screen, prints every
 * visible non-empty text in its view tree and renders the decor view to a PNG. The push endpoint
 * is started first. Its URL is committed to the default preferences before the activity is built,
 * and the endpoint is stopped only after the picture is written.
 */
package com.fenmemex.taximeter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import androidx.preference.PreferenceManager
import pushservice.PushEndpoint
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * Starts the app as a user would: launches MainActivity under Robolectric, prints the texts its
 * screen shows and writes a picture of it to target/start.png. Not a test (surefire's patterns
 * leave it out); run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartRun {
    @Test
    fun start() {
        // Pushes go to the local stand-in of the push service, never to its real address.
        val push = PushEndpoint().start()
        // commit() stores the value synchronously, so it is already saved when setup() creates and
        // resumes the activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("push_send_url", push.url()).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        printTexts(root)
        // The bitmap takes the decor view's size after setup(), which measured and laid it out at
        // the configured screen size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream("target/start.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREEN " + root.width + "x" + root.height + " written to target/start.png")
        push.stop()
    }

    private fun printTexts(view: View) {
        // A hidden or gone group ends the walk for its whole subtree, so its children are never
        // printed even when they are visible themselves.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("TEXT " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
