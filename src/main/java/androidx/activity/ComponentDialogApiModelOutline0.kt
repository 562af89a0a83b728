/*
 * Static wrappers that each make one Android platform call for a caller: saving styleable
 * attribute data for two AppCompat views, reading a dialog's back-invoked dispatcher, refreshing a
 * search field's autocomplete results, and building three platform objects. The methods share no
 * state and need no call order. Each wrapper passes its arguments through in the order received
 * and returns the platform result directly, and @JvmStatic lets Java call them as static methods.
 */
package androidx.activity

import android.app.Notification
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.TypedArray
import android.util.AttributeSet
import android.window.OnBackInvokedDispatcher

import androidx.appcompat.widget.ActivityChooserView
import androidx.appcompat.widget.ButtonBarLayout
import androidx.appcompat.widget.SearchView

object ComponentDialogApiModelOutline0 {
    /**
     * Does nothing and touches no state.
     */
    @JvmStatic
    fun noOp() {}

    @JvmStatic
    fun saveActivityChooserAttributeData(
        activityChooserView: ActivityChooserView,
        context: Context,
        ids: IntArray,
        attrs: AttributeSet?,
        typedArray: TypedArray,
        defStyleAttr: Int,
        defStyleRes: Int
    ) {
        // Records, for view inspection, which styleable attribute values came from the XML
        // attributes, the default style attribute or the default style resource.
        activityChooserView.saveAttributeDataForStyleable(
            context,
            ids,
            attrs,
            typedArray,
            defStyleAttr,
            defStyleRes
        )
    }

    @JvmStatic
    fun saveButtonBarAttributeData(
        buttonBarLayout: ButtonBarLayout,
        context: Context,
        ids: IntArray,
        attrs: AttributeSet?,
        typedArray: TypedArray,
        defStyleAttr: Int,
        defStyleRes: Int
    ) {
        // Same forwarding as the chooser wrapper, applied to a button bar.
        buttonBarLayout.saveAttributeDataForStyleable(
            context,
            ids,
            attrs,
            typedArray,
            defStyleAttr,
            defStyleRes
        )
    }

    @JvmStatic
    fun getBackInvokedDispatcher(componentDialog: ComponentDialog): OnBackInvokedDispatcher {
        // Reads the dispatcher through the dialog's getter and adds no handling of its own.
        return componentDialog.onBackInvokedDispatcher
    }

    @JvmStatic
    fun refreshSearchAutoComplete(searchAutoComplete: SearchView.SearchAutoComplete) {
        // Asks the search field to recompute its autocomplete suggestions for its current text.
        searchAutoComplete.refreshAutoCompleteResults()
    }

    @JvmStatic
    fun newShortcutInfoBuilder(context: Context?, id: String?): ShortcutInfo.Builder {
        return ShortcutInfo.Builder(context, id)
    }

    @JvmStatic
    fun newJobWorkItem(intent: Intent?): JobWorkItem {
        return JobWorkItem(intent)
    }

    @JvmStatic
    fun newProgressStyle(): Notification.ProgressStyle {
        // Returns a new progress style with no segments or points set.
        return Notification.ProgressStyle()
    }
}
