/*
 * Builds a SENDTO mail intent with a fixed address and subject, and adds the user id to the body
 * when one is known. It offers the mail through a chooser and finishes at once, so no screen of
 * its own is shown.
 */
package com.fenmemex.taximeter

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Support, opened by the sign-in support button and the settings help menu with the extra
 * USER_ID (the literal "null" when nobody is signed in). It hands a support e-mail to the
 * user's mail app, naming the signed-in user, and closes.
 */
class SupportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val userId = intent.getStringExtra("USER_ID")
        // The mailto: data limits the targets to apps that handle mail.
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_mail)))
        mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_subject))
        // A missing extra and the "null" text both leave the body empty.
        if (userId != null && userId != "null") {
            mail.putExtra(Intent.EXTRA_TEXT, getString(R.string.support_user, userId))
        }
        startActivity(Intent.createChooser(mail, getString(R.string.open_with)))
        finish()
    }
}
