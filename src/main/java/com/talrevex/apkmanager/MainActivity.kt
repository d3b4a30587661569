/*
 * Scans external storage for APK files on a background coroutine and shows them as a sorted,
 * searchable list with install, uninstall, launch and delete actions. The scan reads the public
 * Downloads folder, or the storage root if Downloads is not a directory, builds one ApkItem per
 * readable archive into apkList, then hands a date-sorted copy to the adapter on the UI thread.
 * The search field filters apkList by app or package name into filteredList, and the floating
 * button re-sorts apkList. Deletion is two-stage: the row is hidden at once, and the file is
 * deleted only when the undo snackbar closes without its action. A rescan follows permission
 * grant, a successful install or uninstall, pull-to-refresh with no query, and resume with an
 * empty list.
 */
package com.talrevex.apkmanager

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.view.animation.FastOutLinearInInterpolator
import android.support.v4.view.animation.LinearOutSlowInInterpolator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.talrevex.ankit.a.BaseAdActivity
import com.talrevex.ankit.installer.AppInstaller
import com.talrevex.ankit.installer.PermissionHelper
import com.talrevex.ankit.util.ViewExtensionsKt.addScrollListener
import com.talrevex.ankit.util.ViewExtensionsKt.getColor as getColorCompat
import com.talrevex.ankit.views.WebviewActivity
import com.talrevex.ankit.views.helpers.recyclerview.RecyclerScrollListener.ScrollCallbacks
import com.talrevex.ankit.views.helpers.recyclerview.ItemTouchCallback
import com.talrevex.apkmanager.adapter.ApkListAdapter as APKFileAdapter
import com.talrevex.apkmanager.model.ApkItem
import com.google.android.gms.ads.AdSize
import com.transitionseverywhere.Fade
import com.transitionseverywhere.TransitionManager
import com.transitionseverywhere.TransitionSet
import com.transitionseverywhere.extra.Scale
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.apache.commons.io.FileUtils
import org.apache.commons.io.filefilter.FileFilterUtils
import org.apache.commons.io.filefilter.TrueFileFilter
import org.jetbrains.anko.alert
import org.jetbrains.anko.selector
import org.jetbrains.anko.startActivity
import timber.log.Timber
import java.io.File
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

class MainActivity : BaseAdActivity() {

    /**
     * Used both to request storage permissions and to match the answer in
     * onRequestPermissionsResult, so the two must stay equal.
     */
    private var permissionRequestCode = 0
    /**
     * Full scan result and the source for search, sort and the resume check; cleared by loadView,
     * filled by scanDirectory, and shrunk only after a deletion is confirmed.
     */
    private lateinit var apkList: MutableList<ApkItem>
    /**
     * Holds the current search matches; it is a var because the filter reassigns it with a sorted
     * copy.
     */
    private lateinit var filteredList: MutableList<ApkItem>
    private lateinit var apkFileAdapter: APKFileAdapter

    override fun getAppId(): String = "YOUR_ADMOB_APP_ID"
    override fun getBannerId(): String = "YOUR_ADMOB_BANNER_UNIT_ID"

    companion object {
        fun start(
            context: Context
        ) {
            context.startActivity<MainActivity>()
        }
    }

    /**
     * true shows the home button in the action bar, whose tap onOptionsItemSelected answers by
     * opening the privacy policy page; the search listeners pass false while the field is open.
     */
    fun setSearchMode(status: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(status)
        supportActionBar?.setDisplayShowHomeEnabled(status)
    }

    /**
     * Only a RESULT_OK for the installer's install or uninstall request code triggers a rescan, so
     * isInstalled flags are rebuilt; cancelled or unrelated results leave the list as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.d("requestCode: $requestCode - resultCode: $resultCode - data: $data")
        val hasSuccess = when {
            requestCode == AppInstaller.instance.installRequestCode -> resultCode == Activity.RESULT_OK
            requestCode == AppInstaller.instance.uninstallRequestCode -> resultCode == Activity.RESULT_OK
            else -> false
        }
        if(hasSuccess)
            loadView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)

        toolbar.title = getString(R.string.app_name)
        supportActionBar?.setDisplayShowTitleEnabled(true)

        setSearchMode(true)

        // Starts the search view collapsed to its icon, matching the width rules the search
        // listeners set later.
        searchView.onActionViewCollapsed()

        tvEmpty.text = getString(R.string.home_empty_title)

        setupAdBanner()

        // The scan adds to this list on a background thread while the UI thread may read it.
        apkList = CopyOnWriteArrayList()

        filteredList = mutableListOf()

        // The adapter reports row actions here; scanDirectory always sets item.file, so the !!
        // holds for scanned items.
        apkFileAdapter =
            APKFileAdapter { item, action ->
                when (action) {
                    APKFileAdapter.ItemAction.INSTALL -> {
                        AppInstaller.instance.installApk(
                            this,
                            item.file!!,
                            "com.example.apkmanager"
                        )
                    }
                    APKFileAdapter.ItemAction.UNISTALL -> {
                        AppInstaller.instance.uninstallApp(
                            this,
                            item.file!!
                        )
                    }
                    APKFileAdapter.ItemAction.OPTIONS -> {
                        // Only one option is offered, so index 0 is the only choice that does
                        // anything.
                        val optionList = listOf(
                            getString(R.string.home_dialog_options_delete)
                        )
                        selector(
                            getString(R.string.home_dialog_options_title, item.fileName),
                            optionList
                        ) { _, index ->
                            when (index) {
                                0 -> {  //DELETE
                                    // The position is looked up now rather than captured, since
                                    // filtering or sorting may have moved the item since the row
                                    // was bound.
                                    val adapter = recyclerView.adapter as APKFileAdapter
                                    val position = adapter.indexOfItem(item)
                                    removeWithUndo(item, position, adapter)
                                }
                            }

                        }
                    }
                }
            }
        recyclerView.adapter = apkFileAdapter

        setupRecyclerView()

        // Labels are reloaded from applicationInfo before sorting so the name comparators see
        // current values; items without applicationInfo get an empty name.
        fab.setOnClickListener {
            apkList.forEach {
                val applicationInfo = it.applicationInfo
                val appName =
                    applicationInfo?.loadLabel(fab.context.packageManager)?.toString() ?: ""
                it.appName = appName
            }

            val optionList = listOf(
                getString(R.string.home_dialog_sort_last_updated),
                getString(R.string.home_dialog_sort_alphabetical)
            )
            // Set inside the selector callback; any index other than 0 or 1 returns before the
            // list is refreshed.
            var sortResult = listOf<ApkItem>()
            selector(
                getString(R.string.home_dialog_sort_title),
                optionList
            ) { _, index ->
                when (index) {
                    0 -> {
                        // Newest file first; equal dates fall back to lowercase name, then higher
                        // versionCode. Example: two files with the same date, "beta" v3 and
                        // "Alpha" v5, come out as Alpha then beta.
                        sortResult =
                            apkList.sortedWith(
                                compareByDescending<ApkItem> { it.date }
                                    .thenBy { it.appName?.toLowerCase() }
                                    .thenByDescending { it.versionCode })
                                .toMutableList()
                    }
                    1 -> {
                        // Alphabetical by lowercase name, with the higher versionCode first when
                        // names match, e.g. "Maps" v20 before "maps" v12.
                        sortResult =
                            apkList.sortedWith(
                                compareBy<ApkItem> { it.appName?.toLowerCase() }
                                    .thenByDescending { it.versionCode })
                                .toMutableList()
                    }
                    else -> return@selector
                }
                refreshApkList(sortResult)
                // Collapses the search field and restores the title, so the sorted full list is
                // not shown under a stale query.
                expandSearchView()
            }

        }

        // The scan starts here only when the helper returns true; otherwise it waits for
        // onRequestPermissionsResult.
        if (
            PermissionHelper.requestIfMissing(
                this,
                permissionRequestCode,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            loadView()
        }

        setupSearchView()
    }


    /**
     * Rescans on return only if the list is empty, no query is entered and storage may be read, so
     * a filtered view is not replaced and nothing is scanned before the permission is granted.
     */
    override fun onResume() {
        super.onResume()
        if (searchView != null) {
            val query = searchView.query
            if (query != null && query.isEmpty()) {
                if (apkList.isEmpty() && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    loadView()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    @SuppressLint("RestrictedApi")
    private fun setupSearchView() {

        // Opening search hides the title and home button and stretches the field across the
        // toolbar.
        searchView.setOnSearchClickListener {
            supportActionBar?.setDisplayShowTitleEnabled(false)

            searchView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            searchView.requestLayout()
            setSearchMode(false)
        }

        // Reverses the open-search layout; returning false lets SearchView run its default
        // clear-and-collapse.
        searchView.setOnCloseListener {
            supportActionBar?.setDisplayShowTitleEnabled(true)
            setSearchMode(true)

            searchView.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            searchView.requestLayout()
            return@setOnCloseListener false
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submit is left to SearchView's default handling; all filtering happens on each text
            // change.
            override fun onQueryTextSubmit(query: String) = false

            override fun onQueryTextChange(newText: String): Boolean {
                // An empty query restores the full list and the sort button; a non-empty one hides
                // the button and shows only matches.
                when (newText.isEmpty()) {
                    true -> {
                        tvEmpty.text = getString(R.string.home_empty_title)
                        val transition = TransitionSet()
                            .addTransition(Scale(0.3f))
                            .addTransition(Fade())
                            .setInterpolator(FastOutLinearInInterpolator())
                        TransitionManager.beginDelayedTransition(mainContent, transition)
                        fab?.visibility = View.VISIBLE

                        // Posted so the focus change and list reset run after the current
                        // text-change callback returns.
                        searchView.post {
                            searchView.clearFocus()
                            filteredList.clear()
                            apkFileAdapter.setItems(apkList)
                        }
                    }

                    false -> {
                        val transition = TransitionSet()
                            .addTransition(Scale(0.3f))
                            .addTransition(Fade())
                            .setInterpolator(LinearOutSlowInInterpolator())
                        TransitionManager.beginDelayedTransition(mainContent, transition)
                        fab?.visibility = View.GONE

                        // Matching is case-insensitive on app name, then package name; the package
                        // check sits in the else branch, so an item matching both is added once.
                        // Example: query "Map" becomes "map" and matches an app named "Maps" or a
                        // package containing "map".
                        filteredList.clear()
                        val query = newText.toLowerCase()
                        tvEmpty.text = getString(R.string.home_search_empty_title, query)
                        apkList.forEach {
                            if (it.appName?.toLowerCase()?.contains(query) == true) {
                                filteredList.add(it)
                            } else {
                                if (it.packageName?.toLowerCase()?.contains(query) == true) {
                                    filteredList.add(it)
                                }
                            }
                            // Matches are ordered by lowercase app name, then lowercase package
                            // name, then higher versionCode first.
                            filteredList =
                                filteredList.sortedWith(
                                    compareBy<ApkItem>(
                                        { it.appName?.toLowerCase() },
                                        { it.packageName?.toLowerCase() })
                                        .thenByDescending { it.versionCode })
                                    .toMutableList()
                        }
                        apkFileAdapter.setItems(filteredList)
                    }
                }
                return false
            }
        })
    }

    private fun setupRecyclerView() {
        val ctx = this
        val layoutManager = LinearLayoutManager(ctx)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        addScrollListener(recyclerView, object : ScrollCallbacks() {
            // Rows with a null packageName ignore taps; installed packages offer to launch, others
            // only show a notice.
            override fun onItemClicked(position: Int, view: View) {
                val item = apkFileAdapter.getItem(position)
                item.packageName?.let {
                    if (item.isInstalled) {
                        alert(R.string.home_dialog_open_app) {
                            positiveButton(R.string.globals_open) {
                                AppInstaller.instance.launchApp(this@MainActivity, item.packageName!!)
                            }
                            negativeButton(android.R.string.cancel) { }
                        }.show()
                    } else {
                        alert(R.string.home_dialog_cant_open) {
                            positiveButton(android.R.string.ok) { }
                        }.show()
                    }
                }

            }
        })

        val touchCallback = object : ItemTouchCallback(ctx) {
            // A swiped row goes through the same undo path as the delete option, using the
            // holder's current adapter position.
            override fun onSwiped(holder: RecyclerView.ViewHolder, direction: Int) {
                recyclerView.let {
                    val adapter = it?.adapter as APKFileAdapter
                    val item = adapter.getItem(holder.adapterPosition)
                    val position = holder.adapterPosition
                    removeWithUndo(item, position, adapter)
                }
            }
        }
        ItemTouchHelper(touchCallback).attachToRecyclerView(recyclerView)

        refreshLayout.setColorSchemeColors(
            getColorCompat(ctx, R.color.colorPrimary),
            getColorCompat(ctx, R.color.colorAccent)
        )
        refreshLayout.setScrollUpChild(recyclerView)
        // A pull rescans only with an empty query, and loadView stops the spinner when the scan
        // ends; with a query the spinner is stopped at once so the filtered view is kept.
        refreshLayout.setOnRefreshListener {
            if (searchView != null) {
                if (searchView.query != null) {
                    if (searchView.query.isEmpty()) {
                        return@setOnRefreshListener loadView()
                    }
                }
            }
            refreshLayout?.isRefreshing = false
        }
    }

    private fun expandSearchView() {
        supportActionBar?.setDisplayShowTitleEnabled(true)
        searchView.onActionViewCollapsed()
        searchView.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        searchView.requestLayout()
        setSearchMode(true)
    }

    //DELETE FILE WITH OPPORTUNITY TO UNDO
    private fun removeWithUndo(item: ApkItem, position: Int, adapter: APKFileAdapter?) {
        adapter?.removeItemAt(position) //hide from feed
        //Snackbar with Undo
        Snackbar
            .make(
                mainContent,
                getString(R.string.home_snackbar_file_deleted, item.file?.name, item.path),
                Snackbar.LENGTH_LONG
            )
            .setAction(
                getString(R.string.globals_undo) //undo string resource
            ) { adapter?.refreshItem(item, position) } //clicked undo - back to feed
            .apply { show() }
            .addCallback(
                object : Snackbar.Callback() {
                    override fun onDismissed(
                        snackbar: Snackbar?,
                        event: Int
                    ) { //Closed the snackbar -> actually delete the file
                        // Any close other than the undo action, such as timeout, swipe or being
                        // replaced by another snackbar, deletes the file and drops the item from
                        // apkList.
                        if (event != DISMISS_EVENT_ACTION) {
                            FileUtils.deleteQuietly(item.file)
                            apkList.remove(item)
                        }
                    }

                    override fun onShown(snackbar: Snackbar?) {}
                }
            ).show()
    }

    /**
     * The visible progress bar works as a guard against overlapping scans; every path that ends a
     * scan hides it again on the UI thread.
     */
    private fun loadView() {
        if (progress.visibility == View.VISIBLE) return
        progress.visibility = View.VISIBLE
        apkList.clear()
        // Runs on a GlobalScope coroutine, so the scan is not tied to this activity's lifecycle;
        // any exception is reported through the access dialog.
        GlobalScope.launch {
            try {
                var rootDir =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                // Falls back from Downloads to the storage root; if neither is a directory no scan
                // runs and the dialog is shown.
                if (rootDir == null || !rootDir.isDirectory) {
                    rootDir = Environment.getExternalStorageDirectory()
                    when {
                        rootDir == null || !rootDir.isDirectory -> showAccessImpossibleDialog()

                        else -> scanDirectory(rootDir)
                    }
                } else {
                    scanDirectory(rootDir)
                }
            } catch (e: Exception) {
                showAccessImpossibleDialog()
            }
        }
    }

    /**
     * Walks rootDir and every subdirectory, since TrueFileFilter accepts all folders, and keeps
     * files whose names end in "apk", a case-sensitive match.
     */
    private fun scanDirectory(rootDir: File) {
        Timber.d("DIR: $rootDir")
        val files = FileUtils.iterateFiles(
            rootDir,
            FileFilterUtils.suffixFileFilter("apk"),
            TrueFileFilter.INSTANCE
        )
        files.forEach { file ->
            Timber.d("file: ${file.name} + path: ${file.absolutePath}")
            try {
                val filePath = file.absolutePath

                val packageManager = this.packageManager
                // For a file that is not a valid archive this can be null, and the next line then
                // throws; the catch below skips that file.
                val packageInfo = packageManager.getPackageArchiveInfo(filePath, 0)
                val applicationInfo = packageInfo.applicationInfo
                val appName = applicationInfo?.loadLabel(packageManager)?.toString() ?: ""
                val versionCode =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
                val versionName = packageInfo.versionName ?: ""
                val packageName = packageInfo.packageName ?: ""
                ApkItem().apply {
                    this.appName = appName
                    this.fileName = file.name
                    this.versionCode = versionCode
                    this.versionName = versionName
                    this.packageName = packageName
                    this.applicationInfo = packageInfo.applicationInfo
                    this.path = filePath
                    this.file = file.absoluteFile
                    // The installed state and signature are looked up once per file here and
                    // refreshed only by the next scan.
                    this.isInstalled = AppInstaller.instance.isInstalled(this@MainActivity, packageName)
                    this.date = Date(file.lastModified())
                    this.signature = AppInstaller.instance.getSignature(this@MainActivity, file)
                    // apkList is a CopyOnWriteArrayList, so adding from this thread does not break
                    // a UI-thread iteration.
                    apkList.add(this)
                }
            } catch (e: Throwable) {
                // Files that cannot be read as APKs are skipped
            }
        }

        // Every item gets its label reloaded from applicationInfo before sorting, with an empty
        // name when no label is available.
        apkList.forEach {
            val packageManager = packageManager
            val applicationInfo = it.applicationInfo
            val appName = applicationInfo?.loadLabel(packageManager)?.toString() ?: ""
            it.appName = appName
        }

        // Default order: newest modification time first, ties by lowercase name, then higher
        // versionCode; the same rule as sort option 0.
        val sortedList = apkList.sortedWith(
            compareByDescending<ApkItem> { it.date }
                .thenBy { it.appName?.toLowerCase() }
                .thenByDescending { it.versionCode })
            .toMutableList() //By data
        // Adapter and view updates must happen on the UI thread; hiding progress here releases the
        // loadView guard.
        runOnUiThread {
            recyclerView.setEmptyView(emptyView)
            when {
                apkList.count() > 0 -> {
                    Timber.d("sorted FINISED")
                    sortedList.forEach { item ->
                        Timber.d("sorted: ${item.appName} - ${item.versionCode} - ${item.path}")
                    }

                    apkFileAdapter.setItems(sortedList)
                }
                else -> apkFileAdapter.setItems(mutableListOf())
            }
            progress.visibility = View.GONE
            refreshLayout?.isRefreshing = false
        }
    }

    /**
     * Shows an already sorted list on the UI thread and stops the refresh spinner, but does not
     * touch the progress bar.
     */
    private fun refreshApkList(sortedList: List<ApkItem>) {
        runOnUiThread {
            when {
                apkList.count() > 0 -> {
                    Timber.d("sorted FINISHED")
                    sortedList.forEach { item ->
                        Timber.d("sorted: ${item.appName} - ${item.versionCode} - ${item.path}")
                    }

                    apkFileAdapter.setItems(sortedList)
                }
                else -> apkFileAdapter.setItems(mutableListOf())
            }
            refreshLayout?.isRefreshing = false
        }
    }

    /**
     * Besides reporting the failure, it hides progress and stops the spinner, so a later loadView
     * is not blocked by the guard.
     */
    private fun showAccessImpossibleDialog() {
        runOnUiThread {
            alert(R.string.home_dialog_access_impossible) {
                positiveButton(android.R.string.ok) { }
            }.show()
            progress.visibility = View.GONE
            refreshLayout?.isRefreshing = false
        }
    }

    private fun setupAdBanner() {
        adView.visibility = View.VISIBLE
        // The banner is shown optimistically and hidden when the callback reports the load failed.
        loadBanner(AdSize.SMART_BANNER, adView) { loaded ->
            if (!loaded) {
                adView.visibility = View.GONE
            }
        }

    }

    /**
     * The home button opens the privacy policy page; the method returns true for every item,
     * including those passed to super.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home ->
                (WebviewActivity.Companion).start(
                    this,
                    "https://privacy.example/privacy-policy",
                    "Privacy Policy", true
                )
            else ->
                super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onAdFinished(data: Any?) {}

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // A scan starts only for this activity's request code and only when the helper reports the
        // permissions as granted.
        if (
            requestCode == permissionRequestCode &&
            PermissionHelper.isRequestGranted(requestCode, permissionRequestCode, grantResults)
        ) {
            loadView()
        }
    }
}
