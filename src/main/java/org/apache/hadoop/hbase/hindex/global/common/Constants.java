/*
 * Holds the shared byte markers and attribute names that global index code uses to encode columns,
 * mark the verification state of rows and build index table names.
 */
package org.apache.hadoop.hbase.hindex.global.common;

import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class Constants {
    public static final byte END_DELIMITER_BYTE = 0x00;

    /**
     * Same byte as the end delimiter; compared as unsigned bytes, this null marker 0x00 sorts
     * before the value marker 0x01.
     */
    public static final byte NULL_START_DELIMITER_BYTE = 0x00;

    public static final byte VALUE_START_DELIMITER_BYTE = 0x01;

    public static final byte[] EMPTY_VALUE = HConstants.EMPTY_BYTE_ARRAY;
    //  Number of delimiters used to store one column.
    //  Value of one delimiter type, value_start_deli and end_delimiters
    public static final int DELIMITER_NUM_IN_ONE_COLUMN = 2;

    public static final byte[] VALUE_START_DELIMITER_BYTES =
            new byte[]{Constants.VALUE_START_DELIMITER_BYTE};

    public static final byte[] END_DELIMITER_BYTES = new byte[]{Constants.END_DELIMITER_BYTE};

    /**
     * The verified and unverified markers are distinct single bytes, so one byte is enough to tell
     * the two states apart.
     */
    public static final byte VERIFIED_BYTE = 0x01;

    public static final byte[] VERIFIED_BYTES = new byte[]{Constants.VERIFIED_BYTE};

    public static final byte UNVERIFIED_BYTE = 0x02;

    public static final byte[] UNVERIFIED_BYTES = new byte[]{Constants.UNVERIFIED_BYTE};
    public static final String INDEX_TABLE_NAME_DELIMITER = ".";
    /**
     * Bytes.toBytes encodes the string as UTF-8, so "." becomes a single byte.
     */
    public static final byte[] INDEX_TABLE_NAME_DELIMITER_BYTES =
            Bytes.toBytes(INDEX_TABLE_NAME_DELIMITER);

    public static final String INDEX_META_DATA_ATTR = "index_meta_data";
    public static final String INDEX_VERIFY_ATTR = "index_verify";
}
