/*
 * Starts the app as a single activity whose entire UI is the Compose ScannerApp.
 */
package br.com.obvetix

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is enabled before setContent, so the content draws behind the system bars.
        enableEdgeToEdge()
        setContent { ScannerApp() }
    }
}
