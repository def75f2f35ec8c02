/*
 * Imitates a phone on one stream pair: it reads AT lines until AT*EOBEX or a leading OBEX CONNECT,
 * then serves OBEX packets from a copied folder, keeping change counters and change logs only in
 * memory from the moment it starts.
 */
package local.tomas.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a mobile phone, not a device: it answers AT commands and then OBEX/IrMC requests on
 * an input/output stream pair, which stubs/phone.sh puts behind socat on a pseudo-terminal. Its
 * store is a folder laid out as the phone's, copied at start from the sample data to a temporary
 * folder; the whole store of a database, its record totals, change counter and change logs are
 * computed from that folder and the changes made since start.
 */
public class PhoneStandIn {

    /** Its own maximum packet size, small so that a few cards span several packets. */
    public static final int MAX_PACKET = 256;

    private static final Pattern LUID_OBJECT = Pattern.compile("telecom/(pb|cal|nt)/luid/(.*)\\.(vcf|vcs|vnt)");
    private static final Pattern WHOLE_STORE = Pattern.compile("telecom/(pb|cal|nt)\\.(vcf|vcs|vnt)");
    private static final Pattern LOG = Pattern.compile("telecom/(pb|cal|nt)/luid/(.+)\\.log");
    private static final DateFormat TIME = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
    static {
        TIME.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static class Change {
        long counter;
        long time;
        char type;
        String luid;
    }

    private final File store;
    private final DataInputStream in;
    private final OutputStream out;
    private final long start = System.currentTimeMillis() / 1000 * 1000;
    private final Map<String, Long> firstCounter = new HashMap<String, Long>();
    private final Map<String, List<Change>> history = new HashMap<String, List<Change>>();
    private int clientMax = MAX_PACKET;
    private final Map<Integer, byte[]> getHeaders = new HashMap<Integer, byte[]>();
    private byte[] getObject;
    private int getPos;
    private String putName;
    private byte[] putParams;
    private ByteArrayOutputStream putBody;

    public PhoneStandIn(File store, InputStream in, OutputStream out) {
        this.store = store;
        this.in = new DataInputStream(in);
        this.out = out;
        for (String db : new String[] { "pb", "cal", "nt" }) {
            firstCounter.put(db, (long) luids(db).size());
            history.put(db, new ArrayList<Change>());
        }
    }

    /**
     * Copies the sample store named by the first argument to a temporary folder and answers on
     * standard input and output until the input ends.
     */
    public static void main(String[] args) throws IOException {
        final Path sample = Paths.get(args[0]);
        final Path store = Files.createTempDirectory("phone");
        for (Path p : Files.walk(sample).toArray(Path[]::new))
            Files.copy(p, store.resolve(sample.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    Path[] paths = Files.walk(store).toArray(Path[]::new);
                    for (int i = paths.length - 1; i >= 0; i--)
                        Files.delete(paths[i]);
                } catch (IOException e) {
                }
            }
        });
        new PhoneStandIn(store.toFile(), System.in, new FileOutputStream(FileDescriptor.out)).run();
    }

    /**
     * Starts the stand-in behind socat with stubs/phone.sh on a pseudo-terminal at link, waits
     * for the link, and names it as a serial port for nrjavaserial. Called from a module beside
     * stubs/.
     */
    public static Process start(String link) throws Exception {
        Process process = new ProcessBuilder("bash", "../stubs/phone.sh", link).inheritIO().start();
        for (int i = 0; i < 100 && !new File(link).exists(); i++)
            Thread.sleep(100);
        System.setProperty("gnu.io.rxtx.SerialPorts", link);
        return process;
    }

    /**
     * AT commands until OBEX starts; a first byte 0x80 (an OBEX CONNECT) starts it at once.
     */
    public void run() throws IOException {
        StringBuffer line = new StringBuffer();
        int b;
        while ((b = in.read()) >= 0) {
            if (line.length() == 0 && b == 0x80) {
                obex(b);
                return;
            }
            if (b != '\r' && b != '\n') {
                line.append((char) b);
                continue;
            }
            String cmd = line.toString().trim();
            line.setLength(0);
            // Only AT+CSCS= and AT*EOBEX are accepted, and AT+CSCS= changes nothing; every other
            // command, a bare "AT" included, gets ERROR, whereas a Hayes-style modem answers a
            // bare "AT" with OK.
            if (cmd.startsWith("AT+CSCS=")) {
                reply("OK");
            } else if (cmd.equals("AT*EOBEX")) {
                reply("CONNECT");
                obex(in.read());
                return;
            } else if (cmd.length() > 0) {
                reply("ERROR");
            }
        }
    }

    private void reply(String text) throws IOException {
        out.write(("\r\n" + text + "\r\n").getBytes("US-ASCII"));
        out.flush();
    }

    private void obex(int opcode) throws IOException {
        for (; opcode >= 0; opcode = in.read()) {
            // The line end of the last AT command may still come before the first packet.
            if (opcode == '\r' || opcode == '\n')
                continue;
            byte[] body = new byte[in.readUnsignedShort() - 3];
            in.readFully(body);
            switch (opcode) {
            case 0x80:
                clientMax = (body[2] & 0xff) << 8 | body[3] & 0xff;
                byte[] answer = { 0x10, 0, MAX_PACKET >> 8, (byte) MAX_PACKET };
                if (headers(body, 4).containsKey(0x46))
                    answer = concat(answer, new byte[] { (byte) 0xcb, 0, 0, 0, 1 });
                send(0xa0, answer);
                break;
            case 0x81:
                send(0xa0, new byte[0]);
                break;
            case 0x03:
                // A GET without the final bit only adds request headers; it is answered with Continue.
                getHeaders.putAll(headers(body, 0));
                send(0x90, new byte[0]);
                break;
            case 0x83:
                getHeaders.putAll(headers(body, 0));
                get(getHeaders);
                getHeaders.clear();
                break;
            case 0x02:
            case 0x82:
                put(opcode, headers(body, 0));
                break;
            default:
                // Every other opcode gets Bad Request, SETPATH and ABORT included, although OBEX
                // defines answers for both.
                send(0xc0, new byte[0]);
            }
        }
    }

    /**
     * Header values by id; a text header's value is its UTF-16 text without the terminator.
     */
    private static Map<Integer, byte[]> headers(byte[] body, int pos) {
        Map<Integer, byte[]> headers = new HashMap<Integer, byte[]>();
        while (pos < body.length) {
            int id = body[pos] & 0xff;
            int length;
            switch (id & 0xc0) {
            case 0x80:
                length = 2;
                break;
            case 0xc0:
                length = 5;
                break;
            default:
                length = (body[pos + 1] & 0xff) << 8 | body[pos + 2] & 0xff;
            }
            int from = (id & 0xc0) < 0x80 ? pos + 3 : pos + 1;
            int to = (id & 0xc0) == 0 ? Math.max(from, pos + length - 2) : pos + length;
            headers.put(id, Arrays.copyOfRange(body, from, to));
            pos += length;
        }
        return headers;
    }

    private static byte[] header(int id, byte[] value) {
        return concat(new byte[] { (byte) id, (byte) ((value.length + 3) >> 8), (byte) (value.length + 3) }, value);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private void send(int code, byte[] data) throws IOException {
        out.write(concat(new byte[] { (byte) code, (byte) ((data.length + 3) >> 8), (byte) (data.length + 3) }, data));
        out.flush();
    }

    /**
     * A request with a Name or Type starts a new object; each request gets the next packet of it.
     */
    private void get(Map<Integer, byte[]> headers) throws IOException {
        if (headers.containsKey(0x01) || headers.containsKey(0x42)) {
            getObject = headers.containsKey(0x01) ? object(new String(headers.get(0x01), "UTF-16BE"))
                    : object(new String(headers.get(0x42), "US-ASCII").trim());
            getPos = 0;
        }
        if (getObject == null) {
            send(0xc4, new byte[0]);
            return;
        }
        int room = Math.min(clientMax, MAX_PACKET) - 6;
        if (getObject.length - getPos > room) {
            send(0x90, header(0x48, Arrays.copyOfRange(getObject, getPos, getPos + room)));
            getPos += room;
        } else {
            send(0xa0, header(0x49, Arrays.copyOfRange(getObject, getPos, getObject.length)));
            getObject = null;
        }
    }

    private byte[] object(String name) throws IOException {
        if (name.startsWith("x-obex/capability"))
            return read(new File(store, "capability.xml"));
        Matcher m = WHOLE_STORE.matcher(name);
        if (m.matches()) {
            StringBuffer sb = new StringBuffer();
            for (String luid : luids(m.group(1))) {
                String text = new String(read(luidFile(m.group(1), luid)), "UTF-8");
                Matcher end = Pattern.compile("(?m)^END:").matcher(text);
                int at = end.find() ? end.start() : text.length();
                sb.append(text.substring(0, at)).append("X-IRMC-LUID:").append(luid).append("\r\n")
                        .append(text.substring(at));
            }
            return sb.toString().getBytes("UTF-8");
        }
        if (name.matches("telecom/(pb|cal|nt)/info\\.log"))
            return infoLog(name.split("/")[1]);
        if (name.matches("telecom/(pb|cal|nt)/luid/cc\\.log"))
            return (counter(name.split("/")[1]) + "\r\n").getBytes("US-ASCII");
        m = LOG.matcher(name);
        if (m.matches())
            return changeLog(m.group(1), m.group(2));
        return read(new File(store, name));
    }

    private static byte[] read(File file) throws IOException {
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private File luidFile(String db, String luid) {
        return new File(store, "telecom/" + db + "/luid/" + luid + "." + extension(db));
    }

    private static String extension(String db) {
        return "pb".equals(db) ? "vcf" : "cal".equals(db) ? "vcs" : "vnt";
    }

    private List<String> luids(String db) {
        List<String> luids = new ArrayList<String>();
        String[] names = new File(store, "telecom/" + db + "/luid").list();
        for (String name : names == null ? new String[0] : names)
            if (name.endsWith("." + extension(db)))
                luids.add(name.substring(0, name.lastIndexOf('.')));
        Collections.sort(luids);
        return luids;
    }

    private long counter(String db) {
        return firstCounter.get(db) + history.get(db).size();
    }

    /**
     * The value of the first "key:" line of a store file, or dflt.
     */
    private String value(String file, String key, String dflt) throws IOException {
        byte[] data = read(new File(store, file));
        for (String line : data == null ? new String[0] : new String(data, "UTF-8").split("\r?\n"))
            if (line.startsWith(key + ":"))
                return line.substring(key.length() + 1).trim();
        return dflt;
    }

    /**
     * The sample info.log with Total-Records and Free-Records counted from the store.
     */
    private byte[] infoLog(String db) throws IOException {
        String file = "telecom/" + db + "/info.log";
        int total = luids(db).size();
        int free = Integer.parseInt(value(file, "Maximum-Records", "0")) - total;
        return new String(read(new File(store, file)), "UTF-8")
                .replaceFirst("(?m)^Total-Records:.*$", "Total-Records:" + total)
                .replaceFirst("(?m)^Free-Records:.*$", "Free-Records:" + free).getBytes("UTF-8");
    }

    /**
     * A number is a change counter anchor, anything else a timestamp anchor.
     */
    private byte[] changeLog(String db, String anchor) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("SN:").append(value("telecom/devinfo.txt", "SN", "0")).append("\r\n");
        sb.append("DID:").append(value("telecom/" + db + "/info.log", "DID", "0")).append("\r\n");
        sb.append("Total-Records:").append(luids(db).size()).append("\r\n");
        sb.append("Maximum-Records:").append(value("telecom/" + db + "/info.log", "Maximum-Records", "*"))
                .append("\r\n");
        boolean byCounter = anchor.matches("\\d+");
        long after;
        try {
            after = byCounter ? Long.parseLong(anchor) : TIME.parse(anchor).getTime();
        } catch (ParseException e) {
            return null;
        }
        if (after < (byCounter ? firstCounter.get(db) : start))
            return sb.append("*\r\n").toString().getBytes("US-ASCII");
        int lines = 0;
        for (Change c : history.get(db)) {
            if ((byCounter ? c.counter : c.time) > after) {
                sb.append(c.type).append(':').append(byCounter ? String.valueOf(c.counter) : TIME.format(c.time))
                        .append(':').append(c.luid).append("\r\n");
                lines++;
            }
        }
        if (lines == 0)
            sb.append("\r\n");
        return sb.toString().getBytes("US-ASCII");
    }

    /**
     * Collects the body; packets before the final one are answered with Continue.
     */
    private void put(int opcode, Map<Integer, byte[]> headers) throws IOException {
        if (headers.containsKey(0x01)) {
            putName = new String(headers.get(0x01), "UTF-16BE");
            putParams = headers.get(0x4c);
            putBody = new ByteArrayOutputStream();
        }
        for (int id : new int[] { 0x48, 0x49 })
            if (headers.containsKey(id))
                putBody.write(headers.get(id));
        if (opcode == 0x02) {
            send(0x90, new byte[0]);
            return;
        }

        byte[] body = putBody.toByteArray();
        Matcher m = LUID_OBJECT.matcher(putName);
        if (!m.matches()) {
            File file = new File(store, putName);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), body);
            send(0xa0, new byte[0]);
            return;
        }

        String db = m.group(1);
        Change change = new Change();
        change.luid = m.group(2);
        change.type = 'M';
        File file = luidFile(db, change.luid);
        if (change.luid.length() == 0) {
            long luid = 0;
            for (String l : luids(db))
                luid = Math.max(luid, Long.parseLong(l));
            change.luid = String.valueOf(luid + 1);
            file = luidFile(db, change.luid);
        } else if (!file.isFile()) {
            send(0xc4, new byte[0]);
            return;
        }
        if (body.length > 0) {
            Files.write(file.toPath(), body);
        } else {
            file.delete();
            change.type = hardDelete() ? 'H' : 'D';
        }
        change.time = System.currentTimeMillis();
        history.get(db).add(change);
        change.counter = counter(db);

        byte[] params = concat(param(1, change.luid), param(2, String.valueOf(change.counter)));
        params = concat(params, param(3, TIME.format(change.time)));
        send(0xa0, header(0x4c, params));
    }

    private boolean hardDelete() {
        for (int i = 0; putParams != null && i + 1 < putParams.length; i += 2 + (putParams[i + 1] & 0xff))
            if (putParams[i] == 0x12)
                return true;
        return false;
    }

    private static byte[] param(int tag, String value) throws IOException {
        byte[] v = value.getBytes("US-ASCII");
        return concat(new byte[] { (byte) tag, (byte) v.length }, v);
    }
}
