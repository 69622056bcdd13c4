package cz.ixnenia.android.hipmo.app.net.multicast.model;

/**
 * Class of model multicast packet object
 */
public class BasePacket {
    /**
     * Public mutable field shared by every subclass of this packet model.
     */
    public String header;
}
