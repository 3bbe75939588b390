/*
 * Lists nearby Wi-Fi access points, joins one the user picks (or the device's own hotspot), then
 * finds the device on that network by UDP broadcast and hands its address and ports back to the
 * caller as the activity result. onCreate fills the list from the last system scan through
 * getAvailableAPs and a SimpleAdapter whose row clicks choose between an open join, a saved
 * password or a password prompt, all ending in connectTo. connectTo puts the target and password
 * in fields that the isConnected background task reads: it can ask the device to raise its
 * hotspot, sends the device a ControlWifi command over the app's shared socket, joins the network,
 * waits for the link and runs searchDevice. Passwords are kept in default SharedPreferences keyed
 * by BSSID once a link comes up, and the volatile stopped flag set in onDestroy ends the polling
 * loops. The caller sees RESULT_OK with extras on discovery, RESULT_FIRST_USER when no device
 * answers, and RESULT_CANCELED on a back press.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.escreen.BelneNexConstants;
import com.belnenex.cvte.client.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import unnamed.WifiHelper;

public class AutoConnectWifiActivity extends Activity {
    /**
     * Latest scan list; row clicks search it by BSSID to recover the ScanResult for a tapped row,
     * so it is replaced together with apItems.
     */
    private List<ScanResult> scanResults;
    private WifiManager wifiManager;

    WifiConfiguration savedConfiguration;
    ContextApp appContext;
    private ImageButton backButton;

    /**
     * Caches a row's lock icon, signal icon and current-network label on the row view's tag so
     * recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView lockIcon;
        ImageView connectIcon;
        TextView currentLabel;
    }

    /**
     * Drawable state given to the lock icon for WEP/WPA networks; the empty set below clears it
     * for open ones.
     */
    private static final int[] encryptedStateSet = {R.attr.state_encrypted};

    private static final int[] emptyStateSet = {};

    private LinearLayout containerLayout;
    private ListView apList;
    /**
     * Scratch map for the row being built in getAvailableAPs; each pass replaces it with a fresh
     * map, so rows added to apItems are never shared.
     */
    private HashMap<String, Object> currentAp = new HashMap<String, Object>();
    /**
     * Backing list of the adapter; each map holds Id, Name, BSSID, Signal, level, capabilites,
     * current, Type and Button, and getView and the click handler read them by those exact
     * spellings.
     */
    private ArrayList<HashMap<String, Object>> apItems = new ArrayList<HashMap<String, Object>>();
    private SimpleAdapter apAdapter;
    private TextView openApView;
    /**
     * Sent as the last field of the ControlWifi command, 1 when true and 0 otherwise.
     */
    public boolean forceFlag = false;
    /**
     * This and selectedResult are written by connectTo or the hotspot scan and read on the task's
     * background thread; the password is also stored under the BSSID once the link comes up.
     */
    private String selectedPassword = "";
    private ScanResult selectedResult;
    private boolean connecting;
    /**
     * Set in onDestroy and read from the background thread, hence volatile; it ends the hotspot
     * scan wait, the link wait and the UDP receive loop.
     */
    private volatile boolean stopped;
    private String connectedSsidLabel, connectedBssidLabel, wifiConnectedText, wifiDisconnectedText, wifiDisconnectedText2, wifiDisconnectedText3, statusText, pleaseWaitWifiText, pleaseWaitText, connectingText,
            enableWifiText, connectToText, connectLabel, enterPasswordText, cancelLabel, alreadyConfiguredText, deleteLabel, signalStrengthLabel, devicePrefix;

    private Handler uiHandler = new Handler();

    @Override
    public void onBackPressed() {
        // An explicit cancel code lets the caller tell a back press apart from RESULT_FIRST_USER
        // (no device found) and RESULT_OK (device found).
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Permits every operation under this thread's StrictMode policy, so disk or network calls
        // made on it are not flagged or penalized.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_connect_wifi);
        ActivityCollector.register(this);
        appContext = (ContextApp) getApplication();
        try {
            // The device SSID prefix list comes from a bundled update XML; any failure is
            // swallowed and leaves devicePrefix unset.
            InputStream inputStream = getResources().openRawResource(R.raw.update);
            devicePrefix = ParseUpdateXmlService.getInstance(inputStream).getDevicePrefix();
            inputStream.close();
        } catch (Exception e) {

        }

        connectedSsidLabel = getResources().getString(R.string.statusconnected2);
        connectedBssidLabel = getResources().getString(R.string.statusconnected3);
        statusText = getResources().getString(R.string.status);
        wifiConnectedText = getResources().getString(R.string.wificonnected);
        wifiDisconnectedText = getResources().getString(R.string.wifidisconnected);
        wifiDisconnectedText2 = getResources().getString(R.string.wifidisconnected2);
        wifiDisconnectedText3 = getResources().getString(R.string.wifidisconnected3);
        pleaseWaitWifiText = getResources().getString(R.string.pleasewaitwifi);

        pleaseWaitText = getResources().getString(R.string.pleasewait);
        enableWifiText = getResources().getString(R.string.pleaseenablewifi);

        connectToText = getResources().getString(R.string.connectto);
        connectLabel = getResources().getString(R.string.connect);

        enterPasswordText = getResources().getString(R.string.enterpassword);
        cancelLabel = getResources().getString(R.string.cancel);
        signalStrengthLabel = getResources().getString(R.string.signalstrength);
        connectingText = getResources().getString(R.string.connecting);
        alreadyConfiguredText = getResources().getString(R.string.alreadyconfigured);
        deleteLabel = getResources().getString(R.string.delete);

        backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        openApView = (TextView) findViewById(R.id.open_ap);
        openApView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hotspot path: the task asks the device to open its own access point and then
                // waits for it in scans, instead of using a row the user picked.
                new isConnected(true).execute(new String[0]);
            }
        });
        openApView.setVisibility(View.GONE);
        appContext = (ContextApp) getApplication();

        // get WiFi manager
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getBSSID is non-null only while associated; only then does the status line show the SSID
        // and link speed.
        WifiInfo wi = wifiManager.getConnectionInfo();
        if (wi.getBSSID() != null) {
            ((TextView) findViewById(R.id.status)).setText(wifiConnectedText + " " + wi.getSSID() + connectedBssidLabel + " " + wi.getLinkSpeed() + "MBps");
            // devicePrefix holds colon-separated prefixes, so a value like A:B splits into two
            // prefixes, each tested against the current SSID.
            String[] prefixList = devicePrefix.split(":");
            for (String prefix : prefixList) {
                if (wi.getSSID().contains(prefix)) {
                    openApView.setVisibility(View.GONE);
                }
            }
        }
        apList = (ListView) findViewById(R.id.accesspointslist);
        apList.setTextFilterEnabled(true);
        // Keys are paired with view ids by position; the signal icon, lock icon and
        // current-network label are set by hand in getView.
        apAdapter = new SimpleAdapter(this, apItems, R.layout.listitem, new String[]{"Id", "Name", "BSSID", "Signal", "Type", "Button"
        }, new int[]{R.id.apID, R.id.name, R.id.bssid, R.id.signal, R.id.wifitype
        }) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final ViewHolder holder;
                // Inflate once and cache the views; passing this convertView to super.getView
                // below makes SimpleAdapter bind the text fields into the same view instead of
                // creating another.
                if (convertView == null) {
                    holder = new ViewHolder();
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.listitem, null);
                    holder.lockIcon = (ImageView) convertView.findViewById(R.id.lock);
                    holder.connectIcon = (ImageView) convertView.findViewById(R.id.connect);
                    holder.currentLabel = (TextView) convertView.findViewById(R.id.tv_wifi_current);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // "level" holds raw RSSI in dBm, such as -55; toSignalLevel turns it into a 0..3
                // image level for the signal icon.
                int level = Integer.parseInt(apItems.get(position).get("level").toString());
                String capabilities = apItems.get(position).get("capabilites").toString();
                boolean current = (boolean) apItems.get(position).get("current");
                holder.connectIcon.setImageLevel(toSignalLevel(level));
                holder.connectIcon.setImageResource(R.drawable.wifi_signal_open);
                holder.lockIcon.setImageResource(R.drawable.wifi_signal);
                boolean encrypted = false;
                // Any capability string mentioning WEP or WPA counts as locked; WPA2 is included
                // because its name contains WPA.
                if (capabilities.contains("WEP") || capabilities.contains("WPA")) {
                    encrypted = true;
                }
                holder.lockIcon.setImageState(encrypted ? encryptedStateSet : emptyStateSet, true);
                // The connected network shows the current label in place of the lock icon.
                if (current) {
                    holder.lockIcon.setVisibility(View.GONE);
                    holder.currentLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.lockIcon.setVisibility(View.VISIBLE);
                    holder.currentLabel.setVisibility(View.GONE);
                }


                // A fresh listener is attached on every bind, so position always refers to the row
                // the recycled view is showing now.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marks only the tapped row as current in the data; rows redraw with it at
                        // the next notifyDataSetChanged.
                        for (HashMap<String, Object> item : apItems) {
                            item.put("current", false);
                        }
                        apItems.get(position).put("current", true);
                        String BSSID = apItems.get(position).get("BSSID").toString();
                        String password = getPreference(BSSID);
                        ScanResult result = null;
                        // If the AP has dropped out of the last scan there is nothing to connect
                        // to, and the tap is ignored.
                        for (ScanResult u : scanResults) {
                            if (u.BSSID.equals(BSSID))
                                result = u;
                        }
                        if (result == null)
                            return;
                        // Type holds the boxed drawable id, so equals compares values; open
                        // networks connect with a null password and skip any prompt.
                        if (apItems.get(position).get("Type").equals(R.drawable.wifi_open))
                            connectTo(result, null);
                        else {
                            // A password saved under this BSSID after an earlier link is offered
                            // for reuse or deletion instead of a prompt.
                            if (password != null) {
                                showAlreadyConfiguredDialog(result, password);
                            } else {
                                AlertDialog.Builder alert = new AlertDialog.Builder(AutoConnectWifiActivity.this);

                                alert.setTitle(apItems.get(position).get("Name").toString());
                                alert.setMessage(enterPasswordText);

                                final EditText text = new EditText(AutoConnectWifiActivity.this);
                                // Masks the typed characters.
                                text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                                alert.setView(text);
                                final ScanResult chosen = result;
                                alert.setPositiveButton(connectLabel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Editable value = text.getText();
                                        connectTo(chosen, value.toString());
                                        dialog.dismiss();
                                    }
                                });

                                alert.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                });

                                alert.show();
                            }
                        }
                    }
                });

                return super.getView(position, convertView, parent);
            }
        };
        apList.setAdapter(apAdapter);
        // The list fills only when Wi-Fi is already on; otherwise it stays empty.
        scanIfWifiEnabled();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The background loops check this between polls, so a receive in progress can still wait
        // out its 500 ms timeout before stopping.
        stopped = true;
        ActivityCollector.unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Each time the activity comes to the front, the heartbeat service is stopped.
        stopService(new Intent(getApplicationContext(), HeartBeatServer.class));
        super.onResume();
    }

    /**
     * Removes any saved system config matching this AP and its security type and persists the
     * change, so the following connect builds a fresh one with the new password.
     */
    private void forgetNetwork(ScanResult result) {
        // Construct the security mode String and the matching config
        String security = WifiHelper.securityHelper.getSecurityType(result);
        WifiConfiguration wifiConfig = WifiHelper.findConfiguration(wifiManager, result, security);
        if (wifiConfig != null) {
            wifiManager.removeNetwork(wifiConfig.networkId);
            wifiManager.saveConfiguration();
        }
    }

    private void savePreference(String key, String val) {
        // commit writes synchronously; a null value removes the key, which is how the Delete
        // button forgets a password.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key, val).commit();

    }

    private String getPreference(String key) {
        // Returns null when nothing is stored for this BSSID, which the click handler treats as a
        // cue to ask for a password.
        return PreferenceManager.getDefaultSharedPreferences(this).getString(key, null);
    }

    /**
     * Packet layout: 50 bytes, five big-endian ints at offsets 0, 4, 8, 12 and 16, all zero except
     * the body length at 12, then the body from 20. For the 13-byte body, bytes 20..32 hold it and
     * 33..49 stay zero.
     */
    private void sendDiscovery(DatagramSocket udpSocket, InetAddress broadcastAddr) throws IOException {
        byte[] body = "FindECloudBox".getBytes();
        byte[] packet = new byte[50];
        intToByte(packet, 0, 0);
        intToByte(packet, 4, 0);
        intToByte(packet, 8, 0);
        intToByte(packet, 12, body.length);
        intToByte(packet, 16, 0);
        System.arraycopy(body, 0, packet, 20, body.length);
        // Goes to the same UDP port searchDevice is bound to, so replies arrive on this socket.
        DatagramPacket dataPacket = new DatagramPacket(packet, packet.length, broadcastAddr, BelneNexConstants.UDP_PORT);
        udpSocket.send(dataPacket);
    }

    /**
     * Writes data big-endian into four bytes from offset, so 13 becomes 00 00 00 0D; the caller
     * must keep offset+3 inside the buffer.
     */
    private static void intToByte(byte[] buffer, int offset, int data) {
        buffer[offset] = (byte) ((data >> 24) & 0xff);
        offset++;
        buffer[offset] = (byte) ((data >> 16) & 0xff);
        offset++;
        buffer[offset] = (byte) ((data >> 8) & 0xff);
        offset++;
        buffer[offset] = (byte) ((data) & 0xff);
    }

    private boolean searchDevice() {
        InetAddress broadcastAddr = null;
        byte[] mRecvBuf;
        DatagramSocket udpSocket = null;
        // Binding fails while the port is still held, so it retries every 500 ms; a failure at
        // index 6 ends it, giving at most seven tries, about 3.5 s.
        for (int i = 0; ; i++) {
            boolean didOpenTheSocket = false;
            try {
                udpSocket = new DatagramSocket(BelneNexConstants.UDP_PORT);
                udpSocket.setReuseAddress(true);
                didOpenTheSocket = true;
            } catch (SocketException e) {
                try {
                    Thread.sleep(500);

                } catch (Exception e1) {
                }
                if (i > 5)
                    return false;
            }
            if (didOpenTheSocket)
                break;
        }
        int timeout = 0;
        try {
            // The target can be overridden through the belnenex.broadcast system property; the
            // default is the limited broadcast address.
            broadcastAddr = InetAddress.getByName(System.getProperty("belnenex.broadcast", "255.255.255.255"));
            sendDiscovery(udpSocket, broadcastAddr);
            udpSocket.setBroadcast(true);
            // A short receive timeout lets the loop check stopped and resend the probe every half
            // second.
            udpSocket.setSoTimeout(500);
        } catch (Exception e) {
            udpSocket.close();
            return false;
        }
        while (!stopped) {
            mRecvBuf = new byte[1024];
            DatagramPacket dataPacket = new DatagramPacket(mRecvBuf, mRecvBuf.length);
            try {
                udpSocket.receive(dataPacket);
                String rcvData = new String(dataPacket.getData(), 0, dataPacket.getLength());
                // A reply is colon-separated text: the prefix, then device name, control port and
                // speaker port. Only a reply whose name matches the app's device name, ignoring
                // case, ends the search; others are ignored and listening goes on.
                if (rcvData.startsWith("ECloudBox516")) {
                    InetAddress remoteAddr = dataPacket.getAddress();
                    String address = remoteAddr.getHostAddress();
                    String items[] = rcvData.split(":");
                    if (appContext.getDeviceName().equalsIgnoreCase(items[1])) {
                        udpSocket.disconnect();
                        udpSocket.close();
                        // The sender address of the packet becomes deviceIp; name and both ports
                        // go back to the caller with RESULT_OK.
                        Intent connectIntent = new Intent(AutoConnectWifiActivity.this, MainActivity.class);
                        connectIntent.putExtra("deviceIp", address);
                        connectIntent.putExtra("devicePort", Integer.valueOf(items[2]));
                        connectIntent.putExtra("deviceName", items[1]);
                        connectIntent.putExtra("speakerPort", Integer.parseInt(items[3]));
                        setResult(RESULT_OK, connectIntent);
                        finish();
                        return true;
                    }
                }

            } catch (SocketTimeoutException e) {
                // Only timeouts are counted, and each one resends the probe. The count is checked
                // before it grows, so the loop quits at the 52nd timeout, about 26 s if no packets
                // arrive at all.
                if (timeout > 50) {
                    udpSocket.disconnect();
                    udpSocket.close();
                    break;
                }
                try {
                    sendDiscovery(udpSocket, broadcastAddr);
                } catch (Exception ex1) {
                }
                timeout++;
            } catch (IOException e) {
            }
        }
        udpSocket.close();
        return false;
    }

    /**
     * Integer.MAX_VALUE marks an unknown RSSI and maps to -1; any other value is bucketed into
     * four levels, 0..3.
     */
    int toSignalLevel(int rssi) {
        if (rssi == Integer.MAX_VALUE) {
            return -1;
        } else {
            return WifiManager.calculateSignalLevel(rssi, 4);
        }
    }

    /**
     * Builds a cancelable dialog with the given message; the caller shows and dismisses it.
     */
    public ProgressDialog createProgressDialog(String text) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(text);
        dialog.setIndeterminate(false);
        dialog.setCancelable(true);
        return dialog;
    }

    void scanIfWifiEnabled() {
        if (wifiManager.isWifiEnabled()) {
            getAvailableAPs();
        }
    }

    /**
     * The target and password are stored in shared fields before the task starts; a second call
     * before the task reads them overwrites them.
     */
    public void connectTo(ScanResult result, String password) {
        selectedResult = result;
        selectedPassword = password;
        new isConnected().execute(new String[0]);
    }

    /**
     * Raw AsyncTask: execute receives the String[] as the whole varargs array, so the cast in
     * doInBackground holds.
     */
    public class isConnected extends AsyncTask {
        private ProgressDialog progressDialog;
        private boolean connectSucceeded;
        /**
         * True only for the hotspot path started from the open-AP view.
         */
        private boolean scanFirst = false;

        public isConnected() {
            scanFirst = false;
        }

        public isConnected(boolean scanFirst) {
            this.scanFirst = scanFirst;
        }

        protected String runConnection(String... params) {
            if (scanFirst) {
                // After the device is asked to raise its access point, scans are polled for up to
                // 20 s until an SSID equals the device name, ignoring case; startScan is called on
                // every pass and results come from the latest finished scan.
                sendOpenApCommand();
                long s = System.currentTimeMillis();
                boolean found = false;
                while ((System.currentTimeMillis() - s) < 20000 && !stopped) {
                    wifiManager.startScan();
                    List<ScanResult> results = wifiManager.getScanResults();
                    if (results != null) {
                        for (ScanResult result : results) {
                            if (result.SSID.equalsIgnoreCase(appContext.getDeviceName())) {
                                selectedResult = result;
                                found = true;
                                break;
                            }
                        }
                    }
                    if (found)
                        break;
                }
            }
            // With no target, no command or join is sent and the task only waits for an existing
            // link.
            if (selectedResult != null) {
                // System limit on remembered open networks, 10 by default, passed on to
                // WifiHelper.connect.
                int maxNetworks = Settings.Secure.getInt(getContentResolver(), Settings.Secure.WIFI_NUM_OPEN_NETWORKS_KEPT, 10);
                String security = WifiHelper.securityHelper.getSecurityType(selectedResult);
                boolean open = WifiHelper.securityHelper.isOpen(security);
                // The device is sent the target network over the app socket while the phone is
                // still on its current network; an open network maps to 1 and forceFlag fills the
                // last field.
                sendConnectCommand(selectedResult.BSSID, selectedPassword, selectedResult.SSID, open ? 1 : 0, forceFlag ? 1 : 0);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Any old config for this AP is dropped first so the connect uses the password
                // just given; open networks join with no password.
                forgetNetwork(selectedResult);
                WifiHelper.connect(AutoConnectWifiActivity.this, wifiManager, selectedResult, open ? null : selectedPassword, maxNetworks);
            }
            long s = System.currentTimeMillis();
            // Polls the link for up to 60 s: CONNECTED, or OBTAINING_IPADDR once an address is
            // set, counts as linked, since getIpAddress is 0 until one is assigned.
            while ((System.currentTimeMillis() - s) < 60000) {
                if (stopped)
                    break;
                WifiInfo info = wifiManager.getConnectionInfo();
                final boolean connected;
                if (info != null) {
                    DetailedState state = WifiInfo.getDetailedStateOf(info.getSupplicantState());
                    if (state == DetailedState.CONNECTED || (state == DetailedState.OBTAINING_IPADDR && info.getIpAddress() != 0)) {
                        connected = true;
                        // The password is stored only after the link is up, keyed by BSSID, so
                        // only passwords that reached a link are offered later.
                        savePreference(selectedResult.BSSID, selectedPassword);
                    } else {
                        connected = false;
                    }
                } else {
                    connected = false;
                }
                if (connected) {
                    // Task success means the device was found, not just that the link came up;
                    // searchDevice itself finishes the activity with RESULT_OK.
                    connectSucceeded = searchDevice();
                    break;
                }
            }
            return "";

        }

        /**
         * On failure, shows a toast, sets RESULT_FIRST_USER and finishes; exceptions such as
         * dismissing a dialog whose window is gone are swallowed.
         */
        public void showResult(String result) {
            try {
                progressDialog.dismiss();
                if (!connectSucceeded) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.nodevices), Toast.LENGTH_LONG).show();
                    setResult(RESULT_FIRST_USER);
                    finish();
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return runConnection((String[]) objects);
        }

        @Override
        public void onPostExecute(Object result) {
            showResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work; a failure to show the dialog is
            // ignored.
            progressDialog = new ProgressDialog(AutoConnectWifiActivity.this);
            progressDialog.setTitle(connectingText);
            progressDialog.setMessage(pleaseWaitText);
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);

            // Starts as failure; only a matching discovery reply sets it true.
            connectSucceeded = false;
            connecting = false;
            try {
                progressDialog.show();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Connect reuses the saved password; Delete stores null, which removes the key but leaves the
     * system's Wi-Fi config as it is.
     */
    public void showAlreadyConfiguredDialog(final ScanResult result, final String password) {
        AlertDialog.Builder alert = new AlertDialog.Builder(AutoConnectWifiActivity.this);
        alert.setMessage(alreadyConfiguredText).setTitle(R.string.tips).setCancelable(true).setPositiveButton(connectLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                connectTo(result, password);
            }
        });
        alert.setNegativeButton(deleteLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                savePreference(result.BSSID, null);
            }
        });

        AlertDialog ad = alert.create();
        ad.show();
    }

    /**
     * True when any interface whose type name is WIFI or MOBILE, ignoring case, is connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isWifiConnected = false;
        boolean isMobileConnected = false;
        NetworkInfo[] info = connectivity.getAllNetworkInfo();
        for (NetworkInfo current : info) {
            if (current.getTypeName().equalsIgnoreCase("WIFI") && current.isConnected()) {
                isWifiConnected = true;
            }
            if (current.getTypeName().equalsIgnoreCase("MOBILE") && current.isConnected()) {
                isMobileConnected = true;
            }
        }
        if (isWifiConnected || isMobileConnected)
            return true;
        return false;
    }

    /**
     * Same as the status line built in onCreate, plus the BSSID and a connect tip.
     */
    public void updateWifiStatus() {
        WifiInfo wi = wifiManager.getConnectionInfo();
        if (wi.getBSSID() != null) {
            ((TextView) findViewById(R.id.status)).setText(wifiConnectedText + " " + wi.getSSID() + connectedSsidLabel + " " + wi.getBSSID() + connectedBssidLabel + " " + wi.getLinkSpeed() + "MBps\r\n\r\n" + getResources().getString(R.string.connect_tip));
            String[] prefixList = devicePrefix.split(":");
            for (String prefix : prefixList) {
                if (wi.getSSID().contains(prefix)) {
                    openApView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Sends a text command: OpenWifiAP, then 1, then a blank line, each ending in CRLF and encoded
     * in the platform default charset. Nothing is read back, and with no socket or on a write
     * error nothing else happens.
     */
    void sendOpenApCommand() {
        Socket s = appContext.getSocket();
        if (s != null) {
            if (s != null) {
                OutputStream os = null;
                try {
                    os = s.getOutputStream();

                    StringBuffer buf = new StringBuffer();
                    buf.append("OpenWifiAP" + "\r\n");
                    buf.append("1" + "\r\n");
                    // Blank line
                    buf.append("\r\n");
                    // Write the data
                    os.write(buf.toString().getBytes());
                    // Flush
                    os.flush();
                } catch (IOException e) {
                    // Ignore for exceptions
                }
            }
        }
    }

    /**
     * Sends six CRLF lines, namely command name, BSSID, password, SSID, security flag and force
     * flag, then a blank line as terminator. String concatenation writes a null password as the
     * text null.
     */
    void sendConnectCommand(String bssid, String password, String ssid, int security, int force) {
        Socket s = appContext.getSocket();
        if (s != null) {
            OutputStream os = null;
            try {
                os = s.getOutputStream();

                StringBuffer buf = new StringBuffer();
                buf.append("ControlWifi" + "\r\n");
                buf.append(bssid + "\r\n");
                buf.append(password + "\r\n");
                buf.append(ssid + "\r\n");
                buf.append(security + "\r\n");
                buf.append(force + "\r\n");
                // Blank line
                buf.append("\r\n");
                // Write the data
                os.write(buf.toString().getBytes());
                // Flush
                os.flush();
            } catch (IOException e) {
                // Ignore for exceptions
            }
        }
    }

    // show currently available APs
    public void getAvailableAPs() {
        // Rebuilds the whole list from the last system scan; scanResults is replaced too, which
        // keeps row clicks in step.
        apItems.clear();
        currentAp.clear();

        scanResults = wifiManager.getScanResults();
        WifiInfo currentWifi = wifiManager.getConnectionInfo();
        if (scanResults != null) {
            for (ScanResult ap : scanResults) {
                // The device's own hotspot is left out because the hotspot path reaches it; the
                // next check also skips networks with empty SSIDs.
                if (ap.SSID.equalsIgnoreCase(appContext.getDeviceName())) {
                    continue;
                }

                if (ap.SSID == null || (ap.SSID != null && ap.SSID.length() <= 0)) {
                    continue;
                }

                currentAp = new HashMap<String, Object>();
                currentAp.put("Id", ap.BSSID);
                currentAp.put("Name", ap.SSID);
                currentAp.put("BSSID", ap.BSSID);
                currentAp.put("Signal", signalStrengthLabel + ap.level + "dBm");
                currentAp.put("level", ap.level);
                currentAp.put("capabilites", ap.capabilities);
                currentAp.put("current", false);
                // Marked current when its BSSID matches the connected one.
                if (currentWifi != null && currentWifi.getBSSID() != null
                        && currentWifi.getBSSID().equals(ap.BSSID))
                    currentAp.put("current", true);
                // WEP is checked first, so a string mentioning both gets the WEP icon.
                if (ap.capabilities.contains("WEP"))
                    currentAp.put("Type", R.drawable.wifi_wep);
                else if (ap.capabilities.contains("WPA"))
                    currentAp.put("Type", R.drawable.wifi_wpa);
                else
                    currentAp.put("Type", R.drawable.wifi_open);
                currentAp.put("Button", R.drawable.connect);

                apItems.add(currentAp);
            }
        }
        // Strongest first: levels are negative dBm, so t2 - t1 for -40 and -70 gives -30, which
        // puts -40 ahead.
        Collections.sort(apItems, new Comparator() {
            @Override
            public int compare(Object o, Object o2) {
                int t1 = (Integer) ((HashMap) o).get("level");
                int t2 = (Integer) ((HashMap) o2).get("level");
                return t2 - t1;
            }
        });

        apAdapter.notifyDataSetChanged();
    }
}
