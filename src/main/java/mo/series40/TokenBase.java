package mo.series40;

/**
 * Subclassed by TokenExtended; type starts at -1, other fields at 0.
 */
class TokenBase {
    public int type = -1;
    public int x;
    public int y;
    public int dx;
    public int dy;
}
