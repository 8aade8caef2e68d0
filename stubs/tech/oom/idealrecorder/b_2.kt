// Stand-in for IdealRecorder: obfuscated StatusListener (tech.oom.idealrecorder.b_2), a(volume) = onVoiceVolume,
// b(path) = onFileSaveSuccess.
package tech.oom.idealrecorder

abstract class b_2 : StatusListener() {
    open fun a(volume: Int) {}

    open fun b(path: String?) {}

    override fun onVoiceVolume(volume: Int) = a(volume)

    override fun onFileSaveSuccess(fileUri: String?) = b(fileUri)
}
