package fm.icelink;

import java.nio.charset.StandardCharsets;

/**
 * One SDES item: a type and UTF-8 text of at most 255 bytes.
 */
public class SdesItem {
    private int _type;
    private String _text;

    public SdesItem(int type, String text) {
        _type = type;
        _text = text;
    }

    public int getType() {
        return _type;
    }

    public String getText() {
        return _text;
    }

    byte[] getTextBytes() {
        return _text.getBytes(StandardCharsets.UTF_8);
    }
}
