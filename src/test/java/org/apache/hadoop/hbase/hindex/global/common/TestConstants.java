/*
 * Checks byte-layout constants using HBase's unsigned lexicographic Bytes.compareTo. A null-column
 * encoding must sort before any encoded value, and the verified and unverified markers must
 * differ.
 */
package org.apache.hadoop.hbase.hindex.global.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class TestConstants {

    @Test
    public void testNullColumnSortsBeforePresentValue() {
        byte[] nullColumn = Bytes.add(new byte[]{Constants.NULL_START_DELIMITER_BYTE},
                Constants.END_DELIMITER_BYTES);
        byte[] emptyValue = Bytes.add(Constants.VALUE_START_DELIMITER_BYTES, Constants.EMPTY_VALUE,
                Constants.END_DELIMITER_BYTES);
        // 0xFF is the largest unsigned byte, so highValue is the top end for one-byte payloads.
        byte[] highValue = Bytes.add(Constants.VALUE_START_DELIMITER_BYTES, new byte[]{(byte) 0xFF},
                Constants.END_DELIMITER_BYTES);
        assertTrue(Bytes.compareTo(nullColumn, emptyValue) < 0);
        assertTrue(Bytes.compareTo(emptyValue, highValue) < 0);
    }

    @Test
    public void testVerifiedAndUnverifiedMarkersDiffer() {
        assertFalse(Bytes.equals(Constants.VERIFIED_BYTES, Constants.UNVERIFIED_BYTES));
    }
}
