/*
 * Pairs a product id with its purchase token, both set at construction, with no getters.
 */
package free.vpn.proxy.secure.model;

public class PurchaseRequestBody {
    String product_id;
    String purchase_token;

    public PurchaseRequestBody(String product_id, String purchase_token) {
        this.product_id = product_id;
        this.purchase_token = purchase_token;
    }
}
