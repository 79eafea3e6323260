/*
 * Loads the app's module menu over the network and shows it as one scrolling list of section
 * headers, each followed by its modules, with pull-to-refresh. The view is built in onCreateView,
 * and onActivityCreated then installs the toolbar and either reuses the last fetched list or
 * starts getModuleList. getModuleList flattens the response into moduleDatas and attaches a fresh
 * adapter. The adapter draws headers and modules with one row layout, and a tap on a module opens
 * it through HomeActivity.showRecord.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ModulesFragment : Fragment() {

    /**
     * Stays uninitialized until a fetch gets past the network call, and it lives on the fragment
     * rather than the view, so a rebuilt view can reuse it.
     */
    lateinit var moduleDatas: MutableList<ModuleData>
    lateinit var recyclerView: RecyclerView
    private lateinit var homeActivity: HomeActivity
    lateinit var refreshLayout: SwipeRefreshLayout
    lateinit var toobar: Toolbar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_modules, container, false)

        recyclerView = view.findViewById<RecyclerView>(R.id.eventlister_recycler_view).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)
            // This resolves to the fragment, not the RecyclerView, and it is what makes
            // onCreateOptionsMenu and onOptionsItemSelected get called.
            setHasOptionsMenu(true);
            layoutManager = LinearLayoutManager(activity)
        }

        toobar = view.findViewById<Toolbar>(R.id.modules_toolbar).apply {
            title = "Modules"
            setTitleTextColor(getResources().getColor(R.color.white, null))
        }

        refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.event_refresh).apply {
            setOnRefreshListener {
                // Each swipe refetches the whole list and replaces the adapter.
                getModuleList()
            }
        }


        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Throws if the fragment is hosted by any activity other than HomeActivity, and
        // onOptionsItemSelected relies on this field being set.
        homeActivity = activity as HomeActivity
        homeActivity.supportActionBar?.setTitle("Modules")
        homeActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        (activity as? HomeActivity)?.setSupportActionBar(toobar)
        // When the data already exists, for example after returning from the back stack, the list
        // is rebound without a network request.
        if (::moduleDatas.isInitialized) recyclerView.adapter = ModulesRecyclerAdapter(moduleDatas, activity as HomeActivity)
        else
            getModuleList()
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.globalsearch_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.gloabl_search -> {
                // Both menu actions only show an alert and report the item as handled.
                homeActivity.getProAlert("Search for record in all modules. Available only in pro version")
                true
            }
            R.id.forecast ->{
                homeActivity.getProAlert("List all upcoming opporunities for recent three months. Available only in pro version")
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    }

    private fun getModuleList() {
        // The coroutine runs on the main dispatcher, so the views below can be touched directly.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                refreshLayout.isRefreshing = true
                // userURL, apiUrl and token are read at call time, and only menuModules.moduleList
                // of the reply is used.
                val url = userURL + apiUrl + "&query={ " +
                        "get_menu { More { name label } Main { section module_info { name label } } } }&action=menu&token=" + token
                val menuModules: Array<ModuleSection> = getNetworkData(url, null, ModuleResponse::class).data.menuModules.moduleList
                // A new list replaces the old one, so repeated refreshes never duplicate rows.
                moduleDatas = arrayListOf()
                // For sections [A: m1, m2] and [B with null modules], this gives SECTION A, MODULE
                // m1, MODULE m2, SECTION B, and a null section name becomes "" for both name and
                // label.
                menuModules.forEach { section ->
                    moduleDatas.add(ModuleData(section.sectionName ?: "", section.sectionName ?: "", ModuleResponseType.SECTION))
                    section.modules?.forEach { module ->
                        moduleDatas.add(ModuleData(module.name ?: "", module.label ?: "", ModuleResponseType.MODULE))
                    }
                }
                recyclerView.adapter = ModulesRecyclerAdapter(moduleDatas, activity as HomeActivity)
            } catch (ex: Exception) {
                // Any failure is shown as a toast of its message, or of "" when the message is
                // null.
                activity?.toast(ex.message ?: "")
            }
            // Runs after success and failure alike, so the spinner always stops.
            refreshLayout.isRefreshing = false
        }

    }

    /**
     * Declared inner so that binding can call the fragment's requireContext.
     */
    inner class ModulesRecyclerAdapter(private val moduleDatas: List<ModuleData>, val activity: HomeActivity) : RecyclerView.Adapter<ModulesRecyclerAdapter.ViewHolder>() {

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.section_list_item, parent, false) as LinearLayout
            return ViewHolder(view)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val moduleData = moduleDatas[position]
            // Rows are recycled, so both branches set both visibilities to clear what an earlier
            // binding left behind.
            if (moduleData.type == ModuleResponseType.SECTION){
                holder.moduleContainer.visibility = View.GONE
                holder.sectionLabel.visibility = View.VISIBLE
                holder.sectionLabel.text = moduleData.label
            }
          else{
                holder.moduleContainer.visibility = View.VISIBLE
                holder.sectionLabel.visibility = View.GONE
                holder.moduleLabel.text = moduleData.label
                // The icon is looked up by module name.
                holder.moduleImage.setImageDrawable(getDrawable(requireContext(), moduleData.name ?: ""))
                holder.moduleContainer.setOnClickListener {
                    activity.showRecord(JoforceModule(moduleData.name, moduleData.label))}
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = moduleDatas.size

        inner class ViewHolder(val layout: LinearLayout) : RecyclerView.ViewHolder(layout) {
            /**
             * Each lookup runs once per holder on first use and is then cached.
             */
            val moduleContainer by lazy { layout.findViewById<LinearLayout>(R.id.module_container) }
            val moduleLabel by lazy { layout.findViewById<TextView>(R.id.module_label) }
            val sectionLabel by lazy { layout.findViewById<TextView>(R.id.section_label) }
            val moduleImage by lazy { layout.findViewById<ImageView>(R.id.module_imageview) }
        }
    }



}
