/*
 * Applies one received ICU status packet to the stored device table when run, matching rows by the
 * packet's name rather than a serial number. The newest row with that name is overwritten when the
 * packet starts another session, or is newer within the same session. A new row is created when
 * none exists, and a same-session packet that is not newer is ignored. Each write goes through
 * UdpMulticastService.saveDeviceToDB and is followed by postChangeDevice on the service reached
 * through the ICU handler.
 */
package cz.ixnenia.android.hipmo.app.service;

import com.activeandroid.query.Select;

import cz.ixnenia.android.hipmo.app.database.model.IcuDevice;
import cz.ixnenia.android.hipmo.app.net.multicast.model.IcuPacket;
import cz.ixnenia.android.hipmo.app.service.UdpMulticastService.ServiceHandlerIcu;
import cz.ixnenia.android.utils.Log;

class IcuDeviceUpdate implements Runnable {
    final IcuPacket icuPacket;

    final ServiceHandlerIcu serviceHandlerIcu;

    IcuDeviceUpdate(ServiceHandlerIcu serviceHandlerIcu, IcuPacket icuPacket) {
        this.serviceHandlerIcu = serviceHandlerIcu;
        this.icuPacket = icuPacket;
    }

    public void run() {
        // When two rows share the same name, the one with the highest id is used.
        IcuDevice icuDevice = new Select().from(IcuDevice.class).where("name=?", icuPacket.name).orderBy("id DESC").executeSingle();

        if (icuDevice  != null) {
            if (icuPacket.isSameSession(icuDevice)) {
                if (icuPacket.isNewerPacket(icuDevice)) {
                    icuDevice.copyFrom(icuPacket);
                    Long lastId = UdpMulticastService.saveDeviceToDB(icuDevice);
                    Log.d("ICU status packet update to db with id: " + lastId);
                    serviceHandlerIcu.udpMulticastService.postChangeDevice();
                }
            } else {
                icuDevice.copyFrom(icuPacket);
                Long lastId = UdpMulticastService.saveDeviceToDB(icuDevice);
                Log.d("ICU status packet update to db with id: " + lastId);
                serviceHandlerIcu.udpMulticastService.postChangeDevice();
            }
        } else {
            IcuDevice forInsertIcuDevice = new IcuDevice();
            forInsertIcuDevice.copyFrom(icuPacket);
            Long lastId = UdpMulticastService.saveDeviceToDB(forInsertIcuDevice);
            Log.d("ICU status packet insert to db with id: " + lastId);
            serviceHandlerIcu.udpMulticastService.postChangeDevice();
        }
    }


}
