package com.BelvoMex.ScanAPICore;

/**
 * Stand-in for the scanner vendor's data-editing operation base class (the SDK can't be had here):
 * an operation runs its operands in _operationsList and writes its outcome into a result.
 */
public abstract class SktOperation {
    protected final SktDataEditingProfile _profile;
    protected final SktList _operationsList = new SktList();

    public SktOperation(SktDataEditingProfile profile) {
        _profile = profile;
    }

    public abstract long getParameterCount();

    public abstract boolean checkIfParametersAreCorrect();

    public abstract long run(SktOperationResult[] result);

    /** 1 is a string result. */
    public abstract int getResultType();

    public boolean canResultBeAString() {
        return getResultType() == 1;
    }
}
