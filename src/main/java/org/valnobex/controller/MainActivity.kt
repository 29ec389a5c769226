/*
 * Hosts the Compose UI for a LampViewModel obtained through ViewModelProvider, so the same model
 * outlives configuration changes. The model's foreground work runs only while the activity is
 * visible: it resumes in onStart and is suspended in onStop.
 */
package org.valnobex.controller

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import org.valnobex.controller.ui.LampApp
import org.valnobex.controller.ui.LampViewModel

class MainActivity : ComponentActivity() {

    private lateinit var model: LampViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        model = ViewModelProvider(this)[LampViewModel::class.java]
        setContent { LampApp(model) }
    }

    override fun onStart() {
        super.onStart()
        model.tools.resumeForeground()
    }

    override fun onStop() {
        // Suspending before super.onStop mirrors onStart, which resumes only after super.onStart.
        model.tools.suspendForeground()
        super.onStop()
    }
}
