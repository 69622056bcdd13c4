/*
 * Lists accounts, each with its number, SIP number, registered flag and a long register time.
 */
package cz.ixnenia.android.hipmo.app.net.rest.models;

import java.util.List;

/**
 * Phone status.
 *
 */
public class PhoneStatus {

    public List<Account> accounts;

    public class Account {

        public int account;
        public String sipNumber;
        public boolean registered;
        public long registerTime;
    }
}
