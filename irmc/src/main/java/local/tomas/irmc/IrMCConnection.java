/*
 * Drives IrMC synchronisation over an OBEX connection for one object store, chosen by the VType
 * given at construction. It builds telecom paths from the subpath and suffix tables. It reads the
 * info log, change counter, clock and change logs, and gets, adds, updates and deletes objects
 * addressed by LUID. Text replies are parsed into IrMCInfoLog and IrMCChangeLog, and write replies
 * carry application parameters that readWriteResponse turns into IrMCWriteResponse. Most failures
 * are wrapped in IrMCException, but getVCard instead logs the failure and returns null.
 */
package local.tomas.irmc;

import com.satline.util.Pair;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import local.tomas.obex.api.ObexAppParam;
import local.tomas.obex.api.ObexAppParamReader;
import local.tomas.obex.api.ObexAppParamWriter;
import local.tomas.obex.api.ObexConnection;
import local.tomas.obex.api.ObexException;
import local.tomas.obex.api.ObexHeader;
import local.tomas.obex.api.ObexTime;
import local.tomas.vcard.VCard;
import local.tomas.vcard.VCardReader;
import local.tomas.vcard.VCardWriter;
import local.tomas.vcard.VType;
import local.tomas.vcard.impl.VCardConfiguration;
import local.tomas.vcard.impl.VCardReaderImpl;
import local.tomas.vcard.impl.VCardWriterImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IrMCConnection {
    private static final Log log = LogFactory.getLog(IrMCConnection.class);

    /**
     * Property whose value getAllVCards uses as the map key.
     */
    public static final String LUID_NAME = "X-IRMC-LUID";
    public static final String SYNC_SERVICE = "IRMC-SYNC" ;

    /**
     * Application parameter tags sent with put requests. MAX_CHANGE_COUNTER carries the caller's
     * counter, and HARD_DELETE is written without a value.
     */
    public interface IrMCAppCommand {
        public static final int MAX_CHANGE_COUNTER = 0x11;
        public static final int HARD_DELETE = 0x12;
    }

    /**
     * File extension per type; calendar, event and task share ".vcs".
     */
    private static final Map<VType, String> suffix = new HashMap<VType, String>();
    static {
        suffix.put(VType.CONTACT, ".vcf");
        suffix.put(VType.CALENDAR, ".vcs");
        suffix.put(VType.EVENT, ".vcs");
        suffix.put(VType.TASK, ".vcs");
        suffix.put(VType.NOTE, ".vnt");
    }

    /**
     * Folder under "telecom/" per type. A type missing from this map puts the text "null" into
     * every path.
     */
    private static final Map<VType, String> subpath = new HashMap<VType, String>();
    static {
        subpath.put(VType.CONTACT, "pb");
        subpath.put(VType.CALENDAR, "cal");
        subpath.put(VType.EVENT, "cal");
        subpath.put(VType.TASK, "cal");
        subpath.put(VType.NOTE, "nt");
    }

    private final ObexConnection obex;
    private final VType type;
    /**
     * Used by getString, by writeDate and when encoding written objects. getInfoLog always decodes
     * as UTF-8, and getChangeLog uses the platform default.
     */
    private String charset = "UTF-8";

    public IrMCConnection(ObexConnection obex, VType type) {
        this.obex = obex;
        this.type = type;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public VType getType() {
        return type;
    }

    /**
     * Reads the info log line by line, splits each line at its first colon and dispatches on the
     * key. Lines without a colon and unknown keys are ignored. For SAT, CC sets counter support,
     * TS sets timestamp support and CT sets both. complete() runs only after every line is
     * consumed.
     */
    public IrMCInfoLog getInfoLog()  throws IrMCException {
        InputStream in = null;
        try {
            if(log.isDebugEnabled())
                log.debug("getting InfoLog for " + type);
            IrMCInfoLog infoLog = new IrMCInfoLog(type);
            in = obex.openInputStream(
                    "telecom/" + subpath.get(type) + "/info.log", null);
            BufferedReader rdr = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while((line = rdr.readLine()) != null) {
                Pair<String, String> pair = splitPair(line);
                if(pair != null) {
                    if("Total-Records".equals(pair.left))
                        infoLog.setTotalRecords(Integer.parseInt(pair.right));
                    else if("Maximum-Records".equals(pair.left)) {
                        // "*" means unlimited and is stored as Integer.MAX_VALUE.
                        if("*".equals(pair.right))
                            infoLog.setMaximumRecords(Integer.MAX_VALUE);
                        else
                            infoLog.setMaximumRecords(Integer.parseInt(pair.right));
                    } else if("Free-Records".equals(pair.left)) {
                        if("*".equals(pair.right))
                            infoLog.setFreeRecords(Integer.MAX_VALUE);
                        else
                            infoLog.setFreeRecords(Integer.parseInt(pair.right));
                    } else if("DID".equals(pair.left)) {
                        infoLog.setDatabaseID(pair.right);
                    } else if("IEL".equals(pair.left)) {
                        infoLog.setInformationExchangeLevel(pair.right);
                    } else if("HD".equals(pair.left)) {
                        infoLog.setHardDelete("YES".equalsIgnoreCase(pair.right));
                    } else if("SAT".equals(pair.left)) {
                        if("CC".equalsIgnoreCase(pair.right))
                            infoLog.setChangeCounterSupport(true);
                        else if("TS".equalsIgnoreCase(pair.right))
                            infoLog.setTimestampSupport(true);
                        else if("CT".equalsIgnoreCase(pair.right)) {
                            infoLog.setTimestampSupport(true);
                            infoLog.setChangeCounterSupport(true);
                        }
                    } else if("SAI".equals(pair.left)) {
                        infoLog.setSyncAnchorIncrement("YES".equalsIgnoreCase(pair.right));
                    } else if("SAU".equals(pair.left)) {
                        infoLog.setSyncAnchorUnique("YES".equalsIgnoreCase(pair.right));
                    } else if("ICL".equals(pair.left)) {
                        infoLog.setIncomingCallLog("YES".equalsIgnoreCase(pair.right));
                    } else if("OCL".equals(pair.left)) {
                        infoLog.setOutgoingCallLog("YES".equalsIgnoreCase(pair.right));
                    } else if("MCL".equals(pair.left)) {
                        infoLog.setMissedCallLog("YES".equalsIgnoreCase(pair.right));
                    } else if("MMHL".equals(pair.left)) {
                        infoLog.setMissedMessageHistoryLog("YES".equalsIgnoreCase(pair.right));
                    } else if("X-IRMC-FIELDS".equals(pair.left)) {
                        // X-IRMC-FIELDS must be followed by a "<begin>" line, then one field per
                        // line until "<end>" or the end of the stream.
                        if(!"<begin>".equalsIgnoreCase(rdr.readLine()))
                            throw new IrMCException("Missing <begin>");
                        while((line = rdr.readLine()) != null && ! "<end>".equalsIgnoreCase(line))
                            infoLog.addIrMCField(line);
                    }
                }
            }
            rdr.close();
            infoLog.complete();

            return infoLog;
        } catch(Exception ex) {
            throw new IrMCException(ex);
        } finally {
            try {
                if(in != null) in.close();
            } catch (IOException ex) {}
        }
    }

    /**
     * cc.log holds the current counter as decimal text, and line breaks are stripped before
     * parsing, so "57\r\n" gives 57. A non-numeric body throws NumberFormatException, which this
     * catch does not wrap.
     */
    public long getChangeCounter() throws IrMCException {
        try {
            String str = obex.getString("telecom/"
                    + subpath.get(type) + "/luid/cc.log", charset, null);
            str = str.replaceAll("[\r\n]", "");
            return Long.parseLong(str);
        } catch (ObexException ex) {
            throw new IrMCException(ex);
        }
    }

    public Date readDate() throws IrMCException {
        try {
            // rtc.txt is the device clock, parsed into a Date by ObexConnection.getTime.
            return obex.getTime("telecom/rtc.txt", null);
        } catch (ObexException ex) {
            throw new IrMCException(ex);
        }
    }

    public void writeDate(Date date) throws IrMCException {
        try {
            // The time is formatted by ObexTime and encoded in the configured charset before the
            // put.
            obex.put("telecom/rtc.txt", null, ObexTime.timeToString(date).getBytes(charset));
        } catch (ObexException ex) {
            throw new IrMCException(ex);
        } catch (UnsupportedEncodingException ex) {
            throw new IrMCException(ex);
        }
    }

    /**
     * The counter names the log file; for example, 12 requests "telecom/pb/luid/12.log" for
     * contacts.
     */
    public IrMCChangeLog getChangeLog(long changeCounter) throws IrMCException {
        return getChangeLog(String.valueOf(changeCounter));
    }

    public IrMCChangeLog getChangeLog(Date timestamp) throws IrMCException {
        // The timestamp is formatted by ObexTime and used as the log file name.
        return getChangeLog(ObexTime.timeToString(timestamp));
    }

    /**
     * Header lines must come in the order SN, DID, Total-Records, Maximum-Records, or getLogValue
     * throws. The next line decides the body. "*" marks the anchor as too old, an empty line means
     * no changes, and anything else starts the entries, which run to the end of the stream.
     */
    private IrMCChangeLog getChangeLog(String key) throws IrMCException  {
        IrMCChangeLog changeLog = new IrMCChangeLog();
        InputStream is = null;
        BufferedReader rdr = null;
        try {
            is = obex.openInputStream("telecom/"
                + subpath.get(type) + "/luid/" + key + ".log", null);
            rdr = new BufferedReader(new InputStreamReader(is));

            changeLog.setSerial(getLogValue(rdr.readLine(), "SN"));
            changeLog.setDatabaseID(getLogValue(rdr.readLine(), "DID"));
            // A non-numeric count escapes as NumberFormatException, which neither catch below
            // wraps.
            changeLog.setTotalRecords(Integer.parseInt(getLogValue(rdr.readLine(), "Total-Records")));
            changeLog.setMaximumRecords(getLogValue(rdr.readLine(), "Maximum-Records"));
            // If the stream ends here, line is null: neither test matches and the loop is skipped,
            // leaving a log with no entries.
            String line = rdr.readLine();
            if ("*".equals(line))
                changeLog.setTooOld(true);
            else if ("".equals(line))
                ;
            else
                while(line != null) {
                    changeLog.addLogEntry(line);
                    line = rdr.readLine();
                }
        } catch (IOException ex) {
            throw new IrMCException(ex);
        } catch (ObexException ex) {
            throw new IrMCException(ex);
        } finally {
            try {
                // Closing the reader also closes the underlying OBEX stream.
                if(rdr != null) rdr.close();
            } catch (IOException ex){};
        }
        return changeLog;
    }

    /**
     * Checks that the line's key is the expected one and returns the text after the first colon. A
     * null line, which the stream gives at its end, throws NullPointerException inside splitPair.
     */
    private static String getLogValue(String line, String key) throws IrMCException {
        Pair<String, String> pair = splitPair(line);
        if(pair != null && key.equals(pair.left))
            return pair.right;
        else
            throw new IrMCException("expected key " + key);
    }

    /**
     * Splits only at the first colon, so "DID:a:b" gives ("DID", "a:b"). Returns null when the
     * line has no colon.
     */
    public static Pair<String, String> splitPair(String line) {
        int n = line.indexOf(':');
        if(n < 0)
            return null;
        else
            return new Pair<String, String>(line.substring(0, n), line.substring(n+1));
    }

    /**
     * A single device-wide text object, returned undecoded as a string in the configured charset.
     */
    public String getDeviceInfo() throws IrMCException {
        try {
            // The device information is one object for the whole phone, not one per store.
            return obex.getString("telecom/devinfo.txt", charset, null);
        } catch (ObexException ex) {
            throw new IrMCException(ex);
        }
    }

    /**
     * Fetches "<subpath>/luid/<uid><suffix>" and returns the first parsed object, or null if none
     * parse. Any exception is logged as a warning and yields null instead of being thrown.
     */
    public VCard getVCard(VCardConfiguration config, String uid) throws IrMCException {
        InputStream is = null;
        try {
            is = obex.openInputStream("telecom/" +
                    subpath.get(type) + "/luid/" + uid + suffix.get(type), null);
            VCardReader vCardReader = new VCardReaderImpl(config);
            List<VCard> result = vCardReader.parse(is, type);
            if(result.size() == 0) return null;
            return result.get(0);
        } catch (Exception ex) {
            log.warn(ex.getLocalizedMessage());
            return null;
        } finally {
            try {
                if(is != null) is.close();
            } catch (IOException ex) {}
        }
    }

    /**
     * Fetches the whole store as one object, for example "telecom/pb.vcf", and keys each parsed
     * object by its X-IRMC-LUID value. When two objects share a LUID, the later one is kept.
     */
    public Map<String, VCard> getAllVCards(VCardConfiguration config) throws IrMCException {
        Map<String, VCard> map = new HashMap<String, VCard>();
        InputStream is = null;
        try {
            is = obex.openInputStream("telecom/" +
                    subpath.get(type) + suffix.get(type), null);
            VCardReader vCardReader = new VCardReaderImpl(config);
            List<VCard> list = vCardReader.parse(is, type);
            for(VCard v : list) {
                String key = (String) v.getProperty(LUID_NAME).getValue();
                map.put(key, v);
            }
        } catch (Exception ex) {
            throw new IrMCException(ex);
        } finally {
            try {
                if(is != null) is.close();
            } catch (IOException ex) {}
        }
        return map;
    }

    /**
     * The put targets "<subpath>/luid/" plus only the suffix, with no uid, for example
     * "telecom/pb/luid/.vcf". The new object's id comes back in the reply's LUID parameter.
     */
    public IrMCWriteResponse addVCard(VCardConfiguration config, VCard vCard) throws IrMCException {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            VCardWriter writer = new VCardWriterImpl(config);
            // The object is serialised into memory first because put takes the whole body as one
            // byte array.
            writer.format(vCard, os, charset);
            os.close();

            List<ObexHeader> response = obex.put("telecom/" +
                    subpath.get(type) + "/luid/" + suffix.get(type),
                    null, os.toByteArray());
            IrMCWriteResponse result = null;
            // Only application parameter headers are parsed. If several appear, the last one wins,
            // and if none appear an exception is thrown.
            for(ObexHeader hdr : response) {
                if(hdr.getId() == ObexHeader.APP_PARAMETERS)
                    result = readWriteResponse(hdr);
            }
            if(result == null)
                throw new IrMCException("missing result on addVCard");
            return result;
        } catch (Exception ex) {
            throw new IrMCException(ex);
        }
    }

    /**
     * Replaces the object at "<subpath>/luid/<uid><suffix>". When maxChangeCounter is non-null it
     * is sent as a MAX_CHANGE_COUNTER parameter, and the parameter header is sent even when it is
     * empty.
     */
    public IrMCWriteResponse updateVCard(VCardConfiguration config, String uid, VCard vCard, Long maxChangeCounter) throws IrMCException {
        try {
            ObexAppParamWriter paramWriter = new ObexAppParamWriter();
            if(maxChangeCounter != null)
                paramWriter.write(new ObexAppParam(
                        IrMCAppCommand.MAX_CHANGE_COUNTER, maxChangeCounter));

            ObexHeader[] headers = { paramWriter.buildHeader() };

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            VCardWriter writer = new VCardWriterImpl(config);
            writer.format(vCard, os, charset);
            os.close();
            // toString decodes the buffer with the platform default charset, which can differ from
            // the charset used to write it.
            if(log.isDebugEnabled()) log.debug("writing vcard: " + os.toString());

            List<ObexHeader> response = obex.put("telecom/" +
                    subpath.get(type) + "/luid/" + uid + suffix.get(type),
                    headers, os.toByteArray());
            IrMCWriteResponse result = null;
            // As in addVCard, the last application parameter header decides the result, and having
            // none is an error.
            for(ObexHeader hdr : response) {
                if(hdr.getId() == ObexHeader.APP_PARAMETERS)
                    result = readWriteResponse(hdr);
            }
            if(result == null)
                throw new IrMCException("missing result on updateVCard");
            return result;
        } catch (Exception ex) {
            throw new IrMCException(ex);
        }
    }

    /**
     * Deletion is a put of an empty body to the object's path, carrying an optional
     * MAX_CHANGE_COUNTER and, when hard is set, a valueless HARD_DELETE parameter.
     */
    public IrMCWriteResponse deleteVCard(String uid, boolean hard, Long maxChangeCounter) throws IrMCException {
        try {
            ObexAppParamWriter paramWriter = new ObexAppParamWriter();
            if(maxChangeCounter != null)
                paramWriter.write(new ObexAppParam(
                        IrMCAppCommand.MAX_CHANGE_COUNTER, maxChangeCounter));
            if(hard)
                paramWriter.write(new ObexAppParam(IrMCAppCommand.HARD_DELETE));

            ObexHeader[] headers = { paramWriter.buildHeader() };

            List<ObexHeader> response = obex.put("telecom/" +
                    subpath.get(type) + "/luid/" + uid + suffix.get(type),
                    headers, new byte[0]);
            IrMCWriteResponse result = null;
            for(ObexHeader hdr : response) {
                if(hdr.getId() == ObexHeader.APP_PARAMETERS)
                    result = readWriteResponse(hdr);
            }
            if(result == null)
                throw new IrMCException("missing result on deleteVCard");
            return result;
        } catch (Exception ex) {
            throw new IrMCException(ex);
        }
    }

    /**
     * Reads the header's parameters in turn. LUID, CHANGE_COUNTER and TIMESTAMP fill the result,
     * other tags are skipped, and a repeated tag overwrites the earlier value. A timestamp parse
     * error is rethrown as ObexException so the callers' catch blocks wrap it in IrMCException.
     */
    private IrMCWriteResponse readWriteResponse(ObexHeader hdr) throws ObexException {
        IrMCWriteResponse result = new IrMCWriteResponse();
        ObexAppParamReader reader = new ObexAppParamReader(hdr);
        ObexAppParam param;
        while((param = reader.read()) != null) {
            switch(param.getTag()) {
                case IrMCAppResponseTag.LUID: result.setLuid(param.getStringValue());
                break;
                case IrMCAppResponseTag.CHANGE_COUNTER: result.setChangeCounter(param.getLongValue());
                break;
                case IrMCAppResponseTag.TIMESTAMP: try {
                    result.setTimestamp(param.getTimestampValue());
                } catch (ParseException ex) {
                    throw new ObexException(ex);
                }
            }
        }
        return result;
    }
}
