package fm.icelink;

import java.util.Date;

/**
 * What every statistics record has: the id of the transport that made it, and when.
 */
public abstract class BaseStats {
    private String _id;
    private Date _timestamp;

    public String getId() {
        return _id;
    }

    public void setId(String value) {
        _id = value;
    }

    public Date getTimestamp() {
        return _timestamp;
    }

    public void setTimestamp(Date value) {
        _timestamp = value;
    }
}
