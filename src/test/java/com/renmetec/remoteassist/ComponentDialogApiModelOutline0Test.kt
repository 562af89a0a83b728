package com.renmetec.remoteassist

import android.content.Intent
import android.view.View
import android.widget.ArrayAdapter
import androidx.activity.ComponentDialog
import androidx.activity.ComponentDialogApiModelOutline0
import androidx.appcompat.widget.ActivityChooserView
import androidx.appcompat.widget.ButtonBarLayout
import androidx.appcompat.widget.SearchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.renmetec.screens.R
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each call that runs at SDK 35 reaches the platform; newProgressStyle needs SDK 36. */
@RunWith(RobolectricTestRunner::class)
class ComponentDialogApiModelOutline0Test {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun handsCallsOn() {
        val intent = Intent("work")
        assertSame(intent, ComponentDialogApiModelOutline0.newJobWorkItem(intent).intent)
        val shortcut = ComponentDialogApiModelOutline0.newShortcutInfoBuilder(context, "id")
        assertEquals("id", shortcut.setShortLabel("label").build().id)
        val dialog = ComponentDialog(context)
        assertSame(dialog.onBackInvokedDispatcher, ComponentDialogApiModelOutline0.getBackInvokedDispatcher(dialog))

        var filtered: String? = null
        val search = object : SearchView.SearchAutoComplete(context) {
            override fun performFiltering(text: CharSequence, keyCode: Int) {
                filtered = text.toString()
            }
        }
        search.setAdapter(ArrayAdapter(context, android.R.layout.simple_list_item_1, arrayOf("alpha")))
        search.setText("al")
        filtered = null
        ComponentDialogApiModelOutline0.refreshSearchAutoComplete(search)
        assertEquals("al", filtered)

        View.sDebugViewAttributes = true
        val ids = intArrayOf(android.R.attr.windowBackground)
        val attributes = context.obtainStyledAttributes(null, ids, 0, R.style.LaunchTheme)
        val chooser = ActivityChooserView(context)
        val buttonBar = ButtonBarLayout(context)
        ComponentDialogApiModelOutline0.saveActivityChooserAttributeData(
            chooser, context, ids, null, attributes, 0, R.style.LaunchTheme)
        ComponentDialogApiModelOutline0.saveButtonBarAttributeData(
            buttonBar, context, ids, null, attributes, 0, R.style.LaunchTheme)
        assertEquals(R.style.LaunchTheme, chooser.attributeSourceResourceMap[android.R.attr.windowBackground])
        assertEquals(R.style.LaunchTheme, buttonBar.attributeSourceResourceMap[android.R.attr.windowBackground])
        View.sDebugViewAttributes = false
    }
}
