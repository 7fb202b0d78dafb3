package mo.series40;

/**
 * Only state and lockedBy start at -1; other fields default to 0.
 */
class TokenTable {
    public int state = -1;
    public int type;
    public int x;
    public int y;
    public int pattern;
    public int tick;
    public int health;
    public int hitX;
    public int hitY;
    public int hitWidth;
    public int hitHeight;
    public int drop;
    public int direction = 0;
    public int lockedBy = -1;
}
