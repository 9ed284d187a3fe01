/*
 * Returns a fixed four-byte array of zeros for any uid; the uid argument is never read.
 */
package jp.co.selrobex.nfc4digivb;

public class PassUtil {

    static public byte[] getPass(byte[] uid)
    {
        return new byte[] { 0, 0, 0, 0 };
    }


}
