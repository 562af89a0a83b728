/*
 * Stand-in for androidx.activity.ComponentDialog, which no registry here serves: a plain Dialog,
 * whose getOnBackInvokedDispatcher ComponentDialogApiModelOutline0 calls.
 */
package androidx.activity

import android.app.Dialog
import android.content.Context

open class ComponentDialog(context: Context) : Dialog(context)
