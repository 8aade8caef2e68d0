// Stand-in for IdealRecorder (tech.oom.idealrecorder.IdealRecorder), a microphone device: start() records PCM from
// android.media.AudioRecord on a worker thread until stop() or the max record time, reporting the volume every
// volume interval, and then writes a WAV file at the record file path. Listener calls run on the main thread.
package tech.oom.idealrecorder

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.log10

class IdealRecorder private constructor() {

    class RecordConfig(
        var audioSource: Int = MediaRecorder.AudioSource.MIC,
        var sampleRate: Int = 16000,
        var channelConfig: Int = AudioFormat.CHANNEL_IN_MONO,
        var audioFormat: Int = AudioFormat.ENCODING_PCM_16BIT
    )

    companion object {
        private val instance = IdealRecorder()

        @JvmStatic
        fun getInstance(): IdealRecorder = instance
    }

    private var context: Context? = null
    private val main = Handler(Looper.getMainLooper())
    private var config = RecordConfig()
    private var filePath: String? = null
    private var maxRecordTime = 6000L
    private var volumeInterval = 200L
    private var listener: StatusListener? = null
    @Volatile private var recording = false
    private var worker: Thread? = null

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun setRecordFilePath(path: String?): IdealRecorder {
        filePath = path
        return this
    }

    fun setRecordConfig(config: RecordConfig): IdealRecorder {
        this.config = config
        return this
    }

    fun setMaxRecordTime(millis: Long): IdealRecorder {
        maxRecordTime = millis
        return this
    }

    fun setVolumeInterval(millis: Long): IdealRecorder {
        volumeInterval = millis
        return this
    }

    fun setStatusListener(listener: StatusListener?): IdealRecorder {
        this.listener = listener
        return this
    }

    fun start(): Boolean {
        if (recording) return false
        val cfg = config
        val minBuffer = AudioRecord.getMinBufferSize(cfg.sampleRate, cfg.channelConfig, cfg.audioFormat)
        val record = try {
            AudioRecord(cfg.audioSource, cfg.sampleRate, cfg.channelConfig, cfg.audioFormat, maxOf(minBuffer, 2048))
        } catch (e: Exception) {
            null
        }
        if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
            record?.release()
            main.post { listener?.onRecordError(1, "AudioRecord could not be initialised") }
            return false
        }
        recording = true
        val path = filePath
        val channels = if (cfg.channelConfig == AudioFormat.CHANNEL_IN_STEREO) 2 else 1
        worker = Thread({ record(record, cfg, channels, path) }, "IdealRecorder").also { it.start() }
        return true
    }

    fun stop() {
        recording = false
    }

    private fun record(record: AudioRecord, cfg: RecordConfig, channels: Int, path: String?) {
        val pcm = ByteArrayOutputStream()
        val buffer = ShortArray(cfg.sampleRate * channels / 50) // 20 ms
        try {
            record.startRecording()
        } catch (e: Exception) {
            recording = false
            record.release()
            main.post { listener?.onRecordError(2, e.message) }
            return
        }
        main.post { listener?.onStartRecording() }
        val startedAt = nowMillis()
        var samplesRead = 0L
        var lastVolumeAt = startedAt
        var squareSum = 0.0
        var squareCount = 0L
        while (recording && nowMillis() - startedAt < maxRecordTime) {
            val read = record.read(buffer, 0, buffer.size)
            if (read < 0) {
                main.post { listener?.onRecordError(3, "AudioRecord read failed: $read") }
                break
            }
            if (read == 0) continue
            for (k in 0 until read) {
                val s = buffer[k].toInt()
                pcm.write(s and 0xff)
                pcm.write((s shr 8) and 0xff)
                squareSum += s.toDouble() * s
            }
            squareCount += read
            val chunk = buffer.copyOf(read)
            main.post { listener?.onRecordData(chunk, read) }
            val now = nowMillis()
            if (now - lastVolumeAt >= volumeInterval) {
                val volume = if (squareSum <= 0.0) 0 else (10 * log10(squareSum / squareCount)).toInt()
                main.post { listener?.onVoiceVolume(volume) }
                lastVolumeAt = now
                squareSum = 0.0
                squareCount = 0
            }
            // A source that answers at once (no real microphone) is paced to real time.
            samplesRead += read / channels
            val due = startedAt + samplesRead * 1000 / cfg.sampleRate
            val wait = due - nowMillis()
            if (wait > 0) Thread.sleep(wait)
        }
        recording = false
        try {
            record.stop()
        } catch (e: Exception) {
        }
        record.release()
        main.post { listener?.onStopRecording() }
        if (path == null) return
        try {
            writeWav(File(path), pcm.toByteArray(), cfg.sampleRate, channels)
            main.post { listener?.onFileSaveSuccess(path) }
        } catch (e: Exception) {
            main.post { listener?.onFileSaveFailed(e.message) }
        }
    }

    // The wall clock, not SystemClock: under a test host SystemClock only moves with the main looper.
    private fun nowMillis(): Long = System.nanoTime() / 1_000_000

    private fun writeWav(file: File, data: ByteArray, sampleRate: Int, channels: Int) {
        file.parentFile?.mkdirs()
        RandomAccessFile(file, "rw").use { out ->
            out.setLength(0)
            val byteRate = sampleRate * channels * 2
            out.writeBytes("RIFF")
            out.writeInt(Integer.reverseBytes(36 + data.size))
            out.writeBytes("WAVEfmt ")
            out.writeInt(Integer.reverseBytes(16))
            out.writeShort(java.lang.Short.reverseBytes(1).toInt())
            out.writeShort(java.lang.Short.reverseBytes(channels.toShort()).toInt())
            out.writeInt(Integer.reverseBytes(sampleRate))
            out.writeInt(Integer.reverseBytes(byteRate))
            out.writeShort(java.lang.Short.reverseBytes((channels * 2).toShort()).toInt())
            out.writeShort(java.lang.Short.reverseBytes(16).toInt())
            out.writeBytes("data")
            out.writeInt(Integer.reverseBytes(data.size))
            out.write(data)
        }
    }
}
