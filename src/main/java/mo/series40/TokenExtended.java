package mo.series40;

/**
 * caseCode starts at -1 here, as does the inherited intCode.
 */
class TokenExtended extends TokenBase {
    public int byteCode;
    public int longCode;
    public int gotoCode;
    public int elseCode;
    public int nullCode;
    public int caseCode = -1;
    public int tryCode;
    public int charCode = 0;
    public boolean isNew = false;
    public int voidFlag;
}
