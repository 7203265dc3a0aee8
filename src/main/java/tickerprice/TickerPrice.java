/*
 * Turns a live market tick stream into per-instrument price summaries that are written as text
 * records into a memory-mapped file, one 512-byte block per instrument. main reads account keys
 * and the active instrument list from PostgreSQL, maps the file, then opens a KiteTicker
 * connection; each tick updates a candleObj held in vwapMap (cumulative volume-weighted price,
 * volume-delta extremes, one-minute OHLC), summarises the order book depth, and calls
 * update_table, which rewrites that instrument's block. All state lives in static fields, so
 * init_mmap, createConnection and load_tokens must run before ticks arrive. A dated marker file
 * tells a restart on the same day to reload the saved totals from each block instead of starting
 * at zero.
 */
package tickerprice;

import com.neovisionaries.ws.client.WebSocketException;
import com.zerodhatech.kiteconnect.KiteConnect;
import com.zerodhatech.kiteconnect.kitehttp.exceptions.KiteException;
import com.zerodhatech.models.Depth;
import com.zerodhatech.models.Order;
import com.zerodhatech.models.Tick;
import com.zerodhatech.ticker.KiteTicker;
import com.zerodhatech.ticker.OnConnect;
import com.zerodhatech.ticker.OnDisconnect;
import com.zerodhatech.ticker.OnError;
import com.zerodhatech.ticker.OnOrderUpdate;
import com.zerodhatech.ticker.OnTicks;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TickerPrice {

    /**
     * Shared connection and statement, set by createConnection and used by every query method;
     * they stay null if the connection attempt fails.
     */
    public static Connection conn = null;
    public static Statement st = null;

    public static String apikey = "";
    public static String secretkey = "";
    public static String sessionkey = "";
    public static String userid = "";
    public static String reqtoken = "";
    static String OS = System.getProperty("os.name").toLowerCase();

    /**
     * Ten subscription groups of at most 50 tokens each, filled in row order by load_tokens and
     * each subscribed separately when the socket connects.
     */
    public static ArrayList<Long> tokens = new ArrayList<Long>();
    public static ArrayList<Long> tokens2 = new ArrayList<Long>();
    public static ArrayList<Long> tokens3 = new ArrayList<Long>();
    public static ArrayList<Long> tokens4 = new ArrayList<Long>();
    public static ArrayList<Long> tokens5 = new ArrayList<Long>();
    public static ArrayList<Long> tokens6 = new ArrayList<Long>();
    public static ArrayList<Long> tokens7 = new ArrayList<Long>();
    public static ArrayList<Long> tokens8 = new ArrayList<Long>();
    public static ArrayList<Long> tokens9 = new ArrayList<Long>();
    public static ArrayList<Long> tokens10 = new ArrayList<Long>();

    /**
     * Running state per instrument, keyed by its block number from tokenMap rather than by the
     * instrument token.
     */
    public static Map<Long, candleObj> vwapMap = new HashMap<Long, candleObj>();
    /**
     * Maps an instrument token to the id column of its row, which serves as its block number in
     * the mapped file.
     */
    public static Map<Long, Integer> tokenMap = new HashMap<Long, Integer>();
    /**
     * One read-write mapping shared by all writers; write_string moves its position before every
     * put.
     */
    public static MappedByteBuffer mbb;
    public static File tmpFile = null;
    public static FileChannel fc = null;

    /**
     * Sum of the per-tick last traded quantity as reported by the ticks, across all instruments.
     */
    public static long tot_qty = 0;
    public static long vwap = 0;
    /**
     * Set once by main from isRestorable; when true, the first tick of each instrument loads saved
     * totals from its block.
     */
    public static boolean restorable = false;

    /**
     * Returns true when today's marker file already exists, meaning an earlier run on the same day
     * has written blocks worth restoring. Otherwise it creates the marker so a later restart that
     * day restores; if creation throws, the error is logged and false is still returned.
     */
    public static boolean isRestorable() {

        String baseLog = "/var/log/Yalgo/pricer/";
        boolean ret = false;
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy_MM_dd");
        LocalDateTime now = LocalDateTime.now();

        String curDt = dtf.format(now);
        // The name is the current local date in year_month_day form plus a fixed suffix, so the
        // marker changes every calendar day.
        String filePath = baseLog + curDt + ".pricer";
        System.out.println("Checking file path=" + filePath);
        File file = new File(filePath);
        if (file.exists()) {
            System.out.println("Should be RESTORED ");
            ret = true;
        } else {
            try {
                file.createNewFile();
                ret = false;
            } catch (IOException ex) {
                Logger.getLogger(TickerPrice.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return ret;
    }

    /**
     * Reads block blknum of the mapped file through a fresh read-only channel and returns its
     * whole 512 bytes as text, including any bytes after the written record.
     */
    public static String read_string(long blknum) {
        String str = null;
        int offset = 512;
        // Blocks are fixed at 512 bytes, so block 3 starts at byte 1536.
        long position = blknum * offset;

        File pathToRead = new File("/var/log/Yalgo/ramdisk/", "lock-test.dat");
        FileChannel fileChannel = null;
        try {
            fileChannel = new RandomAccessFile(pathToRead, "r").getChannel();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(TickerPrice.class.getName()).log(Level.SEVERE, null, ex);
        }

        /*
        *   Map the single 512-byte block of this record read-only and
        *   decode it as UTF-8.
         */
        try {
            MappedByteBuffer mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY,
                    position, offset);
            if (mappedByteBuffer != null) {
                CharBuffer charBuffer = Charset.forName("UTF-8").decode(mappedByteBuffer);
                str = charBuffer.toString();
            } else {
                str = "";
            }
            // The channel is closed on each call because a new one is opened per read.
            fileChannel.close();
        } catch (IOException ex) {
            Logger.getLogger(TickerPrice.class.getName()).log(Level.SEVERE, null, ex);
        }
        return str;
    }

    /**
     * Writes str at byte blknum * offset in the shared mapping. The caller must keep the byte
     * length within offset, because put copies the whole array from the block start and bytes
     * beyond it land in the next block; bytes of an older, longer record after the new text are
     * left in place.
     */
    public static void write_string(String str, int offset, int blknum) {
        byte[] bytes = str.getBytes();

        // With offset 512, block 10 starts at byte 5120.
        int position = blknum * offset;
        mbb.position(position);
        mbb.put(bytes);
    }

    /**
     * Maps the first 1073741824 bytes (1 GiB) of the block file for reading and writing; at 512
     * bytes a block this holds 2097152 blocks, which bounds the usable id values from tokenMap.
     */
    public static void init_mmap() throws FileNotFoundException, IOException {

        tmpFile = new File("/var/log/Yalgo/ramdisk/", "lock-test.dat");
        fc = new RandomAccessFile(tmpFile, "rw").getChannel();

        long RECORDS = 1073741824;//1 * 1024 * 1024 * 1024;
        long RECORD_SIZE = 1;
        mbb = fc.map(FileChannel.MapMode.READ_WRITE, 0, RECORDS * RECORD_SIZE);
        // clear resets position and limit only; it does not zero the mapped bytes, so a restart
        // sees the previous blocks.
        mbb.clear();
    }

    /**
     * Builds the ticker, wires its listeners and connects. The tokens parameter is the list the
     * connect handler subscribes first, and the one switched to LTP mode before connect; main
     * passes the static first group.
     */
    public static void tickerUsage(KiteConnect kiteConnect,
            ArrayList<Long> tokens) throws IOException, WebSocketException, KiteException {
        final KiteTicker tickerProvider = new KiteTicker(kiteConnect.getAccessToken(), kiteConnect.getApiKey());
        // Any socket or API error ends the whole process with status 1.
        tickerProvider.setOnErrorListener(new OnError() {
            @Override
            public void onError(Exception exception) {
                System.out.println("Exception --> " + exception.getMessage());
                System.exit(1);
            }

            @Override
            public void onError(KiteException kiteException) {
                System.out.println("KiteException ==> " + kiteException.getMessage());
                System.exit(1);
            }
        });

        // Runs after the socket opens: each non-empty group is subscribed and then switched to
        // full mode, so the LTP mode set before connect is replaced for every subscribed token.
        tickerProvider.setOnConnectedListener(new OnConnect() {
            @Override
            public void onConnected() {
                setSubscribe(tokens);
                setSubscribe(tokens2);
                setSubscribe(tokens3);
                setSubscribe(tokens4);
                setSubscribe(tokens5);
                setSubscribe(tokens6);
                setSubscribe(tokens7);
                setSubscribe(tokens8);
                setSubscribe(tokens9);
                setSubscribe(tokens10);
            }

            // Empty groups are skipped so no subscribe call is made with an empty list.
            private void setSubscribe(ArrayList<Long> tokens) {
                if (tokens.size() <= 0) {
                    return;
                }
                System.out.println("token len=" + tokens.size());
                tickerProvider.subscribe(tokens);
                tickerProvider.setMode(tokens, KiteTicker.modeFull); /// FULL MODE. IMPORTANT
                System.out.println("Connected=" + tokens);
            }
        });

        tickerProvider.setOnDisconnectedListener(new OnDisconnect() {
            @Override
            public void onDisconnected() {
            }
        });

        tickerProvider.setOnOrderUpdateListener(new OnOrderUpdate() {
            @Override
            public void onOrderUpdate(Order order) {
                System.out.println("order update " + order.orderId);
            }
        });

        // Handles each tick in order: updates the instrument's running state, rolls the minute
        // candle, summarises the depth, then rewrites the instrument's block through update_table.
        tickerProvider.setOnTickerArrivalListener(new OnTicks() {
            @Override
            public void onTicks(ArrayList<Tick> ticks) {
                int size = ticks.size();
                int i = 0;

                for (i = 0; i < size; i++) {
                    long token = ticks.get(i).getInstrumentToken();
                    double lastTradedPrice = ticks.get(i).getLastTradedPrice();
                    double tot_buyqty = ticks.get(i).getTotalBuyQuantity();
                    double tot_sellqty = ticks.get(i).getTotalSellQuantity();
                    double change = ticks.get(i).getChange();
                    double volumeTradedToday = ticks.get(i).getVolumeTradedToday();

                    double lastTradedQuantity = ticks.get(i).getLastTradedQuantity();
                    Date lastTradedTime = ticks.get(i).getTickTimestamp();
                    int minutes = lastTradedTime.getMinutes();
                    int hours = lastTradedTime.getHours();
                    int seconds = lastTradedTime.getSeconds();
                    String lastTradedTimeStr = hours + ":" + minutes + ":" + seconds;

                    double avgPrice = lastTradedPrice;
                    String lastTradedTimeDt = (1900 + lastTradedTime.getYear()) + "-" + (lastTradedTime.getMonth() + 1) + "-" + lastTradedTime.getDate();
                    // Uses the quantity the tick reports; the variable is overwritten below with
                    // the volume delta, and that delta is what update_table receives as ltq.
                    tot_qty += lastTradedQuantity;
                    
                    // Every ticked token must have an entry loaded by load_tokens, since the
                    // result is unboxed to a long here.
                    long blknum = tokenMap.get(token);
                    candleObj vwapObj = vwapMap.get(blknum);
                    double curBuyQty = 0;
                    double curSellQty = 0;
                    // First tick for this block in this process: state starts fresh, or from the
                    // saved record when restorable is set.
                    if (vwapObj == null) {
                        vwapObj = new candleObj();

                        if (restorable) {
                            String str = read_string(blknum);
                            restor_values(str, vwapObj);

                        } else {
                            vwapObj.tot_vol = 0;
                            vwapObj.tot_price = 0;
                        }
                        vwapObj.token_num = token;
                        System.out.println(">>>>>> Token=" + token + " vwapObj.tot_price=" + vwapObj.tot_price + " vwapObj.tot_vol=" + vwapObj.tot_vol + " last_v=" + vwapObj.last_v + " restorable=" + restorable);
                    }
                    int VolIndicator = 0;

                    if (vwapObj != null) {

                        // The traded quantity since the previous tick is the day volume minus the
                        // stored last_v; if the last value was 1000 and the tick reports 1200, the
                        // delta is 200.
                        lastTradedQuantity = ticks.get(i).getVolumeTradedToday() - vwapObj.last_v;
                        // VolIndicator becomes 1 when the delta is a new nonzero high and 2 when
                        // it is a new nonzero low; the low check runs second, so 2 wins if both
                        // hold.
                        if (vwapObj.highVol < lastTradedQuantity && lastTradedQuantity != 0) {
                            vwapObj.highVol = lastTradedQuantity;
                            VolIndicator = 1;
                        } else {
                            VolIndicator = 0;
                        }

                        if (vwapObj.lowVol > lastTradedQuantity && lastTradedQuantity != 0) {
                            vwapObj.lowVol = lastTradedQuantity;
                            VolIndicator = 2;
                        }

                        // Current buy and sell volumes are changes in the book's total quantities
                        // since the previous tick, after which the totals are stored for the next
                        // delta.
                        vwapObj.curSellVol = ticks.get(i).getTotalSellQuantity() - vwapObj.totSellVol;
                        vwapObj.curBuyVol = ticks.get(i).getTotalBuyQuantity() - vwapObj.totBuyVol;
                        vwapObj.last_p = lastTradedPrice;
                        vwapObj.last_v = ticks.get(i).getVolumeTradedToday();

                        vwapObj.totBuyVol = ticks.get(i).getTotalBuyQuantity();
                        vwapObj.totSellVol = ticks.get(i).getTotalSellQuantity();

                        vwapObj.last_tm = lastTradedTime.getTime();

                        // tot_vol tracks the day volume, while tot_price adds price times delta;
                        // with price 100 and delta 200, tot_price grows by 20000 and vwap becomes
                        // tot_price divided by the new day volume.
                        vwapObj.tot_vol = vwapObj.last_v;
                        vwapObj.tot_price += (long) (avgPrice * lastTradedQuantity);
                        vwapObj.vwap = vwapObj.tot_price / vwapObj.tot_vol;
                        vwapObj.curBuyQtyPrice += curBuyQty * avgPrice;
                        vwapObj.curSellQtyPrice += curSellQty * avgPrice;

                    }

                    // While either extreme is still 0 the comparisons above cannot set it for a
                    // positive delta, so the current delta seeds it here.
                    if (vwapObj.highVol == 0) {
                        vwapObj.highVol = lastTradedQuantity;
                    }

                    if (vwapObj.lowVol == 0) {
                        vwapObj.lowVol = lastTradedQuantity;
                    }

                    // Only the minute of the hour is compared, so a candle rolls over when the
                    // tick's minute differs from the stored one.
                    if (vwapObj.lastmin != minutes) {
                        // Closes the running candle with the first price of the new minute: ticks
                        // 100, 102, 99 in minute 14 and then 101 in minute 15 give o=100, h=102,
                        // l=99, c=101, with 14 as the last field of ohlc.
                        if (vwapObj.o != 0) {
                            vwapObj.c = lastTradedPrice;
                            vwapObj.ohlc = "" + vwapObj.o + "," + vwapObj.h + "," + vwapObj.l + "," + vwapObj.c + "," + (vwapObj.lastmin);
                            vwapObj.o = 0;
                        }
                        // Make sure It comes here only once / candle
                        if (vwapObj.o == 0) {
                            vwapObj.o = lastTradedPrice;
                            vwapObj.l = lastTradedPrice;
                            vwapObj.h = lastTradedPrice;
                        }
                    } else {
                        if (vwapObj.l == 0) {
                            vwapObj.l = lastTradedPrice;
                        }
                        if (vwapObj.h == 0) {
                            vwapObj.h = lastTradedPrice;
                        }

                        if (vwapObj.l > lastTradedPrice) {
                            vwapObj.l = lastTradedPrice;
                        }

                        if (vwapObj.h < lastTradedPrice) {
                            vwapObj.h = lastTradedPrice;
                        }
                    }

                    // Storing the minute and the state object after every tick is what lets the
                    // next tick detect a minute change.
                    vwapObj.lastmin = minutes;
                    vwapMap.put(blknum, vwapObj);
                    //// Now parse the market depth.
                    //buy / sell lists
                    ArrayList<Depth> buyGet = ticks.get(i).getMarketDepth().get("buy");
                    // The sell side is read only when a buy list is present; with no buy list all
                    // depth figures stay 0 and the strings stay empty.
                    ArrayList<Depth> sellGet = ticks.get(i).getMarketDepth().get("sell");
                    int it = 0;
                    int sz = 0;
                    double tot_buy = 0;
                    double avg_buy = 0;
                    double best_sell = 0;
                    double best_buy = 0;
                    int tot_buy_qty = 0;
                    double tot_sell = 0;
                    double avg_sell = 0;
                    int tot_sell_qty = 0;

                    String sell_val_str = "";
                    String buy_val_str = "";
                    String sell_qty_str = "";
                    String buy_qty_str = "";

                    double bvwap_tot = 0;
                    double bvwap = 0;

                    double svwap_tot = 0;
                    double svwap = 0;

                    if (buyGet != null) {
                        sz = buyGet.size();
                        tot_buy_qty = 0;
                        tot_buy = tot_sell = 0;

                        for (it = 0; it < sz; it++) {
                            if (buy_val_str.isEmpty()) {
                                buy_val_str = buyGet.get(it).getPrice() + "";
                                buy_qty_str = buyGet.get(it).getQuantity() + "";
                            } else {
                                buy_val_str = buy_val_str + "," + buyGet.get(it).getPrice();
                                buy_qty_str = buy_qty_str + "," + buyGet.get(it).getQuantity();
                            }

                            tot_buy += buyGet.get(it).getPrice();
                            tot_buy_qty += buyGet.get(it).getQuantity();
                            bvwap_tot += (buyGet.get(it).getPrice() * buyGet.get(it).getQuantity());

                            // A best price of 0 means it is not set yet, so the first level seeds
                            // it before the comparison. The best buy is the highest bid and the
                            // best sell the lowest ask; empty levels have price 0.
                            if (best_buy == 0) {
                                best_buy = buyGet.get(it).getPrice();

                            }

                            if (best_buy < buyGet.get(it).getPrice()) {
                                best_buy = buyGet.get(it).getPrice();
                            }
                        }
                        // avg_buy is the plain mean of the level prices, counting empty levels,
                        // while bvwap weights each price by its quantity: levels (100, 5) and (99,
                        // 10) give 99.5 and 1490/15 ≈ 99.33. With no levels or zero total quantity
                        // the double division yields NaN rather than throwing.
                        avg_buy = tot_buy / sz;
                        bvwap = (bvwap_tot / tot_buy_qty);

                        sz = sellGet.size();

                        for (it = 0; it < sz; it++) {
                            if (sell_val_str.isEmpty()) {
                                sell_val_str = sellGet.get(it).getPrice() + "";
                                sell_qty_str = sellGet.get(it).getQuantity() + "";
                            } else {
                                sell_val_str = sell_val_str + "," + sellGet.get(it).getPrice();
                                sell_qty_str = sell_qty_str + "," + sellGet.get(it).getQuantity();
                            }
                            svwap_tot += (sellGet.get(it).getPrice() * sellGet.get(it).getQuantity());

                            tot_sell += sellGet.get(it).getPrice();
                            tot_sell_qty += (sellGet.get(it).getQuantity());

                            if (best_sell == 0) {
                                best_sell = sellGet.get(it).getPrice();
                            }
                            // After seeding, zero-priced levels are skipped, so the lowest nonzero
                            // ask becomes best_sell.
                            if (best_sell > sellGet.get(it).getPrice() && sellGet.get(it).getPrice() != 0) {
                                best_sell = sellGet.get(it).getPrice();
                            }
                        }
                        // Same formulas as the buy side: quantity-weighted price and plain mean of
                        // the sell level prices.
                        svwap = (svwap_tot / tot_sell_qty);
                        avg_sell = tot_sell / sz;

                    }

                    // The candle string passed on is the last completed minute, empty until the
                    // first rollover.
                    update_table(token, lastTradedPrice, lastTradedTimeDt, lastTradedTimeStr,
                            avg_buy, tot_buy_qty, avg_sell, tot_sell_qty, best_buy,
                            best_sell, sell_val_str, sell_qty_str, buy_val_str, buy_qty_str, tot_buyqty, tot_sellqty,
                            change, volumeTradedToday, lastTradedQuantity, vwapObj.vwap, svwap, bvwap, vwapObj.tot_price, vwapObj.tot_vol, ticks.get(i).getHighPrice(), ticks.get(i).getLowPrice(), VolIndicator, vwapObj.lowVol, vwapObj.highVol, vwapObj.ohlc, vwapObj.curBuyVol, vwapObj.curSellVol);
                }
            }
        });
        // Make sure this is called before calling connect.
        tickerProvider.setTryReconnection(true);
        //  maximum retries and should be greater than 0
        tickerProvider.setMaximumRetries(100);
        //set maximum retry interval in seconds
        tickerProvider.setMaximumRetryInterval(60);
        // Applies only to the tokens parameter before the socket opens; onConnected then switches
        // every subscribed group to full mode.
        tickerProvider.setMode(tokens, KiteTicker.modeLTP); //// LTP MODE
        tickerProvider.connect();

        // The connection may still be opening here, so the printed value can be false even when
        // the ticker connects later.
        boolean isConnected = tickerProvider.isConnectionOpen();
        System.out.println(isConnected);
    }

    /**
     * Returns the symbol of the last matching row, or an empty string when no row matches.
     */
    public static String get_stock_symbol(long token) {
        String symbol = "";
        String query = "select symbol from anthstocks.stocks where token='" + token + "'";

        ResultSet rs = null;
        try {
            rs = st.executeQuery(query);

        } catch (SQLException ex) {
            Logger.getLogger(TickerPrice.class.getName()).log(Level.SEVERE, null, ex);
        }

        try {
            while (rs.next()) {

                symbol = rs.getString(1);

            }
            rs.close();

        } catch (SQLException ex) {
            Logger.getLogger(TickerPrice.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.out.println("query=" + query + " symbol=" + symbol);
        return symbol;
    }

    /**
     * Inserts one candle row whose key joins the symbol, the current epoch millis and a fixed 0
     * suffix, so two inserts for one symbol in the same millisecond share a key.
     */
    public static void insert_min_candle(long instrumentToken, String dt, String tm, double open, double close, double high, double low, long qty, String symbol) {

        long epoch = System.currentTimeMillis();
        String pkey = symbol + "-" + epoch + "-0";

        String query = "insert into anthstocks.candles1 (pkey,token,dt,tm,open,close,high,low,volume,symbol,inprogress,veiwtype) values('" + pkey + "','" + instrumentToken + "','" + dt + "','" + tm + "','" + open + "','" + close + "','" + high + "','" + low + "','" + qty + "','" + symbol + "','0','0')";

        try {
            st.execute(query);

        } catch (SQLException ex) {
            Logger.getLogger(TickerPrice.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    public static void insert_candle() {

    }

    /**
     * Loads saved totals from a block record of key=value pairs separated by '#'; keys other than
     * tot_price, tot_vol, lv and hv, including the trailing end entry, are ignored.
     */
    public static void restor_values(String str, candleObj vwapObj) {
        String[] split = str.split("#");

        int i = 0;
        for (i = 0; i < split.length; i++) {
            String[] split1 = split[i].split("=");
            if (split1[0].equalsIgnoreCase("tot_price")) {
                vwapObj.tot_price = Double.parseDouble(split1[1]);

            } else if (split1[0].equalsIgnoreCase("tot_vol")) {
                // Setting last_v as well makes the first volume delta after a restart relative to
                // the saved day volume: a saved tot_vol=1200.0 and a new tick at 1250 give a delta
                // of 50. Values are parsed as doubles and then truncated, since the record stores
                // them with a decimal point.
                vwapObj.last_v = vwapObj.tot_vol = (long) Double.parseDouble(split1[1]);
            } else if (split1[0].equalsIgnoreCase("lv")) {
                vwapObj.lowVol = (long) Double.parseDouble(split1[1]);
            } else if (split1[0].equalsIgnoreCase("hv")) {
                vwapObj.highVol = (long) Double.parseDouble(split1[1]);
            }

        }

    }

    /**
     * Persists the tick summary into this token's 512-byte block in the mapping. The field order
     * and names in pstring are what restor_values parses back, by key: tot_price, tot_vol, and
     * the volume extremes lv and hv.
     */
    public static void update_table(long instrumentToken, double lastTradedPrice, String dt,
            String tm, double avg_buy, int tot_buy_qty, double avg_sell, int tot_sell_qty,
            double best_buy, double best_sell, String sell_val_str, String sell_qty_str, String buy_val_str, String buy_qty_str, double buyqty, double sellqty, double change,
            double tradedqty, double ltq, double vwap, double svwap, double bvwap, double tot_price, double tot_vol, double h, double l, int volInd, double lv, double hv, String ohlc, double curBuyVol, double curSellVol) {

        String q = ",sell_val_str='" + sell_val_str + "' , sell_qty_str='" + sell_qty_str + "' , buy_val_str='" + buy_val_str + "' , buy_qty_str='" + buy_qty_str + "' , t_buy_qty=" + tot_buy_qty + ", t_sell_qty=" + tot_sell_qty + " ,change=" + change + " ,tradedqty=" + tradedqty;

        String query = "update anthstocks.stocks set last_price=" + lastTradedPrice + " , tm='" + tm + "' , dt='" + dt + "', avg_buy=" + avg_buy + ",tot_buy_qty=" + tot_buy_qty + " ,avg_sell=" + avg_sell + ",tot_sell_qty=" + tot_sell_qty + " ,best_buy=" + best_buy + " ,best_sell=" + best_sell + q + "   where token=" + instrumentToken;

        // The block number comes from the same tokenMap entry used to key vwapMap, so the record
        // and the state object always refer to the same block.
        int blknum = tokenMap.get(instrumentToken);
        // Before the first minute rollover there is no candle string, so NA is stored in its
        // place.
        if (ohlc.isEmpty()) {
            ohlc = "NA";
        }
        // Builds one '#'-separated record in a fixed key order and ending with an end entry; all
        // of it must fit in the 512-byte block, including the depth strings for both sides.
        String pstring = "price=" + lastTradedPrice + "#sell_val_str=" + sell_val_str + "#sell_qty_str=" + sell_qty_str + "#buy_val_str=" + buy_val_str + "#buy_qty_str=" + buy_qty_str + "#tm=" + tm + "#token=" + instrumentToken + "#blknum=" + blknum + "#ltqd=" + tradedqty + "#ltq=" + ltq + "#vwap=" + vwap + "#svwap=" + svwap + "#bvwap=" + bvwap + "#tot_price=" + tot_price + "#tot_vol=" + tot_vol + "#volInd=" + volInd + "#lv=" + lv + "#hv=" + hv + "#t_buy_qty=" + tot_buy_qty + "#t_sell_qty=" + tot_sell_qty + "#ohlc=" + ohlc + "#bv=" + curBuyVol + "#sv=" + curSellVol + "#end=ABCD@";

        int blksize = 512;
        write_string(pstring, blksize, blknum);
    }

    /**
     * Loads the PostgreSQL JDBC driver, opens the local connection and creates the shared
     * statement, storing both in the static fields.
     */
    static Connection createConnection() {
        String url_base = "127.0.0.1";

        String url = "jdbc:postgresql://" + url_base + ":5666/postgres?"
                + "user=postgres&password=DB_PASSWORD_PLACEHOLDER";

        try {
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException e) {
            System.out.println("Where is your PostgreSQL JDBC Driver? "
                    + "Include in your library path!");
            e.printStackTrace();
            // Without the driver both conn and st stay null and every later query method fails.
            return null;
        }

        try {
            conn = DriverManager.getConnection(url);
        } catch (SQLException ex) {
            Logger.getLogger(TickerPrice.class.getName()).log(Level.SEVERE, null, ex);
        }

        try {
            st = conn.createStatement();
        } catch (SQLException ex) {
            Logger.getLogger(TickerPrice.class.getName()).log(Level.SEVERE, null, ex);
        }

        return conn;
    }

    /**
     * Reads the active instruments, recording token to id in tokenMap and spreading tokens over
     * the ten groups by row order. Only tokenMap is cleared first; the groups are appended to.
     */
    public static void load_tokens() {
        long token = 0;
        String query = "select  token,id from anthstocks.stocks where status=1";

        ResultSet rs = null;
        try {
            rs = st.executeQuery(query);
            System.out.println("rs=" + rs);

        } catch (SQLException ex) {
            Logger.getLogger(TickerPrice.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }

        try {
            tokenMap.clear();
            int stocks = 1;

            while (rs.next()) {
                // The token is read as an int and widened to long for the map key and the group
                // lists.
                token = rs.getInt(1);
                tokenMap.put(token, rs.getInt(2));
                // Rows 1 to 50 go to the first group, 51 to 100 to the second, and so on, so row
                // 120 lands in tokens3; rows after 500 are mapped in tokenMap but never
                // subscribed.
                if (stocks <= 50) {
                    tokens.add(token);
                } else if (stocks > 50 && stocks <= 100) {
                    tokens2.add(token);
                } else if (stocks > 100 && stocks <= 150) {
                    tokens3.add(token);
                } else if (stocks > 150 && stocks <= 200) {
                    tokens4.add(token);
                } else if (stocks > 200 && stocks <= 250) {
                    tokens5.add(token);
                } else if (stocks > 250 && stocks <= 300) {
                    tokens6.add(token);
                } else if (stocks > 300 && stocks <= 350) {
                    tokens7.add(token);
                } else if (stocks > 350 && stocks <= 400) {
                    tokens8.add(token);
                } else if (stocks > 400 && stocks <= 450) {
                    tokens9.add(token);
                } else if (stocks > 450 && stocks <= 500) {
                    tokens10.add(token);
                }

                stocks++;
            }
            rs.close();

        } catch (SQLException ex) {
            Logger.getLogger(TickerPrice.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Matches the lower-cased os.name against common Unix-like substrings.
     */
    public static boolean isUnix() {
        return (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") > 0);

    }

    /**
     * Startup order matters: the restore flag and mapping come first, the PID file guards against
     * a second instance, and the database connection must exist before the account keys and tokens
     * are loaded, which in turn must precede the ticker connection.
     */
    public static void main(String[] args) throws WebSocketException, KiteException {

        restorable = isRestorable();
        tokenMap.clear();
        vwapMap.clear();
        try {
            init_mmap();
        } catch (IOException ex) {
            System.out.println("FATAL: tmpFile=" + tmpFile + " Not found");
            Logger.getLogger(TickerPrice.class.getName()).log(Level.SEVERE, null, ex);
            System.exit(1);

        }

// get name representing the running Java virtual machine.
        if (isUnix()) {
            RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
            String jvmName = runtimeBean.getName();
            System.out.println("JVM Name = " + jvmName);
            // The runtime name is split at '@' and its first part parsed as the process id,
            // following the usual pid@host form.
            long pid = Long.valueOf(jvmName.split("@")[0]);
            System.out.println("JVM PID  = " + pid);
            System.out.println("Linux need to create pid system");
            createPIDFile("price.pid", pid);

        } else {
            System.out.println("Non Linux looks like testing going on.. ");
        }

        // The returned connection is also stored in conn, which is why the return value is not
        // kept here.
        createConnection();
        System.out.println("conn=" + conn + " st=" + st);
        load_account_params();
        load_tokens();
        System.out.println("apikey=" + apikey);
        KiteConnect kiteConnect = new KiteConnect(apikey);
        kiteConnect.setUserId(userid);
        kiteConnect.setAccessToken(sessionkey);
        kiteConnect.setEnableLogging(true);
        String url = kiteConnect.getLoginURL();
        // redirect user to this url to obtain request token upon successful login
        System.out.println("url=" + url + " kiteConnect=" + kiteConnect);
        try {
            tickerUsage(kiteConnect, tokens);
        } catch (IOException ex) {
            Logger.getLogger(TickerPrice.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Refuses to start, exiting with status 1, while a PID file from another run is present;
     * otherwise writes the pid in UTF-8. A failed write is ignored and startup continues.
     */
    private static void createPIDFile(String pidFileName, long pid) {
        String pidpath = "//var/log/Yalgo/pricer//" + pidFileName;

        /* PID file creation. */
        File pidFile = new File(pidpath);
        boolean exists = pidFile.exists();
        if (exists) {
            System.out.println("pricer  in force ... please run stopper to clean up... " + pidpath);
            System.exit(1);
            // pid file exists. We can not start
        }
        try {
            Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pidpath), StandardCharsets.UTF_8));
            writer.write("" + pid);
            writer.close();
        } catch (IOException e) {
            // Error creating PID file on the disk.
        }

    }

    /**
     * Loads the API credentials into the static fields; when the table has several rows the last
     * one read wins, and each value is trimmed of surrounding spaces.
     */
    public static void load_account_params() {

        String query = "select  apikey,secretkey,sessionkey,userid,reqtoken from anthstocks.zerodhausrtbl";

        ResultSet rs = null;
        try {
            rs = st.executeQuery(query);

        } catch (SQLException ex) {
            Logger.getLogger(TickerPrice.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }

        try {
            while (rs.next()) {

                apikey = rs.getString(1).trim();
                secretkey = rs.getString(2).trim();
                sessionkey = rs.getString(3).trim();
                userid = rs.getString(4).trim();
                reqtoken = rs.getString(5).trim();

            }
            rs.close();

        } catch (SQLException ex) {
            Logger.getLogger(TickerPrice.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
}
