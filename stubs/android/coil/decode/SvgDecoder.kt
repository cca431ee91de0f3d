// Stand-in for coil's decoders (Android-only on Maven Central): the SVG decoder hands the bytes
// on to Compose desktop's SVG painter.
package coil.decode

import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.unit.Density
import java.io.InputStream

interface Decoder {
    interface Factory {
        fun handles(name: String): Boolean
        fun decode(input: InputStream, density: Density): Painter
    }
}

class SvgDecoder {
    class Factory : Decoder.Factory {
        /**
         * Chooses by file ending; coil's checks the mime type or the content.
         */
        override fun handles(name: String): Boolean = name.endsWith(".svg", ignoreCase = true)

        override fun decode(input: InputStream, density: Density): Painter = loadSvgPainter(input, density)
    }
}
