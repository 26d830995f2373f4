/*
 * Starts a Bluetooth emulator server and two phone programs, each in its own JVM, then drives both
 * phones through a two-player match over a line protocol on their standard input and output. Every
 * command goes through ask, which writes one line and returns the first reply line that starts
 * with "=", with that marker removed. keys and shows fail the test on any reply other than "ok".
 * Every started process is kept in the list, so the @After method kills it even when an assertion
 * fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;

/** A host and a joiner, each in its own JVM, linked over BlueCove's emulated Bluetooth stack. */
public class TwoPhonesTest {
    private final List<Process> processes = new ArrayList<>();

    @After
    public void stop() {
        for (Process p : processes) {
            p.destroyForcibly();
        }
    }

    /**
     * Runs the same JDK's java binary on the test class path, taking the Surefire property if it
     * is set and java.class.path otherwise. The options go before the main class and the arguments
     * after it. Standard error is appended to target/phones.log, and stdin and stdout stay piped
     * for ask.
     */
    private Process java(String[] options, String main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        for (String o : options) {
            cmd.add(o);
        }
        cmd.add(main);
        for (String a : args) {
            cmd.add(a);
        }
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.appendTo(new File("target/phones.log"))).start();
        processes.add(p);
        return p;
    }

    /**
     * Each phone runs headless on BlueCove's emulator stack and finds the emulator's RMI registry
     * at localhost on the given port, so both phones share one emulated radio.
     */
    private Process phone(int port) throws Exception {
        return java(new String[] {"-Djava.awt.headless=true", "-Dsun.reflect.inflationThreshold=2147483647",
                "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost", "-Dbluecove.emu.rmiRegistryPort=" + port},
                "PhoneProcess");
    }

    private static String ask(Process p, String command) throws Exception {
        PrintWriter out = new PrintWriter(p.getOutputStream(), true);
        out.println(command);
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        // Reply lines without the "=" marker are skipped; end of stream means the phone process
        // has exited.
        while ((line = in.readLine()) != null) {
            if (line.startsWith("=")) {
                return line.substring(1);
            }
        }
        throw new IllegalStateException("phone ended");
    }

    private static void keys(Process p, int... codes) throws Exception {
        for (int code : codes) {
            assertEquals("ok", ask(p, "key " + code));
        }
    }

    /**
     * Sends the screen number and a time limit in milliseconds.
     */
    private static void shows(Process p, int screen, int ms) throws Exception {
        assertEquals("ok", ask(p, "wait " + screen + " " + ms));
    }

    /** Language list (English), sound prompt (no), main menu, two players. */
    private static void twoPlayerMenu(Process p) throws Exception {
        shows(p, 0, 30000);
        keys(p, Phone.FIRE);
        shows(p, 2, 5000);
        keys(p, Phone.SOFT_RIGHT);
        shows(p, 3, 5000);
        keys(p, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        shows(p, 28, 5000);
    }

    @Test
    public void hostAndJoinerPlayAMatchToItsResultsAndARematch() throws Exception {
        int port;
        // Port 0 makes the system pick a free port; the socket is closed again so that the
        // emulator can bind to that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        java(new String[] {"-Djava.rmi.server.hostname=localhost", "-Dbluecove.emulator.properties=bluetooth.properties"},
                "com.intel.bluetooth.emu.EmuServer", "--port", String.valueOf(port));
        // Retries the connection 100 ms apart and fails after about 100 refusals, roughly ten
        // seconds, so the phones start only once the emulator accepts connections.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("localhost", port)) {
                break;
            } catch (java.io.IOException e) {
                assertTrue("no Bluetooth stack", i < 100);
                Thread.sleep(100);
            }
        }
        Process host = phone(port);
        Process joiner = phone(port);
        twoPlayerMenu(host);
        twoPlayerMenu(joiner);
        keys(host, Phone.FIRE);
        shows(host, 19, 5000);
        keys(joiner, Phone.DOWN, Phone.FIRE);
        shows(joiner, 20, 30000);
        shows(host, 16, 10000);
        // versus, then start
        keys(host, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        shows(host, 12, 30000);
        shows(joiner, 12, 30000);
        // Both phones must report the same level, and gameMode 3 on each.
        assertEquals(ask(host, "get currentLevel2"), ask(joiner, "get currentLevel2"));
        assertEquals("3", ask(host, "get gameMode"));
        assertEquals("3", ask(joiner, "get gameMode"));
        keys(host, Phone.SOFT_LEFT);
        keys(joiner, Phone.SOFT_LEFT);
        keys(host, Phone.RIGHT);
        keys(joiner, Phone.UP);
        // Gives the moves time to reach the other phone before the boards are compared.
        Thread.sleep(1500);
        for (int board = 0; board < 2; board++) {
            for (String axis : new String[] {"posX", "posY"}) {
                assertEquals(ask(host, "board " + board + " " + axis), ask(joiner, "board " + board + " " + axis));
            }
        }
        // Equal positions alone would also hold if nothing had moved, so the host's board 0 posX
        // must also differ from 3 << 16 (196608).
        assertTrue(!ask(host, "board 0 posX").equals(String.valueOf(3 << 16)));
        assertEquals(ask(host, "get bonusTime"), ask(joiner, "get bonusTime"));
        // time is up on both: results with the outcome, then a rematch offered by the host
        ask(host, "set bonusTime 1000");
        ask(joiner, "set bonusTime 1000");
        shows(host, 15, 30000);
        shows(joiner, 15, 30000);
        String hostResult = ask(host, "get pages 0");
        String joinerResult = ask(joiner, "get pages 0");
        // The outcome is the text after the last '|' on the host's first results page. The joiner
        // must end with its mirror: a host "You win!" requires "You lose!" and the reverse, and
        // any other host outcome requires "Draw!".
        String outcome = hostResult.substring(hostResult.lastIndexOf('|') + 1);
        String mirror = outcome.equals("You win!") ? "You lose!" : outcome.equals("You lose!") ? "You win!" : "Draw!";
        assertTrue(joinerResult, joinerResult.endsWith("|" + mirror));
        keys(host, Phone.SOFT_LEFT);
        keys(joiner, Phone.SOFT_LEFT);
        shows(host, 16, 30000);
        shows(joiner, 20, 30000);
        // the joiner leaves while waiting
        keys(joiner, Phone.SOFT_RIGHT);
        shows(joiner, 27, 5000);
        keys(joiner, Phone.SOFT_LEFT);
        shows(joiner, 3, 10000);
    }
}
