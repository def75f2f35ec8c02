/*
 * Holds one parsed change log: its header values plus entries keyed by change counter or by
 * timestamp. IrMCConnection.getChangeLog calls the setters once per header line, then calls
 * addLogEntry for each remaining line. The TreeMap keeps entries in key order, so the last key is
 * the newest anchor.
 */
package local.tomas.irmc;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import local.tomas.obex.api.ObexTime;

public class IrMCChangeLog {
    private String serial;
    private String databaseID;
    private int totalRecords;
    private int maximumRecords;
    private boolean tooOld;
    private boolean overflow;
    /**
     * Keys are Integer counters or Date timestamps. A log that mixes both kinds fails when the
     * TreeMap compares them. A repeated key replaces the earlier entry.
     */
    private SortedMap<Comparable, IrMCLogEntry> changes
            = new TreeMap<Comparable, IrMCLogEntry>();


    public IrMCChangeLog() {
    }

    public void setSerial(String value) {
        serial = value;
    }

    public void setDatabaseID(String value) {
        databaseID = value;
    }

    public void setTotalRecords(int value) {
        totalRecords = value;
    }

    /**
     * "*" means no limit and is stored as Integer.MAX_VALUE; any other non-numeric text throws
     * NumberFormatException.
     */
    public void setMaximumRecords(String value) {
        if ("*".equals(value)) {
            maximumRecords = Integer.MAX_VALUE;
        } else {
            maximumRecords = Integer.parseInt(value);
        }
    }

    public void setTooOld(boolean value) {
        tooOld = value;
    }

    public void setOverflow(boolean value) {
        overflow = value;
    }

    /**
     * A line of "*" or an empty line marks overflow and adds nothing. Four fields are
     * type:counter:timestamp:uid, and an empty counter selects the timestamp. Three fields are
     * type:key:uid, where a key ending in Z is parsed as a timestamp and any other key as a
     * counter. For example, "H:42:abc" stores key 42.
     */
    public void addLogEntry(String line) throws IrMCException {
        if ("*".equals(line) || "".equals(line))
            setOverflow(true);
        else {
            try {
                // split drops trailing empty strings, so "H:5:" yields two fields and is rejected
                // as a bad entry.
                String[] fields = line.split(":");
                if (fields.length == 4) {
                    if (fields[1].length() == 0)
                        addLogEntry(fields[0], ObexTime.stringToTime(fields[2]), fields[3]);
                    else
                        addLogEntry(fields[0], Integer.parseInt(fields[1]), fields[3]);
                } else if (fields.length == 3) {
                    if (fields[1].endsWith("Z"))
                        addLogEntry(fields[0], ObexTime.stringToTime(fields[1]), fields[2]);
                    else
                        addLogEntry(fields[0], Integer.parseInt(fields[1]), fields[2]);
                } else
                    throw new IrMCException("Bad log entry: " + line);
            } catch (ParseException ex) {
                // Timestamp parse failures are wrapped, but a non-numeric counter escapes as
                // NumberFormatException.
                throw new IrMCException(ex);
            }
        }
    }

    private void addLogEntry(String type, int cc, String uid) {
        changes.put(cc, new IrMCLogEntry(type, uid));
    }

    private void addLogEntry(String type, Date timestamp, String uid) {
        changes.put(timestamp, new IrMCLogEntry(type, uid));
    }

    public String getDatabaseID() {
        return databaseID;
    }

    public int getMaximumRecords() {
        return maximumRecords;
    }

    public boolean isOverflow() {
        return overflow;
    }

    public String getSerial() {
        return serial;
    }

    public boolean isTooOld() {
        return tooOld;
    }

    public int getTotalRecords() {
        return totalRecords;
    }

    /**
     * Returns the highest key, which is the newest counter or timestamp, or null when no entry was
     * added.
     */
    public Comparable getLastLogAnchor() {
        if (changes.isEmpty())
            return null;
        else
            return changes.lastKey();
    }

    /**
     * entrySet and values are live views of the map, so later additions show through them.
     */
    public Collection<Map.Entry<Comparable, IrMCLogEntry>>  getLog() {
        return changes.entrySet();
    }

    public Collection<IrMCLogEntry>  getLogEntries() {
        return changes.values();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("{");
        sb.append("serial=").append(serial);
        sb.append(",databaseID=").append(databaseID);
        sb.append(",totalRecords=").append(totalRecords);
        sb.append(",maxRecords=").append(maximumRecords);
        sb.append(",tooOld=").append(tooOld);
        sb.append(",overflow=").append(overflow);
        sb.append(",changes=");
        // An empty log prints as "()" because the closing parenthesis is appended after either
        // branch.
        if(changes.isEmpty())
            sb.append('(');
        else {
            char del = '(';
            for(Map.Entry<Comparable, IrMCLogEntry> e : changes.entrySet()) {
                sb.append(del)
                        .append(e.getKey().toString())
                        .append("=>")
                        .append(e.getValue().toString());
                del = ',';
            }
        }
        sb.append(')');
        return sb.append("}").toString();
    }
}
