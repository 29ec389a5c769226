/*
 * Holds a single UiState flow that the UI observes and routes every lamp action through it. Lamp
 * requests go through submit, which sets busy, runs one task at a time under the requests mutex
 * and turns failures into a Notice. change and updateStatus apply the status a client call
 * returns, and drop the connection if that call fails. Connecting builds a RestLampClient (or a
 * SimulatedLampClient for a demo), establish installs it, and openLive then binds a PlatformClient
 * and remembers the lamp. Editor actions run synchronously on MatrixEditor and are mirrored into
 * state, while a background loop polls the lamp status.
 */
package org.valnobex.controller.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.valnobex.controller.model.DeviceInfo
import org.valnobex.controller.model.Frame
import org.valnobex.controller.model.KnownLamp
import org.valnobex.controller.model.LampStatus
import org.valnobex.controller.model.MatrixEditor
import org.valnobex.controller.model.Protocol
import org.valnobex.controller.network.ConnectionFailure
import org.valnobex.controller.network.LampClient
import org.valnobex.controller.network.LampConnectionException
import org.valnobex.controller.network.PlatformClient
import org.valnobex.controller.network.RestLampClient
import org.valnobex.controller.network.SimulatedLampClient
import org.valnobex.controller.network.WifiHttpTransport
import org.valnobex.controller.storage.KnownLamps

class LampViewModel(application: Application) : AndroidViewModel(application) {
    internal val store = KnownLamps(application)
    private val transport = WifiHttpTransport(application)
    val tools = PlatformTools(viewModelScope, application)
    /**
     * The active lamp, or null when disconnected; only establish sets it and only clearConnection
     * clears it.
     */
    internal var client: LampClient? = null
        private set
    /**
     * Exists only for live connections: establish resets it to null, and openLive assigns it
     * afterwards.
     */
    private var platform: PlatformClient? = null
    /**
     * Forwards a simulated lamp's display into the shown status; cancelled on every new establish and
     * on clearConnection.
     */
    private var demoDisplayJob: Job? = null
    private val editor = MatrixEditor()
    /**
     * Shared by submit and the polling loop, so at most one lamp request runs at a time.
     */
    private val requests = Mutex()
    internal val mutable = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = mutable.asStateFlow()

    init {
        // A storage error ends this collection and shows STORAGE; cancellation is rethrown so
        // clearing the view model is not reported as a storage error.
        viewModelScope.launch {
            try {
                store.lamps.collect { lamps ->
                    mutable.update { it.copy(devices = lamps) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                notify(Notice.STORAGE)
            }
        }
        viewModelScope.launch {
            try {
                store.lightTheme.collect { light ->
                    mutable.update { it.copy(lightTheme = light) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                notify(Notice.STORAGE)
            }
        }
        viewModelScope.launch {
            while (isActive) {
                delay(2500)
                // Poll the live lamp's status only while no request is running.
                if (!state.value.demo && !state.value.busy) {
                    requests.withLock {
                        // Checked again after the lock is acquired, because a demo may have
                        // started or a request may have set busy while this loop was waiting.
                        if (!state.value.demo && !state.value.busy) {
                            // A failed poll disconnects through updateStatus with the mapped
                            // notice.
                            client?.let { current -> updateStatus { current.status() } }
                        }
                    }
                }
            }
        }
    }

    fun connect(address: String, token: String) {
        val cleanAddress = address.trim()
        val cleanToken = token.trim()
        // Invalid input is reported without setting busy or starting a request.
        if (runCatching { Protocol.parseAddress(cleanAddress) }.isFailure) {
            notify(Notice.INVALID_ADDRESS); return
        }
        if (!Protocol.tokenIsValid(cleanToken)) {
            notify(Notice.INVALID_TOKEN); return
        }
        submit { openLive(cleanAddress, cleanToken, expectedId = null) }
    }

    /**
     * The token is read from storage on the IO dispatcher; if there is none, return@submit ends
     * the task and submit's finally still clears busy.
     */
    fun connect(known: KnownLamp) = submit {
        val token = withContext(Dispatchers.IO) { store.token(known) }
            ?: run {
                notify(Notice.INVALID_TOKEN)
                return@submit
            }
        // Passing the stored id makes openLive refuse a different device now answering at the same
        // address.
        openLive(known.address, token, expectedId = known.id)
    }

    fun startDemo(name: String) = submit {
        val demo = SimulatedLampClient(name)
        establish(demo, demo.info(), true)
    }

    fun disconnect() {
        if (state.value.busy) return
        submit { clearConnection(null) }
    }

    /**
     * A null status from the lamp leads to tools.query being called with "/wifi".
     */
    fun refreshWifi() = submit {
        val current = platform ?: return@submit
        val wifi = current.wifiStatus()
        mutable.update { it.copy(wifi = wifi) }
        if (wifi == null) tools.query("/wifi")
    }

    fun disableWifi() = submit {
        val current = platform ?: return@submit
        // If this call throws, submit reports the notice and the connection stays up; only success
        // clears it with WIFI_DISABLED.
        current.disableWifi()
        clearConnection(Notice.WIFI_DISABLED)
    }

    /**
     * Runs outside submit and the mutex; disconnect is ignored if a request is in progress.
     */
    fun forget(lamp: KnownLamp) = storeChange {
        store.forget(lamp)
        if (state.value.info?.id == lamp.id) disconnect()
    }

    fun setLightTheme(light: Boolean) = storeChange { store.setLightTheme(light) }

    fun setPower(on: Boolean) = change { current -> current.setPower(on) }
    fun setBrightness(brightness: Int) = change { current -> current.setBrightness(brightness) }
    fun sendPreview() {
        // The frame is read now, so edits made while the request waits in the queue are not sent.
        val frame = state.value.editor.frame
        change { current -> sendPreview(current, frame) }
    }

    fun erase() = edit { it.replace(Frame.filled()) }
    fun fill(brightness: Int) = edit { it.replace(Frame.filled(brightness)) }
    fun undo() = edit { it.undo() }
    fun redo() = edit { it.redo() }
    fun loadCurrent() = state.value.status?.let { current ->
        edit { it.replace(current.frame) }
    }

    fun beginStroke(index: Int, brightness: Int) = edit { it.beginStroke(index, brightness) }
    fun strokeTo(index: Int, brightness: Int) = edit { it.strokeTo(index, brightness) }
    fun endStroke() = edit { it.endStroke() }
    fun loadEditorFrame(frame: Frame) = edit { it.replace(frame) }

    fun clearNotice() {
        mutable.update {
            it.copy(notice = null)
        }
    }

    /**
     * Runs on the caller's thread, outside the requests mutex; the editor's frame and undo/redo
     * flags are copied into state, then offered to tools.
     */
    private fun edit(block: (MatrixEditor) -> Unit) {
        block(editor)
        mutable.update {
            it.copy(
                editor = EditorState(editor.frame, editor.canUndo, editor.canRedo),
            )
        }
        tools.offerEditor(editor.frame)
    }

    private suspend fun openLive(address: String, token: String, expectedId: String?) {
        val live = RestLampClient(transport, address, token)
        // The device info is fetched before anything else changes, so a failure here keeps the
        // previous connection.
        val info = live.info()
        if (expectedId != null && info.id != expectedId) {
            throw LampConnectionException(ConnectionFailure.DIFFERENT_DEVICE)
        }
        // Must come before platform is assigned, because establish resets platform to null.
        establish(live, info, false)
        val platformClient = PlatformClient(transport, address, token)
        platform = platformClient
        tools.bind(platformClient)
        // A storage failure only shows STORAGE; the lamp stays connected but may not be
        // remembered.
        try {
            withContext(Dispatchers.IO) { saveLamp(this@LampViewModel, info, address, token) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            notify(Notice.STORAGE)
        }

        // A missing Wi-Fi status leaves the established connection as it is.
        val wifi = try {
            platformClient.wifiStatus()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return
        }
        mutable.update { it.copy(wifi = wifi) }
    }

    internal suspend fun establish(newClient: LampClient, info: DeviceInfo, demo: Boolean) {
        // The status is fetched first; if it throws, client, state and the running demo job stay
        // as they were.
        val status = newClient.status()
        demoDisplayJob?.cancel()
        client = newClient
        platform = null
        mutable.update {
            it.copy(
                info = info,
                status = status,
                demo = demo,
                wifi = null,
            )
        }
        // Only demo clients bind tools this way; live clients are bound later by openLive.
        if (newClient is SimulatedLampClient) {
            tools.bind(null, newClient)
            demoDisplayJob = viewModelScope.launch {
                collectDisplay(this@LampViewModel, newClient)
            }
        }
    }

    /**
     * With no client nothing is sent, though busy still switches on and off.
     */
    private fun change(action: suspend (LampClient) -> LampStatus) = submit {
        client?.let { current ->
            updateStatus { action(current) }
        }
    }

    private suspend fun updateStatus(operation: suspend () -> LampStatus) {
        try {
            val status = operation()
            mutable.update { it.copy(status = status) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure other than cancellation ends the connection, so for example a token
            // rejected mid-session disconnects with the TOKEN notice.
            clearConnection(e.toNotice())
        }
    }

    /**
     * A null notice also clears any notice that is currently shown.
     */
    private fun clearConnection(notice: Notice?) {
        client = null
        platform = null
        demoDisplayJob?.cancel()
        demoDisplayJob = null
        tools.bind(null)
        mutable.update { it.copy(info = null, status = null, demo = false, wifi = null, notice = notice) }
    }

    private fun submit(task: suspend () -> Unit) {
        // The busy check and set run synchronously, so a second tap while a request is pending is
        // dropped: connect tapped twice quickly starts one request only.
        if (state.value.busy) return
        mutable.update {
            it.copy(busy = true, notice = null)
        }
        viewModelScope.launch {
            try {
                requests.withLock { task() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                notify(e.toNotice())
            } finally {
                mutable.update {
                    it.copy(busy = false)
                }
            }
        }
    }

    /**
     * Does not touch busy or the mutex, so it can run while a lamp request is pending.
     */
    private fun storeChange(task: suspend () -> Unit) = viewModelScope.launch {
        try {
            task()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            notify(Notice.STORAGE)
        }
    }

    internal fun notify(notice: Notice) {
        mutable.update {
            it.copy(notice = notice)
        }
    }

    /**
     * Exceptions that are not LampConnectionException, or have an unlisted reason, map to NETWORK;
     * for example, an IOException becomes NETWORK.
     */
    private fun Exception.toNotice() = when ((this as? LampConnectionException)?.reason) {
        ConnectionFailure.NO_WIFI_ROUTE -> Notice.WIFI_ROUTE
        ConnectionFailure.REJECTED_TOKEN -> Notice.TOKEN
        ConnectionFailure.INVALID_RESPONSE -> Notice.RESPONSE
        ConnectionFailure.DIFFERENT_DEVICE -> Notice.WRONG_DEVICE
        else -> Notice.NETWORK
    }

    override fun onCleared() {
        // tools and transport are closed before super.onCleared, which cancels viewModelScope.
        tools.closeInteractive()
        transport.close()
        super.onCleared()
    }
}
