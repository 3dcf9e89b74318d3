/*
 * Settings screen with three taps: back closes it, about opens AboutUsActivity, and version check
 * reads the installed version name from PackageManager and passes it to UpdateHelper with this
 * activity's handler. On create it also shows an update badge when AppConfig holds a non-empty
 * channel.
 */
package com.rj.wireless_screen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.rj.wireless_screen.util.UpdateHelper;

public class SettingActivity extends Activity{

    private View checkVersionContainer;
    private View aboutUsContainer;
    private TextView checkVersionText;
    private View goBackButton;

    /**
     * Ignores every message; it exists to be passed to UpdateHelper.checkUpdate as its handler
     * argument.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        aboutUsContainer = findViewById(R.id.about_us_container);
        checkVersionText = findViewById(R.id.check_version);
        checkVersionContainer = findViewById(R.id.check_version_container);
        goBackButton = findViewById(R.id.go_back);

        // Needs AppConfig.init to have run earlier, since refreshVersionHint dereferences its
        // instance directly.
        refreshVersionHint();

        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        aboutUsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, AboutUsActivity.class);
                startActivity(intent);
            }
        });

        checkVersionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the package lookup throws, this default is what reaches checkUpdate.
                String versionName = "";
                try {
                    versionName = SettingActivity.this.getPackageManager().getPackageInfo(SettingActivity.this.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                UpdateHelper.checkUpdate(SettingActivity.this, versionName, handler, true, 2);
            }
        });
    }

    /**
     * An empty channel leaves the layout's own text as it is; otherwise the label gets the red
     * rounded background and text built from V, the channel value and a fixed suffix.
     */
    public void refreshVersionHint(){
        String channel = AppConfig.getInstance().getChannel();
        if (!TextUtils.isEmpty(channel)) {
            checkVersionText.setBackgroundResource(R.drawable.red_radius);
            checkVersionText.setText("V" + AppConfig.getInstance().getChannel() + " 可更新");
        }
    }
}
