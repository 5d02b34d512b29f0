/*
 * Exposes bytes spread over a chain of buffer segments as one byte string without joining them.
 * The constructor walks the buffer's linked segments and records, for each one, its array in
 * segments plus its cumulative end offset and start position in directory. Every index lookup then
 * finds its segment through segment(), a binary search over the end offsets. Methods that need
 * contiguous bytes flatten the content with toByteArray() and delegate to a plain ByteString;
 * getByte, rangeEquals, a and hashCode read the segments in place.
 */
package com.vallania.sdk.okio;

import java.util.Arrays;

/**
 * 由多个缓冲区段组成的{@link ByteString}表示（内部）。
 * <p>
 * 它分别记录每个段的数据和偏移量：{@link #directory}前半部分保存各段结束时的累计偏移量，
 * 后半部分保存各段在其数组中的起始位置。
 * 获取一个字节时，必须在{@link #directory}中执行二分查找.
 */
public final class SegmentedByteString extends ByteString {
    public final transient byte[][] segments;
    /**
     * Length is twice the segment count; for two segments holding 3 and 5 bytes that start at
     * positions 10 and 0, it is {3, 8, 10, 0}.
     */
    public final transient int[] directory;

    public SegmentedByteString(Buffer buffer, int byteCount) {
        super((byte[])null);
        Util.checkOffsetAndCount(buffer.size, 0L, (long)byteCount);
        int offset = 0;
        int segmentCount = 0;

        //计算需要的total segments
        for(Segment head = buffer.head; offset < byteCount; ++segmentCount) {
            // An empty segment would add no bytes and is rejected with an AssertionError rather
            // than counted.
            if (head.limit == head.pos) {
                throw new AssertionError("s.limit == s.pos");
            }

            offset += head.limit - head.pos;
            head = head.next;
        }

        this.segments = new byte[segmentCount][];
        this.directory = new int[segmentCount * 2];
        offset = 0;
        segmentCount = 0;

        int limit;
        for(Segment s = buffer.head; offset < byteCount; s = s.next) {
            this.segments[segmentCount] = s.data;
            limit = s.limit - s.pos;
            offset += limit;
            // The last segment may hold more bytes than needed; clamping makes its end offset
            // exactly byteCount, so size() equals byteCount.
            if (offset > byteCount) {
                offset = byteCount;
            }

            this.directory[segmentCount] = offset;
            this.directory[this.segments.length + segmentCount] = s.pos;
            // The segment is flagged as shared because this object now holds a reference to its
            // data array.
            s.shared = true;
            ++segmentCount;
        }

    }

    /** 返回给定字节索引的段数组内的索引. */
    private int segment(int pos) {
        // Searches the end offsets for pos + 1: an exact hit at i means pos is the last byte of
        // segment i, and a miss yields the insertion point through ~i. With ends {3, 8}, pos 2
        // finds 3 at index 0, and pos 3 misses 4, whose insertion point is 1.
        int i = Arrays.binarySearch(this.directory, 0, this.segments.length, pos + 1);
        return i >= 0 ? i : ~i;
    }


    @Override
    public String e() {
        // Flattens the segments and delegates to the contiguous implementation of the same method.
        return (new ByteString(this.toByteArray())).e();
    }

    @Override
    public String a() {
        return (new ByteString(this.toByteArray())).a();
    }

    @Override
    public ByteString d() {
        return (new ByteString(this.toByteArray())).d();
    }


    @Override
    public byte getByte(int pos) {
        Util.checkOffsetAndCount((long)this.directory[this.segments.length - 1], (long)pos, 1L);
        int s = this.segment(pos);
        int segmentOffset = s == 0 ? 0 : this.directory[s - 1];
        int[] directory = this.directory;
        byte[][] segments = this.segments;
        // Converts the logical index to an array index: with ends {3, 8} and segment 1 starting at
        // 10, pos 5 gives 5 - 3 + 10 = 12.
        return this.segments[s][pos - segmentOffset + directory[segments.length + s]];
    }

    @Override
    public int size() {
        return this.directory[this.segments.length - 1];
    }

    public byte[] toByteArray() {
        byte[] result = new byte[this.directory[this.segments.length - 1]];
        int segmentOffset = 0;
        byte[][] segments = this.segments;
        int segmentCount = segments.length;

        for(int s = 0; s < segmentCount; ++s) {
            int segmentPos = this.directory[s + segmentCount];
            int nextSegmentOffset = this.directory[s];
            // Each segment's slice length is the difference between consecutive end offsets, and
            // it goes into the next free spot of result.
            System.arraycopy(segments[s], segmentPos, result, segmentOffset, nextSegmentOffset - segmentOffset);
            segmentOffset = nextSegmentOffset;
        }

        return result;
    }

    @Override
    public void write(Buffer buffer) {
        int s = 0;

        for(int segmentOffset = 0; s < this.segments.length; ++s) {
            int pos = this.directory[this.segments.length + s];
            int nextSegmentOffset = this.directory[s];
            Segment segment = new Segment(this.segments[s], pos, pos + nextSegmentOffset - segmentOffset);
            if (buffer.head == null) {
                segment.prev = segment;
                segment.next = segment;
                buffer.head = segment;
            } else {
                // The buffer's list is circular, so the tail is head.prev; linking the new segment
                // between tail and head appends it.
                Segment tail = buffer.head.prev;

                segment.prev = tail;
                segment.next = tail.next;
                tail.next.prev = segment;
                tail.next = segment;
            }

            segmentOffset = nextSegmentOffset;
        }

        buffer.size += (long)segmentOffset;
    }

    @Override
    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        // Out-of-range offsets or counts on either side return false instead of throwing.
        if (offset >= 0 && offset <= this.size() - byteCount && otherOffset >= 0 && otherOffset <= other.length - byteCount) {
            int s = this.segment(offset);

            while(byteCount > 0) {
                int segmentOffset = s == 0 ? 0 : this.directory[s - 1];
                // Takes what remains of the current segment after offset, capped at byteCount; on
                // later passes offset has reached the next segment's start, so the whole segment
                // is available.
                int stepSize = Math.min(byteCount, segmentOffset + (this.directory[s] - segmentOffset) - offset);
                int pos = this.directory[this.segments.length + s] + (offset - segmentOffset);
                byte[] segment = this.segments[s];
                for (int i = 0; i < stepSize; i++) {
                    if (segment[pos + i] != other[otherOffset + i]) {
                        return false;
                    }
                }

                offset += stepSize;
                otherOffset += stepSize;
                byteCount -= stepSize;
                ++s;
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof ByteString) {
            ByteString that = (ByteString)o;
            // Sizes must match first, because a compares only this object's first byteCount bytes
            // with the start of the other string.
            if (that.size() == this.size() && this.a(that, this.size())) {
                return true;
            }
        }

        return false;
    }

    public int hashCode() {
        // A cached value of 0 means not yet computed, so a content hash of exactly 0 is recomputed
        // on every call.
        int result = this.hashCode;
        if (result != 0) {
            return result;
        } else {
            result = 1;
            int s = 0;

            for(int segmentOffset = 0; s < this.segments.length; ++s) {
                byte[] segment = this.segments[s];
                int pos = this.directory[this.segments.length + s];
                int nextSegmentOffset = this.directory[s];

                for(int i = pos; i < pos + (nextSegmentOffset - segmentOffset); ++i) {
                    // Same formula as Arrays.hashCode over toByteArray(): start at 1 and mix in
                    // each byte in order.
                    result = result * 31 + segment[i];
                }

                segmentOffset = nextSegmentOffset;
            }

            return this.hashCode = result;
        }
    }

    public String toString() {
        return (new ByteString(this.toByteArray())).toString();
    }

    @Override
    public ByteString c() {
        return (new ByteString(this.toByteArray())).c();
    }

    @Override
    public boolean a(ByteString other, int byteCount) {
        if (this.size() - byteCount < 0) {
            return false;
        } else {
            int s = this.segment(0);
            int pos = 0;
            int nextSegmentOffset = 0;

            while(byteCount > 0) {
                int segmentOffset = s == 0 ? 0 : this.directory[s - 1];
                int stepSize = Math.min(byteCount, segmentOffset + (this.directory[s] - segmentOffset) - pos);
                int segmentPos = this.directory[this.segments.length + s] + (pos - segmentOffset);
                // Lets other compare its range at nextSegmentOffset against this segment's slice,
                // so other reads its own layout; pos and nextSegmentOffset advance together.
                if (!other.rangeEquals(nextSegmentOffset, this.segments[s], segmentPos, stepSize)) {
                    return false;
                }

                pos += stepSize;
                nextSegmentOffset += stepSize;
                byteCount -= stepSize;
                ++s;
            }

            return true;
        }
    }
}
