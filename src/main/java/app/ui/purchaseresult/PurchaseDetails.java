package app.ui.purchaseresult;

import java.io.Serializable;

/**
 * Serializable holder for the display strings of one purchase option.
 */
public class PurchaseDetails implements Serializable {
    public String title;
    public String subtitle;
    public String price;
    public String currency;
}
