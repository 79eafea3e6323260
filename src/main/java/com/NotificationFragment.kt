/*
 * Shows a pull-to-refresh list of server notifications, grouped under section header rows.
 * onCreateView builds the views and gives the adapter the same list object held in
 * `notifications`. onResume, a pull-to-refresh or a snackbar retry calls getNotificationsList,
 * which starts a main-thread coroutine, clears that list, refills it and notifies the adapter. The
 * "mark all as read" menu item sends a ReadAll request and then reloads the list the same way.
 */
package com

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NotificationFragment : Fragment() {

    lateinit var recyclerAdapter: NotificationRecyclerAdapter
    lateinit var recyclerView: RecyclerView
    /**
     * The adapter holds this exact list object, so updates must clear and add in place; assigning
     * a new list here would leave the adapter showing the old one.
     */
    var notifications = mutableListOf<Notification>()
    lateinit var toobar: Toolbar
    lateinit var noNotification: LinearLayout
    private var snackBar: Snackbar? = null
    lateinit var refreshLayout: SwipeRefreshLayout


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_notification, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.notificationlister_recycler_view)
        recyclerView.setHasFixedSize(true)

        // The fragment instance can outlive its view, so rows kept from an earlier view are
        // dropped before the new adapter is attached; onResume refills them.
        notifications.clear()
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // The cast throws a ClassCastException if the host activity is not a HomeActivity.
        recyclerAdapter = NotificationRecyclerAdapter(notifications,activity as HomeActivity)
        recyclerView.adapter = recyclerAdapter
        this.recyclerView = recyclerView

        noNotification = view.findViewById(R.id.no_notification)

        val toolbar = view.findViewById<Toolbar>(R.id.notification_toolbar)
        toolbar.title = "Notifications"
        toolbar.setTitleTextColor(toolbar.resources.getColor(R.color.white, null))
        this.toobar = toolbar

        refreshLayout = view.findViewById(R.id.event_refresh)
        refreshLayout.setOnRefreshListener {
            getNotificationsList()
        }

        // Without this call onCreateOptionsMenu is not invoked, so the mark-all menu item never
        // appears.
        setHasOptionsMenu(true)

        return view
    }

    /**
     * The toolbar from onCreateView becomes the activity's action bar here; the as? cast skips
     * this without error when the host is not a HomeActivity.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? HomeActivity)?.setSupportActionBar(toobar)
    }

    override fun onResume() {
        super.onResume()
        // Reloads every time the fragment comes back to the foreground, not only on first display.
        getNotificationsList()
    }

    override fun onPause() {
        super.onPause()
        // The snackbar is LENGTH_INDEFINITE, so it stays on screen until dismissed here or by its
        // own action.
        snackBar?.dismiss()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.notification_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.mark_all_as_read -> {
                markAllAsRead()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Turns the spinner on, sends the ReadAll request and ignores its body, then reloads. The
     * reload's coroutine clears the spinner, so the catch block only has to clear it when the
     * request itself fails.
     */
    private fun markAllAsRead() {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                refreshLayout.isRefreshing = true
                val markAllAsReadUrlString = "$userURL/index.php?api=notification&token=$token&mode=ReadAll&entryPoint=suiteapi"
                getNetworkData(markAllAsReadUrlString, null, EmptyResponse::class)
                getNotificationsList()
            } catch (e: Exception) {
                refreshLayout.isRefreshing = false
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds a flat list in which each section header is followed by its notifications. For
     * example, section A with two items and section B with a null list give three rows: header A
     * and A's two items. B gets no header at all, while a section with an empty list still gets
     * its header.
     */
    private fun getNotificationsList() {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                refreshLayout.isRefreshing = true
                val notificationListUrlString = "$userURL/index.php?api=notification&token=$token&action=list&entryPoint=suiteapi"
                val notificationListResponse = getNetworkData(notificationListUrlString, null, NotificationResponse::class)
                val sectionNotifications = notificationListResponse.data?.notificationSections

                // The list is cleared before success is checked, so an unsuccessful response
                // leaves it empty and shows the empty-state view.
                notifications.clear()

                if (notificationListResponse.success == true && sectionNotifications != null) {
                    for (notificationSection in sectionNotifications) {
                        val notificaitons = notificationSection.notifications
                        if (notificaitons != null) {
                            // A null section name gives a header with empty text.
                            notifications.add(Notification(sectionName = notificationSection.sectionName ?: "", type = NotificationResponseType.SECTION))
                            for (notification in notificaitons) {
                                // onBindViewHolder uses this type to pick the item layout, so each
                                // server item is marked before it is added.
                                notification.type = NotificationResponseType.NOTIFICATION
                                notifications.add(notification)
                            }
                        }
                    }
                } else {
                    // Runs when success is not true or the data has no sections.
                    activity?.let {
                        it.toast("Check notification is enabled in your profile")
                    }
                }

                // Both branches notify the adapter; only the empty-state visibility differs.
                if (notifications.isEmpty()) {
                    noNotification.visibility = View.VISIBLE
                    recyclerAdapter.notifyDataSetChanged()
                } else {
                    noNotification.visibility = View.GONE
                    recyclerAdapter.notifyDataSetChanged()
                }

            } catch (e: Exception) {
                // If the exception comes before the clear, the previous rows stay on screen; a
                // null message gives an empty toast.
                activity?.let {
                    it.toast(e.message ?: "")
                }
            }
            // Runs after both the try block and the catch, so the spinner always stops.
            refreshLayout.isRefreshing = false
        }
    }

    /**
     * Does nothing unless the fragment is visible. The snackbar is kept in a field so onPause can
     * dismiss it, and its action retries the load.
     */
    private fun showSnackBar(content: String) {
        if (!isVisible) return
        snackBar = Snackbar.make(requireView(), content, Snackbar.LENGTH_INDEFINITE)
        snackBar?.setAction("Try Again") {
            getNotificationsList()
            snackBar?.dismiss()
        }
        refreshLayout.isRefreshing = false
        snackBar?.show()
    }

    /**
     * Uses one item layout for both kinds of row and switches between them by toggling the
     * visibility of the section label and the module container.
     */
    inner class NotificationRecyclerAdapter(private val notifications: List<Notification>, val activity: HomeActivity) : RecyclerView.Adapter<NotificationRecyclerAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layout = LayoutInflater.from(parent.context).inflate(R.layout.section_list_item, parent, false) as LinearLayout
            return ViewHolder(layout)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val notification = notifications[position]

            if (notification.type == NotificationResponseType.SECTION) {
                holder.moduleContainer.visibility = View.GONE
                holder.sectionLabel.visibility = View.VISIBLE
                holder.sectionLabel.text = notification.sectionName
            } else {
                holder.moduleContainer.visibility = View.VISIBLE
                holder.sectionLabel.visibility = View.GONE

                // The text must match exactly; any other content, including null, is shown as
                // "Updated".
                if (notification.content.equals("Created and Assigned")) {
                    holder.moduleLabel.text = "${notification.user_name} Created and Assigned a ${notification.moduleName} to You"
                } else {
                    holder.moduleLabel.text = "${notification.user_name} Updated the ${notification.moduleName}"
                }

                // A null module name is passed as an empty string.
                holder.moduleImage.setImageDrawable(getDrawable(requireContext(), notification.moduleName ?: ""))

                holder.moduleContainer.setOnClickListener {
                    // The module name fills both constructor arguments; the click opens the record
                    // through the host activity.
                    val joforceModule = JoforceModule(notification.moduleName, notification.moduleName)
                    activity.showRecordDetails(notification.recordId, notification.moduleName, joforceModule, notification.moduleName, notification.id)
                }
            }
        }

        override fun getItemCount(): Int {
            return notifications.size
        }

        /**
         * Each view is looked up once, on first access, and then cached for the life of the
         * holder.
         */
        inner class ViewHolder(val layout: LinearLayout) : RecyclerView.ViewHolder(layout) {
            val moduleContainer: LinearLayout by lazy { layout.findViewById<LinearLayout>(R.id.module_container) }
            val moduleLabel: TextView by lazy { layout.findViewById<TextView>(R.id.module_label) }
            val sectionLabel: TextView by lazy { layout.findViewById<TextView>(R.id.section_label) }
            val moduleImage: ImageView by lazy { layout.findViewById<ImageView>(R.id.module_imageview) }
        }
    }
}
