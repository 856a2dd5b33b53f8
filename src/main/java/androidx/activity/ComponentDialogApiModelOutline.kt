/*
 * Groups stateless static helpers that each build, cast or assign one framework object in a single
 * step, so callers touch these platform types only through these calls; the calls share no state
 * and need no set order.
 */
package androidx.activity

import android.graphics.RenderNode
import android.os.LocaleList
import android.view.WindowInsetsAnimationControlListener
import android.view.WindowManager
import android.view.inputmethod.EditorBoundsInfo
import android.view.inputmethod.EditorInfo
import android.window.OnBackInvokedDispatcher
import java.util.Locale

/** Out-of-line wrappers around platform APIs that are only present on newer API levels. */
object ComponentDialogApiModelOutline {
    @JvmStatic
    fun createRenderNode(name: String?): RenderNode {
        return RenderNode(name)
    }

    @JvmStatic
    fun createLocaleList(locales: Array<Locale>): LocaleList {
        // The spread copies the array into the vararg constructor, keeping the locales in their
        // array order.
        return LocaleList(*locales)
    }

    @JvmStatic
    fun asWindowInsetsAnimationControlListener(obj: Any?): WindowInsetsAnimationControlListener? {
        // A nullable cast: null comes back as null, but a non-null object of any other type throws
        // ClassCastException.
        return obj as WindowInsetsAnimationControlListener?
    }

    @JvmStatic
    fun createEditorBoundsInfoBuilder(): EditorBoundsInfo.Builder {
        return EditorBoundsInfo.Builder()
    }

    @JvmStatic
    fun getOnBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher {
        // Hands back the dialog's own dispatcher, so back callbacks registered on it belong to
        // that dialog.
        return dialog.getOnBackInvokedDispatcher()
    }

    @JvmStatic
    fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }

    @JvmStatic
    fun setHintLocales(info: EditorInfo, hintLocales: LocaleList?) {
        // A null value is stored as is.
        info.hintLocales = hintLocales
    }
}
