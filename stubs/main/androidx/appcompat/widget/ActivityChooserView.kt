/*
 * Stand-in for androidx.appcompat.widget.ActivityChooserView, which no registry here serves: a
 * plain view group, whose saveAttributeDataForStyleable ComponentDialogApiModelOutline0 calls.
 */
package androidx.appcompat.widget

import android.content.Context
import android.widget.FrameLayout

open class ActivityChooserView(context: Context) : FrameLayout(context)
