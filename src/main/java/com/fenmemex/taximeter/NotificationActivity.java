/*
 * Shows an accept-or-reject dialog for a booking push message, records the choice in the Firebase
 * Realtime Database, and then pushes a status message back to the sender. onCreate unpacks the
 * RemoteMessage from the launching Intent and finishes at once if any needed piece is missing. The
 * dialog buttons write status 3 for accept or 5 for reject under
 * taxinet/bookings/<bookingId>/bookingStatus. sendNotification posts an FCM request through
 * RequestManager only after that write succeeds.
 */
package com.fenmemex.taximeter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;

import androidx.preference.PreferenceManager;

import java.util.LinkedHashMap;
import java.util.Map;

import app.settings.ui.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.google.firebase.database.DatabaseError;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationActivity extends AppCompatActivity {

    public Map<Integer, View> views = new LinkedHashMap<>();

    /**
     * Set to this in onCreate, then used as the Toast context and passed to
     * RequestManager.Companion.getOrCreate; it stays null until onCreate runs.
     */
    private Activity activity;

    private void showConfirmDialog(String title, String body, String bookingId, String token) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(body);

        // Both buttons capture the booking id and token taken from the message; closing the dialog
        // any other way triggers neither write.
        builder.setPositiveButton(R.string.ok, (dialog, id) -> onAcceptClicked(NotificationActivity.this, bookingId, token, dialog, id));
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> onRejectClicked(NotificationActivity.this, bookingId, token, dialog, id));

        Dialog dialog = builder.create();

        dialog.show();
    }

    private static final void onAcceptClicked(NotificationActivity notificationActivity, String bookingId, String token, DialogInterface dialog, int id) {

        // Status 3 marks acceptance, and the same value selects the accepted text in
        // sendNotification, so the two must change together.
        notificationActivity.updateBookingStatus(bookingId, token, 3);
        dialog.cancel();
        notificationActivity.finish();
    }

    private static final void onRejectClicked(NotificationActivity notificationActivity, String bookingId, String token, DialogInterface dialog, int id) {

        // Status 5 marks rejection and selects the rejected text in sendNotification.
        notificationActivity.updateBookingStatus(bookingId, token, 5);
        dialog.cancel();
        notificationActivity.finish();
    }

    private void updateBookingStatus(String bookingId, String userToken, int newStatus) {

        DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference().child("taxinet")
                .child("bookings").child(bookingId).child("bookingStatus").getRef();
        // The completion listener runs once the write finishes and receives a null error only on
        // success.
        dbRef.setValue(newStatus, (error, ref) -> onStatusWritten(NotificationActivity.this, bookingId, userToken, newStatus, error, ref));
    }

    private static final void onStatusWritten(NotificationActivity notificationActivity, String bookingId, String userToken, int status,
                                              DatabaseError error, DatabaseReference databaseReference) {

        if (error == null) {
            // The customer is notified only after the status is stored; a failed write shows a
            // short toast and sends nothing.
            notificationActivity.sendNotification(bookingId, userToken, status);
        } else {
            Toast.makeText(notificationActivity.activity, notificationActivity.getString(R.string.error_database), Toast.LENGTH_SHORT).show();
        }
    }

    private void sendNotification(String bookingId, String userToken, int newStatus) {

        String title = getString(R.string.notification_booking_status);
        String text = getString(R.string.booking_status_changed);

        // Any status other than 3 or 5 keeps the generic booking_status_changed text.
        if (newStatus == 3) {
            text = getString(R.string.booking_accepted);
        } else if (newStatus == 5) {
            text = getString(R.string.booking_rejected);
        }

        JSONObject json = new JSONObject();
        JSONObject notificationJson = new JSONObject();
        try {
            notificationJson.put("title", title);
            notificationJson.put("body", text);
            // The message goes to the token that arrived in the original push. It also carries
            // this device's stored message_token, which matches the messageToken field that
            // onCreate reads from incoming messages.
            json.put("to", userToken);
            json.put("notification", notificationJson);
            notificationJson.put("bookingId", bookingId);
            notificationJson.put("messageToken", PreferenceManager.getDefaultSharedPreferences(this).getString("message_token", ""));
            json.put("data", notificationJson);
        } catch (JSONException e) {
        }

        Response.Listener<JSONObject> listener = (response) -> onNotificationResponse(response);
        Response.ErrorListener error = (volleyError) -> {
            showNotifyError(this, volleyError);
        };

        String accessId = "key=YOUR_FCM_SERVER_KEY";
        // The send URL is a setting, so that runs and tests can point it at a local endpoint.
        String sendUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("push_send_url", "https://fcm.googleapis.com/fcm/send");
        // FcmSendRequest sends exactly these Authorization and Content-Type headers, and because
        // the body is non-null Volley issues the request as a POST.
        FcmSendRequest request = new FcmSendRequest(sendUrl, json, accessId,
                "application/json", listener, error);

        // Throws if activity is null, which cannot happen once onCreate has run.
        Intrinsics.checkNotNull(this.activity);
        RequestManager requestManager = RequestManager.Companion.getOrCreate(this.activity);
        if (requestManager != null) {
            requestManager.enqueue(request);
        }
    }

    private static final void onNotificationResponse(JSONObject response) {
    }

    private static final void showNotifyError(NotificationActivity notificationActivity, VolleyError error) {

        // Any Volley failure, including an HTTP error status, shows this long toast; a successful
        // response is ignored.
        Toast.makeText(notificationActivity.activity, notificationActivity.getString(R.string.error_notifiying_customer), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.activity = this;

        // Each required piece is checked in turn, and a missing one finishes the activity because
        // there is nothing to show.
        Bundle args = getIntent().getExtras();
        if (args == null) {
            finish();
            return;
        }

        RemoteMessage message = (RemoteMessage) args.get("msg");
        if (message == null) {
            finish();
            return;
        }

        RemoteMessage.Notification notification = message.getNotification();
        if (notification == null) {
            finish();
            return;
        }

        try {
            notification.getTitle();
        } catch (Exception e) {

            finish();
            return;
        }

        CharSequence contentText = notification.getBody();

        if (contentText != null && contentText.length() == 0) {
        }

        // The dialog text and ids come from the data payload, not from the notification part
        // checked above; all four keys must be present, or the activity simply closes.
        String title = message.getData().get("title");
        String body = message.getData().get("body");
        String bookingId = message.getData().get("bookingId");
        String token = message.getData().get("messageToken");

        if (title != null && body != null && bookingId != null && token != null) {
            showConfirmDialog(title, body, bookingId, token);
        } else {
            finish();
        }
    }}
