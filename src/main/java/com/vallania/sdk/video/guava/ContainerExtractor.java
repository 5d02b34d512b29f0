/*
 * Detects which of three stream readers (FLAC, Vorbis or Opus) fits a paged stream, then extracts
 * that stream as a single track. sniffStream peeks at the first page and stores the matching
 * StreamReader in the reader field. read then drives that reader's state: 0 reads header packets
 * and builds a seeker, 1 skips bytes, 2 either seeks or emits payload packets as samples, and 3
 * means the input has ended. seek clears the packet reader and then either resets the reader or
 * sets a granule target for state 2. init must be called before read.
 */
package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.exo.Format;
import com.vallania.sdk.video.exo.ParserException;

import java.io.EOFException;
import java.io.IOException;

public final class ContainerExtractor implements Extractor {
    /**
     * Set by sniffStream and kept across calls, so read only sniffs while it is still null; its
     * state field picks the branch taken in read.
     */
    public StreamReader reader;
    public ExtractorOutput output;
    /**
     * Set once the first read has registered the track and handed the output to reader, so that
     * setup runs only once.
     */
    public boolean outputReady;

    static {
        ExtractorFactory factory = () -> {
            ContainerExtractor extractor = new ContainerExtractor();
            return new Extractor[]{extractor};
        };
    }

    /**
     * Parse errors while peeking count as no match. A successful sniff also leaves reader set, and
     * read then reuses it without sniffing again.
     */
    @Override
    public boolean sniff(ExtractorInput input) throws EOFException {
        try {
            return sniffStream((DefaultExtractorInput) input);
        } catch (ParserException e) {
            return false;
        }
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }

    @Override
    public void seek(long position, long timeUs) {
        // Position 0 restarts the reader, passing whether no seek map has been published yet. Any
        // other position becomes a granule target for state 2, but only once the headers are done
        // (state not 0).
        StreamReader reader = this.reader;
        if (reader != null) {
            // Clear the packet state so reading starts from a fresh page
            PacketReader packetReader = reader.packetReader;
            PageHeader pageHeader = packetReader.pageHeader;
            pageHeader.type = 0;
            pageHeader.granulePosition = 0L;
            pageHeader.segmentCount = 0;
            pageHeader.headerSize = 0;
            pageHeader.bodySize = 0;
            packetReader.packetArray.reset(0);
            packetReader.currentSegmentIndex = -1;
            packetReader.populated = false;
            if (position == 0L) {
                reader.reset(!reader.seekMapSet);
            } else if (reader.state != 0) {
                // Example: sampleRate 48000 and timeUs 2,000,000 give targetGranule 96000.
                long targetGranule = reader.sampleRate * timeUs / 1000000L;
                reader.targetGranule = targetGranule;
                reader.seeker.startSeek(targetGranule);
                reader.state = 2;
            }
        }
    }

    @Override
    public void release() {
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        // init must have supplied the output first.
        if (output == null) {
            throw new IllegalStateException();
        }

        // If nothing was sniffed yet, sniff now, then set the peek position back to 0 so that real
        // reads start from the beginning of what was peeked.
        if (reader == null) {
            if (!sniffStream((DefaultExtractorInput) input)) {
                throw new ParserException("Failed to determine bitstream type", null, true, 1);
            }

            ((DefaultExtractorInput) input).peekPosition = 0;
        }
        // On the first read, register one track with id 0, close the track list, and give the
        // reader both outputs before resetting it.
        if (!outputReady) {
            TrackOutput trackOutput = output.track(new TrackId(0, false));
            this.output.endTracks();
            reader.extractorOutput = output;
            reader.trackOutput = trackOutput;
            reader.reset(true);
            outputReady = true;
        }
        if (reader.trackOutput == null) {
            throw new IllegalStateException();
        }
        // Returning 0 asks to be called again, 1 asks the caller to seek to seekPosition.position,
        // and -1 reports the end of input.
        switch (reader.state) {
            case 0: {
                // Read header packets until the reader has its setup data
                while (true) {
                    DefaultExtractorInput headerInput = (DefaultExtractorInput) input;
                    // Running out of packets while headers are still being read ends the stream in
                    // state 3.
                    if (!reader.packetReader.populate(headerInput)) {
                        reader.state = 3;
                        return -1;
                    }
                    long payloadStart = reader.payloadStartPosition;
                    // Records the bytes consumed by this packet. If the headers finish on it, the
                    // non-zero value lets state 2 reuse this packet instead of reading a new one.
                    reader.lengthOfReadPacket = headerInput.position - payloadStart;
                    // readHeaders returns true while it still needs header packets; false means
                    // the current packet already belongs to the payload.
                    if (!reader.readHeaders(reader.packetReader.packetArray, payloadStart, reader.setupData)) {
                        break;
                    }
                    reader.payloadStartPosition = ((DefaultExtractorInput) input).position;
                }
                Format format = reader.setupData.format;
                reader.sampleRate = format.sampleRate;
                // The format is sent to the track only once, even if the headers are read again
                // after a reset.
                if (!reader.formatSet) {
                    reader.trackOutput.format(format);
                    reader.formatSet = true;
                }
                // A seeker from the setup data takes priority. Otherwise an unknown length (-1)
                // makes the stream unseekable, and a known length builds a DefaultSeeker from the
                // current page's size, its granule position and bit 0x04 of its type.
                SetupSeeker setupSeeker = reader.setupData.seeker;
                if (setupSeeker != null) {
                    reader.seeker = setupSeeker;
                } else {
                    long length = ((DefaultExtractorInput) input).length;
                    if (length == -1L) {
                        reader.seeker = new UnseekableSeeker();
                    } else {
                        PageHeader pageHeader = reader.packetReader.pageHeader;
                        boolean lastPage = (pageHeader.type & 4) != 0;
                        reader.seeker = new DefaultSeeker(reader, reader.payloadStartPosition, length,
                                pageHeader.headerSize + pageHeader.bodySize, pageHeader.granulePosition, lastPage);
                    }
                }
                reader.state = 2;
                reader.packetReader.trimPayload();
                return 0;
            }
            case 1: {
                // Skips payloadStartPosition bytes of input and then moves on to payload reading.
                int skipLength = (int) reader.payloadStartPosition;
                ((DefaultExtractorInput) input).skipFully(skipLength);
                reader.state = 2;
                return 0;
            }
            case 2: {
                DefaultExtractorInput payloadInput = (DefaultExtractorInput) input;
                // seeker.read returns a byte position to seek to (0 or more), -1 when there is
                // nothing to do, or a granule encoded as -(granule + 2). For example, -5 decodes
                // to granule 3, which is passed to onSeekEnd.
                long position = reader.seeker.read(payloadInput);
                if (position >= 0L) {
                    seekPosition.position = position;
                    return 1;
                }
                if (position < -1L) {
                    reader.onSeekEnd(-(position + 2L));
                }
                // The seek map is published once, after the first seeker read; a seeker that
                // cannot build one is treated as an error.
                if (!reader.seekMapSet) {
                    SeekMap seekMap = reader.seeker.createSeekMap();
                    if (seekMap == null) {
                        throw new IllegalStateException();
                    }
                    reader.extractorOutput.seekMap(seekMap);
                    reader.seekMapSet = true;
                }
                // A packet left over from the header pass (lengthOfReadPacket above 0) is used as
                // it is. Otherwise the next packet is read, and if none is left the input ends.
                if (reader.lengthOfReadPacket <= 0L && !reader.packetReader.populate(payloadInput)) {
                    reader.state = 3;
                    return -1;
                }
                reader.lengthOfReadPacket = 0L;
                ParsableByteArray payload = reader.packetReader.packetArray;
                long granules = reader.preparePayload(payload);
                long currentGranule;
                // A packet becomes a sample only once the running granule plus its count reaches
                // targetGranule. After that targetGranule is -1, so every later packet with a
                // non-negative count passes. Example: currentGranule 96000 at sampleRate 48000
                // gives timeUs 2,000,000.
                if (granules >= 0L && (currentGranule = reader.currentGranule) + granules >= reader.targetGranule) {
                    long timeUs = currentGranule * 1000000L / reader.sampleRate;
                    reader.trackOutput.sampleData(payload.limit, payload);
                    reader.trackOutput.sampleMetadata(timeUs, 1, payload.limit, 0, null);
                    reader.targetGranule = -1L;
                }
                // The count is added whether or not the packet was emitted, so skipped packets
                // still move time forward.
                reader.currentGranule += granules;
                return 0;
            }
            case 3:
                break;
            default:
                throw new IllegalStateException();
        }
        return -1;
    }

    /**
     * Peeks the first page header, with errors reported quietly. If bit 0x02 of its type is set,
     * it also peeks up to 8 body bytes and tries the FLAC, Vorbis and Opus checks in that order,
     * setting reader to the first match. Returns false if the header cannot be read, the bit is
     * clear or nothing matches.
     */
    public boolean sniffStream(DefaultExtractorInput input) throws ParserException, EOFException {
        PageHeader scratch = new PageHeader();
        if (scratch.populate(input, true) && (scratch.type & 0x02) == 0x02) {
            int headerSize = Math.min(scratch.bodySize, 8);
            ParsableByteArray buffer = new ParsableByteArray(headerSize);
            input.peekFully(buffer.data, 0, headerSize, false);
            buffer.setPosition(0);
            // Needs at least 5 bytes: a 0x7F byte followed by a fixed 4-byte value.
            if (buffer.limit - buffer.position >= 5
                    && buffer.readUnsignedByte() == 0x7F
                    && buffer.readUnsignedInt() == 0x464C4143L) {
                reader = new FlacReader();
            } else {
                // Each check moves the buffer's position, so it is rewound to 0 before the next
                // check.
                buffer.setPosition(0);
                boolean isVorbis;
                // A Vorbis check that throws counts as no match rather than failing the whole
                // sniff.
                try {
                    isVorbis = VorbisUtil.verifyHeader(1, buffer, true);
                } catch (ParserException e) {
                    isVorbis = false;
                }
                if (isVorbis) {
                    reader = new VorbisReader();
                } else {
                    buffer.setPosition(0);
                    if (OpusReader.peekPacketStartsWith(buffer, OpusReader.ID_HEADER_SIGNATURE)) {
                        reader = new OpusReader();
                    } else {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }
}
