/*
 * Builds the about screen from its layout, fills the version field from the package manager's
 * record of this package, and closes itself when the back control is tapped.
 */
package com.rj.wireless_screen;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the app name and the installed version.
 */
public class AboutUsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        TextView versionText = findViewById(R.id.version);
        try {
            // The text is "V" followed by versionName, e.g. V1.2. If the lookup fails, the field
            // keeps the text from the layout.
            versionText.setText("V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        findViewById(R.id.go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns the user to the previous screen in the task.
                finish();
            }
        });
    }
}
