import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;

/**
 * Test helper: one phone in its own JVM, its game loop running in real time, remote-controlled
 * by line commands on standard input. Each command gets one line of answer on standard output,
 * prefixed with "=" and with its line breaks written as "|":
 *   key CODE                press and release a key
 *   get FIELD [INDEX]       a static field, or an element of a static array
 *   board I FIELD           a field of boards[I]
 *   set FIELD VALUE         set a static int field
 *   wait SCREEN MS          wait until the active screen (or overlay, if any) is SCREEN
 */
public final class PhoneProcess {
    public static void main(String[] args) throws Exception {
        Phone phone = Phone.launch(null);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] c = line.trim().split(" ");
            String answer;
            try {
                answer = run(phone, c);
            } catch (Exception e) {
                answer = "error " + e;
            }
            System.out.println("=" + answer.replace('\n', '|'));
            System.out.flush();
        }
        System.exit(0);
    }

    private static String run(Phone p, String[] c) throws Exception {
        switch (c[0]) {
            case "key":
                p.press(Integer.parseInt(c[1]));
                Thread.sleep(600);
                return "ok";
            case "get":
                Object v = p.get(c[1]);
                return String.valueOf(c.length > 2 ? Array.get(v, Integer.parseInt(c[2])) : v);
            case "board":
                return String.valueOf(Phone.field(((Object[]) p.get("boards"))[Integer.parseInt(c[1])], c[2]));
            case "set":
                p.set(c[1], Integer.parseInt(c[2]));
                return "ok";
            case "wait":
                long end = System.currentTimeMillis() + Long.parseLong(c[2]);
                int screen;
                while ((screen = shown(p)) != Integer.parseInt(c[1]) || p.effectRunning()) {
                    if (System.currentTimeMillis() > end) {
                        return "timeout on screen " + screen;
                    }
                    Thread.sleep(50);
                }
                Thread.sleep(300);
                return "ok";
            default:
                return "unknown " + c[0];
        }
    }

    private static int shown(Phone p) throws Exception {
        int overlay = p.screenOn(1);
        return overlay >= 0 ? overlay : p.screen();
    }
}
