package app.zendanix.media

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.floor

/**
 * Header parsing, record framing and NV12 frame layout for the guest hardware-encode protocol.
 *
 * Pure parsing plus byte-exact frame assembly, no Android types, so it can be tested on the JVM.
 */
object HwEncodeProtocol {
    /** Protocol magic string. */
    const val MAGIC = "PSHWENC1"

    /** Hard cap on the request header. */
    const val MAX_HEADER_BYTES = 4096

    /** Bounds a hostile or corrupt request — a dimension of 2^30 must not size an allocation. */
    const val MAX_DIMENSION = 8192

    /** Smallest accepted width or height; smaller sizes are refused, not clamped. */
    const val MIN_DIMENSION = 16

    /** Upper bound for a requested bitrate. */
    const val MAX_BITRATE = 400_000_000L

    /**
     * These record type codes go in the first field of recordHeader.
     */
    const val REC_DATA = 1
    const val REC_END = 2
    const val REC_ERROR = 3

    /**
     * The header's codec value is matched against wire, and it defaults to h264 when absent.
     */
    enum class Codec(val wire: String, val mime: String) {
        H264("h264", "video/avc"),
        HEVC("hevc", "video/hevc"),
    }

    /** One encode job, as described by the guest in its header. */
    data class Request(
        val width: Int,
        val height: Int,
        val fpsNum: Int,
        val fpsDen: Int,
        val codec: Codec,
        val bitrate: Int,
        val keyIntervalSeconds: Int,
    ) {
        /**
         * NV12 is a full-size Y plane plus half as many interleaved UV bytes, so 1920x1080 gives
         * 2,073,600 + 1,036,800 = 3,110,400. At the 8192 cap this is 100,663,296, which still fits
         * an Int.
         */
        val frameBytes: Int get() = width * height * 3 / 2

        /** Frame rate rounded to the nearest whole number, never below 1. */
        val fpsRounded: Int get() = maxOf(1, (fpsNum + fpsDen / 2) / fpsDen)

        /** Presentation time of frame [index], in microseconds. */
        fun ptsUs(index: Long): Long = index * 1_000_000L * fpsDen / fpsNum
    }

    sealed interface Parsed {
        data class Ok(val request: Request) : Parsed
        data class Bad(val message: String) : Parsed
    }

    /** Parses the `key=value` lines of a request header. */
    fun parse(lines: List<String>): Parsed {
        val values = HashMap<String, String>()
        for (line in lines) {
            // CRLF line endings are tolerated, and blank lines are ignored.
            val text = line.trimEnd('\r')
            if (text.isEmpty()) continue
            val eq = text.indexOf('=')
            // This covers both a line with no '=' and one with an empty key. A repeated key keeps
            // its last value.
            if (eq <= 0) return Parsed.Bad("malformed header line")
            values[text.substring(0, eq).trim()] = text.substring(eq + 1).trim()
        }

        val width = values["width"]?.toIntOrNull() ?: return Parsed.Bad("width missing")
        val height = values["height"]?.toIntOrNull() ?: return Parsed.Bad("height missing")
        if (width !in MIN_DIMENSION..MAX_DIMENSION || height !in MIN_DIMENSION..MAX_DIMENSION) {
            return Parsed.Bad("size ${width}x$height out of range ($MIN_DIMENSION..$MAX_DIMENSION)")
        }
        // NV12 4:2:0 chroma subsampling needs even dimensions.
        if (width % 2 != 0 || height % 2 != 0) return Parsed.Bad("width and height must be even")

        // An absent format means nv12.
        if ((values["format"] ?: "nv12") != "nv12") return Parsed.Bad("input format must be nv12")

        val (fpsNum, fpsDen) = parseFps(values["fps"] ?: return Parsed.Bad("fps missing"))
            ?: return Parsed.Bad("fps must be a positive number or fraction")

        val codec = Codec.entries.firstOrNull { it.wire == (values["codec"] ?: "h264") }
            ?: return Parsed.Bad("codec must be h264 or hevc")

        // A bitrate that is missing or not a number becomes 0, which selects the default. For
        // 1920x1080 at 30/1 that default is 2,073,600 * 30 / 10 = 6,220,800 bit/s, while 16x16 at
        // 1 fps is clamped up to 100,000.
        val bitrate = values["bitrate"]?.toLongOrNull() ?: 0L
        if (bitrate !in 0..MAX_BITRATE) return Parsed.Bad("bitrate out of range")
        // Unspecified: a tenth of the pixel rate, clamped to 100 kbit/s..MAX_BITRATE.
        val finalBitrate = if (bitrate > 0) bitrate.toInt()
        else (width.toLong() * height * fpsNum / fpsDen / 10).coerceIn(100_000L, MAX_BITRATE).toInt()

        // Keyframe interval in seconds.
        val gop = values["gop"]?.toIntOrNull() ?: 2
        // A missing or non-numeric gop means 2 seconds.
        if (gop !in 1..60) return Parsed.Bad("keyframe interval must be 1..60 seconds")

        return Parsed.Ok(Request(width, height, fpsNum, fpsDen, codec, finalBitrate, gop))
    }

    /** `"30"` -> 30/1, `"29.97"` -> 29970/1000 (kept as a fraction), `"30000/1001"` -> as given. */
    fun parseFps(text: String): Pair<Int, Int>? {
        val slash = text.indexOf('/')
        if (slash >= 0) {
            val num = text.substring(0, slash).toIntOrNull() ?: return null
            val den = text.substring(slash + 1).toIntOrNull() ?: return null
            // The rate is capped at 1000 fps and the denominator at 1,000,000, and zero or
            // negative parts are refused.
            if (num !in 1..den * 1000 || den !in 1..1_000_000) return null
            return num to den
        }
        val asDouble = text.toDoubleOrNull() ?: return null
        // NaN fails every comparison, so it needs its own check, while infinity is caught by the
        // upper bound.
        if (asDouble <= 0 || asDouble > 1000 || asDouble.isNaN()) return null
        if (asDouble == floor(asDouble)) return asDouble.toInt() to 1
        // Fractional rates are rounded to thousandths, so 23.976 gives 23976/1000.
        return Math.round(asDouble * 1000).toInt() to 1000
    }

    /** The 8-byte record header: type and length, little-endian. */
    fun recordHeader(type: Int, length: Int): ByteArray =
        ByteBuffer.allocate(8)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(type)
            .putInt(length)
            .array()

    /** Row and pixel stride of one destination plane. */
    data class Plane(val rowStride: Int, val pixelStride: Int)

    /**
     * Writes one NV12 frame into the codec's Y, U and V planes through [out].
     *
     * Rows are copied at each plane's `rowStride`. When [interleavedUv] is set, the U plane is
     * treated as holding the interleaved UV bytes; otherwise each UV pair is split into the U and
     * V planes at their pixel strides.
     */
    fun copyNv12(
        frame: ByteArray,
        width: Int,
        height: Int,
        planes: List<Plane>,
        interleavedUv: Boolean,
        out: PlaneWriter,
    ) {
        val yPlane = planes[0]
        // Source rows are packed at width bytes, while destination rows start every rowStride
        // bytes.
        for (row in 0 until height) out.putRow(0, row * yPlane.rowStride, frame, row * width, width)

        // Each UV row holds chroma pairs, which is width bytes, and the UV rows start after the
        // width*height Y bytes.
        val chroma = width / 2
        val chromaRows = height / 2
        val uvBase = width * height
        if (interleavedUv) {
            // The UV row goes into plane 1 as one run, except its final byte.
            val uv = planes[1]
            for (row in 0 until chromaRows) {
                val dst = row * uv.rowStride
                val src = uvBase + row * width
                // For width 1920 this writes 1919 bytes, and byte 1919 of the row goes to plane 2
                // at 959 times its pixel stride.
                out.putRow(1, dst, frame, src, chroma * 2 - 1)
                // The last V byte is written through plane 2.
                out.put(2, planes[2].rowStride * row + (chroma - 1) * planes[2].pixelStride,
                    frame[src + chroma * 2 - 1])
            }
        } else {
            // Separate U and V planes: split each UV pair by pixel stride.
            val u = planes[1]
            val v = planes[2]
            for (row in 0 until chromaRows) {
                val src = uvBase + row * width
                for (col in 0 until chroma) {
                    // In NV12 the even byte of each pair is U and the odd byte is V.
                    out.put(1, u.rowStride * row + u.pixelStride * col, frame[src + col * 2])
                    out.put(2, v.rowStride * row + v.pixelStride * col, frame[src + col * 2 + 1])
                }
            }
        }
    }

    /** The two writes [copyNv12] makes. */
    interface PlaneWriter {
        fun put(plane: Int, index: Int, value: Byte)
        fun putRow(plane: Int, index: Int, src: ByteArray, offset: Int, length: Int)
    }
}
