/*
 * Package-private fields only, all starting at zero or an empty string, with no methods, so only
 * classes in this package can read or change this state.
 */
package tickerprice;

public class candleObj {

    double tot_price = 0.0;
    double tot_vol = 0.0;
    long last_tm = 0;
    double vwap = 0.0;
    double curBuyQtyPrice=0.0;
    double curSellQtyPrice=0.0;
    double svwap = 0.0;
    double bvwap = 0.0;
    double lowVol = 0.0;
    double highVol = 0.0;
    double last_p=0.0;
    double last_v=0.0;
    long token_num=0;
    long lastmin = 0;
    double o=0.0;
    double h=0.0;
    double c=0.0;
    double l=0.0;
    /**
     * Starts empty rather than null.
     */
    String ohlc="";
    double totBuyVol=0.0;
    double totSellVol=0.0;
    double curBuyVol=0.0;
    double curSellVol=0.0;
}
