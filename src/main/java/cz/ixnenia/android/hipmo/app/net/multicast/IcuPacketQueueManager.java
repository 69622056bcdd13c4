/*
 * Keeps a concurrent queue of serialized outgoing packets that other code drains through
 * getPacketsQueue. Each add method builds an IcuPacket, serializes it with a default-configured
 * HeliosDatagramPacket and enqueues the text. The register and unregister methods also store or
 * clear the watch-list IP in the settings, and the watch-list methods later read that stored value
 * back.
 */
package cz.ixnenia.android.hipmo.app.net.multicast;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.net.multicast.exeption.MulticastParseExeption;
import cz.ixnenia.android.hipmo.app.net.multicast.model.IcuPacket;
import cz.ixnenia.android.utils.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class IcuPacketQueueManager {


  /**
   * ConcurrentLinkedQueue allows producers and the sending thread to use the queue without extra
   * locking.
   */
  private Queue<String> mIcuPacketsToSendQueue = new ConcurrentLinkedQueue<String>();

  
  public Queue<String> getPacketsQueue() {
    return mIcuPacketsToSendQueue;
  }
  
  public void addSerializedPacket(String packet) {
    mIcuPacketsToSendQueue.add(packet);
  }

  public void addIcuPacketToQueue(IcuPacket packet) {
    try {
      HeliosDatagramPacket heliosDatagramPacket = new HeliosDatagramPacket();
      String serializedPacket = heliosDatagramPacket.toPacket(packet);
      addSerializedPacket(serializedPacket);
    } catch (MulticastParseExeption ex) {
      Log.e("Could not send register to helios", ex );
    }
  }
  
  
  
  public void addIcuRegisterPacket(String myIp) {
    // The IP is stored even when it is null or multicast is off; in those cases the packet carries
    // an empty watch list.
    App.get().getSettings().setWatchListIp(myIp);
    IcuPacket packet = new IcuPacket();
    if ((myIp != null ) && App.get().getSettings().isMulticastEnabled()) {
      packet.watchList = new String[] {myIp};
    } else {
      packet.watchList = new String[] {};
    }
    addIcuPacketToQueue(packet);
    Log.d("IcuPacketQueueManager ICU-Register send");
  }
  
  public void addIcuUnregisterPacket(String customIcuName, int expireTime) {
    App.get().getSettings().setWatchListIp(null);
    IcuPacket packet = new IcuPacket(customIcuName, expireTime);
    packet.watchList = new String[] {};
    addIcuPacketToQueue(packet);
    Log.d("IcuPacketQueueManager ICU-UnRegister send with custom name");
  }

  public void addIcuUnregisterPacket() {
    App.get().getSettings().setWatchListIp(null);
    IcuPacket packet = new IcuPacket();
    packet.watchList = new String[] {};
    addIcuPacketToQueue(packet);
    Log.d("IcuPacketQueueManager ICU-UnRegister send");
  }  

  public void addIcuRegisterWatchListPacket() {
    // If no IP is stored this is null, and the one-element {null} array serializes to an empty
    // watch-list value, because toPacket skips null elements.
    String watchList = App.get().getSettings().getWatchListIp();
    IcuPacket packet = new IcuPacket();
    packet.watchList = new String[] {watchList};
    addIcuPacketToQueue(packet);
    Log.d("IcuPacketQueueManager ICU-Register all send");
  }

  public void addIcuRegisterWatchListPacket(int expire) {
    String watchList = App.get().getSettings().getWatchListIp();
    IcuPacket packet = new IcuPacket(App.get().getSettings().getSettingIcuRegName(),
            expire);
    packet.watchList = new String[] {watchList};
    addIcuPacketToQueue(packet);
    Log.d("IcuPacketQueueManager ICU-Register all send");
  }

}
