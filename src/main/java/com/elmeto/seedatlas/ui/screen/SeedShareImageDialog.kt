package com.elmeto.seedatlas.ui.screen

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.i18n.saText

/**
 * The finished share card with Save image, which stores it in Pictures/SeedAtlas, and Share
 * image, which sends it with [shareText] through the chooser. Both use one stored copy.
 */
@Composable
internal fun SeedShareImageDialog(image: Bitmap, shareText: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var savedUri by remember(image) { mutableStateOf<Uri?>(null) }
    val storedUri: () -> Uri? = { savedUri ?: saveSeedShareImage(context, image).also { savedUri = it } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(saText("Map image ready")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(saText("The map stays clear above a separate SeedAtlas information plate."), fontSize = 12.sp)
                Image(
                    remember(image) { image.asImageBitmap() },
                    contentDescription = saText("SeedAtlas map image"),
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.FillWidth,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = {
                val message = if (storedUri() != null) saText("Image saved to Pictures/SeedAtlas.") else saText("Could not save the image.")
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }) { Text(saText("Save image")) }
        },
        confirmButton = {
            TextButton(onClick = {
                val uri = storedUri()
                if (uri == null) {
                    Toast.makeText(context, saText("Could not share the image."), Toast.LENGTH_SHORT).show()
                } else {
                    val send = Intent(Intent.ACTION_SEND)
                        .setType("image/png")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .putExtra(Intent.EXTRA_TEXT, shareText)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context.startActivity(Intent.createChooser(send, saText("Share SeedAtlas map")))
                }
            }) { Text(saText("Share image")) }
        },
    )
}

/**
 * Stores the card as a PNG in the shared Pictures/SeedAtlas collection; its content Uri is also what
 * the share grants to the receiving app. Null when it cannot be stored.
 */
private fun saveSeedShareImage(context: Context, image: Bitmap): Uri? = runCatching {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "SeedAtlas-${System.currentTimeMillis()}.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/SeedAtlas")
        }
    }
    val uri = checkNotNull(context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))
    checkNotNull(context.contentResolver.openOutputStream(uri)).use { check(image.compress(Bitmap.CompressFormat.PNG, 100, it)) }
    uri
}.getOrNull()
