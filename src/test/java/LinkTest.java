/*
 * Drives the two-player menu with BlueCove's emulated stack, covering hosting, joining, a refused
 * handshake and packet copying. Bluetooth work runs on its own threads, so tests poll, running
 * frames or sleeping in short capped steps until a screen or field appears. Two tests skip the
 * search, set BluetoothScanner's static fields by reflection and feed packets through Peer, an
 * L2CAPConnection the test fills itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import javax.bluetooth.L2CAPConnection;
import org.junit.BeforeClass;
import org.junit.Test;

/** The two-player menu on one phone, over BlueCove's emulated stack running in this JVM. */
public class LinkTest {
    @BeforeClass
    public static void bluetooth() throws Exception {
        // Port 0 asks the system for a free port; the socket closes at once and only its number
        // goes to the emulator's RMI registry.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(free.getLocalPort()));
        }
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        System.setProperty("bluecove.emulator.properties", "bluetooth.properties");
    }

    private static Phone twoPlayerMenu() throws Exception {
        Phone p = Phone.mainMenu(null);
        p.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(28, p.screen());
        return p;
    }

    /** Runs frames while the Bluetooth thread works, until the screen shows up. */
    private static void waitFor(Phone p, int screen) throws Exception {
        // At most 1000 frames with 20 ms sleeps, about 20 seconds; a screen that never comes fails
        // the assertion rather than hanging.
        for (int i = 0; i < 1000 && p.screen() != screen; i++) {
            p.frames(1);
            Thread.sleep(20);
        }
        p.settle();
        assertEquals(screen, p.screen());
    }

    @Test
    public void hostWaitsForAPeerUntilCancelled() throws Exception {
        Phone p = twoPlayerMenu();
        p.key(Phone.FIRE);
        assertEquals(19, p.screen());
        assertTrue((Boolean) p.get("paused"));
        // notifier is set from another thread, so this polls for up to 4 seconds, waits 200 ms
        // more, then checks the device is discoverable in general inquiry mode.
        for (int i = 0; i < 200 && p.get("notifier") == null; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        assertEquals(javax.bluetooth.DiscoveryAgent.GIAC, javax.bluetooth.LocalDevice.getLocalDevice().getDiscoverable());
        p.key(Phone.SOFT_RIGHT);
        waitFor(p, 28);
    }

    @Test
    public void joinSearchesReportsNoPhoneAndCanBeCancelled() throws Exception {
        Phone p = twoPlayerMenu();
        p.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(29, p.screen());
        waitFor(p, 24);
        assertEquals("No phones were found nearby.", ((String[]) p.get("pages"))[0]);
        p.key(Phone.SOFT_LEFT);
        assertEquals(28, p.screen());
        p.key(Phone.FIRE);
        assertEquals(29, p.screen());
        // The pause gives the new search time to run before SOFT_RIGHT cancels it.
        Thread.sleep(300);
        p.key(Phone.SOFT_RIGHT);
        waitFor(p, 28);
    }

    @Test
    public void peerThatAnswersTheHandshakeWithAnotherFlagIsTurnedAway() throws Exception {
        final Phone p = twoPlayerMenu();
        Class<?> scanner = p.type("BluetoothScanner");
        Phone.fieldOf(scanner, "receiving").set(null, true);
        scanner.getField("connection").set(null, new Peer() {
            public void send(byte[] packet) throws IOException {
                // the peer acknowledges the packet and sends a flag of 0
                try {
                    // The reply is nine bytes: byte 0 echoes byte 1 of what was sent, byte 1 is
                    // that value plus one, the rest zero.
                    p.set("pendingPacket", new byte[] {packet[1], (byte) (packet[1] + 1), 0, 0, 0, 0, 0, 0, 0});
                } catch (Exception e) {
                    // send may only throw IOException, so a reflection failure is wrapped in one.
                    throw new IOException(e);
                }
            }
        });
        // The handshake is started by hand: buffers reset, paused set, then onConnected called
        // while holding the canvas's monitor.
        p.call("resetBuffers");
        p.set("paused", true);
        synchronized (p.canvas) {
            p.call("onConnected");
        }
        waitFor(p, 23);
        assertEquals(p.label(128), ((String[]) p.get("pages"))[0]);
        p.key(Phone.SOFT_LEFT);
        assertEquals(3, p.screen());
        assertEquals(0, p.intValue("mode"));
    }

    @Test
    public void aPacketBeingCopiedKeepsItsBytesWhenTheNextOneArrives() throws Exception {
        Phone p = Phone.start(null);
        Peer peer = new Peer();
        // BluetoothScanner is built on the Peer and run on its own thread, reading packets as the
        // test queues them.
        new Thread((Runnable) p.type("BluetoothScanner").getConstructor(L2CAPConnection.class).newInstance(peer)).start();
        peer.packets.put(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1});
        for (int i = 0; i < 100 && p.get("pendingPacket") == null; i++) {
            Thread.sleep(20);
        }
        // receivePacket copies the waiting packet out under this lock
        synchronized (p.get("lock")) {
            byte[] first = (byte[]) p.get("pendingPacket");
            peer.packets.put(new byte[] {2, 2, 2, 2, 2, 2, 2, 2, 2});
            Thread.sleep(200);
            // The second packet arrives while the lock is held, yet the array taken earlier still
            // reads 1, so it was not overwritten in place.
            assertEquals(1, first[8]);
        }
        peer.packets.put(new byte[0]);
    }

    /** The other phone's end of the link: it takes what is sent and delivers the packets queued. */
    private static class Peer implements L2CAPConnection {
        /** An empty packet closes the link. */
        final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<byte[]>();

        public void send(byte[] packet) throws IOException {
        }

        /**
         * Blocks until a packet is queued, then copies it to the start of buffer and returns its
         * length.
         */
        public int receive(byte[] buffer) throws IOException {
            try {
                byte[] packet = packets.take();
                if (packet.length == 0) {
                    throw new IOException("closed");
                }
                System.arraycopy(packet, 0, buffer, 0, packet.length);
                return packet.length;
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }

        public boolean ready() {
            return !packets.isEmpty();
        }

        public int getReceiveMTU() {
            return 128;
        }

        public int getTransmitMTU() {
            return 128;
        }

        public void close() {
        }
    }
}
