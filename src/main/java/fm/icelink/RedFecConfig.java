package fm.icelink;

/**
 * RED/ULPFEC settings: FEC is switched on once more than the minimum number of reports have arrived and a report's loss reaches the activation threshold (percent).
 */
public class RedFecConfig {
    private boolean _disabled;
    private int _minimumReportsBeforeFec = 2;
    private int _activationThreshold = 5;

    public boolean getDisabled() {
        return _disabled;
    }

    public void setDisabled(boolean value) {
        _disabled = value;
    }

    public int getMinimumReportsBeforeFec() {
        return _minimumReportsBeforeFec;
    }

    public void setMinimumReportsBeforeFec(int value) {
        _minimumReportsBeforeFec = value;
    }

    public int getActivationThreshold() {
        return _activationThreshold;
    }

    public void setActivationThreshold(int value) {
        _activationThreshold = value;
    }
}
