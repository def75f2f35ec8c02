/*
 * Tag numbers that IrMCConnection.readWriteResponse matches in write-reply application parameters.
 */
package local.tomas.irmc;

interface IrMCAppResponseTag {
    public static final int LUID = 1;
    public static final int CHANGE_COUNTER = 2;
    public static final int TIMESTAMP = 3;
}
