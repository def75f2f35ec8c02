/*
 * Decodes one change-log entry from a one-letter code: M, H and D become MODIFIED, HARD_DELETE and
 * SOFT_DELETE, and any other code, including null, throws IllegalArgumentException. toString
 * prints the enum's first letter, so code D is shown as S.
 */
package local.tomas.irmc;

public class IrMCLogEntry {
	public enum Type {
		MODIFIED,
		HARD_DELETE,
		SOFT_DELETE
	}

	private final Type type;
	private final String uid;

	protected IrMCLogEntry(String type, String uid) {
		if ("M".equals(type)) {
			this.type = Type.MODIFIED;
		} else if ("H".equals(type)) {
			this.type = Type.HARD_DELETE;
		} else if ("D".equals(type)) {
			this.type = Type.SOFT_DELETE;
		} else {
			throw new IllegalArgumentException("Bad type: " + type);
		}
		this.uid = uid;
	}

	public Type getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public String toString(){
        StringBuffer sb = new StringBuffer("{");
        sb.append(type.toString().charAt(0)).append(',').append(uid);
        return sb.append("}").toString();
    }
}
