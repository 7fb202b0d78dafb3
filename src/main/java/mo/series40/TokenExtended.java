package mo.series40;

/**
 * target starts at -1 here, as does the inherited type.
 */
class TokenExtended extends TokenBase {
    public int hitX;
    public int hitY;
    public int hitWidth;
    public int hitHeight;
    public int damage;
    public int target = -1;
    public int tick;
    public int frame = 0;
    public boolean hasTrail = false;
    public int direction;
}
