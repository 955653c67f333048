package ir.evmero.app.bluetoothClassic;

/**
 * How received bytes become DATA events: RAW as they arrive, LINE per CRLF-ended line trimmed,
 * FRAME per CRLF-ended frame as it came.
 */
public enum ReceiveMode {
    RAW,
    LINE,
    FRAME
}
