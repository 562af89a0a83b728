/*
 * Stand-in for androidx.appcompat.widget.ButtonBarLayout, which no registry here serves: a plain
 * LinearLayout, whose saveAttributeDataForStyleable ComponentDialogApiModelOutline0 calls.
 */
package androidx.appcompat.widget

import android.content.Context
import android.widget.LinearLayout

open class ButtonBarLayout(context: Context) : LinearLayout(context)
