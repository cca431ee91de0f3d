package com.elmeto.seedatlas.ui.screen

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.elmeto.seedatlas.data.SeedAtlasQrTarget
import com.elmeto.seedatlas.i18n.saText
import com.elmeto.seedatlas.ui.SvgIcon

private const val CAMERA_PERMISSION_REQUEST = 41

/**
 * Full-screen QR scanner. The camera is used only while this screen is open, after the user allows
 * it. A decoded SeedAtlas link becomes a map target through parseSeedAtlasQrPayload for
 * onTargetScanned; frame decoding is not part of this build yet, so the screen waits.
 */
@Composable
internal fun SeedQrScannerScreen(
    onClose: () -> Unit,
    onTargetScanned: (SeedAtlasQrTarget) -> Unit,
) {
    val activity = LocalContext.current as Activity
    val hasCamera = remember { activity.getSystemService(CameraManager::class.java).cameraIdList.isNotEmpty() }
    fun cameraAllowed() = activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    var allowed by remember { mutableStateOf(cameraAllowed()) }
    // The permission dialog pauses this activity, so the answer is read again when it resumes.
    DisposableEffect(activity) {
        val lifecycle = (activity as LifecycleOwner).lifecycle
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) allowed = cameraAllowed()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF111827))
            .statusBarsPadding(),
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Surface(
                onClick = onClose,
                modifier = Modifier.size(42.dp),
                shape = MaterialTheme.shapes.medium,
                color = Color.White,
                border = BorderStroke(1.dp, Color(0xFFD7DDE8)),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    SvgIcon("close.svg", contentDescription = saText("Close scanner"), size = 18.dp)
                }
            }
            Text(saText("Scan a SeedAtlas QR code"), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        }
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when {
                !hasCamera -> Text(saText("Camera unavailable"), color = Color.White, textAlign = TextAlign.Center)
                !allowed -> {
                    Text(
                        saText("Camera access is needed to scan SeedAtlas QR codes."),
                        color = Color.White,
                        textAlign = TextAlign.Center,
                    )
                    Button(onClick = {
                        activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
                    }) { Text(saText("Allow camera")) }
                }
                else -> Text(saText("Looking for a SeedAtlas map…"), color = Color.White, textAlign = TextAlign.Center)
            }
        }
    }
}
