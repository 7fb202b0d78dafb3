package mo.series40;

/**
 * Only dyingTicks starts at -1; every other field is 0 initially.
 */
class TokenState {
    public int dyingTicks = -1;
    public int x;
    public int y;
    public int width;
    public int height;
    public int dx;
    public int dy;
    public int tilt;
    public int missiles;
    public int score = 0;
    public int hitTicks = 0;
    public int fuel;
    public int drainInterval = 0;
}
