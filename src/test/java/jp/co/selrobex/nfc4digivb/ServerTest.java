/*
 * Runs the server-backed calls against a GameServer on loopback. PluginTest's @Before runs first
 * and builds the activity and a character tag with password 0. startServer then gives that tag
 * PASSWORD, registers its UID with the server and points _InitNFC at the server. Each test queues
 * a call, delivers the tag with tap() and compares the OnResult answer. Tickets are random UUIDs,
 * so those answers are matched with patterns.
 */
package jp.co.selrobex.nfc4digivb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.GameServer;
import standin.SimulatedTag;

/** The calls that reach the game's server through WebApi: the password (c=18) and the tickets (c=19, c=20). */
public class ServerTest extends PluginTest {
    /**
     * The same key signs requests through _InitNFC and checks them in GameServer; any other key
     * gets ResultCode 1.
     */
    static final String KEY = "api-key";
    static final int PASSWORD = 0xA1B2C3D4;
    /**
     * These are big-endian bytes A1 B2 C3 D4, the same order page() writes into page 229, so the
     * server's Pw matches what the tag compares.
     */
    static final byte[] PASSWORD_BYTES = ByteBuffer.allocate(4).putInt(PASSWORD).array();
    /**
     * This matches the 36 characters of lowercase hex and hyphens that
     * UUID.randomUUID().toString() yields.
     */
    static final String TICKET = "[0-9a-f-]{36}";

    GameServer server;

    @Before
    public void startServer() throws Exception {
        // Page 229 holds the password that the tag's PWD_AUTH compares.
        page(tag, 229, PASSWORD);
        // Port 0 lets the system pick a free port, and url() reports the one it picked.
        server = new GameServer(0, KEY);
        server.know(UID, PASSWORD_BYTES);
        activity._InitNFC(server.url(), KEY, "user1", "login1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void readCharaPostsTheDataSignedForTheUserAndAnswersTheReadTicket() throws Exception {
        // Mode 0 goes through the server: c=18 for the password, then c=19 for the read ticket.
        activity._CallReadChara(0);
        String result = tap();
        // k reads the UID as an unsigned big-endian number, so 04 11 22 44 55 66 77 gives
        // 0x04112244556677.
        long k = GameServer.k(UID);
        // After k and the ticket come 7, 3 and 5: the item, its number and the app flag from pages
        // 5 and 7.
        assertTrue(result, result.matches("OnResultSuccess " + k + "," + TICKET + ",7,3,5"));
        // The third byte of page 6 goes from 00 to 02, and page 7 goes from 0x05000000 to
        // 0x01000000.
        assertEquals(0x01020200, page(tag, 6));
        assertEquals(0x01000000, page(tag, 7));
        // The server keeps a request only when f is "1", so a non-null entry shows that the read
        // was sent with that flag.
        JSONObject kept = server.kept.get(k);
        assertEquals("user1", kept.getString("u"));
        assertEquals("login1", kept.getString("z"));
        byte[] data = Base64.decode(kept.getString("d"), Base64.URL_SAFE);
        // The first 16 bytes of d are pages 8 to 11, so the posted data starts at page 8.
        assertArrayEquals(Arrays.copyOfRange(tag.mem, 4 * 8, 4 * 12), Arrays.copyOf(data, 16));
    }

    @Test
    public void readCharaOfATagWithA4ByteUidSendsTheSameKForThePasswordAndTheTicket() throws Exception {
        // Only uid() is overridden, so the tap carries this 4-byte UID while pages 0 and 1 keep
        // the 7-byte one. The server knows only k = 0x08112233, so a 7-byte k in either c=18 or
        // c=19 would get ResultCode 2.
        byte[] uid4 = { 0x08, 0x11, 0x22, 0x33 };
        tag = character(new SimulatedTag() {
            @Override
            public byte[] uid() {
                return uid4.clone();
            }
        }, PASSWORD);
        server.know(uid4, PASSWORD_BYTES);
        activity._CallReadChara(0);
        String result = tap();
        assertTrue(result, result.matches("OnResultSuccess " + GameServer.k(uid4) + "," + TICKET + ",7,3,5"));
    }

    @Test
    public void readCharaWithDebug2StopsAfterTheServerCall() throws Exception {
        // Debug 2 stops after the server call. Page 6 has already moved from state 00 to 01, but
        // page 7 is untouched and nothing is kept on the server.
        activity._CallReadChara(2);
        assertEquals("OnResultError 30216:interrupted by debug command", tap());
        assertEquals(0x01020100, page(tag, 6));
        assertEquals(0x05000000, page(tag, 7));
        assertTrue(server.kept.isEmpty());
    }

    @Test
    public void returnCheckAnswersTheWriteTicketAndSetsState3WithTheDim() throws Exception {
        page(tag, 6, 0x03020100);
        activity._CallReturnCheck(UID, 2, 1, false);
        String result = tap();
        // The answer is the write ticket, then the UID in Base64URL. The third byte of page 6
        // moves from 03 to 03 again as the dim-2 return is checked.
        assertTrue(result, result.matches("OnResultSuccess " + TICKET + "," + activity.ToBase64URLString(UID)));
        assertEquals(0x03020300, page(tag, 6));
        assertEquals(0x01000000, page(tag, 7));
    }

    @Test
    public void returnCharaWritesTheDataWithTheServersPassword() throws Exception {
        page(tag, 6, 0x01020300);
        // 864 bytes is 54 blocks of 16. Only the first block, written to pages 8 to 11, is checked
        // here.
        byte[] tdata = new byte[864];
        Arrays.fill(tdata, (byte) 0x5A);
        activity._CallReturnChara(UID, tdata, 2, "ticket", false);
        assertEquals("OnResultSuccess success", tap());
        assertArrayEquals(Arrays.copyOf(tdata, 16), Arrays.copyOfRange(tag.mem, 4 * 8, 4 * 12));
        // The state byte in page 6 moves from 03 to 04.
        assertEquals(0x01020400, page(tag, 6));
    }

    @Test
    public void serverRefusalsAreReportedWithTheirCommandInErrno() throws Exception {
        activity._InitNFC(server.url(), "other-key", "user1", "login1");
        activity._CallReadChara(0);
        // Error numbers follow c × 1000 + ResultCode × 100, so c=18 with ResultCode 1 gives 18100.
        assertEquals("OnResultError 18100:c18 result 1", tap());

        activity._InitNFC(server.url(), KEY, "user1", "login1");
        // The server forgets the tag at the tag's PWD_AUTH. c=18 has already answered by then, so
        // the first call fails only at c=19. The next call fails at c=18 because the tag is still
        // forgotten.
        tag = character(new SimulatedTag() {
            @Override
            protected byte[] answer(byte[] command) {
                if (command[0] == 0x1b) {
                    server.passwords.clear();  // the server forgets the tag once it has told its password
                }
                return super.answer(command);
            }
        }, PASSWORD);
        activity._CallReadChara(0);
        assertEquals("OnResultError 19200:c19 result=2,detail=0", tap());
        activity._CallReadChara(0);
        assertEquals("OnResultError 18200:c18 result 2", tap());

        // Registering again lets c=18 succeed, and then the same forgetting tag makes c=20 fail
        // after authentication.
        server.know(UID, PASSWORD_BYTES);
        activity._CallReturnCheck(UID, 2, 1, false);
        assertEquals("OnResultError 20200:c20 result=2,detail=0", tap());

        server.stop();
        activity._CallReadChara(0);
        String result = tap();
        // Only the prefix is checked, since the rest of the message comes from the connection
        // failure.
        assertTrue(result, result.startsWith("OnResultError 12001:"));

        // This server answers 200 with a truncated body, and that is reported with the same 12001
        // as a failed connection.
        HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cut.createContext("/", exchange -> {
            byte[] body = "q1YKSi0uzSlx".getBytes();  // the first half of {"ResultCode":0}, raw-deflated
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        cut.start();
        activity._InitNFC("http://127.0.0.1:" + cut.getAddress().getPort() + "/", KEY, "user1", "login1");
        activity._CallReadChara(0);
        result = tap();
        // The server is stopped only after tap(), so it is still up to answer the request.
        cut.stop(0);
        assertTrue(result, result.startsWith("OnResultError 12001:"));
    }
}
