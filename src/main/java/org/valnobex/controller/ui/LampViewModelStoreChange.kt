/*
 * Runs a storage task in the view model's coroutine scope, rethrowing cancellation so it
 * propagates and reporting any other exception through notify as Notice.STORAGE.
 */
package org.valnobex.controller.ui

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal fun LampViewModel.storeChange(task: suspend () -> Unit) {
    viewModelScope.launch {
        try {
            task()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            notify(Notice.STORAGE)
        }
    }
}
