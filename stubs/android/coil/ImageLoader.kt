// Stand-in for coil's ImageLoader (Android-only on Maven Central): holds the decoder factories
// that AsyncImage may use.
package coil

import android.content.Context
import coil.decode.Decoder

class ImageLoader private constructor(val context: Context, val decoders: List<Decoder.Factory>) {
    class Builder(private val context: Context) {
        private val decoders = mutableListOf<Decoder.Factory>()

        fun components(builder: ComponentRegistry.() -> Unit): Builder = apply {
            ComponentRegistry(decoders).builder()
        }

        fun build(): ImageLoader = ImageLoader(context, decoders.toList())
    }

    class ComponentRegistry(private val decoders: MutableList<Decoder.Factory>) {
        fun add(factory: Decoder.Factory) {
            decoders += factory
        }
    }
}
