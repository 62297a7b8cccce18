/*
 * Defines editor actions alongside a StateFlow exposing the current EditorState; the bound
 * callback classes call its retryLoad and dismissSaveError.
 */
package app.zendanix.ui.files

import kotlinx.coroutines.flow.StateFlow

internal interface EditorSurface {
    val state: StateFlow<EditorState>

    fun editText(text: String)

    fun save()

    fun retryLoad()

    fun dismissSaveError()

    fun resolveSaveConfirm(saveAnyway: Boolean)

    fun keepEditing()

    fun discardAndLeave()

    fun saveFromGuard()

    fun requestBackGuard()
}
