/*
 * Stand-in for the billing service's purchase record (the service is not available): the order id
 * and SKU of a completed purchase, as the stand-in BillingHelper makes it.
 */
package unnamed;

public class EventListener {
    private final String orderId;
    private final String sku;

    public EventListener(String orderId, String sku) {
        this.orderId = orderId;
        this.sku = sku;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public String getSku() {
        return this.sku;
    }
}
