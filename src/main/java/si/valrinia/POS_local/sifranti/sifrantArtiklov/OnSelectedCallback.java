package si.valrinia.POS_local.sifranti.sifrantArtiklov;

/** Called with the index of the row picked in a code list. */
public interface OnSelectedCallback {
    void onSelected(int idx);
}
