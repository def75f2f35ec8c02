package local.tomas.irmc;

import java.util.Date;

/** This is status of write operation */
public class IrMCWriteResponse {

    /** luid of written object */
    private String luid;

    /** Change counter of written object */
    private Long changeCounter;

    /** logtime of written object */
    private Date timestamp;


    /**
     * Constructor of class<b>  IrMCWriteResponse</b>
     */
    public IrMCWriteResponse(){
    }

    /**
     * Constructor
     * @param luid      luid of written object
     * @param changeCounter changeCounter of written object
     * @param timestamp     logtime of written object
     */
    public IrMCWriteResponse(final String luid, final Long changeCounter, final Date timestamp){
        // The Date is stored as given, so later changes through the caller's reference show here.
        this.luid = luid;
        this.changeCounter = changeCounter;
        this.timestamp = timestamp;
    }

    /**
     * This is null when it was never set, as after the no-argument constructor.
     */
    public Long getChangeCounter() {
        return changeCounter;
    }

    public String getLuid() {
        return luid;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setChangeCounter(final Long changeCounter) {
        this.changeCounter = changeCounter;
    }

    public void setLuid(final String luid) {
        this.luid = luid;
    }

    public void setTimestamp(final Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Unset fields print as "null", for example "{luid=null,cc=null,timestamp=null}".
     */
    public String toString() {
        final StringBuffer sb = new StringBuffer("{");
        sb.append("luid=").append(this.luid).append(",cc=").append(this.changeCounter).append(",timestamp=").append(
                this.timestamp);
        return sb.append("}").toString();
    }
}
