/*
 * Lists the printers the Epson discovery finds. Tapping one returns RESULT_OK with its target,
 * interface, address, device type and name under the title_* extra keys; Back returns
 * RESULT_CANCELED.
 */
package com.privevex.qrevent.printer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.FilterOption;
import com.privevex.qrevent.R;

import java.util.ArrayList;
import java.util.List;

public class PrinterDiscoveryActivity extends AppCompatActivity {
    /**
     * Kept in step with the adapter's rows, which add appends to together. The click handler
     * relies on device i being the row shown at position i.
     */
    private final List<DeviceInfo> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Select printer");
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> choose(devices.get(position)));
        setContentView(list);

        FilterOption filter = new FilterOption();
        filter.setDeviceType(Discovery.TYPE_PRINTER);
        try {
            // Each found device is passed to add on the UI thread, because the list and adapter
            // are only changed there. If discovery fails to start, an alert is shown and the list
            // stays empty.
            Discovery.start(this, filter, info -> runOnUiThread(() -> add(info)));
        } catch (Epos2Exception e) {
            ShowMsg.showException(e, "Discovery start", this);
        }
    }

    /**
     * Skips a device whose target equals one already listed, because the same printer can be
     * reported more than once. A device with a null target never matches, so it is always added.
     */
    private void add(DeviceInfo info) {
        for (DeviceInfo d : devices) {
            if (d.getTarget() != null && d.getTarget().equals(info.getTarget())) return;
        }
        devices.add(info);
        adapter.add(info.getDeviceName() + "\n" + info.getTarget());
    }

    private void choose(DeviceInfo info) {
        String target = info.getTarget();
        // The interface is the text before the first colon, so "TCP:printer-1" gives "TCP". A
        // target with no colon, or starting with one, is passed whole, and a null target makes the
        // interface null.
        int colon = target == null ? -1 : target.indexOf(':');
        Intent data = new Intent();
        data.putExtra(getString(R.string.title_target), target);
        data.putExtra(getString(R.string.title_interface), colon > 0 ? target.substring(0, colon) : target);
        data.putExtra(getString(R.string.title_address), info.getIpAddress());
        data.putExtra(getString(R.string.title_devicetype), info.getDeviceType());
        data.putExtra(getString(R.string.title_printername), info.getDeviceName());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Discovery is stopped when the screen closes, whether or not a printer was chosen.
     */
    @Override
    protected void onDestroy() {
        try {
            Discovery.stop();
        } catch (Epos2Exception ignored) {
            // nothing left to stop
        }
        super.onDestroy();
    }
}
