/*
 * Draws the app's main content inside the padding it is given: a centered, scrollable column
 * capped at 560dp with a header, an optional notice, a busy bar, a page title and the body of the
 * selected page. It is a composable taking that padding. It reads the page, studio
 * section and UI state from the holders passed in, so it redraws when they change. Navigation and
 * studio section changes are written back into those same holders, while lamp actions go through
 * the model.
 */
package org.valnobex.controller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.valnobex.controller.R

/**
 * The connected flag is a plain Boolean read by the caller, unlike the state holders, which are
 * read here, so their changes redraw the body.
 */
@Composable
internal fun LampAppBody(
    model: LampViewModel,
    pageState: MutableState<Page>,
    studioSectionState: MutableIntState,
    connected: Boolean,
    uiState: State<UiState>,
    padding: PaddingValues,
) {
    // The box fills the padded area and pins the column to the top centre, so on wide screens
    // the width-capped column sits in the middle.
    Box(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier =
                Modifier.widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.app_name),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text =
                        stringResource(
                            when {
                                // Demo mode wins over the connection flag, so a demo session
                                // shows the demo label even when connected is true.
                                uiState.value.demo -> R.string.demo
                                connected -> R.string.connected
                                else -> R.string.offline
                            }
                        ),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            uiState.value.notice?.let {
                // Keyed on the model, the same dismiss action object is reused across
                // recompositions and only rebuilt when the model changes.
                NoticePanel(it, remember(model) { NoticeDismissAction(model) })
            }
            // The bar is shown only while the state reports busy, and it takes no space
            // otherwise.
            if (uiState.value.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            DetailTitle(stringResource(pageState.value.label))
            when (pageState.value) {
                Page.Devices -> DevicesPage(uiState.value, model)
                // The dashboard's callback sends the user back to the device list by writing
                // the page state directly.
                Page.Lamp -> DashboardPage(uiState.value, model) { pageState.value = Page.Devices }
                Page.Editor -> {
                    EditorPage(uiState.value, model)
                    // The editor page also shows image tools bound to the current editor
                    // frame.
                    ImageTools(model, uiState.value.editor.frame)
                }
                Page.Studio -> {
                    val frame = uiState.value.editor.frame
                    val section = studioSectionState.intValue
                    // The selected section is kept outside Studio, which reports a new index
                    // through the callback that stores it in the shared int state.
                    Studio(model, frame, section) { studioSectionState.intValue = it }
                }
                Page.Snake ->
                    SnakeScreen(
                        tools = model.tools,
                        // Without a known lamp status the game runs at a medium brightness.
                        lampBrightness = uiState.value.status?.brightness ?: 0x60,
                    )
            }
        }
    }
}
