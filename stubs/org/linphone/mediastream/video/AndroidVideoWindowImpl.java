// Stand-in for the Linphone media engine's AndroidVideoWindowImpl: ties the views the call video
// would be drawn into to the listener, telling it when each view's surface is ready or gone. It
// draws nothing (the stand-in has no video) and sets no renderer on a GLSurfaceView.
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AndroidVideoWindowImpl {

    public interface VideoWindowListener {
        void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

        void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
    }

    public AndroidVideoWindowImpl(final SurfaceView renderingSurface, final SurfaceView previewSurface,
                                  final VideoWindowListener listener) {
        renderingSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                listener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, renderingSurface);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                listener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
            }
        });
        if (previewSurface != null) {
            previewSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    listener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, previewSurface);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    listener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
                }
            });
        }
    }
}
