package com.fennofen.barcodescanner;

/**
 * Receives the text of a scanned barcode, or why the scan failed.
 */
public interface BarcodeScanListener {
    void onScanResult(String result);

    void onScanError(BarcodeScanError error);
}
