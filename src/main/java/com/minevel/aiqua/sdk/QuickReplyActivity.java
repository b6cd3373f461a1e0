/*
 * Shows a form built in code: the push's message (or its title when there is no message), one text
 * field and an OK button. The "sharePhoneNumber" extra chooses phone or email mode. The mode sets
 * the keyboard, the hint and which coordinator setter submit calls. After a non-blank value is
 * saved, the push's notification is cancelled and the activity finishes. A blank value only flags
 * the field.
 */
package com.minevel.aiqua.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.coordinator.SdkCoordinator;
import app.log.Logger;
import coordinator.PushNotification;

/**
 * Opened from a fetchEmail / fetchPhone push ("shareEmail" / "sharePhoneNumber" extras): asks the
 * user for the address or number and saves it to the user profile. The push's other extras
 * (title, message, androidNotificationId, ...) come along.
 */
public class QuickReplyActivity extends Activity {
    /**
     * Set once in onCreate; false, which is also the value when the extra is missing, means email
     * mode.
     */
    private boolean phone;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phone = getIntent().getBooleanExtra("sharePhoneNumber", false);

        // Converts 16 dp to pixels; at a density of 2.0 this gives 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        String text = getIntent().getStringExtra("message");
        // The title extra is used only when the "message" extra is absent.
        title.setText(text != null ? text : getIntent().getStringExtra("title"));
        layout.addView(title);

        input = new EditText(this);
        input.setInputType(phone ? InputType.TYPE_CLASS_PHONE
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setHint(phone ? "Phone number" : "Email");
        layout.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button send = new Button(this);
        send.setText(android.R.string.ok);
        send.setOnClickListener(v -> submit());
        layout.addView(send);

        setContentView(layout);
    }

    private void submit() {
        // Because of trim, input made only of whitespace counts as empty and is rejected below.
        String value = input.getText().toString().trim();
        if (value.isEmpty()) {
            // The error text reuses the hint's words, and the activity stays open so the user can
            // enter a value again.
            input.setError(phone ? "Phone number" : "Email");
            return;
        }
        // Logs only which kind of value was given, never the value itself.
        Logger.debug("quick reply: %s", phone ? "phone" : "email");
        SdkCoordinator coordinator = SdkCoordinator.getInstance(this);
        if (phone) {
            coordinator.setPhoneNumber(value);
        } else {
            coordinator.setEmail(value);
        }
        // Phone and persistent email pushes stay on screen until they are answered.
        NotificationJobIntentService.cancelNotification(
                this, getIntent().getIntExtra("androidNotificationId", PushNotification.DEFAULT_ANDROID_ID));
        // Runs only after the value reaches the coordinator and the notification is cancelled, so
        // the form closes once the answer is taken.
        finish();
    }
}
