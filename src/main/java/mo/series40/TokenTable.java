package mo.series40;

/**
 * Only forCode and intCode start at -1; other fields default to 0.
 */
class TokenTable {
    public int forCode = -1;
    public int nullCode;
    public int doCode;
    public int byteCode;
    public int newCode;
    public int tryCode;
    public int index;
    public int charCode;
    public int longCode;
    public int gotoCode;
    public int ifCode;
    public int elseCode;
    public int caseCode = 0;
    public int intCode = -1;
}
