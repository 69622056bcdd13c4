/*
 * Merges one received Helios status packet into the stored device table when run. It loads the
 * newest row for the packet's serial number, then uses the packet's own isSameSession and
 * isNewerPacket checks to decide whether to overwrite that row, skip it, or create a new one.
 * Every write is saved through UdpMulticastService.saveDeviceToDB and followed by postChangeDevice
 * on the service held by the handler.
 */
package cz.ixnenia.android.hipmo.app.service;

import com.activeandroid.query.Select;

import cz.ixnenia.android.hipmo.app.database.model.HeliosDevice;
import cz.ixnenia.android.hipmo.app.net.multicast.model.HeliosPacket;
import cz.ixnenia.android.hipmo.app.service.UdpMulticastService.ServiceHandler;
import cz.ixnenia.android.utils.Log;

class HeliosDeviceUpdate implements Runnable {
    final HeliosPacket heliosPacket;

    final ServiceHandler serviceHandler;

    HeliosDeviceUpdate(ServiceHandler serviceHandler, HeliosPacket heliosPacket) {
        this.serviceHandler = serviceHandler;
        this.heliosPacket = heliosPacket;
    }

    public void run() {
        // Ordering by id descending makes executeSingle return the most recently inserted row when
        // several rows share a serial number; null means the device has no stored row yet.
        HeliosDevice heliosDevice = new Select().from(HeliosDevice.class).where("SerialNumber=?",heliosPacket.serialNumber).orderBy("id DESC").executeSingle();

        if (heliosDevice != null) {


            if (heliosPacket.isSameSession(heliosDevice)) {
                // Within one session an older or repeated packet is dropped here: nothing is saved
                // and no change is posted.
                if (heliosPacket.isNewerPacket(heliosDevice)) {
                    heliosDevice.copyFrom(heliosPacket);
                    Long lastId = UdpMulticastService.saveDeviceToDB(heliosDevice);
                    Log.d("Helios status packet update to db with id: " + lastId);
                    serviceHandler.udpMulticastService.postChangeDevice();
                }
            } else {
                // A packet from another session overwrites the loaded row object whatever its
                // ordering, so the existing row is saved again instead of a new object being
                // built.
                heliosDevice.copyFrom(heliosPacket);
                Long lastId = UdpMulticastService.saveDeviceToDB(heliosDevice);
                Log.d("Helios status packet insert to db with id: " + lastId);
                serviceHandler.udpMulticastService.postChangeDevice();
            }
        } else {
            HeliosDevice forInsertHeliosDevice = new HeliosDevice();
            forInsertHeliosDevice.copyFrom(heliosPacket);
            Long lastId = UdpMulticastService.saveDeviceToDB(forInsertHeliosDevice);
            Log.d("Helios status packet insert to db with id: " + lastId);
            serviceHandler.udpMulticastService.postChangeDevice();
        }
    }


}
