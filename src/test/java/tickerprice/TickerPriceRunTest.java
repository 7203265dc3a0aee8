package tickerprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The pricer's run through main, as a child JVM, against the ticker stand-in in stubs/, which
 * each test starts with its own feed file.
 */
public class TickerPriceRunTest {

    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    static final String FIRST_TICK = "408065,2026-12-14 09:15:05,1510.50,10,1000,52000,48000,1500,1512,1498,1495,"
            + "1510.40:120 1510.35:80,1510.55:100 1510.60:90";
    static final String SECOND_TICK = "408065,2026-12-14 09:15:40,1512.00,25,1250,51500,48200,1500,1512,1498,1495,"
            + "1511.90:110,1512.10:95";
    File feed;
    Process server;

    @Before
    public void startStandIn() throws Exception {
        stopper();
        TickerPriceDbTest.dayFile().delete();
        new File("/var/log/Yalgo/ramdisk/lock-test.dat").delete();
        TickerPrice.createConnection();
        TickerPrice.st.execute("truncate anthstocks.stocks, anthstocks.zerodhausrtbl");
        TickerPriceDbTest.insertAccount("key1", "session1");
        TickerPriceDbTest.insertStock(1, 408065, "INFY", 1);
        TickerPriceDbTest.insertStock(2, 738561, "RELIANCE", 1);

        feed = File.createTempFile("feed", ".txt");
        File log = File.createTempFile("stand-in", ".log");
        server = new ProcessBuilder(JAVA,
                "-Djavax.net.ssl.keyStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.keyStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
                "stubs/KiteTickerServer.java", feed.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        waitUntil(() -> {
            assertTrue("the stand-in ended (is port 443 taken?)", server.isAlive());
            return Files.readString(log.toPath()).contains("listening");
        });
    }

    @After
    public void stop() throws Exception {
        stopper();
        server.destroy();
        server.waitFor();
    }

    static int stopper() throws Exception {
        return new ProcessBuilder("./stopper.sh").inheritIO().start().waitFor();
    }

    static Process startPricer(File log) throws Exception {
        return new ProcessBuilder(JAVA,
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
                "-cp", System.getProperty("java.class.path"), "tickerprice.TickerPrice")
                .redirectErrorStream(true).redirectOutput(log).start();
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            if (i > 1200) {
                fail("timed out");
            }
            Thread.sleep(100);
        }
    }

    static Map<String, String> record(int id) {
        Map<String, String> fields = new HashMap<String, String>();
        String block = new File("/var/log/Yalgo/ramdisk/lock-test.dat").exists() ? TickerPrice.read_string(id) : "";
        if (block.contains("#end=")) {
            for (String field : block.substring(0, block.indexOf("#end=")).split("#")) {
                String[] kv = field.split("=", 2);
                fields.put(kv[0], kv.length > 1 ? kv[1] : null);
            }
        }
        return fields;
    }

    /** Appends a tick line to the feed and returns the stock's record once it holds that tick. */
    Map<String, String> tick(int id, String line) throws Exception {
        Files.writeString(feed.toPath(), line + "\n", StandardOpenOption.APPEND);
        String volume = Double.parseDouble(line.split(",")[4]) + "";
        waitUntil(() -> volume.equals(record(id).get("tot_vol")));
        return record(id);
    }

    static double number(Map<String, String> record, String key) {
        return Double.parseDouble(record.get(key));
    }

    @Test
    public void runThroughMainKeepsEachStocksRecord() throws Exception {
        File log = File.createTempFile("pricer", ".log");
        Process pricer = startPricer(log);

        Map<String, String> a = tick(1, FIRST_TICK);
        assertEquals(1510.5, number(a, "price"), 0);
        assertEquals(1000, number(a, "ltq"), 0);
        assertEquals(1510500, number(a, "tot_price"), 0);
        assertEquals(1510.5, number(a, "vwap"), 0);
        assertEquals("1510.4,1510.35,0.0,0.0,0.0", a.get("buy_val_str"));
        assertEquals("120,80,0,0,0", a.get("buy_qty_str"));
        assertEquals("1510.55,1510.6,0.0,0.0,0.0", a.get("sell_val_str"));
        assertEquals("100,90,0,0,0", a.get("sell_qty_str"));
        assertEquals("200", a.get("t_buy_qty"));
        assertEquals("190", a.get("t_sell_qty"));
        assertEquals("NA", a.get("ohlc"));

        tick(2, "738561,2026-12-14 09:15:07,2450.00,5,2000,30000,31000,2440,2455,2438,2435,2449.90:50,2450.10:60");
        a = tick(1, SECOND_TICK);
        assertEquals(250, number(a, "ltq"), 0);
        assertEquals(1888500, number(a, "tot_price"), 0);
        assertEquals(1888500.0 / 1250, number(a, "vwap"), 0);
        assertEquals("new low volume", "2", a.get("volInd"));

        a = tick(1, "408065,2026-12-14 09:16:02,1509.25,40,2350,51000,49000,1500,1512,1498,1495,1509.20:130,1509.30:100");
        assertEquals(1100, number(a, "ltq"), 0);
        assertEquals(1888500 + 1660175, number(a, "tot_price"), 0);
        assertEquals(3548675.0 / 2350, number(a, "vwap"), 0);
        assertEquals("1510.5,1512.0,1510.5,1509.25,15", a.get("ohlc"));
        assertEquals("new high volume", "1", a.get("volInd"));
        assertEquals("250.0", a.get("lv"));
        assertEquals("1100.0", a.get("hv"));
        Map<String, String> b = tick(2, "738561,2026-12-14 09:16:10,2449.00,12,2700,30300,30600,2440,2455,2438,2435,"
                + "2448.90:70,2449.10:50");
        assertEquals(2449, number(b, "price"), 0);
        assertEquals(2700, number(b, "tot_vol"), 0);
        assertEquals(4900000 + 1714300, number(b, "tot_price"), 0);
        assertEquals("2450.0,2450.0,2450.0,2449.0,15", b.get("ohlc"));

        Files.writeString(feed.toPath(), "order,250101000000001,COMPLETE\n", StandardOpenOption.APPEND);
        waitUntil(() -> Files.readString(log.toPath()).contains("order update 250101000000001"));

        File second = File.createTempFile("pricer", ".log");
        assertEquals(1, startPricer(second).waitFor());
        assertTrue(Files.readString(second.toPath()).contains("in force"));
        assertTrue(pricer.isAlive());
    }

    @Test
    public void restartOnTheSameDayContinuesFromTheRecord() throws Exception {
        startPricer(File.createTempFile("pricer", ".log"));
        tick(1, FIRST_TICK);
        tick(1, SECOND_TICK);
        assertEquals(0, stopper());

        File log = File.createTempFile("pricer", ".log");
        startPricer(log);
        Map<String, String> a = tick(1, "408065,2026-12-14 09:16:02,1509.25,40,1900,51000,49000,1500,1512,1498,1495,"
                + "1509.20:130,1509.30:100");
        assertTrue(Files.readString(log.toPath()).contains("restorable=true"));
        assertEquals(1900 - 1250, number(a, "ltq"), 0);
        assertEquals(1888500 + 981012, number(a, "tot_price"), 0);
        assertEquals(2869512.0 / 1900, number(a, "vwap"), 0);
        assertEquals("250.0", a.get("lv"));
        assertEquals("1000.0", a.get("hv"));
    }

    @Test
    public void emptySessionKeyEndsThePricer() throws Exception {
        TickerPrice.st.execute("truncate anthstocks.zerodhausrtbl");
        TickerPriceDbTest.insertAccount("key1", "");
        File log = File.createTempFile("pricer", ".log");
        assertEquals(1, startPricer(log).waitFor());
        assertTrue(Files.readString(log.toPath()).contains("403"));
    }
}
