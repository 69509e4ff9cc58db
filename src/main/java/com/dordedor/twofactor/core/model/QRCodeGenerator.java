/*
 * Renders text as a QR code PNG held in memory. ZXing encodes the text into a bit matrix of the
 * requested size, and that matrix is written as PNG into a byte buffer whose contents are
 * returned.
 */
package com.dordedor.twofactor.core.model;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class QRCodeGenerator {

    /**
     * Returns the QR code of text as PNG bytes.
     */
    public static byte[] getQRCodeImage(String text, int width, int height) throws WriterException, IOException {
        // Text too long to fit in a QR code raises WriterException.
        BitMatrix bitMatrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(bitMatrix, "PNG", pngOutputStream);
        return pngOutputStream.toByteArray();
    }
}
