/*
 * RecyclerView adapter that shows APK file entries and sends each row's install, uninstall and
 * options clicks to one callback with the item and an ItemAction. It keeps its own copy of the
 * list given to setItems. removeItemAt and refreshItem change that copy with matching item
 * notifications, and indexOfItem and getItem look items up in it. Binding fills the row views from
 * each ApkItem and also writes the loaded label back into item.appName.
 */
package com.talrevex.apkmanager.adapter

import android.graphics.drawable.Drawable
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.talrevex.apkmanager.R
import com.talrevex.apkmanager.model.ApkItem
import com.talrevex.ankit.util.DateExtensionsKt.formatDate
import com.bumptech.glide.Glide

class ApkListAdapter(
	private val clickListener: (ApkItem, ItemAction) -> Unit
) : RecyclerView.Adapter<ApkListAdapter.ViewHolder>() {

	enum class ItemAction {
		INSTALL, UNISTALL, OPTIONS
	}

	/**
	 * Null until setItems is called; getItemCount then reports 0.
	 */
	private var items: MutableList<ApkItem>? = null

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val view = LayoutInflater.from(parent.context).inflate(R.layout.item_apk_file, parent, false)

		return ViewHolder(view)
	}

	override fun getItemCount(): Int = items?.size ?: 0

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		holder.bind(items!![position], clickListener)
	}

	fun setItems(dataSource: List<ApkItem>) {
		// A copy, so removing a row here leaves the caller's list as it is.
		items = dataSource.toMutableList()
		notifyDataSetChanged()
	}

	/**
	 * Uses ApkItem equality; returns -1 both when the item is absent and before setItems.
	 */
	fun indexOfItem(item: ApkItem) = items?.indexOf(item) ?: -1

	/**
	 * position must be inside the list; notifyItemRemoved lets the RecyclerView animate just that
	 * row out.
	 */
	fun removeItemAt(position: Int) {
		items?.removeAt(position)
		notifyItemRemoved(position)
	}

	class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		fun bind(item: ApkItem, clickListener: (ApkItem, ItemAction) -> Unit) {
			try {
				val apkFilePath = item.path
				// The context is taken from a child view, as the holder keeps no reference of its
				// own.
				val mContext = itemView.findViewById<TextView>(R.id.tvTitle).context

				val pm = mContext.packageManager
				// Pointing sourceDir and publicSourceDir at the APK file lets loadIcon and
				// loadLabel read resources from that file; this changes the item's applicationInfo
				// itself.
				item.applicationInfo?.sourceDir = apkFilePath
				item.applicationInfo?.publicSourceDir = apkFilePath
				val image: Drawable? = item.applicationInfo?.loadIcon(pm)
				// loadLabel returns a CharSequence, which may be styled; no applicationInfo gives "".
				val appName: String = item.applicationInfo?.loadLabel(pm)?.toString() ?: ""
				val appVersionCode = item.versionCode
				val appVersionName = item.versionName
				item.appName = appName

				// Example: label "Notes", versionName 1.2 and versionCode 12 give "Notes - 1.2
				// (12)".
				itemView.findViewById<TextView>(R.id.tvTitle).text = item.appName + " - " +appVersionName + " (" + appVersionCode + ")"
				// A null date sets the text to null, so the view shows nothing.
				itemView.findViewById<TextView>(R.id.tvUpdatedAt).text = item.date?.let { formatDate(it, mContext) }
				itemView.findViewById<TextView>(R.id.tvFileName).text = item.fileName
				itemView.findViewById<TextView>(R.id.tvApplicationId).text = item.packageName
				itemView.findViewById<TextView>(R.id.tvSize).text = item.formattedSize
				itemView.findViewById<AppCompatButton>(R.id.btInstall).text = mContext.getString(R.string.globals_install)
				itemView.findViewById<AppCompatButton>(R.id.btUninstall).text = mContext.getString(R.string.globals_uninstall)
				// Uninstall is shown only for installed packages; install stays visible for every
				// item.
				itemView.findViewById<AppCompatButton>(R.id.btUninstall).visibility = if (item.isInstalled) View.VISIBLE else View.GONE

				// New listeners on each bind replace those of the previous item when the holder is
				// recycled.
				itemView.findViewById<AppCompatButton>(R.id.btInstall).setOnClickListener(InstallClickListener(clickListener, item))
				itemView.findViewById<AppCompatButton>(R.id.btUninstall).setOnClickListener(UninstallClickListener(clickListener, item))
				itemView.findViewById<AppCompatImageButton>(R.id.btOptions).setOnClickListener(OptionsClickListener(clickListener, item))

				try {
					// An exception from Glide hides the icon instead of abandoning the rest of the
					// row.
					Glide.with(itemView.findViewById<ImageView>(R.id.ivImage)).load(image).into(itemView.findViewById<ImageView>(R.id.ivImage))
					itemView.findViewById<ImageView>(R.id.ivImage).visibility = View.VISIBLE
				} catch (e: Exception) {
					itemView.findViewById<ImageView>(R.id.ivImage).visibility = View.GONE
				}
			} catch (e: Exception) {
				// Binding errors are ignored
			}
		}

		private class InstallClickListener(
			private val clickListener: (ApkItem, ItemAction) -> Unit,
			private val item: ApkItem
		) : View.OnClickListener {
			override fun onClick(v: View?) {
				clickListener(item, ItemAction.INSTALL)
			}
		}

		private class UninstallClickListener(
			private val clickListener: (ApkItem, ItemAction) -> Unit,
			private val item: ApkItem
		) : View.OnClickListener {
			override fun onClick(v: View?) {
				clickListener(item, ItemAction.UNISTALL)
			}
		}

		private class OptionsClickListener(
				private val clickListener: (ApkItem, ItemAction) -> Unit,
				private val item: ApkItem
		) : View.OnClickListener {
			override fun onClick(v: View?) {
				clickListener(item, ItemAction.OPTIONS)
			}
		}
	}

	/**
	 * Throws if setItems was never called or position is out of range.
	 */
	fun getItem(position: Int): ApkItem = items!![position]

	fun refreshItem(item: ApkItem, position: Int) {
		// Inserts rather than replaces, so it fits putting back a row taken out by removeItemAt at
		// the same index.
		items?.add(position, item)
		notifyItemInserted(position)
	}
}
