/*
 * Converts strings to and from Base64 with Android's DEFAULT flag, which inserts line breaks in
 * the encoded output.
 */
package free.vpn.proxy.secure.model;

import android.util.Base64;

public class EncryptData {
    public String decrypt(String data) {
        return new String(Base64.decode(data, Base64.DEFAULT));
    }

    public String encrypt(String data) {
        return Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
    }
}
