/*
 * Stand-in for androidx.appcompat.widget.SearchView, which no registry here serves: a plain
 * LinearLayout holding SearchAutoComplete, a plain AutoCompleteTextView whose
 * refreshAutoCompleteResults ComponentDialogApiModelOutline0 calls.
 */
package androidx.appcompat.widget

import android.content.Context
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout

open class SearchView(context: Context) : LinearLayout(context) {
    open class SearchAutoComplete(context: Context) : AutoCompleteTextView(context)
}
