/*
 * Reads binary data from either a record store or a class resource stream, and writes records into
 * a freshly created record store. The direction comes from the mode set in configure: 1 reads, 2
 * writes, and 3 makes openResource fail. openResource turns a byte path into a name starting with
 * "/", tries openStore first and, unless writing, falls back to the resource stream. readBytes,
 * seekTo and the little-endian readers then consume either the in-memory record 1 or the stream,
 * with offset as the position. configure must run before openResource, which uses the owner, and
 * read or store failures close the reader.
 */
package unnamed;

import com.ea.simsdj.main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

final class StoreReader
{
    private main owner;
    private InputStream stream;
    private RecordStore readStore;
    private RecordStore writeStore;
    private int mode;
    private int offset;
    private byte[] recordData;
    private byte[] dataBlock;

    /**
     * dataBlock serves as scratch space for the small readers and as the skip buffer for seekTo.
     */
    StoreReader()
    {
        this.stream = null;
        this.readStore = null;
        this.writeStore = null;
        this.recordData = null;
        this.dataBlock = new byte[10240];
    }

    final void configure(final main game, final int mode) {
        this.owner = game;
        this.mode = mode;
    }

    final boolean openResource(final byte[] path) {
        if (this.mode == 3) {
            return false;
        }
        if (path == null) {
            return false;
        }
        // Whatever the previous open left in use is released first.
        this.close();
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(path.length);
        byteArrayOutputStream.write(path, 0, path.length);
        // The path bytes are decoded with the default charset. Trimming after the slash is added
        // removes trailing whitespace only, so leading spaces stay after the slash.
        final String name = new StringBuffer().append("/").append(byteArrayOutputStream.toString()).toString().trim();
        if (this.openStore(name)) {
            return true;
        }
        // In write mode a failed store open ends here, with no stream fallback.
        if (this.mode == 2) {
            return false;
        }
        try {
            // Any exception is ignored; the result depends only on whether a stream was obtained.
            this.stream = this.owner.getClass().getResourceAsStream(name);
            this.offset = 0;
        }
        catch (Exception ex) {}
        return this.stream != null;
    }

    final boolean readBytes(final byte[] buf, final int length) {
        if (this.mode != 1) {
            return false;
        }
        // Without loaded record data the stream is used. A read past the end, or with nothing
        // open, counts as failure and closes the reader.
        if (this.readStore == null || this.recordData == null) {
            try {
                if (this.stream != null && this.readFully(buf, length) == length) {
                    this.offset += length;
                    return true;
                }
            }
            catch (IOException ex) {}
        }
        else if (this.offset + length <= this.recordData.length) {
            for (int i = 0; i < length; ++i) {
                buf[i] = this.recordData[this.offset++];
            }
            return true;
        }
        this.close();
        return false;
    }

    final boolean writeRecord(final byte[] buf, final int length) {
        if (this.mode != 2) {
            return false;
        }
        try {
            // Each call appends one new record; a store error closes the store.
            this.writeStore.addRecord(buf, 0, length);
            return true;
        }
        catch (RecordStoreException ex) {
            this.close();
            return false;
        }
    }

    /**
     * Only the resources of the current mode are released, and exceptions are ignored; a short
     * sleep follows each close.
     */
    final void close() {
        try {
            if (this.mode == 1) {
                if (this.stream != null) {
                    this.stream.close();
                }
                this.stream = null;
                if (this.readStore != null) {
                    this.readStore.closeRecordStore();
                }
                this.readStore = null;
                this.recordData = null;
            }
            else if (this.mode == 2) {
                if (this.writeStore != null) {
                    this.writeStore.closeRecordStore();
                }
                this.writeStore = null;
            }
            ScreenRenderer.sleep(10);
        }
        catch (IOException ex) {}
        catch (RecordStoreException ex2) {}
    }

    final boolean seekTo(final int position) {
        int chunk = 0;
        int remaining = 0;
        if (this.mode != 1) {
            return false;
        }
        // Record data is all in memory, so the seek only moves the offset.
        if (this.stream == null) {
            this.offset = position;
            return this.recordData != null;
        }
        try {
            // A backward seek resets the stream and reads forward from offset 0; an IOException
            // from the reset closes the reader.
            if (position < this.offset) {
                this.stream.reset();
                this.offset = 0;
            }
            remaining = position - this.offset;
            // offset is set to the target before the skip, and a failed skip closes the reader
            // anyway.
            this.offset = position;
        }
        catch (IOException ex) {
            this.close();
            return false;
        }
        try {
            // skip forward in chunks of at most one data block
            while (remaining > 0) {
                // Seeking 25000 bytes ahead reads chunks of 10240, 10240 and 4520.
                chunk = (remaining > 10240) ? 10240 : remaining;
                if (this.readFully(this.dataBlock, chunk) != chunk) {
                    this.close();
                    return false;
                }
                remaining -= chunk;
            }
            return true;
        }
        catch (IOException ex2) {
            this.close();
            return false;
        }
    }

    /**
     * A stream may return fewer bytes than asked for (a jar entry is inflated piece by piece), so
     * this reads until length bytes are in or the stream ends, and returns the count read.
     */
    private int readFully(final byte[] buf, final int length) throws IOException {
        int done = 0;
        int got;
        while (done < length && (got = this.stream.read(buf, done, length - done)) > 0) {
            done += got;
        }
        return done;
    }

    /** A failed read gives 0. */
    final int readInt() {
        if (!this.readBytes(this.dataBlock, 4)) {
            return 0;
        }
        // Little-endian order: bytes 01 02 03 04 give 0x04030201.
        return (this.dataBlock[3] & 0xFF) << 24 | (this.dataBlock[2] & 0xFF) << 16 | (this.dataBlock[1] & 0xFF) << 8 | (this.dataBlock[0] & 0xFF);
    }

    final short readShort() {
        if (!this.readBytes(this.dataBlock, 2)) {
            return 0;
        }
        // Little-endian; the cast makes the high byte carry the sign, so bytes 00 80 give -32768.
        return (short)((this.dataBlock[1] & 0xFF) << 8 | (this.dataBlock[0] & 0xFF));
    }

    final byte readByte() {
        if (!this.readBytes(this.dataBlock, 1)) {
            return 0;
        }
        // The byte comes back signed.
        return this.dataBlock[0];
    }

    /**
     * Writes the low byte first, matching readShort, and returns the byte count so callers can
     * advance pos.
     */
    static int writeShort(final byte[] buf, int pos, final int value) {
        buf[pos++] = (byte)value;
        buf[pos] = (byte)(value >> 8);
        return 2;
    }

    static int writeInt(final byte[] buf, int pos, final int value) {
        buf[pos++] = (byte)value;
        buf[pos++] = (byte)(value >> 8);
        buf[pos++] = (byte)(value >> 16);
        buf[pos] = (byte)(value >>> 24);
        return 4;
    }

    /**
     * In read mode record 1 is loaded whole into memory. In write mode any store with the same
     * name is deleted and an empty one is created, so writes start fresh.
     */
    private boolean openStore(final String name) {
        try {
            if (this.mode == 1) {
                // reading from the record store is only tried when enabled
                if (TextUtil.storageAvailable) {
                    this.recordData = null;
                    this.readStore = RecordStore.openRecordStore(name, false);
                    if (this.readStore != null) {
                        // The array sized here is replaced by the one getRecord returns.
                        this.recordData = new byte[this.readStore.getRecordSize(1)];
                        if (this.recordData != null) {
                            this.recordData = this.readStore.getRecord(1);
                        }
                        this.offset = 0;
                    }
                    if (this.readStore != null && this.recordData != null) {
                        return true;
                    }
                }
            }
            else {
                if (this.mode != 2) {
                    return false;
                }
                try {
                    // A store that does not exist yet is not an error here.
                    RecordStore.deleteRecordStore(name);
                }
                catch (RecordStoreNotFoundException ex2) {}
                this.writeStore = RecordStore.openRecordStore(name, true);
                if (this.writeStore != null) {
                    return true;
                }
            }
            return false;
        }
        catch (RecordStoreException ex) {
            this.close();
            return false;
        }
    }
}
