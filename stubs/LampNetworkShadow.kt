/*
 * Stand-in for the phone's Wi-Fi network stack under Robolectric (part of the lamp's host, not of
 * this project): Robolectric's Network cannot open a connection (its InetAddress lookup on a
 * network is missing), so this shadow opens the URL with the JDK's own HTTP stack. Runs and tests
 * name it in @Config(shadows = ...).
 */
package org.valnobex.stubs

import android.net.Network
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class LampNetworkShadow : ShadowNetwork() {
    @Implementation
    fun openConnection(url: URL, proxy: Proxy): URLConnection = url.openConnection(proxy)
}
