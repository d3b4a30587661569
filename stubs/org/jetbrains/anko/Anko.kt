// Replacement for the few Anko calls the app makes (Anko is not served): real dialogs, a real
// activity start and real unit conversions, written from their callers.
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent

/**
 * Builds platform AlertDialogs and starts activities through plain Android calls.
 */
class AlertBuilder(context: Context) {
	val builder: AlertDialog.Builder = AlertDialog.Builder(context)

	fun positiveButton(buttonText: Int, onClicked: (dialog: DialogInterface) -> Unit) {
		builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
	}

	fun negativeButton(buttonText: Int, onClicked: (dialog: DialogInterface) -> Unit) {
		builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
	}

	fun show(): AlertDialog = builder.show()
}

fun Context.alert(message: Int, init: AlertBuilder.() -> Unit) =
	AlertBuilder(this).apply { builder.setMessage(message); init() }

fun Context.selector(title: CharSequence?, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
	AlertDialog.Builder(this).setTitle(title).setItems(items.toTypedArray()) { dialog, which -> onClick(dialog, which) }.show()
}

/**
 * Takes no extras, unlike Anko, whose version accepts vararg pairs added to the intent.
 */
inline fun <reified T : Activity> Context.startActivity() = startActivity(Intent(this, T::class.java))

fun Context.dimen(resource: Int): Int = resources.getDimensionPixelSize(resource)

fun Context.px2sp(px: Int): Float = px.toFloat() / resources.displayMetrics.scaledDensity
