package zalmeno.tsl;

/**
 * An ATR of the white or black list.
 */
public class AtrDbItem {
    private final String atr;

    public AtrDbItem(String atr) {
        this.atr = atr;
    }

    public String getAtr() {
        return atr;
    }
}
