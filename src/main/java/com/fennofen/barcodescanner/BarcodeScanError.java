package com.fennofen.barcodescanner;

/**
 * Why a barcode scan failed; listeners report it by name. The scanner that raises these is not in
 * this tree.
 */
public enum BarcodeScanError {
}
