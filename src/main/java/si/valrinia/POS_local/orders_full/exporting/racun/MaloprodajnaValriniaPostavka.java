package si.valrinia.POS_local.orders_full.exporting.racun;

/**
 * One line of an exported racun: article code, line total in cents, discount, quantity x 100
 * and comment.
 */
public class MaloprodajnaValriniaPostavka {
    private String oznaka;
    private String sumCents;
    private String popust;
    private String quantity;
    private String comment;

    public MaloprodajnaValriniaPostavka(String oznaka, String sumCents, String popust) {
        this.oznaka = oznaka;
        this.sumCents = sumCents;
        this.popust = popust;
    }

    public void setQuantity(String quantity) { this.quantity = quantity; }
    public void setComment(String comment) { this.comment = comment; }
}
