// Stand-in for a lab sensor (a device this machine lacks): it speaks the sensor's text protocol over
// a byte stream. Replies come from its own state (the channels it was built with, and whatever
// FREQ, RANGE or VOLTAGE was set); between S and T it streams the readings it was given, one sample
// per FREQ period, encoded as the app decodes them. The app reaches it through its USB and Bluetooth
// device classes; the glue looks a sensor up by the address it was plugged in at.
package standin;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LabSensor {
    /** Every reply is one frame of this many bytes, its text padded with spaces. */
    public static final int FRAME = 40;
    private static final Charset CP1251 = Charset.forName("windows-1251");
    private static final Map<String, LabSensor> PLUGGED = new ConcurrentHashMap<>();

    /** One source channel: its hardware code, texts, ranges (min, max) and the readings it streams. */
    public static class Channel {
        final String hwName, caption, units;
        final float[][] ranges;
        float[][] gyroRanges;
        final float[][] readings;
        int range, accRange, gyroRange;
        char voltage = 'D';

        /** readings: one array per streamed value (six for A116: ax, ay, az, wx, wy, wz). */
        public Channel(String hwName, String caption, String units, float[][] ranges, float[]... readings) {
            this.hwName = hwName;
            this.caption = caption;
            this.units = units;
            this.ranges = ranges;
            this.gyroRanges = ranges;
            this.readings = readings;
        }

        /** The A116 reads its gyroscope limits from these ranges; the accelerometer uses ranges. */
        public Channel gyroRanges(float[][] gyroRanges) {
            this.gyroRanges = gyroRanges;
            return this;
        }
    }

    private final String name;
    private final Channel[] channels;
    private final int minFreq, maxFreq;
    private int freq;
    private int selected;
    private final StringBuilder input = new StringBuilder();
    private final ArrayDeque<Byte> output = new ArrayDeque<>();
    private final List<String> commands = new ArrayList<>();
    private long measureStart = -1;
    private long samplesSent;

    /** minFreq, maxFreq and freq are sampling periods in microseconds. */
    public LabSensor(String name, int minFreq, int maxFreq, int freq, Channel... channels) {
        this.name = name;
        this.minFreq = minFreq;
        this.maxFreq = maxFreq;
        this.freq = freq;
        this.channels = channels;
    }

    public static void plug(String address, LabSensor sensor) { PLUGGED.put(address, sensor); }
    public static void unplug(String address) { PLUGGED.remove(address); }
    public static LabSensor at(String address) { return address == null ? null : PLUGGED.get(address); }

    /** The commands received so far, without their count prefix ("I", "FREQ=?", "S", ...). */
    public synchronized List<String> commands() { return new ArrayList<>(commands); }
    public synchronized int freq() { return freq; }
    public synchronized boolean measuring() { return measureStart >= 0; }

    /** Bytes from the host. Commands end with a newline. */
    public synchronized void write(byte[] bytes, int off, int len) {
        for (int i = off; i < off + len; i++) {
            char c = (char) (bytes[i] & 0xFF);
            if (c == '\n') {
                command(input.toString().trim());
                input.setLength(0);
            } else if (c != 0) input.append(c);
        }
        notifyAll();
    }

    public synchronized void purge() { output.clear(); }

    public synchronized int available() {
        pump();
        return output.size();
    }

    /**
     * Moves up to len bytes to the host, waiting at most timeoutMs: for any byte, or with whole for
     * all len of them. Returns how many were moved.
     */
    public synchronized int read(byte[] buf, int off, int len, long timeoutMs, boolean whole) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (available() < (whole ? len : 1)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) break;
            try {
                wait(Math.min(left, 5));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        int n = 0;
        while (n < len && !output.isEmpty()) buf[off + n++] = output.poll();
        return n;
    }

    private void command(String line) {
        String cmd = line.startsWith("C ") ? line.substring(line.indexOf(' ', 2) + 1) : line;
        commands.add(cmd);
        Channel ch = channels.length == 0 ? null : channels[Math.min(selected, channels.length - 1)];
        String key = cmd.contains("=") ? cmd.substring(0, cmd.indexOf('=')) : cmd;
        String value = cmd.contains("=") ? cmd.substring(cmd.indexOf('=') + 1) : "";
        boolean query = value.equals("?");
        switch (key) {
            case "I": reply(name + ",1,0," + channels.length + ",0,115200"); break;
            case "S": measureStart = System.currentTimeMillis(); samplesSent = 0; break;
            case "T": measureStart = -1; break;
            case "MIN_FREQ": reply(String.valueOf(minFreq)); break;
            case "MAX_FREQ": reply(String.valueOf(maxFreq)); break;
            case "FREQ": if (query) reply(String.valueOf(freq)); else freq = Integer.parseInt(value); break;
            case "SRC_CHANNEL": selected = Integer.parseInt(value); reply("OK"); break;
            case "HW_NAME": reply(ch.hwName); break;
            case "CAPTION": reply(ch.caption); break;
            case "UNITS": reply(ch.units); break;
            case "MIN_VALUE": reply(number(ch.ranges[ch.range][0])); break;
            case "MAX_VALUE": reply(number(ch.ranges[ch.range][1])); break;
            case "ACC_MIN_VALUE": reply(number(ch.ranges[ch.accRange][0])); break;
            case "ACC_MAX_VALUE": reply(number(ch.ranges[ch.accRange][1])); break;
            case "GYRO_MIN_VALUE": reply(number(ch.gyroRanges[ch.gyroRange][0])); break;
            case "GYRO_MAX_VALUE": reply(number(ch.gyroRanges[ch.gyroRange][1])); break;
            case "RANGE": ch.range = Integer.parseInt(value); reply("OK"); break;
            case "ACC_RANGE": ch.accRange = Integer.parseInt(value); reply("OK"); break;
            case "GYRO_RANGE": ch.gyroRange = Integer.parseInt(value); reply("OK"); break;
            case "VOLTAGE": if (query) reply(String.valueOf(ch.voltage)); else { ch.voltage = value.charAt(0); reply("OK"); } break;
            default: reply("ERR");
        }
    }

    private static String number(float v) {
        return new BigDecimal(Float.toString(v)).stripTrailingZeros().toPlainString();
    }

    private void reply(String text) {
        StringBuilder frame = new StringBuilder(text);
        while (frame.length() < FRAME) frame.append(' ');
        for (byte b : frame.substring(0, FRAME).getBytes(CP1251)) output.add(b);
    }

    /** Queues the samples that are due since S, one per FREQ period. */
    private void pump() {
        if (measureStart < 0) return;
        long due = (System.currentTimeMillis() - measureStart) * 1000L / Math.max(freq, 1) + 1;
        while (samplesSent < due && output.size() < 4096) sample(samplesSent++);
    }

    /** One sample: each streamed value as 'd', channel digit, digits ('a' minus, 'b' point), 'c'. */
    private void sample(long index) {
        List<Integer> nibbles = new ArrayList<>();
        int stream = 0;
        for (Channel ch : channels) {
            int count = ch.hwName.equals("A116") ? 6 : 1;
            for (int k = 0; k < count; k++, stream++) {
                if (k >= ch.readings.length || ch.readings[k].length == 0) continue;
                float v = ch.readings[k][(int) (index % ch.readings[k].length)];
                nibbles.add(0xd);
                nibbles.add(stream);
                for (char c : number(v).toCharArray()) nibbles.add(c == '-' ? 0xa : c == '.' ? 0xb : c - '0');
                nibbles.add(0xc);
            }
        }
        if (nibbles.size() % 2 == 1) nibbles.add(0xf);
        for (int i = 0; i < nibbles.size(); i += 2) output.add((byte) (nibbles.get(i) << 4 | nibbles.get(i + 1)));
    }
}
