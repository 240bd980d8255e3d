/*
 * Loads animated sprites from a packed resource and draws them. Each sprite's description is
 * parsed into frame, sequence and cell tables. Its images are rebuilt as in-memory PNGs: a shared
 * header is copied, the frame's size and stored checksums are patched in, and packed 4-bit values
 * are widened to one per byte, once for each palette set. loadArchive must run before loadSprite,
 * while load reads the same layout from a caller's array. Both loaders stage data in static fields
 * that buildFrameBytes reads and that are cleared at the end, so loads must not overlap; the
 * applyPose methods then reuse frames of later entries of sprites.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {

    /**
     * Index of a pair in sequenceTable; set by setState.
     */
    public int sequence;
    /**
     * Cell within the current sequence; draw overwrites it only when passed a positive frame.
     */
    public int frame;
    /**
     * Six bytes per frame: width, height, signed x and y offsets subtracted when drawing, and the
     * sum of all earlier widths, high byte first.
     */
    byte[] frameInfo;
    /**
     * Two shorts per sequence: its cell count, then the index of its first cell in cells.
     */
    short[] sequenceTable;
    byte[] cells;   // four bytes per cell, the first is the frame index
    /**
     * Start of each frame's block within rawData; only valid during a load.
     */
    static int[] frameOffsets;
    /**
     * Image bytes of the sprite being loaded, shared by both loaders and buildFrameBytes and set
     * to null when a load ends.
     */
    static byte[] rawData;
    /**
     * Length of the PNG header copied into every frame: palette length plus 58.
     */
    static int headerLength;
    int objectId;
    int frameCount = 0;
    /**
     * Palette set read by draw and getImage; setSet keeps it below setCount.
     */
    private byte currentSet = 0;
    /**
     * Number of palette sets, one more than the stored count byte.
     */
    public byte setCount = 1;
    /**
     * Indexed [set][frame]; an entry is null when its frame failed to build.
     */
    public Image[][] images;
    static int recordCount;
    /**
     * Start of each record in packedData, used there directly as an index.
     */
    static int[] offsets;
    static int[] sizes;
    static byte[] packedData;
    /**
     * Indexed by sprite number in the applyPose methods.
     */
    static Sprite[] sprites;
    private static byte[] idatTag;
    private static byte[] iendChunk;
    /**
     * Read only by applyPose18; pose18Count sizes its per-source counters.
     */
    static byte[] pose18Map;
    static byte pose18Count;
    static byte[] pose15Map;
    static byte pose15Count;
    static byte[] pose23Map;
    static byte pose23Count;
    static byte[] pose0Map;
    static byte pose0Count;
    static byte[] pose2Map;
    static byte pose2Count;
    static byte[] pose7Map;
    static byte pose7Count;
    static byte[] pose10Map;
    static byte pose10Count;
    static {
        // the created image is not kept
        Image.createImage(2, 2);

        // Written after the IDAT length in every frame by buildFrameBytes.
        idatTag = new byte[] {
            (byte)73, (byte)68, (byte)65, (byte)84, 
            (byte)120, (byte)156, (byte)1
        };
        // Copied unchanged as the last 12 bytes of every frame.
        iendChunk = new byte[] {
            (byte)0, (byte)0, (byte)0, (byte)0, 
            (byte)73, (byte)69, (byte)78, (byte)68, 
            (byte)174, (byte)66, (byte)96, (byte)130
        };
        pose18Map = new byte[] {
            (byte)1, (byte)1, (byte)0, (byte)0, 
            (byte)0, (byte)0, (byte)0, (byte)0, 
            (byte)1, (byte)0, (byte)0, (byte)0, 
            (byte)0, (byte)1, (byte)3, (byte)1, 
            (byte)0, (byte)0, (byte)0, (byte)0, 
            (byte)2, (byte)2, (byte)2, (byte)3, 
            (byte)0, (byte)3, (byte)2
        };
        pose18Count = 4;
        pose15Map = new byte[] {
            (byte)1, (byte)0, (byte)0, (byte)0, 
            (byte)1, (byte)1, (byte)1, (byte)2, 
            (byte)2, (byte)0, (byte)0, (byte)0, 
            (byte)0, (byte)0, (byte)0, (byte)2
        };
        pose15Count = 3;
        pose23Map = new byte[] {
            (byte)0, (byte)1, (byte)0, (byte)2, 
            (byte)1, (byte)0, (byte)0, (byte)1, 
            (byte)1, (byte)0, (byte)0, (byte)2, 
            (byte)2, (byte)2
        };
        pose23Count = 3;
        pose0Map = new byte[] {
            (byte)0, (byte)0, (byte)0, (byte)0, 
            (byte)0, (byte)0, (byte)0, (byte)0, 
            (byte)0, (byte)0, (byte)1, (byte)1, 
            (byte)1, (byte)1, (byte)1, (byte)1, 
            (byte)1, (byte)1, (byte)1, (byte)1
        };
        pose0Count = 2;
        pose2Map = new byte[] {
            (byte)0, (byte)3, (byte)1, (byte)1, 
            (byte)1, (byte)2, (byte)3, (byte)0, 
            (byte)2, (byte)3
        };
        pose2Count = 4;
        pose7Map = new byte[] {
            (byte)0, (byte)1, (byte)0, (byte)1, 
            (byte)1, (byte)1, (byte)2, (byte)2, 
            (byte)2, (byte)0
        };
        pose7Count = 3;
        pose10Map = new byte[] {
            (byte)0, (byte)1, (byte)2, (byte)1, 
            (byte)0, (byte)1, (byte)2, (byte)3, 
            (byte)3, (byte)2
        };
        pose10Count = 4;    
    }

    /**
     * Starts at sequence 0, frame 0; tables and images stay null until a loader fills them.
     */
    Sprite(int objectId) {
        sequence = 0;
        frame = 0;
        this.objectId = objectId;
    }

    /**
     * Draws one cell of the current sequence. An f of 0 or less keeps the frame set earlier by
     * setState or a previous draw. Frames whose image is null are skipped.
     */
    public final void draw(Graphics g, int f, int x, int y) {
        if(f > 0) {
            frame = f;
        }
        // Precedence gives (first cell + frame) << 2, the first byte of that cell. Times 6 indexes
        // frameInfo. Example: frame index 5 gives i = 30, image 5, offsets at frameInfo[32] and
        // [33].
        int i = (255 & cells[sequenceTable[sequence << 1 | 1] + frame << 2]) * 6 & 0xfff;
        Image image;
        if((image = images[currentSet][i / 6]) == null) {
            return;
        } else {
            // The offsets are signed, so a stored x of -4 moves the image 4 pixels right; y gets 1
            // more.
            g.drawImage(image, x - frameInfo[i + 2], y - frameInfo[i + 3] + 1, 0);
            return;
        }
    }

    /**
     * Clamps an index past the end to the last frame: with 8 frames, getImage(12) returns frame 7.
     */
    public final Image getImage(int i) {
        if(i >= images[currentSet].length) {
            i = images[currentSet].length - 1;
        }
        return images[currentSet][i];
    }

    final void setState(int sequenceIdx, int i) {
        sequence = sequenceIdx;
        frame = i;
    }

    /**
     * Any index at or past setCount falls back to the last set: setCount 3 and setIdx 5 gives set
     * 2.
     */
    public final void setSet(int setIdx) {
        if(setIdx >= setCount) {
            currentSet = (byte)(setCount - 1);
        } else {
            currentSet = (byte)setIdx;
        }
    }

    /**
     * Parses a sprite description at pos, then builds every frame of every set from the image
     * bytes at imageStart. Steps and layout match loadSprite, so a format change must be made in
     * both.
     */
    final void load(byte[] data, int pos, int imageStart, int imageLen) {
        int i = 0;
        // Two bytes, low first: 0x2C, 0x01 give 44 + 256 = 300 frames.
        frameCount = (255 & data[pos++]) + (255 & data[pos++]) * 256;
        frameInfo = new byte[frameCount * 6];
        int x = 0;
        for (int fc = 0; fc < frameCount * 6; fc += 6) {
            frameInfo[fc + 0] = (byte) ((0xff & data[pos++]));    //width;
            frameInfo[fc + 1] = (byte) ((0xff & data[pos++]));    //height;
            frameInfo[fc + 2] = data[pos++];            //x;
            frameInfo[fc + 3] = data[pos++];            //y;
            // Widths 10 and 20 store running offsets 0 and 10 for frames 0 and 1.
            frameInfo[fc + 4] = (byte) (((x & 0xff00) >> 8));
            frameInfo[fc + 5] = (byte) ((x & 0xff));
            x += frameInfo[fc + 0] & 0xff;
        }

        int seqCount = (255 & data[pos++]);

        sequenceTable = new short[seqCount * 2];

        // This byte is the total cell count over all sequences.
        cells = new byte[(255 & data[pos++]) * 4];
        int cellsCount = 0;
        
        int seq;
        for (seq = 0; seq < seqCount; seq++) {
            sequenceTable[seq * 2 + 0] = (short) (255 & data[pos++]);
            sequenceTable[seq * 2 + 1] = (short) (cellsCount);
            for (int k = 0; k < sequenceTable[seq * 2]; k++) {
                // Each cell record is five bytes; the byte at pos + 1 is not kept.
                cells[cellsCount * 4 + 0] = (byte) (255 & data[pos]);
                cells[cellsCount * 4 + 1] = (byte) (255 & data[pos + 2]);
                cells[cellsCount * 4 + 2] = (byte) (255 & data[pos + 3]);
                cells[cellsCount * 4 + 3] = (byte) (255 & data[pos + 4]);
                pos += 5;
                // Becomes its value divided by 6, rounded up: 13 gives (13 + 5) / 6 = 3, 12 gives
                // 2.
                cells[cellsCount * 4 + 1] = (byte) (((cells[cellsCount * 4 + 1] & 0xff) + 5) / 6);
                cellsCount++;
            }
        }

        //load data only once
        rawData = new byte[imageLen];
        // buildFrameBytes reads rawData, headerLength and frameOffsets, so all three must be set
        // before the image loop.
        System.arraycopy(data, imageStart, rawData, 0, imageLen);
        

        //palette chunk length, read from the PNG header
        int paletteLength = (rawData[33] & 255) << 24 | (rawData[34] & 255) << 16 | (rawData[35] & 255) << 8 | (rawData[36] & 255);
        headerLength = paletteLength + 58;
        
        // A stored 2 gives three sets: the header's own palette plus two extra palettes that
        // follow this byte.
        setCount = rawData[headerLength];
        setCount += 1;


        //now build all one by one
        frameOffsets = new int[frameCount];

        

        // Frame blocks follow the count byte and the extra palettes, each paletteLength + 4 bytes
        // as the copy below moves them.
        int frameOffset = headerLength + 1 + (setCount - 1) * (paletteLength + 4);

        for (i = 0; i < frameCount; i++){
            //store frame offset
            frameOffsets[i] = frameOffset;

            //next frame starts 12 bytes plus the packed data length later
            int l =  frameInfo[i*6 + 0] & 0xff;
            int h =  frameInfo[i*6 + 1] & 0xff;
            // A frame of l by h packs (l + 1) * h 4-bit values two per byte. Example: 5 by 3 gives
            // 18 values, 9 bytes, next frame 21 bytes later; 4 by 3 gives 15, rounded to 16, 8
            // bytes, 20 later.
            int datalen = (l + 1) * h;
            //align data length to be even
            if ((datalen & 1) != 0) {
                datalen++;
            }
            datalen >>= 1;
            
            frameOffset += 12 + datalen;
        }

        images = new Image[setCount][frameCount];

        for (int b=0; b<setCount; b++) {
            // Set 0 must be built first, from the header's own palette, because the copy below
            // overwrites those bytes in rawData for good.
            if (b != 0) {
                //copy this set's palette and its CRC over the PLTE data
                System.arraycopy(rawData, headerLength + 1 + (b - 1) * (paletteLength + 4), rawData, 41, paletteLength + 4);
            }
            for (int frame = 0; frame < frameCount; frame++) {

                 try {
                     byte[] png = buildFrameBytes(frame, frameInfo[frame*6 + 0] & 0xff, frameInfo[frame*6 + 1] & 0xff);
                     images[b][frame] = Image.createImage(png, 0, png.length);
                   } catch (Exception e) {
                       System.out.println("Error on loading at objectId " + objectId + " and frame " + frame + " the message is: " + e.toString() + "  total frames=" +frameCount);
                       images[b][frame] = null;
                   }

            }
        }


        //unload data
        rawData = null;
        // With these cleared, buildFrameBytes returns null until the next load sets them.
        frameOffsets = null;
        System.gc();

    }

    /**
     * Reads the archive into static tables: a two-byte record count, a four-byte offset per
     * record, both low byte first, then the record bytes. Any exception is ignored, leaving the
     * tables as far as they were filled.
     */
    static final void loadArchive(String filename) {
        try {

            DataInputStream is = new DataInputStream(GameCanvas.random.getClass().getResourceAsStream(filename));

            System.gc();

            int i = 0;
            recordCount = 255 & is.read();
            recordCount += (255 & is.read()) << 8;

            offsets = new int[recordCount];
            sizes = new int[recordCount];

            for (i = 0; i < recordCount; i++) {
                offsets[i] = 255 & is.read();
                offsets[i] += (255 & is.read()) << 8;
                offsets[i] += (255 & is.read()) << 16;
                offsets[i] += (255 & is.read()) << 24;
                if (i != 0) {
                    // A record's size is the distance to the next offset: offsets 0, 40, 100 give
                    // sizes 40 and 60, and the last entry keeps its default 0.
                    sizes[i - 1] = offsets[i] - offsets[i - 1];
                }
            }

           

            int len = 0;
            for (i = 0; i < recordCount; i++) {
                // The sum equals last offset minus first, 100 in that example, and exactly that
                // many bytes are read after the table.
                len += sizes[i];
            }
           
            packedData = new byte[len];
            is.readFully(packedData);

            is.close();
            System.gc();

        } catch (Exception e) {
        }
    }

    /**
     * Builds sprite no from record 2*no, the frame and sequence tables, and record 2*no+1, the
     * image data; sprite 3 uses records 6 and 7 and gets objectId 300. loadArchive must have run
     * first.
     */
    static final Sprite loadSprite(int no) {
        short sequenceCount = 0;
        int i;

        Sprite spr = new Sprite(no * 100);

        int offsetStart = offsets[no * 2];
        int dataStart = offsets[no * 2 + 1];
        int dataLen = sizes[no * 2 + 1];

        spr.frameCount = (255 & packedData[offsetStart++]) + (255 & packedData[offsetStart++]) * 256;
        spr.frameInfo = new byte[spr.frameCount * 6];
        
        int x = 0;
        for (i = 0; i < spr.frameCount * 6; i += 6) {
            spr.frameInfo[i + 0] = (byte) ((0xff &packedData[offsetStart++]));    //width;
            spr.frameInfo[i + 1] = (byte) ((0xff &packedData[offsetStart++]));    //height;
            spr.frameInfo[i + 2] = packedData[offsetStart++];            //x;
            spr.frameInfo[i + 3] = packedData[offsetStart++];            //y;
            spr.frameInfo[i + 4] = (byte) (((x & 0xff00) >> 8));
            spr.frameInfo[i + 5] = (byte) ((x & 0xff));
            x += spr.frameInfo[i + 0] & 0xff;
        }

        sequenceCount = (short) (255 & packedData[offsetStart++]);


        spr.sequenceTable = new short[sequenceCount * 2];

        spr.cells = new byte[(255 & packedData[offsetStart++]) * 4];
        int cellsCount = 0;
        int seq;
        for (seq = 0; seq < sequenceCount; seq++) {
            spr.sequenceTable[seq * 2 + 0] = (short) (255 & packedData[offsetStart++]);
            spr.sequenceTable[seq * 2 + 1] = (short) (cellsCount);
            for (int k = 0; k < spr.sequenceTable[seq * 2]; k++) {
                spr.cells[cellsCount * 4 + 0] = (byte) (255 & packedData[offsetStart]);
                spr.cells[cellsCount * 4 + 1] = (byte) (255 & packedData[offsetStart + 2]);
                spr.cells[cellsCount * 4 + 2] = (byte) (255 & packedData[offsetStart + 3]);
                spr.cells[cellsCount * 4 + 3] = (byte) (255 & packedData[offsetStart + 4]);
                offsetStart += 5;    
                spr.cells[cellsCount * 4 + 1] = (byte) (((spr.cells[cellsCount * 4 + 1] & 0xff) + 5) / 6);
                cellsCount++;

            }

        }

        //load data only once
        rawData = new byte[dataLen];
        System.arraycopy(packedData, dataStart, rawData, 0, dataLen);

        

        //palette chunk length, read from the PNG header
        int paletteLength = (rawData[33] & 255) << 24 | (rawData[34] & 255) << 16 | (rawData[35] & 255) << 8 | (rawData[36] & 255);
        headerLength = paletteLength + 58;
        
        spr.setCount = rawData[headerLength];
        spr.setCount += 1;


        //now build all one by one
        frameOffsets = new int[spr.frameCount];

        int frameOffset = headerLength + 1 + (spr.setCount - 1) * (paletteLength + 4);

        for (i = 0; i < spr.frameCount; i++){
            //store frame offset
            frameOffsets[i] = frameOffset;

            //next frame starts 12 bytes plus the packed data length later
            int l =  spr.frameInfo[i*6 + 0] & 0xff;
            int h =  spr.frameInfo[i*6 + 1] & 0xff;
            int datalen = (l + 1) * h;
            //align data length to be even
            if ((datalen & 1) != 0) {
                datalen++;
            }
            datalen >>= 1;
            
            frameOffset += 12 + datalen;
        }

        spr.images = new Image[spr.setCount][spr.frameCount];
        for (int b=0; b<spr.setCount; b++) {
            if (b != 0) {
                //copy this set's palette and its CRC over the PLTE data
                System.arraycopy(rawData, headerLength + 1 + (b - 1) * (paletteLength + 4), rawData, 41, paletteLength + 4);
            }
        
            for (int frame = 0; frame < spr.frameCount; frame++) {

                try {
                    byte[] png = buildFrameBytes(frame, spr.frameInfo[frame*6 + 0] & 0xff, spr.frameInfo[frame*6 + 1] & 0xff);
                    spr.images[b][frame] = Image.createImage(png, 0, png.length);
                  } catch (Exception e) {
                      System.out.println("Error on loading at objectId " + spr.objectId + " and frame " + frame + " the message is: " + e.toString() + "  total frames=" +spr.frameCount);
                      spr.images[b][frame] = null;
                  }

            }
       }


        //unload data
        rawData = null;
        frameOffsets = null;
        System.gc();
        return spr;

    }



    /**
     * Returns null when no load has staged data or the frame has no area. For 5 by 3, frameDataLen
     * is 18, datasize 29 and the array headerLength + 53 bytes long.
     */
    private static byte[] buildFrameBytes(int frame, int l, int h) {
        if (rawData == null) {
            return null;
        }

        if (frameOffsets == null) {
            return null;
        }

        if (l <= 0 || h <= 0) {
            return null;
        }

        int frameDataLen = ((l + 1) * h);
        //size of data that will be in the IDAT chunk
        int datasize = frameDataLen + 11;

        int byteStart = frameOffsets[frame];

        byte[] png = new byte[headerLength + datasize + 12 + 12];

        // header
        System.arraycopy(rawData, 0, png, 0, headerLength);

        //width and height
        png[16] = 0;
        png[17] = 0;
        png[18] = 0;
        // Only the low byte is set, enough since both sizes come from unsigned frameInfo bytes, 0
        // to 255.
        png[19] = (byte) l;

        png[20] = 0;
        png[21] = 0;
        png[22] = 0;
        png[23] = (byte) h;

        //IHDR CRC stored with the frame
        png[29] = rawData[byteStart + 0];
        png[30] = rawData[byteStart + 1];
        png[31] = rawData[byteStart + 2];
        png[32] = rawData[byteStart + 3];

        //write length of IDAT chunk
        png[headerLength + 0] = (byte) (((datasize & 0xff000000) >> 24));
        png[headerLength + 1] = (byte) (((datasize & 0xff0000) >> 16));
        png[headerLength + 2] = (byte) (((datasize & 0xff00) >> 8));
        png[headerLength + 3] = (byte) ((datasize & 0xff));

        //write IDAT chunk header
        System.arraycopy(idatTag, 0, png, headerLength + 4, 7);

        //write the first datalen, then the negative
        png[headerLength + 11] = (byte) ((frameDataLen & 255));
        png[headerLength + 12] = (byte) (((frameDataLen & 0xff00) >> 8));
        png[headerLength + 13] = (byte) (~frameDataLen & 255);
        png[headerLength + 14] = (byte) (((~frameDataLen & 0xff00) >> 8));

        // Rounding up an odd count makes the loop write one value past the data; it lands where
        // the checksum copy begins, so that copy must stay after the loop.
        if ((frameDataLen & 1) != 0) {
            frameDataLen++;
        }

        //unpack two 4-bit values from each byte
        int end = (frameDataLen >> 1) + (byteStart + 12);
        int i = headerLength + 15;
        for (int c = byteStart + 12; c < end; c++) {
            // High nibble first; each output byte holds one value from 0 to 15.
            png[i++] = (byte) ((rawData[c] & 0xf0) >> 4);
            png[i++] = (byte) (rawData[c] & 0x0f);
        }

        //ADLER checksum and IDAT CRC stored with the frame
        System.arraycopy(rawData, byteStart + 4, png, headerLength + datasize + 8 - 4, 8);


        //IEND
        System.arraycopy(iendChunk, 0, png, headerLength + datasize + 12, 12);

        return png;
    }



    /**
     * For each nonzero map entry k at index i, frame i of set 0 of sprites[18] becomes the next
     * unused frame of sprites[18 + k], with one counter per k; zero entries keep their own frame.
     * Images are shared, not copied, and pose18Count must exceed the largest entry, here sprites
     * 19 to 21.
     */
    static final void applyPose18() {
        byte[] spriteCounter = new byte[pose18Count];
        for(byte i = 0; i < pose18Count; i++){
            spriteCounter[i] = 0;
        }

        for(int i = 0; i < pose18Map.length; i++){
            if(pose18Map[i] != 0){
                sprites[18].images[0][i] = sprites[18 + pose18Map[i]].images[0][spriteCounter[pose18Map[i]]];
                spriteCounter[pose18Map[i]]++;
            }
        }
    }

    /**
     * Same scheme for sprites[15], drawing on sprites[16] and [17].
     */
    static final void applyPose15() {
        byte[] spriteCounter = new byte[pose15Count];
        for(byte i = 0; i < pose15Count; i++){
            spriteCounter[i] = 0;
        }

        for(int i = 0; i < pose15Map.length; i++){
            if(pose15Map[i] != 0){
                sprites[15].images[0][i] = sprites[15 + pose15Map[i]].images[0][spriteCounter[pose15Map[i]]];
                spriteCounter[pose15Map[i]]++;
            }
        }
    }

    /**
     * Same scheme for sprites[23], drawing on sprites[24] and [25].
     */
    static final void applyPose23() {
        byte[] spriteCounter = new byte[pose23Count];
        for(byte i = 0; i < pose23Count; i++){
            spriteCounter[i] = 0;
        }

        for(int i = 0; i < pose23Map.length; i++){
            if(pose23Map[i] != 0){
                sprites[23].images[0][i] = sprites[23 + pose23Map[i]].images[0][spriteCounter[pose23Map[i]]];
                spriteCounter[pose23Map[i]]++;
            }
        }
    }

    /**
     * Indexes 10 to 19 take frames 0 to 9 of sprites[1]; the first ten keep their own.
     */
    static final void applyPose0() {
        byte[] spriteCounter = new byte[pose0Count];
        for(byte i = 0; i < pose0Count; i++){
            spriteCounter[i] = 0;
        }

        for(int i = 0; i < pose0Map.length; i++){
            if(pose0Map[i] != 0){
                sprites[0].images[0][i] = sprites[0 + pose0Map[i]].images[0][spriteCounter[pose0Map[i]]];
                spriteCounter[pose0Map[i]]++;
            }
        }
    }

    /**
     * Same scheme for sprites[2], drawing on sprites[3] to [5].
     */
    static final void applyPose2() {
        byte[] spriteCounter = new byte[pose2Count];
        for(byte i = 0; i < pose2Count; i++){
            spriteCounter[i] = 0;
        }

        for(int i = 0; i < pose2Map.length; i++){
            if(pose2Map[i] != 0){
                sprites[2].images[0][i] = sprites[2 + pose2Map[i]].images[0][spriteCounter[pose2Map[i]]];
                spriteCounter[pose2Map[i]]++;
            }
        }
    }

    /**
     * Same scheme for sprites[7], drawing on sprites[8] and [9].
     */
    static final void applyPose7() {
        byte[] spriteCounter = new byte[pose7Count];
        for(byte i = 0; i < pose7Count; i++){
            spriteCounter[i] = 0;
        }

        for(int i = 0; i < pose7Map.length; i++){
            if(pose7Map[i] != 0){
                sprites[7].images[0][i] = sprites[7 + pose7Map[i]].images[0][spriteCounter[pose7Map[i]]];
                spriteCounter[pose7Map[i]]++;
            }
        }
    }

    /**
     * Entries 1 at indexes 1, 3 and 5 take frames 0, 1 and 2 of sprites[11]; entries 3 at 7 and 8
     * take frames 0 and 1 of sprites[13].
     */
    static final void applyPose10() {
        byte[] spriteCounter = new byte[pose10Count];
        for(byte i = 0; i < pose10Count; i++){
            spriteCounter[i] = 0;
        }

        for(int i = 0; i < pose10Map.length; i++){
            if(pose10Map[i] != 0){
                sprites[10].images[0][i] = sprites[10 + pose10Map[i]].images[0][spriteCounter[pose10Map[i]]];
                spriteCounter[pose10Map[i]]++;
            }
        }
    }
}
