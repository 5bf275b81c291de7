/*
 * Static helpers for a MIDP app that cover text and outline drawing, loading packed big-endian
 * binary resources into arrays and strings, rebuilding compact image resources into complete PNG
 * bytes, recoloring palettes, keeping sorted short lists, and rectangle checks in a coordinate
 * system where y grows upward. Each resource reader wraps an InputStream in a DataInputStream and
 * reads a signed 16-bit count before each level of data. The PNG path runs in order: buildPngBytes
 * writes chunks with zero CRC placeholders and records each chunk's offset and data length in
 * chunkOffsets, then writeChunkCrc fills in each CRC. toBigEndianBytes, chunkOffsets and crcTable
 * are static state shared across calls.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtils
{
	// Miscellaneous public constants
	public static final Font[] fonts = new Font[]{Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE)};
	/**
	 * Sign lookup, where index 0, 1 and 2 give 0, +1 and -1.
	 */
	public static final byte[] signValues = new byte[]{0, 1, -1};


	/**
	 * One shared generator used by randomSigned and randomInt, and through them by the origin and
	 * weighted-pick helpers.
	 */
	private static final Random random = new Random();
	/**
	 * Maps the caller's transform index (0 to 7) to the transform value passed to
	 * Graphics.drawRegion. Index 0 maps to 0, which drawTransformedRegion treats as untransformed.
	 */
	private static int[] transformIndices = new int[]{0, 5, 3, 6, 2, 4, 1, 7};

	/**
	 * Maps each index i in 0..7 to (i + 4) mod 8, pairing each of the first four transform indices
	 * with one of the last four.
	 */
	public static int[] mirrorIndices = {4, 5, 6, 7, 0, 1, 2, 3};

	/**
	 * Pixel offsets (dx, dy pairs) for the outline copies drawString draws behind the text: level
	 * 0 draws none, level 1 draws one copy below and one to the right, level 2 draws copies up,
	 * left, down and right.
	 */
	private static int[][] outlineOffsets = new int[][]
	{
	    {}, {0, 1, 1, 0}, {0, -1, -1, 0, 0, 1, 1, 0}
	};

    /**
     * Scratch buffer that toBigEndianBytes reuses and returns, so each call overwrites the bytes
     * from the previous call.
     */
    private static byte[] chunkBuffer = null;

	/**
	 * Each row holds the cosine and sine of a multiple of 15 degrees in 16.16 fixed point, so
	 * 65536 is 1.0 and 46341/65536 is about 0.7071 at 45 degrees. Row 24 repeats row 0, so index
	 * 24 can be used without wrapping.
	 */
	public static final int[][] rotationTable = new int[][]
    {
		{ 65536, 0 }, // 0 angle
		{ 63303, 16962 }, // PI/12, 15 degree angle
		{ 56756, 32768 }, // PI/6, 30 degree angle
		{ 46341, 46341 }, // PI/4, 45 degree angle
		{ 32768, 56756 }, // PI/3, 60 degree angle
		{ 16962, 63303 }, // 5*PI/12, 75 degree angle
		{ 0, 65536 }, // PI/2, 90 degree angle
		{ -16962, 63303 }, // 7*PI/12, 105 degree angle
		{ -32768, 56756 }, // 2*PI/3, 120 degree angle
		{ -46341, 46341 }, // 3*PI/4, 135 degree angle
		{ -56756, 32768 }, // 5*PI/6, 150 degree angle
		{ -63303, 16962 }, // 11*PI/12, 165 degree angle
		{ -65536, 0 }, // PI, 180 degree angle
		{ -63303, -16962 }, // 13*PI/12
		{ -56756, -32768 }, // 7*PI/6
		{ -46341, -46341 }, // 5*PI/4
		{ -32768, -56756 }, // 4*PI/3
		{ -16962, -63303 }, // 17*PI/12
		{ 0, -65536 },
		{ 16962, -63303 }, // 19*PI/12 (-5*PI/12)
		{ 32768, -56756 },
		{ 46341, -46341 }, // 7*PI/4 (-PI/4)
		{ 56756, -32768 }, // 11*PI/6 (-PI/6)
		{ 63303, -16962 }, // 23*PI/12 (-PI/12)
		{ 65536, 0 }, // 2*PI (0)
    };


	/**
	 * Writes the four corners in order top-left, top-right, bottom-right, bottom-left as inclusive
	 * pixel coordinates, with y decreasing downward. For x=10, y=20, w=5, h=3 this gives (10,20),
	 * (14,20), (14,18), (10,18), the layout pointInRect reads.
	 */
	public static final void fillRectVertices(int[] vertices, int x, int y, int w, int h)
    {
		vertices[0] = x;
		vertices[1] = y;
		vertices[2] = x + w - 1;
		vertices[3] = y;
		vertices[4] = x + w - 1;
		vertices[5] = y - h + 1;
		vertices[6] = x;
		vertices[7] = y - h + 1;
    }


	/**
	 * Bit-by-bit integer square root that tries one result bit per pass, from 4^10 down to 1. The
	 * result is floor(sqrt(n)) when n is below 4^11. Example for n=10: the bits down to 16 all
	 * exceed n; at bit 4, b=4 fits, so n=6 and a=4; at bit 1, b=5 fits, so n=1 and a=3, and 3 is
	 * returned.
	 */
	public static final int isqrt(long n)
    {
		int bit = 0x100000;
		int a = 0;
		int b = 0;
		while (bit != 0)
		{
			b = a + bit;
			a >>= 1;
			if (b <= n)
			{
				n -= b;
				a += bit;
			}
			bit >>= 2;
		}
		return a;
	}


    /**
     * Table of {chunk start offset, chunk data length} pairs. buildPngBytes replaces it on each
     * call and fills one entry per chunk that still needs a CRC.
     */
    private static int[][] chunkOffsets = new int[20][2];
	/**
	 * Bit mask for each index: index 0 is -1 (all bits set), and index i from 1 to 32 is 1 shifted
	 * left by i-1, ending with the sign bit.
	 */
	public static final int[] keyMasks = new int[]
    {
	    -1, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384,
	    32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864,
	    134217728, 268435456, 536870912, 1073741824, 0x80000000
    };
	public static int[][] keyGroups = new int[][]
    {
	    { Canvas.KEY_NUM5, -6, -5 }, {-7, -11}, {-6, -7, Canvas.KEY_NUM5, -5}, {-1, Canvas.KEY_NUM2}, {-2, Canvas.KEY_NUM8}, {-3, Canvas.KEY_NUM4}, {-4, Canvas.KEY_NUM6},
	    { Canvas.KEY_NUM5, -5}, {-6}, {-7}, {Canvas.KEY_NUM1}, {Canvas.KEY_NUM3}, {Canvas.KEY_NUM7}, {Canvas.KEY_NUM9}, {Canvas.KEY_NUM0}, {Canvas.KEY_STAR}, {Canvas.KEY_POUND}, {Canvas.KEY_NUM2}, {Canvas.KEY_NUM4}, {Canvas.KEY_NUM6}, {Canvas.KEY_NUM8}, {-5}
    };


	/**
	 * Shifts 1 left sixteen times, giving 65536, the 16.16 fixed-point unit that rotationTable
	 * also uses.
	 */
	public static final int getUnitFixed(final int scale, final int totalSize)
    {
		int unit = 1;
		for(int i = 0; i < 16 ; i++)
        {
		    unit <<= 1;
        }
		return unit;
	}


	/**
	 * Outline copies are drawn first in outlineColor and the text last in textColor, so the text
	 * sits on top. outline must be 0, 1 or 2 to index outlineOffsets.
	 */
	public static final void drawOutlinedString(String text, int x, int y, int anchor, Graphics g, Font textFont, int textColor, int outlineColor, int outline)
    {
		g.setFont(textFont);
		g.setColor(outlineColor);
		if (outlineOffsets[outline].length > 0)
        {
			for (int i = 0 ; i < outlineOffsets[outline].length ; i += 2)
            {
				g.drawString(text, x + outlineOffsets[outline][i], y + outlineOffsets[outline][i + 1], anchor);
            }
		}
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}


	/**
	 * The box is 2r square and its arcs are also 2r, so this draws a circle outline of radius r
	 * centred on (x, y).
	 */
	public static final void drawRoundedBorder(int x, int y, int r, int color, Graphics g)
    {
		g.setColor(color);
		g.drawRoundRect(x - r, y - r, r + r, r + r, r + r, r + r);
	}


	/**
	 * Writes the low size bytes of n most significant first. For n=0x0102 and size 4 this gives 00
	 * 00 01 02.
	 */
	private static byte[] toBigEndianBytes(long n, int size)
    {
		// The buffer is reallocated only when the size changes. Callers such as
		// ByteArrayOutputStream.write take the bytes before the next call overwrites them.
		if (chunkBuffer == null || chunkBuffer.length != size)
        {
			chunkBuffer = new byte[size];
		}
		int b = 0;
		for (int i = size - 1 ; i >= 0 ; b++, i--)
        {
			chunkBuffer[b] = (byte) (((n >> (i << 3)) & 255));
        }
		return chunkBuffer;
	}


	/**
	 * Decodes value as little-endian, so byte i is shifted left by 8*i. For lengths 1, 2 and 4 the
	 * result is sign-extended from that width; for example {0xFF, 0xFF} gives 255 + (short)0xFF00
	 * = -1. Length 8 uses long shifts. Any other length returns 0.
	 */
	public static final long bytesToInt(byte[] value)
    {
		long n = 0;
		int bytes = value.length;
		for (int i = 0 ; i < bytes ; i++)
        {
			switch(bytes)
            {
			case 1:
				// With a single byte the cast makes the result a signed value from -128 to 127.
				n += (byte)(((value[i] & 255)) << (i << 3));
				break;
			case 2:
				n += (short)(((value[i] & 255)) << (i << 3));
				break;
			case 4:
				n += ((value[i] & 255)) << (i << 3);
				break;
			case 8:
				n += ((long) (value[i] & 255)) << (i << 3);
				break;
			}
        }
		return n;
	}


	/**
	 * Format: a signed short count followed by that many bytes. A negative count leaves array
	 * null, the loop then throws, the exception is printed, and null is returned. A short stream
	 * returns the array with the bytes read so far.
	 */
	public static final byte[] readByteArray(InputStream in)
    {
		int c = 0;
		byte[] array = null;
		try
        {
			DataInputStream dis = new DataInputStream(in);
			if ((c = dis.readShort()) >= 0)
            {
				array = new byte[c];
            }
			for (int i = 0; i < array.length ; i++)
            {
				array[i] = (byte) dis.readByte();
            }
		}
		catch (Exception e)
        {
			e.printStackTrace();
		}
		return array;
	}


	/**
	 * Format: a short row count, then for each row a short length and its bytes. On a read failure
	 * the rows not yet reached stay null.
	 */
	public static final byte[][] readByteArray2D(InputStream in)
    {
		byte[][] array = null;
		int c = 0;
		try
        {
			DataInputStream dis = new DataInputStream(in);
			if ((c = dis.readShort()) >= 0)
            {
				array = new byte[c][];
            }

			for (int i = 0 ; i < array.length ; i++)
            {
				array[i] = new byte[dis.readShort()];
				for (int j = 0; j < array[i].length ; j++)
                {
					array[i][j] = (byte) dis.readByte();
                }
			}
		}
		catch (Exception e)
        {
			e.printStackTrace();
		}
		return array;
	}


	/**
	 * Looks the resource up through the String class. Class.getResourceAsStream returns null when
	 * the resource is not found.
	 */
	public static final InputStream loadData(String resource)
    {
		InputStream is = null;
		try
        {
			is = "".getClass().getResourceAsStream(resource);
			return is;
		}
		catch (Exception e)
        {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * Format: a short row count, then for each row a short length and that many shorts. A null
	 * stream returns null at once.
	 */
	public static final short[][] readShortArray2D(InputStream in)
    {
		short[][] array = null;
		int c = 0;
		if (in == null)
			return null;
		try
        {
	    	DataInputStream dis = new DataInputStream(in);
			if ((c = dis.readShort()) >= 0)
            {
				array = new short[c][];
            }

			for (int i = 0; i < array.length ; i++)
            {
				array[i] = new short[dis.readShort()];
				for (int j = 0 ; j < array[i].length ; j++)
                {
					array[i][j] = dis.readShort();
                }
			}
		}
		catch (Exception e)
        {
			e.printStackTrace();
		}
		return array;
	}


	/**
	 * Three nested levels, each prefixed by a short count: planes, rows within a plane, then
	 * shorts within a row.
	 */
	public static short[][][] readShortArray3D(InputStream in)
    {
		short[][][] array = null;
		int c = 0;
		if (in == null)
			return null;
		try
        {
			DataInputStream dis = new DataInputStream(in);
			if ((c = dis.readShort()) >= 0)
            {
				array = new short[c][][];
            }

			for (int i = 0 ; i < array.length ; i++)
            {
				array[i] = new short[dis.readShort()][];
				for (int j = 0 ; j < array[i].length ; j++)
                {
					c = dis.readShort();
					array[i][j] = new short[c];
					for (int k = 0 ; k < c ; k++)
                    {
						array[i][j][k] = dis.readShort();
                    }
				}
			}
		}
		catch(Exception e)
        {
			e.printStackTrace();
		}
		return array;
	}


	/**
	 * Same layout as readShortArray2D but with 32-bit int elements. Exceptions are swallowed
	 * without printing, so a failure returns a partially filled array or null.
	 */
	public static final int[][] readIntArray2D(InputStream is)
    {
		int[][] array = null;
		int c = 0;
		try
        {
			// open DataInputStream
			DataInputStream dis = new DataInputStream(is);
			if ((c = dis.readShort()) >= 0)
            {
				array = new int[c][];
            }
			for (int i = 0 ; i < array.length ; i++)
            {
				array[i] = new int[dis.readShort()];
				for (int j = 0 ; j < array[i].length ; j++)
                {
					array[i][j] = dis.readInt();
                }
			}
		}
		catch (Exception e)
        {

		}
		return array;
	}


	/**
	 * Returns null instead of throwing when the image cannot be created.
	 */
	public static final Image loadImage(String resource)
    {
		try
        {
			return Image.createImage(resource);
		}
		catch (Exception e)
        {
			return null;
		}
	}


	/**
	 * Creates a mutable image of the given size, for example an off-screen buffer. Prints the
	 * error and returns null on failure.
	 */
	public static final Image createScreenImage(int width, int height)
    {
		try
        {
			return Image.createImage(width, height);
		}
		catch (Exception e)
        {
			e.printStackTrace();
            return null;
		}
	}


	/**
	 * Linear search that returns the first index holding value, or -1.
	 */
	public static final int indexOfInt(int value, int[] array)
    {
		int index = 0;
		for(int i = 0 ; i < array.length ; i++)
        {
			if(array[i] == value)
            {
				return i;
            }
        }

        return -1;
	}


	public static final int indexOfShort(int value, short[] array)
	{
		int index = 0;
		for (int i = 0 ; i < array.length ; i++)
		{
			if (array[i] == value)
			{
				return i;
			}
		}
		return -1;
	}


	/**
	 * Draws with a top-left anchor. The whole-image, untransformed case uses drawImage. Every
	 * other case draws the region through drawRegion, with transform first mapped by
	 * transformIndices.
	 */
	public static void drawTransformedRegion(Graphics g, Image img, int xp, int yp, int o, int transform, int srcx, int srcy, int sw, int sh)
    {
		int width = img.getWidth();
		int height = img.getHeight();
		if ((transform == 0) && (sw == width) && (sh == height) && (srcx == 0) && (srcy == 0))
        {
			g.drawImage(img, xp, yp, Graphics.LEFT | Graphics.TOP);
			return;
		}
		g.drawRegion(img, srcx, srcy, sw, sh, transformIndices[transform], xp, yp, Graphics.LEFT | Graphics.TOP);
	}


	/**
	 * The remainder keeps the sign of nextInt(), so results can be negative as well as positive,
	 * each smaller in size than modulus. A modulus of 0 throws ArithmeticException.
	 */
	public static final int randomSigned(int modulus)
    {
		return (random.nextInt() % modulus);
	}


	/**
	 * Reduces the absolute value of nextInt() modulo modulus. A modulus of 0 throws
	 * ArithmeticException.
	 */
	public static final int randomInt(int modulus)
    {
		return (Math.abs(random.nextInt()) % modulus);
	}


	public static final int absValue(int value)
    {
		return Math.abs(value);
	}


	/**
	 * Adds or subtracts numAttachments until the index falls in 0..numAttachments-1. For 5 and -7
	 * it goes -7 to -2 to 3. numAttachments must be positive or the loop never ends.
	 */
	public static int wrapIndex(int attachments, int numAttachments, int index)
    {
		int a = index;
		while(a < 0 || a >= (numAttachments + 0))
        {
			if(a < 0)
            {
				a += numAttachments;
            }
			else
            {
				a -= numAttachments;
            }
        }
		return a;
	}


	/**
	 * Steps frame by nextFrame inside the range startFrame..startFrame+numFrames-1. A frame
	 * outside the range restarts at startFrame, and passing the end jumps back to startFrame
	 * instead of wrapping by the remainder. With start 4 and 3 frames, frame 6 with step 1 gives
	 * 7, which is past the end, so the result is 4.
	 */
	public static int nextInRange(int frame, int nextFrame, int startFrame, int numFrames)
    {
		int result = 0;
		int f = frame;
		if (f < startFrame || f >= (startFrame + numFrames))
        {
			result = startFrame;
        }
		else
        {
			if (((result = (f + nextFrame)) >= (startFrame + numFrames)))
            {
				result = startFrame;
            }
		}

		return result;
	}


	public static final int passThrough(int x)
    {
		if(x <= 2 && x >= -2)
        {
			return x;
        }
        return x;
	}


	/**
	 * Format: a short string count, then for each string a signed length byte and that many 16-bit
	 * chars. A length byte above 127 reads as negative and yields an empty string. The input
	 * stream is closed after a full read.
	 */
	public static final String[] readStrings(InputStream in)
    {
		String[] array = null;
		StringBuffer temp = new StringBuffer();
		int c = 0;
		short length = 0;
		try
        {
			DataInputStream dis = new DataInputStream(in);
			array = new String[length = dis.readShort()];
			for (int i = 0 ; i < array.length ; i++)
            {
				c = dis.readByte();
				for (int j = 0 ; j < c ; j++)
                {
					temp.append((char)dis.readShort());
                }
				array[i] = temp.toString();
				temp = new StringBuffer();
			}
			in.close();
		}
		catch (Exception e)
        {
			e.printStackTrace();
		}
		return array;
	}


	/**
	 * Same char encoding as readStrings, but nested: a short row count, then for each row a short
	 * string count. A row count of 0 returns null. A negative row count leaves array null, the
	 * read throws, and null is returned.
	 */
	public static final String[][] readStringTable(InputStream in)
    {
		String[][] array = null;
		StringBuffer temp = new StringBuffer();
		int c = 0;
		short length = 0;
		try
        {
		    DataInputStream dis = new DataInputStream(in);
			if((length = dis.readShort()) == 0)
            {
			    return null;
			}

			if (length > 0)
            {
				array = new String[length][];
            }
			for (int i = 0 ; i < array.length ; i++)
            {
				array[i] = new String[dis.readShort()];
				for(int j = 0 ; j < array[i].length ; j++)
                {
					c = dis.readByte();
					for(int k = 0; k < c ; k++)
                    {
						temp.append((char)dis.readShort());
                    }

					array[i][j] = temp.toString();
					temp = new StringBuffer();
				}
			}
		}
		catch(Exception e)
        {
			e.printStackTrace();
		}
		return array;
	}


	// Computes the CRC-32 over the chunk type and data of the chunk starting at o
	// and stores it right after the chunk data
	private static final void writeChunkCrc(byte[] data, int o, int chunkDataLength)
    {
		// o points at the chunk's 4-byte length field, so the type starts at o+4. The CRC covers
		// the 4 type bytes plus the data, and it is stored at o+8+chunkDataLength.
		int start = o + 4;
		int length = chunkDataLength + 4;
		int t1 = -1;
		
		// Builds the 256-entry CRC-32 table on first use from the reflected polynomial 0xEDB88320,
		// then keeps it in crcTable for later calls.
		if(crcTable == null)
        {
			crcTable = new int[256];
			int c;
			for(int n = 0 ; n < 256 ; n++)
            {
				c = n;
				for(int k = 0 ; k < 8 ; k++)
                {
					if((c & 1) == 1)
                    {
						c = ((0xedb88320 ^ (c >>> 1)));
                    }
					else
                    {
						c >>>= 1;
                    }
                }
				crcTable[n] = c;
			}
		}

		for (int i = start; i < length + start; i++)
        {
			// The & 255 mask removes the sign extension of the byte data[i] before it indexes the
			// table.
			t1 = (crcTable[((t1 ^ data[i]) & 255)] ^ (t1 >>> 8));
        }
		// CRC-32 starts from all ones and inverts the final value. The result is then stored most
		// significant byte first.
		t1 = ~t1;

		data[o + 4 + 4 + chunkDataLength] = (byte) (t1 >>> 24);
		data[o + 4 + 4 + chunkDataLength + 1] = (byte) (t1 >> 16);
		data[o + 4 + 4 + chunkDataLength + 2] = (byte) (t1 >> 8);
		data[o + 4 + 4 + chunkDataLength + 3] = (byte) t1;
	}


	/**
	 * Rebuilds the compact resource into PNG bytes and creates the image from them.
	 */
	public static final Image loadPngImage(String resource)
    {
		byte[] data = buildPngBytes(resource);
		return Image.createImage(data, 0, data.length);
	}


    // Parses a png image file and rebuilds it so it can be loaded
    // This means ensuring chunk sizes and crc values are correct
    private static byte[] buildPngBytes(String filename)
    {
		byte[] data = null;
		try
        {
			int a = 0;
			int p = 0;
			int c = 0;
			byte[] t = null;
			int j = 0;
			InputStream in = "".getClass().getResourceAsStream(filename);
			DataInputStream dis = new DataInputStream(in);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Writes the 8-byte PNG signature and the header chunk's length (13) and type. Width
			// and height are then copied from the resource as two ints.
			baos.write(toBigEndianBytes(0x89504E47L, 4));
			baos.write(toBigEndianBytes(0x0D0A1A0AL, 4));
			baos.write(toBigEndianBytes(0x0000000D, 4));
			baos.write(toBigEndianBytes(0x49484452, 4));
			baos.write(toBigEndianBytes(dis.readInt(), 4));
			baos.write(toBigEndianBytes(dis.readInt(), 4));

			// The resource stores only bit depth and colour type after the size. The remaining
			// three header bytes are written as zeros.
			j = dis.readByte(); // IHDR:bitdepth
			baos.write(j);
			j = dis.readByte(); // IHDR:colortype
			
            // Each entry holds a chunk's start offset and data length
			chunkOffsets = new int[20][2];
			// The header chunk starts right after the 8-byte signature. p tracks where the next
			// chunk will start: each chunk takes 12 bytes (length, type and CRC) plus its data, so
			// the palette begins at 8 + 13 + 12 = 33.
			chunkOffsets[0][0] = 8;
			chunkOffsets[0][1] = 13;
			p = chunkOffsets[0][0] + chunkOffsets[0][1] + (4 + 4 + 4);
			baos.write(j);
			// Three zero header bytes, then a zero placeholder that writeChunkCrc overwrites
			// later.
			baos.write(toBigEndianBytes(0, 3));
			baos.write(toBigEndianBytes(0, 4));

			int ci = 1;
			// Colour type 3 means indexed colour: the resource holds a palette length and the
			// palette bytes, then an int that is either the tRNS marker or the IDAT length.
			if (j == 3)
            {
				// Yes we have to build the palette chunk and transparency chunks from scratch
				c = dis.readInt();
				// Writes the palette chunk with a zero CRC placeholder and records it for the CRC
				// pass.
				baos.write(toBigEndianBytes(c, 4));
				baos.write(toBigEndianBytes(0x504C5445, 4));
				t = new byte[c];
				for (int i = 0 ; i < t.length ; i++)
                {
					t[i] = (byte) dis.read();
                }
				baos.write(t);
				baos.write(toBigEndianBytes(0, 4));
				chunkOffsets[ci][0] = p;
				chunkOffsets[ci][1] = c;
				p += chunkOffsets[ci][1] + (4 + 4 + 4); // MAGIC NUMBER
				ci++;
				c = dis.readInt();
				if (c == 0x74524E53) // tRNS chunk
                {
					// Determine where transparency is, if it exists
					int n = dis.read();
					// The resource stores only an entry count and a single transparent index. The
					// tRNS data is expanded to one alpha byte per entry: 0 at that index and 0xFF
					// everywhere else. A count of 0 expands to 256 bytes.
					if (n == 0)
                    {
						n = 256; // 0 stands for 256 palette entries
                    }
					baos.write(toBigEndianBytes(n, 4));
					baos.write(toBigEndianBytes(0x74524E53, 4));
					j = dis.read(); // Index of the fully transparent palette entry
					for (int i = 0 ; i < n ; i++)
                    {
						if (i == j)
                        {
							baos.write(0);
                        }
						else
                        {
							baos.write(0xFF);
                        }
                    }
					baos.write(toBigEndianBytes(0, 4));
					chunkOffsets[ci][0] = p;
					chunkOffsets[ci][1] = n;
					p += chunkOffsets[ci][1] + (4+4+4); // MAGIC NUMBER
					ci++;
					// After the tRNS data the next int is the IDAT length.
					c = dis.readInt();
				}
				else
                {
					chunkOffsets[ci][0] = p;
					chunkOffsets[ci][1] = c;
					ci++;
				}
			}
			else if (j == 6)
            {
				// IDAT length
				c = dis.readInt();
            }
			// Writes the image data chunk using length c, which the colour-type branches above
			// have read from the resource.
			baos.write(toBigEndianBytes(c, 4));
			baos.write(toBigEndianBytes(0x49444154, 4));
			t = new byte[c];
			for (int i = 0 ; i < t.length ; i++)
            {
				t[i] = (byte)dis.read();
            }
			baos.write(t);
			baos.write(toBigEndianBytes(0, 4));

			// The IDAT chunk starts at offset p, so its CRC is filled in with the others.
			chunkOffsets[ci][0] = p;
			chunkOffsets[ci][1] = c;
			ci++;
            // Only the IEND chunk remains which is fine
			baos.write(toBigEndianBytes(0, 4));
			// IEND is written with a fixed value in its CRC slot and is not recorded in
			// chunkOffsets, so it is not recomputed.
			baos.write(toBigEndianBytes(0x49454E44, 4));
			baos.write(toBigEndianBytes(0xAE426082, 4));
			data = baos.toByteArray();
			in.close();
			baos.close();
			// CRCs are written only after toByteArray, because they are patched into the finished
			// byte array at the recorded offsets.
			for (int i = 0 ; i < ci ; i++)
            {
				writeChunkCrc(data, chunkOffsets[i][0], chunkOffsets[i][1]);
            }
		}
		catch(Exception e)
        {
			e.printStackTrace();
		}
		return data;
	}


	public static final Image loadRecoloredImage(String resource, int[] oldcolors, int[] newcolors)
    {
		// Rebuilds the PNG bytes, then swaps palette colours before creating the image.
		byte[] data = buildPngBytes(resource);
		return recolorPalette(data, oldcolors, newcolors);
	}


	/**
	 * Walks the chunks from offset 8 to find PLTE. For each old colour it replaces the first
	 * matching RGB triple with the matching new colour, then recomputes the palette CRC. If no
	 * PLTE chunk is found, the scan runs off the array, the exception is caught, and the image is
	 * created from the unchanged bytes.
	 */
	private static Image recolorPalette(byte[] array, int[] oldcolors, int[] newcolors)
    {
		try
        {
			int i = 8;
			int c = 0;
			int x1 = 0;
			int x2 = 0;
			// Skip chunks until the PLTE chunk is found
			while(array[i + 3 + 1] != 80 || array[i + 3 + 2] != 76 || array[i + 3 + 3] != 84 || array[i + 3 + 4] != 69)
            {
				c = readBigEndianInt(array, i);
				// Moves to the next chunk: 12 bytes of length, type and CRC plus c bytes of data.
				i = i + c + 3 + 1 + 4 + 4;
            }
			c = readBigEndianInt(array, i);
			int t = c;
			// Each palette entry is 3 bytes (R, G, B).
			int count = c/3;
			for(int n = 0; n < oldcolors.length ; n++)
            {
				// Colours are 0xRRGGBB ints. Casting each component to byte makes it compare equal
				// to the signed bytes in the array; 0xFF becomes -1 on both sides.
				x1 = (byte)(oldcolors[n] >> 16);
				x2 = (byte)(oldcolors[n] >> 8);
				int x3 = (byte)(oldcolors[n]);
				c = i + 4 + 4;
				for(int j = 0 ; j < count ; j++)
                {
					// If the color in the palette combination is equal
					// We recolor this specified subpalette
					if(x1 == array[c] && x2 == array[c+1] && x3 == array[c+2])
                    {
						array[c] = (byte)(newcolors[n] >> 16);
						array[c + 1] = (byte)(newcolors[n] >> 8);
						array[c + 2] = (byte)(newcolors[n]);
						// Only the first matching entry is replaced for each old colour.
						break;
					}
					else
                    {
						c += 3;
                    }
				}
			}
			// Palette chunk size remains unchanged, but the crc needs to be recalculated
			writeChunkCrc(array, i, t);
		}
		catch(Exception e)
        {
			e.printStackTrace();
		}
		return Image.createImage(array, 0, array.length);
	}


	// Returns an int value of the next 4 bytes in the specified byte array
	// Starting at the specified index
	private static int readBigEndianInt(byte[] data, int index)
    {
		// Big-endian decode: bytes 00 00 03 00 give 768.
		int value = (data[index] & 0xFF) << 24;
		value |= (data[index + 1] & 0xFF) << 16;
		value |= (data[index + 2] & 0xFF) << 8;
		value |= data[index + 3] & 0xFF;
		return value;
	}


	/**
	 * Sets every element to -1, the empty-slot marker used by insertSortedShort and removeShort. A
	 * null array is ignored.
	 */
	public static void resetShortArray2D(short[][] array, short resetval)
    {
		if(array == null)
			return;
			
		for(int i = 0 ; i < array.length ; i++)
        {
			for(int j = 0 ; j < array[i].length ; j++)
            {
				array[i][j] = (short) -1;
            }
        }
	}


	/**
	 * Null arrays are ignored.
	 */
	public static void fillShortArray(short[] array, short fillval)
    {
		if(array == null)
			return;
		for(int i = 0 ; i < array.length ; i++)
        {
			array[i] = fillval;
        }
	}


	/**
	 * Sets every element to 0. A null array is ignored.
	 */
	public static void makeFilledIntArray(int[] array, short resetval)
    {
		if(array == null)
			return;
		for(int i = 0 ; i < array.length ; i++)
        {
			array[i] = 0;
        }
	}


	public static void makeFilledByteArray(byte[] array, byte resetval)
    {
		if(array == null)
			return;
		for(int i = 0 ; i < array.length ; i++)
        {
			array[i] = 0;
        }
	}


	public static void makeFilled2DByteArray(byte[][] array, byte resetval)
    {
		if(array == null)
			return;
		for(int i = 0 ; i < array.length ; i++)
        {
			for(int j = 0 ; j < array[i].length ; j++)
            {
				array[i][j] = (byte) 0;
            }
        }
	}


	/**
	 * Keeps sarray as an ascending list packed at the front, with -1 in the empty slots after it.
	 * Duplicates are rejected. Returns false when value is a duplicate or when the array is full
	 * and value is above the last entry. Example: [2,5,-1,-1] with 3 finds insertPt 1, shifts 5
	 * right, and gives [2,3,5,-1].
	 */
	public static boolean insertSortedShort(short[] sarray, int value, boolean ascending)
	{
		int insertPt = -1;

		// If the list is empty, just insert there and you're done
		if(sarray[0] == (short)-1)
		{
			// An empty list (first slot -1) takes the value directly, with no shifting.
			sarray[0] = (short) value;
			return true;
		}

		// If this value is smaller than the first entry, insert it at the front
		if((value < sarray[0]))
		{
			insertPt = 0;
		}
		else
		{
			// Scans adjacent pairs to find either the first free slot, where the value is
			// appended, or the gap the value belongs in.
			for(int i = 0 ; i < (sarray.length - 1) ; i++)
			{
				if(sarray[i + 1] == (short)-1)
				{
					// We reached the end of the list, appending to the end
					// Avoids accidental doubling; for now
					if(value == sarray[i])
					{
						return false;
					}
					sarray[i + 1] = (short) value;
					return true;
				}
				else
				{
					// It will be somewhere inside here
					if(value >= sarray[i] && value < sarray[i + 1])
					{
						if(value == sarray[i]) // Avoiding duplicates for now
						{
							return false;
						}
						insertPt = i + 1;
						break;
					}
				}
			}
			// No free slot and no gap was found, so nothing is inserted.
			if(insertPt == -1)
			{
				return false;
			}
		}

		// Shifts the entries from insertPt onward one slot right, skipping empty slots, to open
		// insertPt.
		for(int j = sarray.length - 1; j > insertPt ; j--)
		{
			if(sarray[j - 1] != (short)-1)
			{
				sarray[j] = sarray[j - 1];
			}
		}
		sarray[insertPt] = (short)value;
		return true;
	}


	/**
	 * Removes the first occurrence of value and closes the gap, keeping the -1 padding at the end.
	 * Example: [2,3,5,-1] without 3 becomes [2,5,-1,-1]. Returns false if value is absent.
	 */
	public static boolean removeShort(short[] sarray, int value)
	{
		int removePt = -1;
		boolean result = false;

		for(int i = 0 ; i < sarray.length ; i++)
		{
			if(sarray[i] == value)
			{
				removePt = i;
				break;
			}
		}

		if(removePt == -1)
		{
			// Unable to find this value
			return result;
		}
		if(removePt < sarray.length - 1)
		{
			// Shifting stops right after a -1 has been copied down, because everything beyond it
			// is already empty.
			for(int j = removePt ; j < sarray.length - 1 ; j++)
			{
				sarray[j] = sarray[j + 1];
				if(sarray[j + 1] == (short) -1)
				{
					break;
				}
			}
		}
		// When the list was full, the last slot still holds an old value after the shift and is
		// cleared here.
		if(sarray[sarray.length - 1] != (short)-1)
		{
			sarray[sarray.length - 1] = (short)-1;
		}
		result = true;
		return result;
	}


	/**
	 * Shifts every entry after index left by one and marks the last slot -1. index must be within
	 * the array.
	 */
	public static void removeShortAt(short[] sarray, int index)
    {
        for (int i = index ; i < sarray.length - 1 ; i++)
        {
            sarray[i] = sarray[i + 1];
        }
        sarray[sarray.length - 1] = -1;
    }


	/**
	 * Strict overlap test, so rectangles that only share an edge do not intersect. For example,
	 * (0,0,10,10) and (10,0,5,5) give 10 > 10, which is false.
	 */
	public static final boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		return ((x1 + w1 > x2) && (y1 + h1 > y2) && (x2 + w2 > x1) && (y2 + h2 > y1));
	}


	/**
	 * Same strict test as rectsIntersect, but in y-up coordinates: the first box spans xspeed to
	 * the right of x1 and yspeed below y1, and the second spans w2 to the right of x2 and h2 below
	 * y2.
	 */
	public static final boolean rectsSweepOverlap(int x1, int y1, int xspeed, int yspeed, int x2, int y2, int w2, int h2)
	{


		// No movement, or a target with zero width and height, never counts as an overlap.
		if((xspeed == 0 && yspeed == 0) || (w2 == 0 && h2 == 0))
		{
			return false;
		}
		else
		{
			return (x1 + xspeed > x2) && (y1 - yspeed < y2) && (x2 + w2 > x1) && (y2 - h2 < y1);
		}
	}


	// Returns the intersection of two rects, defined by
	// x, y, w, h
	public static void intersectRect(int[] result, int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// In y-up coordinates the overlap's left edge is the larger x, and its top is the smaller
		// top y.
		int x = x1 > x2 ? x1 : x2;
		int y = y1 < y2 ? y1 : y2;

		int right = x1 + w1 < x2 + w2 ? x1 + w1 : x2 + w2;
		// The overlap's bottom is the higher of the two bottoms (y - h).
		int bot = y1 - h1 > y2 - h2 ? y1 - h1 : y2 - h2;

		result[0] = x;
		result[1] = y;
		// Rectangles that do not overlap give a zero or negative width or height. Example:
		// (0,10,5,5) and (3,8,5,5) give [3,8,2,3].
		result[2] = right - x;
		result[3] = y - bot;
	}


	/**
	 * Picks a random point in a y-up rect {x, y, w, h}: x in x..x+w-1 and y in y-h+1..y. A zero or
	 * negative size keeps that coordinate on the edge.
	 */
	public static void computeRectOrigin(int[] origin, int[] rect)
	{
		if(rect[2] > 0)
		{
			origin[0] = rect[0] + randomInt(rect[2]);
		}
		else
		{
			origin[0] = rect[0];
		}

		if(rect[3] > 0)
		{
			origin[1] = rect[1] - randomInt(rect[3]);
		}
		else
		{
			origin[1] = rect[1];
		}
	}


	/**
	 * align 1 pins x to the right edge and align 2 pins x to the left edge. Any other value picks
	 * a random x as computeRectOrigin does. In every case y is a random height below rect[1].
	 */
	public static void computeAlignedOrigin(int[] origin, int[] rect, int align)
	{
		if(align == 1)
		{
			origin[0] = rect[0] + rect[2];
			if(rect[3] > 0)
			{
				origin[1] = rect[1] - randomInt(rect[3]);
			}
			else
			{
				origin[1] = rect[1];
			}
		}
		else if(align == 2)
		{
			origin[0] = rect[0];
			if(rect[3] > 0)
			{
				origin[1] = rect[1] - randomInt(rect[3]);
			}
			else
			{
				origin[1] = rect[1];
			}
		}
		else if(rect[2] > 0)
		{
			origin[0] = rect[0] + randomInt(rect[2]);
		}
		else
		{
			origin[0] = rect[0];
		}

		if(rect[3] > 0)
		{
			origin[1] = rect[1] - randomInt(rect[3]);
		}
		else
		{
			origin[1] = rect[1];
		}
	}


	/**
	 * rect uses the vertex layout from fillRectVertices: [0] is the left x, [2] the right x, [3]
	 * the top y and [5] the bottom y. Bounds are inclusive.
	 */
	public static boolean pointInRect(int x, int y, int[] rect)
	{
		if(x >= rect[0] && x <= rect[2] && y >= rect[5] && y <= rect[3])
			return true;
		else
			return false;
	}


	// x1, y1 are top-left coords of the bounding box
	// sw, sh are positive width and positive height of the bounding box
	public static boolean pointInBox(int x, int y, int x1, int y1, int sw, int sh)
	{
		// All bounds are inclusive, so x1+sw and y1-sh still count as inside.
		if(x >= x1 && x <= x1 + sw && y >= y1 - sh && y <= y1)
			return true;
		else
			return false;
	}


	/**
	 * Weights are at sarray[wlo..wlo+wsize-1] and values at sarray[vlo..]. A roll of 0 to 99 is
	 * matched against the running sum of weights. Example: weights 30, 50, 20 with values 7, 8, 9
	 * and a roll of 45 returns 8. If the weights sum to less than 100 and the roll is above them,
	 * -1 is returned.
	 */
	public static int pickWeightedShort(short[] sarray, int wlo, int wsize, int vlo)
    {
		int val= -1;
		int percentPick =  DrawUtils.randomInt(100);
		int accumulator = 0;
		for (int i = 0 ; i < wsize ; i++)
		{
			if (percentPick < accumulator+sarray[wlo+i])
			{
				val = sarray[vlo+i];
				break;
			}
			accumulator += sarray[wlo+i];
		}
		return val;
	}


	/**
	 * Returns the first index of value, or -1.
	 */
	public static int indexOfShortInArray(short[] sarray, int value)
    {
		int index = -1;

		for (int i = 0 ; i < sarray.length ; i++)
        {
			if (value == sarray[i])
			{
				index = i;
				break;
			}
		}
		return index;
	}


	public static int indexOfShort(short x, short[] a)
    {
		for(int i = 0 ; i < a.length ; i++)
        {
			if(x == a[i])
			{
				return i;
			}
		}
		return -1;
	}


	/**
	 * The resource is a run of entries, each an int length followed by that many bytes. The first
	 * entryIndex entries are skipped, and the next one is read in full. For entryIndex 2, entries
	 * 0 and 1 are skipped.
	 */
	public static byte[] readResourceSlice(int entryIndex, String resource)
    {
		byte[] array = null;
		InputStream in = loadData(resource);
		DataInputStream dis = new DataInputStream(in);

		try
        {

			for(int i = 0 ; i < entryIndex ; i++)
			{
				dis.skipBytes(dis.readInt());
			}

			int length = dis.readInt();
			array = new byte[length];
			dis.readFully(array);

			dis.close();
			in.close();

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return array;
	}


	public static int indexOfInt2(int x, int[] a)
    {
		for(int i = 0 ; i < a.length ; i++)
        {
			if(x == a[i])
			{
				return i;
			}
		}
		return -1;
	}


	public static int indexOfChar(char x, char[] a)
    {
		for(int i = 0 ; i < a.length ; i++)
        {
			if(x == a[i])
			{
				return i;
			}
		}
		return -1;
	}


	// Splits the text into lines no wider than maxWidth pixels
	public static String[] wrapText(String x, int maxWidth, Font t)
    {
		// Breaks by characters, not words: a line ends as soon as the next character would push it
		// past maxWidth. With 6-pixel characters and maxWidth 20, "abcdefg" becomes "abc", "def"
		// and "g". A character wider than maxWidth gets a line of its own, and empty text gives an
		// empty array.
		int len = x.length();
		String[] array = null;
		Vector lines = new Vector();
		int linei = 0;
		int lp = 0;
		for(int i = 0 ; i < len ; i++)
        {
			int cw = t.charWidth(x.charAt(i));
			lp += cw;
			// The i >= len - 1 test closes the final line and also keeps charAt(i + 1) from
			// reading past the end.
			if(i >= len - 1 || lp + t.charWidth(x.charAt(i + 1)) > maxWidth)
            {
				lines.addElement(x.substring(linei, i + 1));
				linei = i + 1;
				lp = 0;
			}
		}
		array = new String[lines.size()];
		for(int i = 0 ; i < lines.size() ; i++)
        {
			String lstr = (String) lines.elementAt(i);
			array[i] = lstr;
		}
		return array;
	}


	/**
	 * Counts decimal digits for values 0 to 999999999, for example 472 gives 3.
	 */
	public static int countDigits(int value)
    {
		int numdigits = 0;
		if(value < 10)
		{
			numdigits = 1;
		}
		else if(value < 100)
		{
			numdigits = 2;
		}
		else if(value < 1000)
		{
			numdigits = 3;
		}
		else if(value < 10000)
		{
			numdigits = 4;
		}
		else if(value < 100000)
		{
			numdigits = 5;
		}
		else if(value < 1000000)
		{
			numdigits = 6;
		}
		else if(value < 10000000)
		{
			numdigits = 7;
		}
		else if(value < 100000000)
		{
			numdigits = 8;
		}
		else if(value < 1000000000)
		{
			numdigits = 9;
		}
		return numdigits;
	}


	/**
	 * Returns 10 to the power (power - 1), so 3 gives 100 and any power of 1 or less gives 1. Used
	 * with countDigits, it gives the place value of the leading digit.
	 */
	public static int powerOfTen(int power)
    {
		int p = 1;
		for(int i = 0 ; i < power - 1 ; i++)
        {
			p = p * 10;
		}
		return p;
	}
	/**
	 * CRC-32 lookup table, built on the first writeChunkCrc call and reused afterward.
	 */
	private static int[] crcTable = null;

}
