/*
 * Collects the capabilities a device reports in its IrMC information log: record counts, database
 * ID, change-tracking and call-log flags, and the information exchange level. The constructor
 * loads a default VCardConfiguration for the given VType. Each addIrMCField line is then parsed
 * into a property name, parameters, optional component columns and an optional length, and
 * registered in that configuration. The first definition of a name is passed replace true and
 * later ones false. dump logs the configuration at construction and again in complete.
 */
package local.tomas.irmc;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import local.tomas.vcard.VCardParameters;
import local.tomas.vcard.VType;
import local.tomas.vcard.impl.VCardConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** <code>&lt;X-IRMC-INFO-LOG></code> */
public class IrMCInfoLog {
    private static final Log log = LogFactory.getLog(IrMCInfoLog.class);

    /**
     * The levels are distinct single bits, so setInformationExchangeLevel can OR them together and
     * hasInformationExchangeLevel can test each one.
     */
    public static final int IEL_1 = 1;
    public static final int IEL_2 = 2;
    public static final int IEL_3 = 4;
    public static final int IEL_4 = 8;

    private int totalRecords;
    private int maximumRecords;
    private int freeRecords;
    private String databaseID;
    private boolean hardDelete;
    private boolean changeCounterSupport;
    private boolean timestampSupport;
    private boolean syncAnchorIncrement;
    private boolean syncAnchorUnique;
    private boolean incomingCallLog;
    private boolean outgoingCallLog;
    private boolean missedCallLog;
    private boolean missedMessageHistoryLog;
    /**
     * Bit set of IEL_* flags; it stays 0 until setInformationExchangeLevel matches a known value.
     */
    private int iel;
    private VCardConfiguration vCardConfig;
    /**
     * Names already seen by addIrMCField on this instance, so only the first definition of each
     * name is passed replace true.
     */
    private Set<String> definedNames = new HashSet<String>();
    
    /**
     * Any exception from loading or dumping the configuration is wrapped in IrMCException.
     */
    public IrMCInfoLog(VType vType) throws IrMCException {
    	try {
	        vCardConfig = VCardConfiguration.loadDefault(vType);
	        dump();
    	} catch (Exception e) {
    		throw new IrMCException(e);
    	}
    }

    /**
     * The configuration is printed into a byte buffer and logged as one debug message; nothing is
     * formatted unless debug logging is on.
     */
    private void dump() {
    	if (IrMCInfoLog.log.isDebugEnabled()) {
    		IrMCInfoLog.log.debug("InfoLog.vCardConfig:");
    		ByteArrayOutputStream os = new ByteArrayOutputStream();
    		PrintStream ps = new PrintStream(os);
    		vCardConfig.dump(ps);
    		ps.close();
    		IrMCInfoLog.log.debug(os.toString());
    	}
    }
    
    public VCardConfiguration getVCardConfiguration() {
    	return vCardConfig;
    }
    
    /** Sets value of total records in database */
    public void setTotalRecords(int value){ totalRecords = value;}
    /** Sets maximum records to be stored */
    public void setMaximumRecords(int value) {maximumRecords = value;}
    /** Sets value of free records in database */
    public void setFreeRecords(int value){ freeRecords = value;}
    /** Sets DatabaseID */
    public void setDatabaseID(String value){databaseID = value;}
    /** Sets Information Exchange Level*/
    public void setInformationExchangeLevel(final String value) {
        // Matching ignores case. An unrecognised value leaves iel unchanged. For example, "0x04"
        // gives 1|2|4 = 7, and "0x10" gives 1|2|4|8 = 15.
        if ("0x01".equalsIgnoreCase(value)) {
            iel = IEL_1;
        } else if ("0x02".equalsIgnoreCase(value)) {
            iel = IEL_1 | IEL_2;
        } else if ("0x04".equalsIgnoreCase(value)) {
            iel = IEL_1 | IEL_2 | IEL_3;
        } else if ("0x08".equalsIgnoreCase(value)) {
            // Unlike the neighbouring levels, 0x08 leaves IEL_3 clear, so it gives 1|2|8 = 11.
            iel = IEL_1 | IEL_2 | IEL_4;
        } else if ("0x10".equalsIgnoreCase(value)) {
            iel = IEL_1 | IEL_2 | IEL_3 | IEL_4;
        }
    }

    /** Sets hard delete */
    public void setHardDelete(boolean value){hardDelete = value;}
    /** Sets change counter support */
    public void setChangeCounterSupport(boolean value){changeCounterSupport = value;}
    /** Sets timestamp support */
    public void setTimestampSupport(boolean value){timestampSupport = value;}
    public void setSyncAnchorIncrement(boolean value){syncAnchorIncrement = value;}
    public void setSyncAnchorUnique(boolean value){syncAnchorUnique = value;}
    /** Sets true if incoming calls log is supported */
    public void setIncomingCallLog(boolean value){incomingCallLog = value;}
    /** Sets true if outgoing calls log is supported */
    public void setOutgoingCallLog(boolean value){outgoingCallLog = value;}
    /** Sets true if missed calls log is supported */
    public void setMissedCallLog(boolean value){missedCallLog = value;}
    /** Sets true if missed messages log is supported */
    public void setMissedMessageHistoryLog(boolean value){missedMessageHistoryLog = value;}
	public boolean isChangeCounterSupport() {
		return changeCounterSupport;
	}
	public String getDatabaseID() {
		return databaseID;
	}
	public int getFreeRecords() {
		return freeRecords;
	}
	public boolean isHardDelete() {
		return hardDelete;
	}
	public boolean isIncomingCallLog() {
		return incomingCallLog;
	}
	public int getMaximumRecords() {
		return maximumRecords;
	}
	public boolean isMissedCallLog() {
		return missedCallLog;
	}
	public boolean isMissedMessageHistoryLog() {
		return missedMessageHistoryLog;
	}
	public boolean isOutgoingCallLog() {
		return outgoingCallLog;
	}
	public boolean isSyncAnchorIncrement() {
		return syncAnchorIncrement;
	}
	public boolean isSyncAnchorUnique() {
		return syncAnchorUnique;
	}
	public boolean isTimestampSupport() {
		return timestampSupport;
	}
	public int getTotalRecords() {
		return totalRecords;
	}
	/**
	 * Answers true if any bit of level is set, so an OR of several levels asks for any of them,
	 * not all; after "0x08", IEL_3 gives false.
	 */
	public boolean hasInformationExchangeLevel(int level) {
		return (iel & level) != 0;
	}

	/**
	 * Captures the leading run of characters up to the first ';', ':' or '['.
	 */
	private final Pattern namePattern = Pattern.compile("^([^;:\\[]+)");
	/**
	 * Matches ";value" or ";name=value", with name and value ending at the next ';', ':' or '['.
	 */
	private final Pattern propPattern = Pattern.compile(";(([^;:=\\[]+)=)?([^;:\\[]*)");
	/**
	 * Matches a column number with an optional "=length".
	 */
	private final Pattern componentPattern = Pattern.compile("(\\d+)(=(\\d+))?");
	
	/**
	 * Accepts lines like "TEL;HOME:=20", which gives name TEL, TYPE=HOME and length 20, or
	 * "N[1=10,2]", which gives columns 0 to 10 and 1 with no limit.
	 */
	public void addIrMCField(String line) throws IrMCException {
		if (IrMCInfoLog.log.isDebugEnabled()) {
			IrMCInfoLog.log.debug("IrMCField: " + line);
		}
		Matcher matcher = namePattern.matcher(line);
		// The ^ anchor fails when the line is empty or starts with ';', ':' or '['.
		if (!matcher.find()) {
			throw new IrMCException("no name in IRMC-FIELD");
		}
		String name = matcher.group(1);
		int pos = matcher.end(1);
		// "X-TEL-TYPES:n" only sets the telephone type count. Non-numeric text throws
		// NumberFormatException unwrapped.
		if ("X-TEL-TYPES".equals(name) && pos < line.length() && line.charAt(pos) == ':') {
			vCardConfig.setTelTypes(new Integer(line.substring(pos + 1))); 
		} else {
			VCardParameters parameters = new VCardParameters();
			SortedMap<Integer, Integer> components = new TreeMap<Integer, Integer>();
			// Integer.MAX_VALUE stands for no length limit when no ":=n" follows.
			int length = Integer.MAX_VALUE;
			// Consumes parameter and bracket groups in any order until a ':' or the end of the
			// line.
			while (pos < line.length() && line.charAt(pos) != ':') {
				if (line.charAt(pos) == ';') {
					matcher = propPattern.matcher(line);
					// The character at pos is ';' and the rest of the pattern can match empty, so
					// the match always starts at pos.
					matcher.find(pos);
					// A bare value such as ";HOME" is a TYPE value.
					String propName = matcher.group(2) == null ? "TYPE" : matcher.group(2);
					String propValue = matcher.group(3);
					parameters.setParameter(propName, propValue);
					pos = matcher.end();
				} else if (line.charAt(pos) == '[') {
					// A '[' with no closing ']' gives end -1, and substring then throws an
					// unchecked exception.
					int end = line.indexOf(']', pos + 1);
					matcher = componentPattern.matcher(line.substring(pos + 1, end));
					while (matcher.find()) {
						int col = Integer.parseInt(matcher.group(1));
						Integer len = matcher.group(3) == null ? Integer.MAX_VALUE : new Integer(matcher.group(3));
						// Columns are written 1-based and stored 0-based. The TreeMap keeps them
						// in column order. For example, "[1=10]" stores 0 mapped to 10, and "[1]"
						// stores 0 with no limit (Integer.MAX_VALUE).
						components.put(col - 1, len);
					}
					pos = end + 1;
				} else {
					// Any other character, for example a space between groups, rejects the whole
					// line.
					throw new IrMCException("unexpected character " + line.charAt(pos));
				}
			}
			// A length is read only after ":=". "TEL:20" and "TEL:=" both keep Integer.MAX_VALUE,
			// and non-digits throw NumberFormatException.
			if (pos + 1 < line.length() && line.charAt(pos + 1) == '=') {
				pos += 2;
				if (pos < line.length()) {
					length = Integer.parseInt(line.substring(pos));
				}
			}
			boolean replace = true;
			if (definedNames.contains(name)) {
				replace = false;
			} else {
				definedNames.add(name);
			}
			// Any bracketed component makes a structured type and the parsed length is ignored.
			// Otherwise a single type is defined with that length.
			if (components.size() > 0) {
				vCardConfig.defineStructuredType(name, parameters, components, replace);
			} else {
				vCardConfig.defineSingleType(name, parameters, length, replace);
			}
		}
	}
	
    /**
     * iel is printed as the digits of its set levels: 7 prints "123" and 11 prints "124".
     */
    public String toString(){
    	StringBuffer sb = new StringBuffer("{");
    	sb.append("totalRecords=").append(totalRecords);
    	sb.append(",maxRecords=").append(maximumRecords);
    	sb.append(",freeRecords=").append(freeRecords);
    	sb.append(",databaseID=").append(databaseID);
    	sb.append(",hardDelete=").append(hardDelete);
    	sb.append(",changeCounter=").append(changeCounterSupport);
    	sb.append(",timestamp=").append(timestampSupport);
    	sb.append(",syncAnchorIncrement=").append(syncAnchorIncrement);
    	sb.append(",syncAnchorUnique=").append(syncAnchorUnique);
    	sb.append(",incomingCallLog=").append(incomingCallLog);
    	sb.append(",outgoingCallLog=").append(outgoingCallLog);
    	sb.append(",missedCallLog=").append(missedCallLog);
    	sb.append(",missedMessageHistoryLog=").append(missedMessageHistoryLog);
        sb.append(",iel=");
        if ((iel & IEL_1) != 0) {
            sb.append("1");
        }
        if ((iel & IEL_2) != 0) {
            sb.append("2");
        }
        if ((iel & IEL_3) != 0) {
            sb.append("3");
        }
        if ((iel & IEL_4) != 0) {
            sb.append("4");
        }
        return sb.append("}").toString();
    }

	/**
	 * Logs the configuration again once all fields have been added.
	 */
	public void complete() {
		dump();
	}
}
