package com.BelvoMex.ScanAPICore;

/**
 * Stand-in for the scanner vendor's SDK class (the SDK can't be had here), written from the calls in
 * SktParsingStringTest: a string buffer that is consumed from the front as parts are extracted.
 */
public class SktParsingString {
    private static final long ESKT_NOTFOUND = -17;

    private String string;
    private int flag;

    public SktParsingString() {
    }

    public SktParsingString(String string) {
        this.string = string;
    }

    public SktParsingString(SktParsingString other) {
        this.string = other.string;
        this.flag = other.flag;
    }

    public int getLength() {
        return string == null ? 0 : string.length();
    }

    public char[] getString() {
        return string == null ? null : string.toCharArray();
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public boolean isEmpty() {
        return getLength() == 0;
    }

    public long WriteString(String string) {
        this.string = string;
        return 0;
    }

    public int find(char c) {
        return string == null ? -1 : string.indexOf(c);
    }

    public boolean isNumber() {
        return !isEmpty() && Character.isDigit(string.charAt(0));
    }

    /** Returns the text before the delimiter; the source keeps the delimiter and what follows. */
    public SktParsingString ExtractBefore(char delimiter) {
        int end = find(delimiter);
        if (end < 0)
            return new SktParsingString();
        SktParsingString extract = new SktParsingString(string.substring(0, end));
        string = string.substring(end);
        return extract;
    }

    /** Returns the text between the delimiters; the source keeps the two delimiters and what follows. */
    public SktParsingString Extract(char open, char close) {
        int start = find(open);
        int end = start < 0 ? -1 : string.indexOf(close, start + 1);
        if (end < 0)
            return new SktParsingString();
        SktParsingString extract = new SktParsingString(string.substring(start + 1, end));
        string = string.substring(start, start + 1) + string.substring(end);
        return extract;
    }

    /** Removes the first occurrence of the pattern and everything before it. */
    public long Remove(SktParsingString pattern) {
        int at = string == null || pattern.string == null ? -1 : string.indexOf(pattern.string);
        if (at < 0)
            return ESKT_NOTFOUND;
        string = string.substring(at + pattern.string.length());
        return 0;
    }
}
