/*
 * Shows a VPN account screen with three connect buttons, the account expiry and live traffic
 * figures. Pressing a button records which one is selected in shared preferences and posts the
 * stored credentials, a device id, the Wi-Fi MAC address and the app id to the details API. The
 * reply, handled by onResponse, shows the expiry and starts the named VPN profile through
 * GrantPermissionsActivity. A Firestore snapshot listener keeps ApiHelper.baseUrl and its saved
 * copy current while the activity exists. Between onResume and onPause a VPNConnector passes each
 * service update to updateUI, which redraws the status text and byte counts.
 */
package app.openconnect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.openconnect.VPNBD.ApiHelper;
import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;

import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as its own Retrofit callback, so the details request made in connectVPN ends in onResponse
 * or onFailure on this activity.
 */
public class DetailsActivity extends AppCompatActivity implements retrofit2.Callback<String> {
    public static final String TAG = "OpenConnect";
    /**
     * Each of the three buttons reflects one int preference ("du", "etisalat", "wifi"): 1 shows
     * DISCONNECT and 0 shows CONNECT.
     */
    private TextView du_btn, etisalat_btn, wifi_btn;
    private TextView txt_status, txtInfo, download, upload;
    private ImageView logout;
    private SharedPreferences prefs;
    /**
     * Held so onDestroy can detach the Firestore listener registered in serverUpdate.
     */
    private ListenerRegistration serverListener;

    /**
     * Created anew in every onResume and unbound in onPause; the click handlers read
     * mConn.service, and onResume runs before the screen accepts touches.
     */
    private VPNConnector mConn;

    // 6 = not connected
    private int mConnectionState = 6;
    /**
     * Shown only while connected and only when the connector reports valid statistics.
     */
    private LinearLayout rxTxLayout;
    private TextView txInfo;
    private TextView rxInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the security provider update asynchronously before any network use; both result
        // callbacks are empty, so a failure is ignored.
        upgradeSecurityProvider();
        setContentView(R.layout.activity_details);

        logout = findViewById(R.id.logout);
        txt_status = findViewById(R.id.status);
        wifi_btn = findViewById(R.id.wifi);
        etisalat_btn = findViewById(R.id.etisalat);
        du_btn = findViewById(R.id.du);
        rxTxLayout = findViewById(R.id.rxtx);
        txtInfo = findViewById(R.id.txtInfo);
        download = findViewById(R.id.download);
        upload = findViewById(R.id.upload);
        txInfo = findViewById(R.id.tx);
        rxInfo = findViewById(R.id.rx);

        prefs = PreferenceManager.getDefaultSharedPreferences(DetailsActivity.this);

        // Called before any button can be pressed, so a saved or freshly fetched base URL is
        // already in place when connectVPN builds its request.
        serverUpdate();

        // Restores the expiry text that onResponse saved under "Days left", so it shows without a
        // new request.
        if (!prefs.getString("Days left", "").equals("")) {
            showExpiry(prefs.getString("Days left", ""));
        }

        updateBtnUI();

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Stops the tunnel only when the service reports state 5, then clears the auto
                // flag, the saved expiry and all three selection flags before returning to
                // MainActivity.
                if (mConn.service.getConnectionState() == 5) {

                    mConn.service.stopVPN();
                }

                prefs.edit().putBoolean("auto", false).apply();
                prefs.edit().putString("Days left", "").apply();
                prefs.edit().putInt("etisalat", 0).apply();
                prefs.edit().putInt("wifi", 0).apply();
                prefs.edit().putInt("du", 0).apply();
                startActivity(new Intent(DetailsActivity.this, MainActivity.class));
                finish();
            }
        });

        // All three button handlers follow one pattern. Pressing the selected button while
        // connected stops the VPN and clears every flag; pressing it while not connected changes
        // nothing. Pressing an unselected button stops any live connection, sets only its own flag
        // and requests a new connection, so at most one flag is ever 1.
        du_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if (prefs.getInt("du", 0) == 1) {
                    if (mConn.service.getConnectionState() == 5) {
                        mConn.service.stopVPN();
                        prefs.edit().putInt("etisalat", 0).apply();
                        prefs.edit().putInt("wifi", 0).apply();
                        prefs.edit().putInt("du", 0).apply();
                    }

                } else {
                    if (mConn.service.getConnectionState() == 5){
                        mConn.service.stopVPN();
                        prefs.edit().putInt("etisalat", 0).apply();
                        prefs.edit().putInt("wifi", 0).apply();
                        prefs.edit().putInt("du", 1).apply();
                        // The flag is written before connectVPN runs because connectVPN reads "du"
                        // to pick the connection type it sends.
                        connectVPN();
                    } else {
                        prefs.edit().putInt("etisalat", 0).apply();
                        prefs.edit().putInt("wifi", 0).apply();
                        prefs.edit().putInt("du", 1).apply();
                        connectVPN();

                    }
                }
                // Redraws the buttons from the flags just written; the connection itself finishes
                // later, in onResponse.
                updateBtnUI();
            }

        });

        etisalat_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (prefs.getInt("etisalat", 0) == 1) {
                    if (mConn.service.getConnectionState() == 5) {
                        mConn.service.stopVPN();
                        prefs.edit().putInt("etisalat", 0).apply();
                        prefs.edit().putInt("wifi", 0).apply();
                        prefs.edit().putInt("du", 0).apply();
                    }
                } else {
                    if (mConn.service.getConnectionState() == 5) {
                        mConn.service.stopVPN();
                        prefs.edit().putInt("etisalat", 1).apply();
                        prefs.edit().putInt("wifi", 0).apply();
                        prefs.edit().putInt("du", 0).apply();
                        connectVPN();
                    } else {
                        prefs.edit().putInt("etisalat", 1).apply();
                        prefs.edit().putInt("wifi", 0).apply();
                        prefs.edit().putInt("du", 0).apply();
                        connectVPN();
                    }
                }
                updateBtnUI();
            }

        });

        wifi_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (prefs.getInt("wifi", 0) == 1) {
                    if (mConn.service.getConnectionState() == 5) {
                        mConn.service.stopVPN();
                        prefs.edit().putInt("etisalat", 0).apply();
                        prefs.edit().putInt("wifi", 0).apply();
                        prefs.edit().putInt("du", 0).apply();
                    }
                } else {
                    if (mConn.service.getConnectionState() == 5){
                        mConn.service.stopVPN();
                        prefs.edit().putInt("etisalat", 0).apply();
                        prefs.edit().putInt("wifi", 1).apply();
                        prefs.edit().putInt("du", 0).apply();
                        connectVPN();
                    } else {

                        prefs.edit().putInt("etisalat", 0).apply();
                        prefs.edit().putInt("wifi", 1).apply();
                        prefs.edit().putInt("du", 0).apply();
                        connectVPN();
                    }
                }
                updateBtnUI();
            }
        });

    }


    /**
     * Each button is styled from its own flag alone; a stored value other than 0 or 1 matches
     * neither branch and leaves that button unchanged.
     */
    private void updateBtnUI(){
        if (prefs.getInt("wifi", 0) == 1) {
            wifi_btn.setText("DISCONNECT");
            wifi_btn.setTextColor(getResources().getColor(R.color.disconnected));
            wifi_btn.setBackground(getResources().getDrawable(R.drawable.btn_connect_normal));
        }else if (prefs.getInt("wifi", 0) == 0){
            wifi_btn.setText("CONNECT");
            wifi_btn.setTextColor(getResources().getColor(R.color.connected));
            wifi_btn.setBackground(getResources().getDrawable(R.drawable.btn_disconnect_click));
        }

        if (prefs.getInt("du", 0) == 1){
            du_btn.setText("DISCONNECT");
            du_btn.setTextColor(getResources().getColor(R.color.disconnected));
            du_btn.setBackground(getResources().getDrawable(R.drawable.btn_connect_normal));
        }else if (prefs.getInt("du", 0) == 0){
            du_btn.setText("CONNECT");
            du_btn.setTextColor(getResources().getColor(R.color.connected));
            du_btn.setBackground(getResources().getDrawable(R.drawable.btn_disconnect_click));
        }

        if (prefs.getInt("etisalat", 0) == 1){
            etisalat_btn.setText("DISCONNECT");
            etisalat_btn.setTextColor(getResources().getColor(R.color.disconnected));
            etisalat_btn.setBackground(getResources().getDrawable(R.drawable.btn_connect_normal));
        }else if (prefs.getInt("etisalat", 0) == 0){
            etisalat_btn.setText("CONNECT");
            etisalat_btn.setTextColor(getResources().getColor(R.color.connected));
            etisalat_btn.setBackground(getResources().getDrawable(R.drawable.btn_disconnect_click));
        }
    }

    private void serverUpdate() {
        // Starts from the last URL saved by the listener below and keeps the current ApiHelper
        // value when nothing has been saved yet.
        ApiHelper.baseUrl = prefs.getString("SERVER_URL", ApiHelper.baseUrl);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        final DocumentReference docRef =
                db.collection("domains").document("active_domains");
        // The listener fires with the current document and again on every change until it is
        // removed in onDestroy.
        serverListener = docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    Log.e(TAG, "Listen failed.", e);
                    Toast.makeText(DetailsActivity.this, "Server url update Failed.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (snapshot != null && snapshot.exists()) {
                    Log.e(TAG, "Current data: " + snapshot.getData());
                    // Only the first entry of the "domain" array is used; it is trimmed and saved
                    // so the next onCreate starts from it even before Firestore answers.
                    ArrayList arrayList = (ArrayList) snapshot.getData().get("domain");
                    if (arrayList != null && arrayList.size() > 0) {
                        ApiHelper.baseUrl = ((String) arrayList.get(0)).trim();
                        prefs.edit().putString("SERVER_URL", ApiHelper.baseUrl).apply();
                    }
                } else {
                    Log.e(TAG, "Current data: null");
                    Toast.makeText(DetailsActivity.this, "Does not exist any active Server url.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void upgradeSecurityProvider() {
        ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
            }

            @Override
            public void onProviderInstallFailed(int i, Intent intent) {
            }
        });
    }

    /**
     * Picks a device id in three steps: the telephony id, then ANDROID_ID, then a random UUID. The
     * values "", "unknown" and "not_found" each count as no id. A UUID fallback differs on every
     * call.
     */
    private void connectVPN() {
        String idDevice = getUniqueIMEIId(this);

        if (TextUtils.isEmpty(idDevice) || idDevice.equals("unknown") || idDevice.equals("not_found")) {
            idDevice = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (TextUtils.isEmpty(idDevice) || idDevice.equals("unknown") || idDevice.equals("not_found")) {
            idDevice = UUID.randomUUID().toString();
        }
        // Copies the stored credentials into Application before sending the same values in the
        // request.
        Application.User = prefs.getString(getString(R.string.un_key), null);
        Application.Pass = prefs.getString(getString(R.string.p_key), null);

        // The connection type sent is 1 when the "du" flag is set and 3 for either of the other
        // two buttons. enqueue returns at once, and the reply arrives in onResponse or onFailure.
        Application.getApiHelper().getServerApi().getDetails(
                prefs.getString(getString(R.string.un_key), null),
                prefs.getString(getString(R.string.p_key), null),
                prefs.getInt("du", 0) == 1? 1 : 3,
                idDevice,
                getWifiMacAddress(),
                getString(R.string.app_id)).enqueue(this);
    }

    /**
     * Scans the network interfaces for one named wlan0, ignoring case. It returns "" when there is
     * no such interface, when it has no hardware address, or when any exception is thrown.
     */
    public String getWifiMacAddress() {
        try {
            String interfaceName = "wlan0";
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";

                StringBuilder buf = new StringBuilder();
                // Writes each byte as two lower-case hex digits followed by a colon, then drops
                // the last colon, so the bytes 0x0a and 0xfb give "0a:fb".
                for (byte aMac : mac) buf.append(String.format("%02x:", aMac));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
        } // for now eat exceptions
        return "";
    }

    /**
     * Removes all whitespace from the name, so "Main Server 2" becomes "MainServer2". A name that
     * is empty after this starts nothing.
     */
    private void handleNewVPNEntry(String serverName) {
        String newName = serverName.replaceAll("\\s", "");

        if (!newName.equals("")) {
            // Reuses the first stored profile whose name matches exactly; only when none matches
            // is a new profile created and started.
            for (VpnProfile entry : ProfileManager.getProfiles()) {
                if (entry.mName.equals(newName)) {
                    startVPN(entry);
                    return;
                }
            }
            startVPN(ProfileManager.create(newName));
        }


    }

    /**
     * The profile is passed by its UUID string under the package name plus ".UUID", and
     * GrantPermissionsActivity carries on from there.
     */
    private void startVPN(VpnProfile profile) {
        Intent startVPN = new Intent(this, GrantPermissionsActivity.class);
        startVPN.putExtra(getPackageName() + ".UUID", profile.getUUID().toString());
        startVPN.setAction(Intent.ACTION_MAIN);
        startActivity(startVPN);
    }

    /**
     * Runs on every connector update. The byte counts are redrawn on each call, but the status
     * text is redrawn only when the state differs from the last state recorded.
     */
    private void updateUI(OpenVpnService service) {

        int connState = service.getConnectionState();
        service.startActiveDialog(this);

        // 5 = connected
        if (connState == 5) {
            // The upload and download fields are each built from the delta and the running total
            // for their direction.
            rxTxLayout.setVisibility(mConn.statsValid ? View.VISIBLE : View.INVISIBLE);
            writeStatusField(upload, R.string.tx,
                    getString(R.string.oneway_bytecount,
                            OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true),
                            OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false)));

            writeStatusField(download, R.string.rx,
                    getString(R.string.oneway_bytecount,
                            OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true),
                            OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false)));
        }

        // mConnectionState starts at 6, so a first update that also reports 6 redraws nothing.
        // States other than 6, 5 and 1 leave the text as it was but are still recorded.
        if (mConnectionState != connState) {

            if (connState == 6) {
                txtInfo.setText("You are not connected to any server");
                txtInfo.setTextColor(getResources().getColor(R.color.redColor));
                download.setVisibility(View.GONE);
                upload.setVisibility(View.GONE);
            } else if (connState == 5){
                txtInfo.setText("Connected");
                txtInfo.setTextColor(getResources().getColor(R.color.green));
                download.setVisibility(View.VISIBLE);
                upload.setVisibility(View.VISIBLE);
                txt_status.setVisibility(View.VISIBLE);
            } else if (connState == 1){
                txtInfo.setText("Local AUTH...");
                txtInfo.setTextColor(getResources().getColor(R.color.green));
            }

            mConnectionState = connState;
        }

    }


    @Override
    protected void onResume() {
        super.onResume();

        // The anonymous subclass sends every service update to updateUI; a new connector is built
        // on each resume because onPause unbinds the previous one.
        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(OpenVpnService service) {
                updateUI(service);
            }
        };
    }

    @Override
    protected void onPause() {
        // Closes the dialog that updateUI opens through startActiveDialog before unbinding, so the
        // dialog is not left tied to a paused activity.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detaches the Firestore listener so it stops touching this activity's preferences and
        // toasts after destruction.
        serverListener.remove();
        super.onDestroy();
    }

    /**
     * Keeps the text up to the first "s " and puts the "s" back. For example, "12 kB/s 3 MB"
     * becomes "12 kB/s" under the label.
     */
    private void writeStatusField(View v, int resId, String value) {

        ((TextView) v).setText(getString(resId) + "\n" + value.split("s ")[0] + "s");
    }


    /**
     * Returns the telephony id, Build.SERIAL when that id is null or empty, "" when the permission
     * has to be requested, or "not_found" after any exception.
     */
    public String getUniqueIMEIId(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // On Android M and later, a missing READ_PHONE_STATE permission triggers a request
            // with code 1 and an immediate "", so the current connect falls back to ANDROID_ID.
            // Below M, the permission check is not used to stop the call.
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, 1);
                return "";
            }

            String imei;
            // Android O and later use getImei; older versions use getDeviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = telephonyManager.getImei();
            } else {
                imei = telephonyManager.getDeviceId();
            }
            Log.e("imei", "=" + imei);
            if (imei != null && !imei.isEmpty()) {
                return imei;
            } else {
                return Build.SERIAL;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return "not_found";

    }

    /**
     * Decodes standard Base64 and reads the bytes as UTF-8.
     */
    private String decodeBase64(String inputData) {
        byte[] data = android.util.Base64.decode(inputData, android.util.Base64.DEFAULT);
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * The body is unwrapped in three steps: a Base64 decode, removal of a fixed frame, and a
     * second Base64 decode. The result must be a JSON array whose first object carries a boolean
     * "status". Any exception on this path, and any unsuccessful or empty response, falls through
     * to the generic error dialog at the end.
     */
    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        Log.d(TAG, "onResponse: " + response.body());
        if (response.isSuccessful() && !TextUtils.isEmpty(response.body())) {
            try {
                String json = decodeBase64(response.body());
                // Drops the first 5 and last 7 characters of the first decode. For example, a
                // 40-character result keeps indices 5 through 32, which is 28 characters passed to
                // the second decode.
                json = json.substring(5, json.length() - 7);
                json = decodeBase64(json);
                JSONArray jArray = new JSONArray(json);
                JSONObject jdata = jArray.getJSONObject(0);

                // A false status shows the server's own "message" text and returns before the
                // generic error.
                if (!jdata.getBoolean("status")) {
                    String message = jdata.getString("message");
                    onError(message);
                    return;
                } else {
                    // The "data" field is itself a JSON string, so it is parsed a second time.
                    String data = jdata.optString("data");
                    JSONObject jsonObject = new JSONObject(data);
                    // The result is discarded, but getString throws when "user_start_date" is
                    // absent, so a reply without it ends in the generic error.
                    jsonObject.getString("user_start_date");
                    String endDate = jsonObject.getString("user_end_date");
                    String serverName = jsonObject.getJSONObject("serverlist").getString("server_name");
                    String result = "expiry :\n" + endDate;
                    showExpiry(result);
                    // Saves the text showExpiry just set, which is the value that onCreate
                    // restores on the next launch.
                    prefs.edit().putString("Days left", txt_status.getText().toString()).apply();

                    // Starts the VPN only after the expiry has been shown and saved.
                    handleNewVPNEntry(serverName);
                    return;
                }
            } catch (Exception e) {
                Log.d(TAG, "Fail parse: " + call.request().toString());
            }
        } else {
            Log.d(TAG, "Response incorrect: " + call.request().toString());
        }

        onError("Response error. Please try again.");
    }

    /**
     * Paints the first 8 characters white, which covers the "expiry :" label that onResponse puts
     * in front of the date. setSpan needs the text to be at least 8 characters long.
     */
    private void showExpiry(String expiry) {
        Spannable spannable = new SpannableString(expiry);
        spannable.setSpan(
                new ForegroundColorSpan(Color.WHITE),
                0,
                8,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txt_status.setText(spannable);
    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
        // Appends the throwable's message to the network error shown in the dialog.
        onError("Network error. Please try again. " + t.getMessage());
    }

    private void onError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DetailsActivity.this);
        if (message != null) {
            // Replaces every occurrence of the literal text "vpn-service.example" with a plain
            // explanation before the message is shown; a null message skips this step and goes to
            // the dialog as it is.
            message = message.replace("vpn-service.example", "NO internet or Apps Block");
        }
        builder.setMessage(message).setTitle("Error");

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
