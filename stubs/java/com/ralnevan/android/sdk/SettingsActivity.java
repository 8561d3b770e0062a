// Stand-in for the ralnevan location SDK's own settings screen: it shows location tracking on/off
// and GPS on/off and, with the SHOW_FREQUENCY_SETTINGS extra, the two frequencies, and saves them
// through PersistentLocationManager (into "AppPreferences" and on to MainService).
package com.ralnevan.android.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "SettingsActivity";

    private PersistentLocationManager manager;
    private boolean showFrequencySettings;
    private CheckBox trackingBox;
    private CheckBox gpsBox;
    private EditText trackingFrequencyEdit;
    private EditText gpsFrequencyEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The application context, so the service binding outlives this screen.
            manager = new PersistentLocationManager(getApplicationContext(), false);
        } catch (InvalidFormatException e) {
            Log.e(TAG, e.getMessage());
            finish();
            return;
        }
        showFrequencySettings = getIntent().getBooleanExtra("SHOW_FREQUENCY_SETTINGS", false);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setText("Location settings");
        title.setTextSize(20);
        layout.addView(title);

        trackingBox = addCheckBox(layout, "Track my location", manager.isTrackingLocation());
        if (showFrequencySettings) {
            trackingFrequencyEdit = addNumberField(layout, "Location update frequency (at least "
                    + PersistentLocationManager.MIN_UPDATES_FREQUENCY + ")", manager.getLocationTrackingFrequency());
        }
        gpsBox = addCheckBox(layout, "Use GPS", manager.isUsingGps());
        if (showFrequencySettings) {
            gpsFrequencyEdit = addNumberField(layout, "GPS frequency (at least "
                    + PersistentLocationManager.MIN_GPS_FREQUENCY + ")", manager.getGpsUsageFrequency());
        }

        Button save = new Button(this);
        save.setText("Save");
        save.setOnClickListener(this);
        layout.addView(save);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }

    private CheckBox addCheckBox(LinearLayout layout, String label, boolean checked) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setChecked(checked);
        layout.addView(box);
        return box;
    }

    private EditText addNumberField(LinearLayout layout, String label, int value) {
        TextView labelView = new TextView(this);
        labelView.setText(label);
        layout.addView(labelView);
        EditText edit = new EditText(this);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit.setText(String.valueOf(value));
        layout.addView(edit);
        return edit;
    }

    /**
     * Saves the shown settings and closes. A frequency that is empty or below its minimum keeps
     * the screen open with a message, and nothing is saved.
     */
    public void onClick(View v) {
        if (showFrequencySettings) {
            int trackingFrequency = readNumber(trackingFrequencyEdit);
            int gpsFrequency = readNumber(gpsFrequencyEdit);
            if (trackingFrequency < PersistentLocationManager.MIN_UPDATES_FREQUENCY
                    || gpsFrequency < PersistentLocationManager.MIN_GPS_FREQUENCY) {
                Toast.makeText(this, "Each frequency must be at least " + PersistentLocationManager.MIN_UPDATES_FREQUENCY + ".",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            manager.setLocationTrackingFrequency(trackingFrequency);
            manager.setGpsUsageFrequency(gpsFrequency);
        }
        manager.setLocationTracking(trackingBox.isChecked());
        manager.setGpsUsage(gpsBox.isChecked());
        finish();
    }

    private static int readNumber(EditText edit) {
        try {
            return Integer.parseInt(edit.getText().toString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
