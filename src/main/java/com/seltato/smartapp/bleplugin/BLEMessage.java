/*
 * Splits an outgoing message into chunks of at most 19 payload bytes and reassembles incoming
 * chunks into one buffer. Each chunk opens with a header byte whose low five bits give the payload
 * length; the top bit marks the first chunk and the next bit the last. To send, set the data and
 * call getNextChunk until it returns null. To receive, pass each chunk to addChunk until
 * isEndChunk is true, then read _data.
 */
package com.seltato.smartapp.bleplugin;

import android.util.Log;

public class BLEMessage {

    private static final String TAG = BLEMessage.class.getSimpleName();

    // chunk define
    private static final byte _CHUNK_HEADER_SIZE   = 1;
    private static final byte _CHUNK_DATA_SIZE     = 19;
    private static final byte _CHUNK_SIZE          = _CHUNK_DATA_SIZE + _CHUNK_HEADER_SIZE;
    private static final byte _APP_DATA_HEADER_SIZE = 1;
    private static final byte _APP_ACK_HEADER_SIZE = 1;

    // messageType identification
    public static final byte _command_header = (byte) 0xE1;
    /**
     * Header flag bits: 0x80 marks the first chunk and 0x40 the last; both set means the whole
     * message fits in one chunk.
     */
    public static final byte _tr_header_message_end = (byte) 0x40;
    public static final byte _tr_header_message_first = (byte) 0x80;
    public static final byte _tr_header_message_mask = (byte) 0xC0;

    // headers command list
    public static final byte _command_ack = 0x01;
    public static final byte _command_noack = 0x02;
    public static final byte _command_next = 0x04;
    public static final byte _command_welcome = 0x05;
    public static final byte _command_close = 0x06;

    // application ack values
    public static final int _app_ack_failure = 0xFF;
    public static final int _app_ack_success = 0x00;

    // application error codes
    public static final int _app_error_generic = 0x8000;
    public static final int _app_error_timestamp = 0x8001;
    public static final int _app_error_sequence = 0x8002;
    public static final int _app_error_timing = 0x8003;
    public static final int _app_error_reset_required = 0xC019;

    // application states
    public static final int _app_state_success = 0x0000;
    public static final int _app_state_lock    = 0x0001;
    public static final int _app_state_unlock  = 0x0002;
    public static final int _app_state_init_ok = 0x0003;
    public static final int _app_state_update_ok = 0x0004;

    // raw data received
    public byte []  _data;
    /**
     * _nb_chunk counts whole 20-byte chunk sizes in the data, rounded down; _chunk holds the
     * latest built or received chunk, and _chunk_offset the next payload index to send.
     */
    public int      _nb_chunk;
    byte []         _chunk;
    int             _chunk_offset;

    //--
    public BLEMessage (byte[] data) {
        cleanData();
        setData(data);
    }

    public void resetChunkOffset() {
        _chunk_offset = 0;
    }

    public void cleanData() {
        _chunk_offset = 0;
        _chunk = null;
        _data = null;
        _nb_chunk = 0;
    }

    public void setData(byte[] data) {
        // set data : copy input data
        if (data != null) {
            _chunk_offset = 0;
            int l = data.length;
            _data = new byte[l];
            for (int i = 0; i < l; i++)
                _data[i] = data[i];
            _nb_chunk = _data.length / _CHUNK_SIZE;
        }
    }

    public byte[] getData() { return _data; }

    public String getDataHex() {
        return getStringFromData(_data);
    }

    public byte[] getCurrentChunk() {
        return _chunk;
    }

    /**
     * Copies src from src_from into _chunk from dst_from until either array runs out, and returns
     * how many bytes were copied.
     */
    private int copyToChunk(int src_from, byte[] src, int dst_from) {
        int i = 0;
        int src_index = src_from;
        int dst_index = dst_from;
        for(i=src_index;i<src.length && dst_index<_chunk.length;i++,dst_index++){
            _chunk[dst_index] = src[i];
        }
        return i - src_from;
    }

    public byte getCommand() {
        byte h = _chunk[0];
        // the command byte follows the header
        byte ret = _chunk[1];
        // Clearing bits 0x1E ignores length bits 1 to 4, so any header equal to 0xE1 outside them
        // counts as a command; any other header returns 0.
        if ((h & ~0x1E) != _command_header) {
            ret = 0x00;
        }
        return ret;
    }

    public int getApplicationAck() {
        // Reads byte 1 as an unsigned 0-255 value, to compare with _app_ack_success or
        // _app_ack_failure.
        byte value = _data[1];
        return ((int)value) & 0xFF;
    }

    public int getApplicationState() {
        byte b0 = _data[2];
        byte b1 = _data[3];
        int ib0 = (int) b0 & 0xFF;
        int ib1 = (int) b1 & 0xFF;

        // Bytes 2 and 3 form a big-endian unsigned 16-bit state, e.g. 0x80, 0x01 gives 0x8001.
        return (ib0 << 8) + ib1;
    }

    public boolean isEndChunk() {
        boolean ret = false;
        byte h = _chunk[0];
        int c = h & _tr_header_message_mask & _tr_header_message_end;
        // check the end message header
        if (c == _tr_header_message_end) {
            ret = true;
        }
        return ret;
    }

    public boolean isValidChunk() {
        boolean ret = false;
        byte h = _chunk[0];
        int c1 = h & _tr_header_message_mask & _tr_header_message_end;
        int c2 = h & _tr_header_message_mask & _tr_header_message_first;
        // check the end or first message header
        if ((c1 == _tr_header_message_end) || (c2 == _tr_header_message_first)) {
            ret = true;
        }
        return ret;
    }

    public void addChunk(byte[] data) {
        _chunk = data;
        byte h = _chunk[0];
        byte l = (byte) (h & 0x1F);
        // the payload cannot exceed what was actually received after the header
        int available = _chunk.length - 1;
        if (l > available) {
            l = (byte) Math.max(available, 0);
        }

        // check the first message header, reset message
        if ((h & _tr_header_message_mask & _tr_header_message_first) == _tr_header_message_first) {
            // A first chunk starts a new message, dropping anything gathered before.
            _data = null;
        }
        // check the first and end message header together, reset message
        if ((h & _tr_header_message_mask & _tr_header_message_mask) == _tr_header_message_mask) {
            // A header with both flags set is a whole message in one chunk, so it also starts
            // empty.
            _data = null;
        }

        short i = 0;
        byte [] data_ext;

        short offset = 0;

        // The new buffer is the old data plus this payload, e.g. 19 bytes held plus header 0x45
        // (end flag, length 5) gives 24 bytes.
        if (_data != null) {
            int _l = _data.length;
            data_ext = new byte[_l + l];
            for (i = 0; i < _l; i++)
                data_ext[i] = _data[i];
            offset = i;
        }
        else {
            data_ext = new byte[l];
            offset = 0;
        }

        // Add current chunk to message data
        for (i=1;i<=l;i++,offset++) {
            data_ext[offset] = _chunk[i];
        }

        // copy prepared message in class var.
        _data = data_ext;
    }

    /**
     * Builds _chunk from _data at start and returns its payload length, or returns 0 with _chunk
     * null when start is past the end.
     */
    public int getChunkFrom(int start) {
        int ret = 0;
        byte h = 0x00;

        if (start == 0) {
            h |= _tr_header_message_first;
        }
        if (start > _data.length - 1) {
            // No more data, set state
            _chunk = null;
            ret = 0;
        }
        else {
            // End of message, compute realsize and size byte
            int end = start + _CHUNK_DATA_SIZE - 1;
            // For 25 bytes, start 0 gives end 18, 19 bytes and header 0x93; start 19 clamps end to
            // 24, giving 6 bytes and header 0x46.
            if (end >= _data.length - 1) {
                end = _data.length - 1;
                h |= _tr_header_message_end;
            }
            ret = (byte) (end - start + 1);
            h |= (byte) (ret & 0x1F);
            // create chunk data
            int l = ret + 1; // add header
            _chunk = new byte[l];
            _chunk[0] = h;
            // Copy data to chunk
            int n = copyToChunk(start, _data, 1);
            if (n != ret) {
                Log.e(TAG, "payload is not matching byte copied in chunk...");
            }
        }
        return ret;
    }

    /**
     * Expects _data to be set; returns the next chunk and advances _chunk_offset by its payload
     * length, or returns null once all data has been sent.
     */
    public synchronized byte[] getNextChunk() {
        byte [] ret = null;
        // split chunk
        if (_chunk_offset > _data.length - 1) {
            // No more data
            ret = null;
        }
        else {
            _chunk_offset += getChunkFrom(_chunk_offset);
            ret = _chunk;
        }
        return ret;
    }

    /**
     * Formats each byte as two uppercase hex digits and a space, e.g. {0x0A, 0xFF} gives "0A FF ";
     * null gives an empty string.
     */
    public static String getStringFromData(byte []data) {
        String ret;
        if (data == null) {
            ret = "";
        }
        else {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte b : data) {
                stringBuilder.append(String.format("%02X ", b));
            }
            ret = stringBuilder.toString();
        }
        return ret;
    }


}
