/*
 * Login progress states, each a distinct bit (1, 2, 4, 16, 256, 65536), so several can be combined
 * in one int mask.
 */
package cz.ixnenia.android.hipmo.app.my2n.otto;

import java.util.ArrayList;
import java.util.List;

public enum My2nConnState {

    INITIAL(1 << 0),
    CONNECTING(1 << 1),
    CONFIGURATION_OK(1 << 2),
    CONTACTS_OK(1 << 4),
    LOGGED_IN(1 << 8),
    PROXY_REGISTERED(1 << 16);

    private int _val;

    My2nConnState(int _val){
        this._val = _val;
    }

    public int getValue() {
        return _val;
    }

    /**
     * Returns every state whose bit is in the mask, in declaration order; 20 gives
     * CONFIGURATION_OK and CONTACTS_OK, and 0 gives an empty list.
     */
    public static List<My2nConnState> parseMy2nStates(final int state) {
        final List<My2nConnState> states = new ArrayList<My2nConnState>();

        for ( final My2nConnState connState : My2nConnState.values() )
        {
            if ( ( connState.getValue() & state ) != 0 )
            {
                states.add( connState );
            }
        }
        return states;
    }


}
