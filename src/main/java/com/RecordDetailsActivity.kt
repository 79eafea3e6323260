/*
 * Shows one record's fields as a scrollable list of label and value rows, each with a button that
 * copies the value to the clipboard. The activity reads the module name, record id and optional
 * notification id from its intent, then loads data directly, or only after refillModels succeeds
 * when userURL is blank. Loading makes two network calls in sequence inside a main-dispatcher
 * coroutine: first the module's schema, whose field names then form the query for the record
 * itself. Rows are ordered header fields, then summary fields, then the rest, in one list that the
 * activity fills and the inner adapter reads. Pull-to-refresh repeats the whole load.
 */
package com

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.FormBody

class RecordDetailsActivity : AppCompatActivity() {
    lateinit var recordDetailsRecyclerView: RecyclerView
    lateinit var recordDetailsRefreshView: SwipeRefreshLayout
    /**
     * The same list instance is handed to the adapter below, so clearing or adding here changes
     * what the adapter shows, and each change needs a notifyDataSetChanged call to reach the
     * screen.
     */
    private val recordDetails = mutableListOf<RecordValueDetail>()
    private val recordDetailsRecyclerAdapter = RecordDetailsRecyclerAdapter(recordDetails)
    private var moduleName: String? = null
    private var recordId: String? = null
    private var notificationId: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record_details)
        // Setup for the recycler view
        recordDetailsRecyclerView = this.findViewById<RecyclerView>(R.id.record_details_recycler_view)
        recordDetailsRecyclerView.layoutManager = LinearLayoutManager(recordDetailsRecyclerView.context)
        recordDetailsRecyclerView.adapter = recordDetailsRecyclerAdapter

        // configure the refresh view
        recordDetailsRefreshView = this.findViewById<SwipeRefreshLayout>(R.id.record_details_refresh_layout)
        recordDetailsRefreshView.setOnRefreshListener {
            getRecordDetails()
        }


        val toolbar = this.findViewById<Toolbar>(R.id.recorddetails_toolbar)
        toolbar.title = "Record Details"
        toolbar.setTitleTextColor(Color.WHITE)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        moduleName = intent.getStringExtra("moduleName")
        recordId = intent.getStringExtra("recordId")
        notificationId = intent.getStringExtra("notificationId")
        // With a blank userURL, refillModels runs first: a null result means success and starts
        // the load, any other message is toasted, and "Not logged in" produces no toast and leaves
        // the refresh indicator as it is.
        if (userURL.isNullOrBlank()) {
            recordDetailsRefreshView.isRefreshing = true
            refillModels(this) {
                if (it == null) {
                    getRecordDetails()
                } else if (it != "Not logged in") {
                    toast(it)
                    recordDetailsRefreshView.isRefreshing = false
                }
            }
        } else {
            getRecordDetails()
        }
    }
    private fun markNotificationAsRead(notificationId:String){
        // Asks the notification endpoint to set this notification's mode to Read, passing the
        // token in the query string.
        val notificationUrl = userURL + "/index.php?api=notification&token=$token" + "&notification_id=$notificationId"+"&mode=Read"
        GlobalScope.launch(Dispatchers.Main) {
            try{
                // The response is parsed as EmptyResponse and discarded, and errors are swallowed,
                // so a failed mark never interrupts the record load.
                getNetworkData(notificationUrl, null, EmptyResponse::class)
            } catch (e: Exception) {
                // failures are ignored
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun getRecordDetails() {
        // Both intent extras must be present, otherwise only a toast is shown and no request is
        // made.
        if (moduleName != null && recordId != null) {
            // This runs on every load, including each pull-to-refresh, not only the first.
            if (!notificationId.isNullOrBlank()) {
                markNotificationAsRead(notificationId!!)
            }
            recordDetailsRefreshView.isRefreshing = true
            val recordSchemaUrl = "$userURL$apiUrl&query={ get_schema(module: \"${moduleName}\") { fields { name label headerfield summaryfield id_name type_name editable nullable required default types { name refersTo defaultValue format picklistValues { label value } } } } }&module=Contacts&action=describe"
            Log.d("Apiurl", recordSchemaUrl)
            // Old rows are cleared and the adapter notified before the request, so the list is
            // empty during the reload and stays empty if the schema request fails.
            this.recordDetails.clear()
            recordDetailsRecyclerAdapter.notifyDataSetChanged()
            val body = FormBody.Builder()
                .add("token",token)
                .build()
            GlobalScope.launch(Dispatchers.Main) {
                try{
                    val responseData = getNetworkData(recordSchemaUrl, body, RecordSchemaResponse::class, requestMethod = "post")
                    val schemaFieldsList=responseData.data.schema.fields;
                    // Three copies of the full schema list are filtered into disjoint groups:
                    // header; summary but not header; neither. For example, a field with header
                    // false and summary true lands only in the second group.
                    val headerSchemaFields= ArrayList(schemaFieldsList)
                    // A field flagged as both header and summary is listed with the header fields.
                    headerSchemaFields.retainAll{it.getHeaderField()}
                    val summarySchemaFields= ArrayList(schemaFieldsList)
                    summarySchemaFields.retainAll{!it.getHeaderField()&&it.getSummaryField()}
                    val otherSchemaFields= ArrayList(schemaFieldsList)
                    otherSchemaFields.retainAll{!it.getHeaderField()&&!it.getSummaryField()}
                    var fieldNames=""
                    // Builds every schema field name followed by a space, so fields firstname and
                    // lastname give "firstname lastname ", which becomes the selection set of the
                    // get_record query.
                    for (schemaField in schemaFieldsList) {

                            fieldNames = fieldNames+schemaField.name+" "

                    }
                    val recordBody = FormBody.Builder()
                        .add("token",token)
                        .build()
                    // The token is sent in both the form body and the URL, and because it is the
                    // last parameter, the log call below cuts the URL at "&token=" to keep it out
                    // of the log.
                    val recordUrl="$userURL$apiUrl&query={ get_record(module: \"${moduleName}\", id: \"${recordId}\") { $fieldNames } }&action=get_record&module=$moduleName&token=$token"
                    Log.d("Apiurl", recordUrl.substringBefore("&token="))
                    val recordResponseData=  getNetworkData(recordUrl, requestBody = recordBody, successResponseType = RecordValueResponse::class)
                    val recordValues=recordResponseData.data.recordValues
                    // Iterating the groups in this order puts header rows first, and each group
                    // keeps the schema's field order.
                    for (fieldGroup in listOf(headerSchemaFields, summarySchemaFields, otherSchemaFields)) {
                        for (schemaField in fieldGroup) {
                            val label = schemaField.label
                            val type = schemaField.type?.name
                            val value = recordValues[schemaField.name]
                            Log.d("value,label",value.toString()+","+label)

                            // A row is added only when the label is non-blank and the value's
                            // string form is non-blank, so null or empty values are skipped and
                            // there can be fewer rows than schema fields.
                            if (!(value == null || value == "" || value.toString().isBlank() || label.isNullOrBlank())) {
                                this@RecordDetailsActivity.recordDetails.add(RecordValueDetail(label, value.toString()))

                            }

                        }
                    }
                    // The adapter is notified of the rows once every one has been added.
                    recordDetailsRecyclerAdapter.notifyDataSetChanged()
                    recordDetailsRefreshView.isRefreshing = false
                } catch (e: Exception) {
                    // Any failure in either request stops the spinner and toasts the exception
                    // message, or an empty string when it has none.
                    recordDetailsRefreshView.isRefreshing = false
                    this@RecordDetailsActivity.toast(e.message?:"" )
                }
            }
        } else {
            toast("Invalid recordid or module name")
        }
    }

    /**
     * The adapter indexes the activity's list directly by position and keeps no copy of its own.
     */
    inner class RecordDetailsRecyclerAdapter(
        val recordDetails: List<RecordValueDetail>
    ) :
        RecyclerView.Adapter<RecordDetailsRecyclerAdapter.ViewHolder>() {
        // holder will represent each row
        inner class ViewHolder(val layout: LinearLayout) :
            RecyclerView.ViewHolder(layout) {
            val section: View = layout.findViewById(R.id.section)
            val fieldContainer: View =
                layout.findViewById(R.id.record_field_container)

            val label: TextView =
                layout.findViewById(R.id.record_field_label)
            val value: TextView =
                layout.findViewById(R.id.record_field_value)
            val copy: ImageView =
                layout.findViewById(R.id.record_field_value_copy)
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            Log.d("record details",recordDetails.toString())
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.record_details_list_item, parent, false) as LinearLayout
            return ViewHolder(view)
        }

        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int
        ) {

            // The section view is always hidden and the field container always shown, so each row
            // displays just one label and value.
            holder.section.visibility = View.GONE
            holder.fieldContainer.visibility = View.GONE
            holder.fieldContainer.visibility = View.VISIBLE
            holder.label.text = recordDetails[position].label
            holder.value.text = recordDetails[position].value
            // The listener captures the bind-time position and puts that row's value on the system
            // clipboard as plain text labelled "Copy", then shows a toast.
            holder.copy.setOnClickListener { v: View ->
                val clipboard = v.context
                    .getSystemService(AppCompatActivity.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText(
                    "Copy",
                    recordDetails[position].value
                )
                clipboard.setPrimaryClip(clip)
                v.context.toast("Copied to clipboard")
            }
        }

        /**
         * The count follows the shared list, so it only changes on screen after the activity calls
         * notifyDataSetChanged.
         */
        override fun getItemCount(): Int = recordDetails.size


    }
}
