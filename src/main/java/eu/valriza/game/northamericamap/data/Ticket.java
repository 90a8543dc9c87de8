/*
 * Holds one checkable item with an id, code, name and checked and enabled flags; callers read the
 * id, name and checked state, and may change the checked and enabled flags after construction.
 */
package eu.valriza.game.northamericamap.data;

/**
 * A named, checkable item with a code.
 */
public class Ticket {
    private long id;
    private String sCode;
    private String name;
    private boolean checked;
    private boolean enabled;

    public Ticket(long id, String sCode, String name, boolean checked, boolean enabled) {
        this.id = id;
        this.sCode = sCode;
        this.name = name;
        this.checked = checked;
        this.enabled = enabled;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return  checked;
    }

    public void setChecked(boolean isChecked) {
        checked = isChecked;
    }

    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    @Override
    public String toString() {
        // The text shows only the code and the checked state; the id, name and enabled flag are
        // left out.
        return "s_code=" + sCode + " b_check=" + checked;
    }
}
