package mo.series40;

/**
 * Only doCode starts at -1; every other field is 0 initially.
 */
class TokenState {
    public int doCode = -1;
    public int byteCode;
    public int intCode;
    public int ifCode;
    public int charCode;
    public int longCode;
    public int gotoCode;
    public int elseCode;
    public int forCode;
    public int caseCode = 0;
    public int index = 0;
    public int tryCode;
    public int newCode = 0;
}
