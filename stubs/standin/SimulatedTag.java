// Stand-in for the NFC tag, a device: a simulated NTAG216-like tag of 231 pages of 4 bytes, reached
// through the real android.nfc.Tag and NfcA code. The 7-byte UID is in pages 0-1 (page 0 bytes 0-2,
// then page 1). READ 0x30 answers 4 pages, WRITE 0xA2 answers the ACK 0x0A, PWD_AUTH 0x1B answers
// the 2-byte PACK (page 230) when the password matches page 229 and a 1-byte NAK otherwise; pages
// from 8 on answer a NAK until authenticated. It loads from and saves to a hex dump, one page
// (8 hex digits) a line. After commandsLeft commands it is taken away and answers as a lost tag.
package standin;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class SimulatedTag implements InvocationHandler {
    public static final int PAGES = 231;
    private static final byte[] ACK = { 0x0a }, NAK = { 0x00 };

    public final byte[] mem = new byte[PAGES * 4];
    public int commandsLeft = Integer.MAX_VALUE;
    private boolean authenticated;

    public static SimulatedTag load(Path dump) throws IOException {
        SimulatedTag tag = new SimulatedTag();
        int page = 0;
        for (String line : Files.readAllLines(dump)) {
            if (!line.isBlank()) {
                ByteBuffer.wrap(tag.mem).putInt(4 * page++, Integer.parseUnsignedInt(line.trim(), 16));
            }
        }
        return tag;
    }

    public void save(Path dump) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int page = 0; page < PAGES; page++) {
            text.append(String.format("%08X%n", ByteBuffer.wrap(mem).getInt(4 * page)));
        }
        Files.writeString(dump, text);
    }

    public byte[] uid() {
        byte[] uid = new byte[7];
        System.arraycopy(mem, 0, uid, 0, 3);
        System.arraycopy(mem, 4, uid, 3, 4);
        return uid;
    }

    /** Brings the tag to the phone: the intent that the NFC service hands to the foreground activity. */
    public Intent tap() {
        authenticated = false;
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[] { 0x44, 0x00 });
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[] { INfcTag.class }, this);
        Tag tag = new Tag(uid(), new int[] { TagTechnology.NFC_A }, new Bundle[] { nfcA }, 1, 0, service);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, uid());
    }

    /** The NFC service's side of the tag: transceive reaches the tag, the rest answers as a present tag. */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "transceive":
                return commandsLeft-- > 0
                        ? new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer((byte[]) args[1]))
                        : new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
            case "getMaxTransceiveLength":
                return 253;
            default:
                Class<?> type = method.getReturnType();
                return type == boolean.class ? (Object) true : type == int.class ? (Object) 0 : null;
        }
    }

    protected synchronized byte[] answer(byte[] command) {
        if (command[0] == 0x1b) {
            authenticated = Arrays.equals(command, 1, 5, mem, 4 * 229, 4 * 230);
            return authenticated ? Arrays.copyOfRange(mem, 4 * 230, 4 * 230 + 2) : NAK;
        }
        int page = command[1] & 0xff;
        if (page >= PAGES || page >= 8 && !authenticated) {
            return NAK;
        }
        if (command[0] == 0x30) {
            byte[] data = new byte[16];
            for (int i = 0; i < data.length; i++) {
                data[i] = mem[(4 * page + i) % mem.length];
            }
            return data;
        }
        if (command[0] == (byte) 0xa2 && command.length == 6 && page >= 2) {
            System.arraycopy(command, 2, mem, 4 * page, 4);
            return ACK;
        }
        return NAK;
    }
}
