// Stand-in for IdealRecorder (tech.oom.idealrecorder.StatusListener): recorder callbacks, all delivered on the main thread.
package tech.oom.idealrecorder

abstract class StatusListener {
    open fun onStartRecording() {}

    open fun onRecordData(data: ShortArray, length: Int) {}

    open fun onVoiceVolume(volume: Int) {}

    open fun onRecordError(code: Int, errorMsg: String?) {}

    open fun onFileSaveFailed(error: String?) {}

    open fun onFileSaveSuccess(fileUri: String?) {}

    open fun onStopRecording() {}
}
