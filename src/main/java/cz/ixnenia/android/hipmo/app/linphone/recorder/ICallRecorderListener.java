/*
 * Callbacks that CallRecorder sends to listeners at each step of the start, playback, record and
 * stop sequence.
 */
package cz.ixnenia.android.hipmo.app.linphone.recorder;

public interface ICallRecorderListener {

    void onRecorderStartRequest();

    void onRecorderStopRequest();

    void onUserSoundPlaybackStart();

    void onUserSoundPlaybackStop();

    void onToneSoundPlaybackStart();

    void onToneSoundPlaybackStop();

    void onCallRecordStart();

    void onCallRecordStop();

}
