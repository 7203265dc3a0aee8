package tickerprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;

/** TickerPrice's database and day-file jobs, against the PostgreSQL that setup.sh starts. */
public class TickerPriceDbTest {

    @Before
    public void connect() throws Exception {
        TickerPrice.createConnection();
        TickerPrice.st.execute("truncate anthstocks.stocks, anthstocks.zerodhausrtbl, anthstocks.candles1");
        TickerPrice.tokens.clear();
        TickerPrice.tokens2.clear();
        TickerPrice.tokens3.clear();
        TickerPrice.tokens4.clear();
    }

    /** The day file that isRestorable makes on the day's first call. */
    static File dayFile() {
        return new File("/var/log/Yalgo/pricer/"
                + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy_MM_dd")) + ".pricer");
    }

    static void insertStock(int id, long token, String symbol, int status) throws Exception {
        PreparedStatement ps = TickerPrice.conn.prepareStatement(
                "insert into anthstocks.stocks (id, token, symbol, status) values (?, ?, ?, ?)");
        ps.setInt(1, id);
        ps.setLong(2, token);
        ps.setString(3, symbol);
        ps.setInt(4, status);
        ps.executeUpdate();
        ps.close();
    }

    static void insertAccount(String apikey, String sessionkey) throws Exception {
        PreparedStatement ps = TickerPrice.conn.prepareStatement(
                "insert into anthstocks.zerodhausrtbl values (?, ?, ?, ?, ?)");
        ps.setString(1, apikey);
        ps.setString(2, "secret");
        ps.setString(3, sessionkey);
        ps.setString(4, "AB1234");
        ps.setString(5, "req");
        ps.executeUpdate();
        ps.close();
    }

    @Test
    public void loadsAccountAndActiveTokensInBatchesOf50() throws Exception {
        insertAccount(" key1 ", " session1 ");
        Set<Long> active = new HashSet<Long>();
        for (int id = 1; id <= 120; id++) {
            insertStock(id, 1000 + id, "S" + id, 1);
            active.add(1000L + id);
        }
        insertStock(121, 9999, "OFF", 0);

        TickerPrice.load_account_params();
        TickerPrice.load_tokens();

        assertEquals("key1", TickerPrice.apikey);
        assertEquals("session1", TickerPrice.sessionkey);
        assertEquals(50, TickerPrice.tokens.size());
        assertEquals(50, TickerPrice.tokens2.size());
        assertEquals(20, TickerPrice.tokens3.size());
        assertTrue(TickerPrice.tokens4.isEmpty());
        Set<Long> loaded = new HashSet<Long>(TickerPrice.tokens);
        loaded.addAll(TickerPrice.tokens2);
        loaded.addAll(TickerPrice.tokens3);
        assertEquals(active, loaded);
        assertEquals(120, TickerPrice.tokenMap.size());
        assertEquals(Integer.valueOf(7), TickerPrice.tokenMap.get(1007L));
        assertFalse(TickerPrice.tokenMap.containsKey(9999L));
    }

    @Test
    public void stockSymbolOfKnownAndUnknownToken() throws Exception {
        insertStock(1, 408065, "INFY", 1);
        assertEquals("INFY", TickerPrice.get_stock_symbol(408065));
        assertEquals("", TickerPrice.get_stock_symbol(12345));
    }

    @Test
    public void minuteCandleLandsInCandles1() throws Exception {
        TickerPrice.insert_min_candle(408065, "2026-12-14", "9:15:0", 100.5, 101.25, 102, 99.75, 1500, "INFY");

        PreparedStatement ps = TickerPrice.conn.prepareStatement(
                "select token, dt, tm, open, close, high, low, volume, pkey from anthstocks.candles1 where symbol = ?");
        ps.setString(1, "INFY");
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        assertEquals(408065, rs.getLong(1));
        assertEquals("2026-12-14", rs.getString(2));
        assertEquals("9:15:0", rs.getString(3));
        assertEquals(100.5, rs.getDouble(4), 0);
        assertEquals(101.25, rs.getDouble(5), 0);
        assertEquals(102, rs.getDouble(6), 0);
        assertEquals(99.75, rs.getDouble(7), 0);
        assertEquals(1500, rs.getLong(8));
        assertTrue(rs.getString(9).startsWith("INFY-"));
        assertFalse(rs.next());
        ps.close();
    }

    @Test
    public void restorableOnlyAfterTheDaysFirstCall() {
        File day = dayFile();
        day.delete();
        assertFalse(TickerPrice.isRestorable());
        assertTrue(day.exists());
        assertTrue(TickerPrice.isRestorable());
    }
}
