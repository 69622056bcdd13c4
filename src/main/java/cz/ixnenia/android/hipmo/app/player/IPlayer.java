/*
 * Contract for a video player: set the device, context, surface, REST manager and listener, then
 * call play and stop, request snapshots or mute audio. getStreamerStatus reports the current
 * PlayerStatus.
 */
package cz.ixnenia.android.hipmo.app.player;

import android.content.Context;
import android.view.SurfaceView;

import cz.ixnenia.android.hipmo.app.database.model.Device;
import cz.ixnenia.android.hipmo.app.net.rest.HeliosRestApiManager;

public interface IPlayer {

    PlayerStatus getStreamerStatus();

    ActiveMedia getActiveMedia();

    void setListener(OnVideoActionListener listener);

    void setSurfaceView(SurfaceView surfaceView);

    void setHeliosRestApiManager(HeliosRestApiManager manager);

    void play(ActiveMedia activeMedia, String stream);

    void stop();

    void requestSnapshot();

    void disableAudio(boolean isDisabled);

    void setContext(Context context);

    void setDevice(Device device);
}
