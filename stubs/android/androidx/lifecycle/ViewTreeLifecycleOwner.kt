// Stand-in for androidx.lifecycle.ViewTreeLifecycleOwner (Android-only): a view's lifecycle owner
// is the activity (a ComponentActivity) whose context the view was made with.
package androidx.lifecycle

import android.content.ContextWrapper
import android.view.View

object ViewTreeLifecycleOwner {
    @JvmStatic
    fun get(view: View): LifecycleOwner? {
        var context = view.context
        // Androidx walks the view's parents instead of its context.
        while (context !is LifecycleOwner && context is ContextWrapper) context = context.baseContext
        return context as? LifecycleOwner
    }
}
