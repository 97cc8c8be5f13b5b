/*
 * A read-only FAQ entry with a numeric id, a title and a body, with no setters.
 */
package free.vpn.proxy.secure.model;

public class Faq {
    String body;
    int faq_id;
    String title;

    public String getBody() {
        return this.body;
    }

    public int getFaq_id() {
        return this.faq_id;
    }

    public String getTitle() {
        return this.title;
    }
}
