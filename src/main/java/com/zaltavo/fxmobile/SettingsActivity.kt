/*
 * One screen for the settings: server and business id, report language, the printer profiles with
 * the chosen one's fields and Bluetooth device, a receipt preview, a test print and the XML
 * template editor with its online save, reset and sync. "Ruaj" saves the whole AppConfig.
 */
package com.zaltavo.fxmobile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import java.util.UUID

class SettingsActivity : Activity() {
    /**
     * Working copy of the settings. collect() rebuilds it from the fields, and only "Ruaj" writes
     * it to ConfigStore.
     */
    private lateinit var config: AppConfig
    /** Index in config.printers of the profile whose fields are shown. */
    private var current = 0
    /**
     * The device's language, passed with reportLang wherever ReceiptBuilder builds a receipt or
     * key.
     */
    private val browserLang get() = Locale.getDefault().language

    /**
     * Not private: SettingsActivityTest reads and sets these views directly.
     */
    lateinit var root: LinearLayout
    lateinit var serverUrl: EditText
    lateinit var businessId: EditText
    lateinit var language: Spinner
    lateinit var printers: Spinner
    lateinit var name: EditText
    lateinit var mode: Spinner
    lateinit var transport: Spinner
    lateinit var host: EditText
    lateinit var port: EditText
    lateinit var btDevice: Button
    lateinit var paperWidth: Spinner
    lateinit var reportModel: Spinner
    lateinit var preview: TextView
    lateinit var editor: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config = ConfigStore.load(this)
        // indexOfFirst gives -1 when no profile has the active id, and coerceAtLeast(0) turns that
        // into the first profile.
        current = config.printers.indexOfFirst { it.id == config.activePrinterId }.coerceAtLeast(0)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        // The column sits in a ScrollView, so the long form scrolls. Every later helper appends to
        // root, so the call order below is the screen order.
        setContentView(ScrollView(this).apply { addView(root) })

        serverUrl = field("Serveri", config.serverUrl)
        button("Zgjidh serverin") {
            // A preset only fills the text field. Nothing is saved until "Ruaj".
            AlertDialog.Builder(this).setItems(AppConfig.SERVER_PRESETS.map { it.name }.toTypedArray()) { _, i ->
                serverUrl.setText(AppConfig.SERVER_PRESETS[i].url)
            }.show()
        }
        businessId = field("ID e biznesit", config.businessId)
        // The spinner shows the second part of each pair, and the first part is the stored code.
        language = spinner("Gjuha e raporteve", AppConfig.LANGUAGES.map { it.second })
        // An unknown stored language code falls back to entry 0.
        language.setSelection(AppConfig.LANGUAGES.indexOfFirst { it.first == config.reportLang }.coerceAtLeast(0))

        printers = spinner("Printeri aktiv", config.printers.map { it.name })
        // Set before onPick is attached, so this starting position is not treated as a change.
        printers.setSelection(current)
        button("Shto printer") {
            // Collects first, so what was typed for the shown profile is kept before the list
            // grows.
            config = collect()
            config = config.copy(
                printers = config.printers + AppConfig.defaultPrinter()
                    .copy(id = UUID.randomUUID().toString(), name = "Printer ${config.printers.size + 1}")
            )
            // The adapter is rebuilt because the list of names changed.
            printers.adapter = adapterOf(config.printers.map { it.name })
            // This later fires onPick with the new index, but select then finds it equal to
            // current and only refreshes.
            printers.setSelection(config.printers.lastIndex)
            // Switches the fields to the new profile right away. select still collects under the
            // old index first.
            select(config.printers.lastIndex)
        }
        name = field("Emri")
        mode = spinner("Modaliteti", MODES)
        transport = spinner("Lidhja", TRANSPORTS)
        host = field("IP e printerit")
        port = field("Porta", type = InputType.TYPE_CLASS_NUMBER)
        btDevice = button("") { pickBluetooth() }
        paperWidth = spinner("Gjerësia e letrës (mm)", AppConfig.PAPER_WIDTHS.map { it.toString() })
        reportModel = spinner("Modeli i raportit", AppConfig.REPORT_MODELS.map { it.label })
        // All profile views must exist before showProfile fills them.
        showProfile()

        button("Ruaj") {
            // Saves the collected config, whose active printer is the one shown. MainActivity's
            // onResume then reloads only if the target URL changed.
            ConfigStore.save(this, collect())
            Toast.makeText(this, "Cilësimet u ruajtën.", Toast.LENGTH_SHORT).show()
            finish()
        }
        button("Printim prove") {
            // The views are read here on the main thread, and runAndToast then does the build and
            // the send on a background thread. The unsaved shown profile is printed.
            val c = collect()
            val profile = c.printers[current]
            runAndToast {
                val data = ReceiptBuilder.buildEscPosBytes(
                    applicationContext, profile, c.businessId, c.serverUrl, c.reportLang, browserLang
                )
                PrinterTransport.printBytesToProfile(applicationContext, profile, data)
                "Printimi prove u dërgua."
            }
        }
        // A monospace font keeps the preview's padded columns aligned.
        preview = TextView(this).apply { typeface = Typeface.MONOSPACE; textSize = 10f }
        root.addView(preview)

        editor = field("Modeli XML", type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        editor.typeface = Typeface.MONOSPACE
        button("Ruaj online") {
            // Values are taken on the main thread before the background job starts.
            val c = collect()
            val xml = editor.text.toString()
            runAndToast {
                val (saved, message) = XmlTemplateSync.saveOnline(
                    applicationContext, c.serverUrl, c.businessId, MainActivity.bearerToken, templateKey(c), xml
                )
                // refresh touches views, so it is posted back to the UI thread. After a failed
                // save, the editor keeps its text.
                if (saved) runOnUiThread { refresh() }
                message
            }
        }
        button("Rikthe standardin") {
            val c = collect()
            runAndToast {
                val message = XmlTemplateSync.resetOnline(
                    applicationContext, c.serverUrl, c.businessId, MainActivity.bearerToken, templateKey(c)
                ).second
                runOnUiThread { refresh() }
                message
            }
        }
        button("Sinkronizo modelet") {
            val c = collect()
            runAndToast {
                // The returned count goes into the Toast.
                val count = XmlTemplateSync.syncFromServer(applicationContext, c.serverUrl, c.businessId, MainActivity.bearerToken)
                runOnUiThread { refresh() }
                "Modele të sinkronizuara: $count"
            }
        }
        // Listeners come last, each taking the selection already set as its start.
        language.onPick { refresh() }
        printers.onPick { select(it) }
        paperWidth.onPick { refresh() }
        reportModel.onPick { refresh() }
        // Fills the preview and the editor once at start.
        refresh()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The request code is not checked. A denial or an empty result, as when the request is
        // cancelled, does nothing, and a grant reruns the picker.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) pickBluetooth()
    }

    private fun pickBluetooth() {
        // The runtime permission is only needed from API level 31 (S). Before that, the list is
        // read directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)
            // The picker reopens from onRequestPermissionsResult once the user answers.
            return
        }
        val devices = PrinterTransport.listPairedBluetoothDevices(this)
        AlertDialog.Builder(this).setTitle("Pajisjet Bluetooth të çiftuara")
            .setItems(devices.map { "${it.name} (${it.address})" }.toTypedArray()) { _, i ->
                val c = collect()
                // Collects first to keep the other typed fields, then sets only the Bluetooth
                // address and name on the shown profile.
                config = c.withProfile(c.printers[current].copy(btAddress = devices[i].address, btName = devices[i].name))
                // Redraws the fields so the button shows the new device name.
                showProfile()
            }.show()
    }

    /** Switches the fields to the profile at [position], keeping what was typed for the last one. */
    private fun select(position: Int) {
        // An equal position, as after "Shto printer", skips the switch and only refreshes.
        if (position != current) {
            // Collects while current still points at the old profile, so its edits are stored
            // under the right index.
            config = collect()
            current = position
            showProfile()
        }
        refresh()
    }

    private fun showProfile() {
        val p = config.printers[current]
        name.setText(p.name)
        // indexOf expects printMode, transport and paperWidthMm to be among the spinner lists.
        // Only reportModel falls back to 0 when its value is unknown.
        mode.setSelection(MODES.indexOf(p.printMode))
        transport.setSelection(TRANSPORTS.indexOf(p.transport))
        host.setText(p.host)
        port.setText(p.port.toString())
        // Shows "-" while no device is chosen.
        btDevice.text = "Pajisja Bluetooth: ${p.btName.ifBlank { "-" }}"
        paperWidth.setSelection(AppConfig.PAPER_WIDTHS.indexOf(p.paperWidthMm))
        reportModel.setSelection(AppConfig.REPORT_MODELS.indexOfFirst { it.value == p.reportModel }.coerceAtLeast(0))
    }

    /** The config as the screen shows it, the shown profile becoming the active one. */
    private fun collect(): AppConfig {
        val profile = config.printers[current].copy(
            name = name.text.toString(),
            printMode = MODES[mode.selectedItemPosition],
            transport = TRANSPORTS[transport.selectedItemPosition],
            host = host.text.toString(),
            port = port.text.toString().toIntOrNull() ?: 9100,
            paperWidthMm = AppConfig.PAPER_WIDTHS[paperWidth.selectedItemPosition],
            reportModel = AppConfig.REPORT_MODELS[reportModel.selectedItemPosition].value,
        )
        return config.copy(
            serverUrl = serverUrl.text.toString(),
            businessId = businessId.text.toString(),
            reportLang = AppConfig.LANGUAGES[language.selectedItemPosition].first,
            activePrinterId = profile.id,
        ).withProfile(profile)
    }

    private fun AppConfig.withProfile(profile: PrinterProfile) =
        copy(printers = printers.toMutableList().also { it[current] = profile })

    private fun templateKey(c: AppConfig) = ReceiptBuilder.templateKeyFor(
        c.printers[current], c.businessId, c.serverUrl, ReceiptBuilder.resolveLanguage(c.reportLang, browserLang)
    )

    /** Shows the preview and the editable template of the shown profile. */
    private fun refresh() {
        // Collects first, so the preview follows unsaved edits, e.g. a new paper width.
        config = collect()
        val p = config.printers[current]
        preview.text = ReceiptBuilder.buildPreviewSpannable(this, p, config.businessId, config.serverUrl, config.reportLang, browserLang)
        // Replaces any unsaved text in the editor with the template for the current choices.
        editor.setText(ReceiptBuilder.getEditableXml(this, p, config.businessId, config.serverUrl, config.reportLang, browserLang))
    }

    private fun label(text: String) = root.addView(TextView(this).apply { this.text = text })

    private fun field(label: String, value: String = "", type: Int = InputType.TYPE_CLASS_TEXT): EditText {
        label(label)
        return EditText(this).apply { inputType = type; setText(value); root.addView(this) }
    }

    private fun button(text: String, onClick: () -> Unit) =
        Button(this).apply { this.text = text; setOnClickListener { onClick() }; root.addView(this) }

    private fun adapterOf(items: List<String>) =
        ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)

    private fun spinner(label: String, items: List<String>): Spinner {
        label(label)
        return Spinner(this).apply { adapter = adapterOf(items); root.addView(this) }
    }

    /** Calls [action] when the selection changes, not for the first report of the one already set. */
    private fun Spinner.onPick(action: (Int) -> Unit) {
        // The position at the moment of attaching, so the Spinner's first report of it is skipped.
        // E.g. attached at 0, a setSelection(1) calls action(1), and a repeated report of 1 is
        // then ignored.
        var last = selectedItemPosition
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position != last) {
                    last = position
                    action(position)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    companion object {
        /**
         * Spinner positions map to these stored strings, e.g. position 1 of MODES is "raw".
         */
        private val MODES = listOf("server", "raw")
        private val TRANSPORTS = listOf("ip", "bt")
    }
}
