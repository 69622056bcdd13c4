package cz.ixnenia.android.hipmo.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.hipmo.app.database.model.Device;
import cz.ixnenia.android.hipmo.app.net.multicast.HeliosDatagramPacket;
import cz.ixnenia.android.hipmo.app.net.multicast.IcuPacketQueueManager;
import cz.ixnenia.android.hipmo.app.net.multicast.MulticastUdpSocket;
import cz.ixnenia.android.hipmo.app.net.multicast.model.HeliosPacket;
import cz.ixnenia.android.hipmo.app.net.multicast.model.IcuPacket;
import cz.ixnenia.android.hipmo.app.otto.ChangeDevice;
import cz.ixnenia.android.utils.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * LAN side of the app. Listens to the hip-status group (Helios devices) and the icu-register
 * group, stores the announced devices, and sends the ICU packet queue, including the periodic
 * ICU registration, to the icu-register group.
 */
public class UdpMulticastService extends Service {

    /**
     * Time in ms after which the ICU register packet is queued again; 0 queues it at once.
     */
    public static volatile long registrationExpireTime = 0L;

    /**
     * How often the ICU packet queue is checked for packets to send.
     */
    private static final int SEND_PERIOD_IN_MS = 100;

    private volatile boolean mRunning;

    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    private HandlerThread mHandlerThread;
    private HandlerThread mHandlerThreadIcu;
    private ServiceHandler mServiceHandler;
    private ServiceHandlerIcu mServiceHandlerIcu;

    private MulticastUdpSocket mHipStatusSocket;
    private MulticastUdpSocket mIcuSocket;

    /**
     * Runs the Helios device updates one after another, off the main thread.
     */
    public static class ServiceHandler extends Handler {
        UdpMulticastService udpMulticastService;

        ServiceHandler(Looper looper, UdpMulticastService udpMulticastService) {
            super(looper);
            this.udpMulticastService = udpMulticastService;
        }
    }

    /**
     * Runs the ICU device updates and the sending of the ICU packet queue, off the main thread.
     */
    public static class ServiceHandlerIcu extends Handler {
        UdpMulticastService udpMulticastService;

        ServiceHandlerIcu(Looper looper, UdpMulticastService udpMulticastService) {
            super(looper);
            this.udpMulticastService = udpMulticastService;
        }
    }

    /**
     * Both handler threads save devices, so saving is serialised.
     */
    static synchronized Long saveDeviceToDB(Device device) {
        return device.save();
    }

    /**
     * Posts ChangeDevice on the main thread, where the bus accepts it.
     */
    public void postChangeDevice() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                App.get().getBusProvider().post(new ChangeDevice());
            }
        });
    }

    private Runnable mHipStatusReceivePayload = new Runnable() {

        @Override
        public void run() {
            HeliosDatagramPacket heliosDatagramPacket = new HeliosDatagramPacket();
            while (mRunning) {
                try {
                    HeliosPacket heliosPacket = heliosDatagramPacket.fromPacket(mHipStatusSocket.receive(), HeliosPacket.class);
                    if (heliosPacket != null && heliosPacket.isPacketCheckOk()) {
                        mServiceHandler.post(new HeliosDeviceUpdate(mServiceHandler, heliosPacket));
                        mMainHandler.post(new PrivateCallPost(mServiceHandler, heliosPacket));
                    }
                } catch (SocketTimeoutException e) {
                    // Nothing within MulticastUdpSocket.TIMEOUT; listen again.
                } catch (Exception e) {
                    if (mRunning) {
                        Log.e("UdpMulticastService: hip-status receive failed", e);
                    }
                }
            }
        }
    };

    private Runnable mIcuReceivePayload = new Runnable() {

        @Override
        public void run() {
            HeliosDatagramPacket heliosDatagramPacket = new HeliosDatagramPacket();
            while (mRunning) {
                try {
                    IcuPacket icuPacket = heliosDatagramPacket.fromPacket(mIcuSocket.receive(), IcuPacket.class);
                    if (icuPacket != null && icuPacket.isPacketCheckOk()) {
                        mServiceHandlerIcu.post(new IcuDeviceUpdate(mServiceHandlerIcu, icuPacket));
                    }
                } catch (SocketTimeoutException e) {
                    // Nothing within MulticastUdpSocket.TIMEOUT; listen again.
                } catch (Exception e) {
                    if (mRunning) {
                        Log.e("UdpMulticastService: icu-register receive failed", e);
                    }
                }
            }
        }
    };

    /**
     * Queues the ICU registration when it has expired, sends everything queued and reposts
     * itself.
     */
    private Runnable mIcuSendPayload = new Runnable() {

        @Override
        public void run() {
            IcuPacketQueueManager queueManager = App.get().getIcuPacketQueueManager();
            if (System.currentTimeMillis() > registrationExpireTime) {
                queueManager.addIcuRegisterWatchListPacket();
                registrationExpireTime = System.currentTimeMillis() + Settings.MAX_ICU_REGISTER_REGISTRATION_RESEND_TIMEOUT;
            }
            String packet;
            while ((packet = queueManager.getPacketsQueue().poll()) != null) {
                try {
                    mIcuSocket.send(packet);
                } catch (IOException e) {
                    Log.e("UdpMulticastService: ICU packet not sent", e);
                }
            }
            mServiceHandlerIcu.postDelayed(mIcuSendPayload, SEND_PERIOD_IN_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs once per service instance; later startService calls only reach onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("UdpMulticastService: start");
        mRunning = true;

        mHandlerThread = new HandlerThread("UdpMulticastService");
        mHandlerThread.start();
        mServiceHandler = new ServiceHandler(mHandlerThread.getLooper(), this);

        mHandlerThreadIcu = new HandlerThread("UdpMulticastServiceIcu");
        mHandlerThreadIcu.start();
        mServiceHandlerIcu = new ServiceHandlerIcu(mHandlerThreadIcu.getLooper(), this);

        try {
            mHipStatusSocket = new MulticastUdpSocket(Settings.HIP_MULTICAST_STATUS_IP_ADDRESS, Settings.HIP_MULTICAST_STATUS_PORT);
            new Thread(mHipStatusReceivePayload, "HipStatusReceiver").start();
        } catch (IOException e) {
            Log.e("UdpMulticastService: could not join the hip-status group", e);
        }

        try {
            mIcuSocket = new MulticastUdpSocket(Settings.ICU_MULTICAST_IP_ADDRESS, Settings.ICU_MULTICAST_PORT);
            new Thread(mIcuReceivePayload, "IcuRegisterReceiver").start();
            mServiceHandlerIcu.post(mIcuSendPayload);
        } catch (IOException e) {
            Log.e("UdpMulticastService: could not join the icu-register group", e);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        return START_STICKY;
    }

    /**
     * Closing the sockets ends the blocked receives, and with mRunning false the receiving
     * threads return.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("UdpMulticastService: stop");
        mRunning = false;
        mServiceHandlerIcu.removeCallbacks(mIcuSendPayload);
        if (mHipStatusSocket != null) {
            mHipStatusSocket.leave();
        }
        if (mIcuSocket != null) {
            mIcuSocket.leave();
        }
        mHandlerThread.quit();
        mHandlerThreadIcu.quit();
    }
}
