/*
 * Shows the phone's Wi-Fi IPv4 address and a port passed in the intent as an http address to open.
 * If either is missing it shows a toast and closes. The activity registers with ActivityCollector
 * on create and unregisters on destroy.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenex.cvte.client.R;

public class UploadActivity extends Activity {
    private TextView ipView;

    /**
     * Reads the int low byte first, as WifiInfo packs it, so 0x0100A8C0 gives 192.168.0.1.
     */
    private static String intToIp(int i) {

        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
                + (i >> 24 & 0xFF);
    }

    @Override
    public void finish() {
        super.finish();
    }

    public String getLocalIpAddress() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        String ipString = "0.0.0.0";
        try {
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            ipString = intToIp(ipAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ipString;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.upload);
        ActivityCollector.register(this);

        ipView = (TextView) this.findViewById(R.id.textip);
        ((ImageButton) this.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UploadActivity.this.finish();
            }
        });

        String ip = getLocalIpAddress();
        String port = getIntent().getStringExtra("port");

        // A missing address or port shows a toast and closes the activity.
        if (ip.equals("0.0.0.0") || port == null) {
            Toast.makeText(this, R.string.snapstop, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            ipView.setText(getString(R.string.wifi_tip) + "\n\n" + "http://" + ip + ":" + port);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        ActivityCollector.unregister(this);
        super.onDestroy();
    }
}
