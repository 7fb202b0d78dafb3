package mo.series40;

/**
 * Subclassed by TokenExtended; intCode starts at -1, other fields at 0.
 */
class TokenBase {
    public int intCode = -1;
    public int doCode;
    public int ifCode;
    public int forCode;
    public int index;
}
