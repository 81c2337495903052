/*
 * Lists the phone's paired Bluetooth devices and closes as soon as one is tapped, passing back its
 * address. listPairedDevices builds the devices list and the shown rows together, so a row's
 * position indexes the device it shows. From API 31 on, the list is only built once
 * BLUETOOTH_CONNECT is held, either at start or when the permission answer arrives.
 */
package com.fenmemex.taximeter

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Printer picker started for result by PrintActivity: lists the paired Bluetooth devices and
 * returns the picked one's address as the String extra "DeviceAddress". Leaving it returns
 * RESULT_CANCELED with no data.
 */
class DeviceListActivity : Activity() {

    private val devices = ArrayList<BluetoothDevice>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_list)
        setResult(Activity.RESULT_CANCELED)

        val listView = findViewById<ListView>(R.id.paired_devices)
        listView.setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, Intent().putExtra("DeviceAddress", devices[position].address))
            finish()
        }

        // From API 31 on, reading bonded devices needs this runtime permission; below that level
        // no request is made.
        if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(
                this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), REQUEST_BT_CONNECT)
        } else {
            listPairedDevices()
        }
    }

    private fun listPairedDevices() {
        // A null default adapter means the phone has no Bluetooth, and the list stays empty.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
        devices.clear()
        devices.addAll(adapter.bondedDevices)
        // A device with no name shows an empty first line above its address.
        val rows = devices.map { (it.name ?: "") + "\n" + it.address }
        findViewById<ListView>(R.id.paired_devices).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A refusal builds no list, so the only way out returns the canceled result.
        if (requestCode == REQUEST_BT_CONNECT && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) listPairedDevices()
    }

    companion object {
        private const val REQUEST_BT_CONNECT = 1000
    }
}
