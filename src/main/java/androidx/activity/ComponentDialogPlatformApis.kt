/*
 * Each method wraps one platform call (a constructor, a cast, a property read or a field write)
 * behind a static entry point, and none keeps state or needs a call order.
 */
package androidx.activity

import android.graphics.RenderNode
import android.media.ApplicationMediaCapabilities
import android.view.WindowInsetsAnimationControlListener
import android.view.WindowManager
import android.view.inputmethod.EditorBoundsInfo
import android.window.OnBackInvokedDispatcher

object ComponentDialogPlatformApis {
    @JvmStatic
    fun createRenderNode(name: String?): RenderNode {
        return RenderNode(name)
    }

    @JvmStatic
    fun newMediaCapabilitiesBuilder(): ApplicationMediaCapabilities.Builder {
        return ApplicationMediaCapabilities.Builder()
    }

    @JvmStatic
    fun asWindowInsetsAnimationControlListener(listener: Any?): WindowInsetsAnimationControlListener? {
        // A null argument yields null, but a non-null object of any other type throws
        // ClassCastException rather than returning null.
        return listener as WindowInsetsAnimationControlListener?
    }

    @JvmStatic
    fun newEditorBoundsInfoBuilder(): EditorBoundsInfo.Builder {
        return EditorBoundsInfo.Builder()
    }

    @JvmStatic
    fun backInvokedDispatcherOf(dialog: ComponentDialog): OnBackInvokedDispatcher {
        return dialog.onBackInvokedDispatcher
    }

    @JvmStatic
    fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
        // Mutates the passed params in place; nothing is returned or applied to a window here.
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }
}
