/*
 * Builds the dialog from one layout and picks one of three styles from THEME_TYPE. It routes the
 * two buttons to overridable hooks that do nothing here.
 */
package dewPointC;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.rennenia.gpsdata.R;

/**
 * The add and edit dialog of the points page: a message, the point form and two buttons. The
 * positive button calls onPositive and the negative one onNegative. Neither dismisses the dialog,
 * so a subclass keeps it open on a wrong entry and calls dismiss itself once the entry is taken.
 * THEME_TYPE 1 gives a light dialog, 2 a dark one and 3 the dark one on the default background.
 */
public class OptionsDialog extends AppCompatDialog {

    private TextView messageText;

    public OptionsDialog(Context context, int themeType) {
        // Any value other than 1 or 2, including 0, gets the default style.
        super(context, themeType == 1 ? R.style.AlertDialogStyleWhite
                : themeType == 2 ? R.style.AlertDialogStyle : R.style.AlertDialogStyleDefault);
        // The layout must be set first, because the lookups below search it and the listeners are
        // set on the views they find.
        setContentView(R.layout.options_dialog_layout);
        messageText = findViewById(R.id.options_message);

        findViewById(R.id.options_positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPositive();
            }
        });

        findViewById(R.id.options_negative_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNegative();
            }
        });
    }

    public void setMessage(CharSequence message) {
        messageText.setText(message);
    }

    /**
     * These hooks are empty, so unless a subclass overrides them the buttons do nothing, and they
     * do not even close the dialog.
     */
    public void onPositive() {
    }

    public void onNegative() {
    }
}
